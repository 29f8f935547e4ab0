/*
 * Shows the unpaid orders of one bill type, holding the list in a child fragment, and adds a
 * summary bar with a total, a select-all box and a pay button. The list talks to this fragment
 * only through EventBus events. Full-list and selection events recompute the total and rebuild the
 * bills to pay. For "self" bills, each rebuild also fetches coupons and posts the result. A
 * selected-coupon event stores the coupon id, which pay passes along with the bills.
 */
package com.calveria.plugin.order;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.FragmentTransaction;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.calveria.common.CommonUiHelper;
import com.calveria.common.base.BaseFragment;
import com.calveria.common.bean.BillInfo;
import com.calveria.common.bean.Event;
import com.calveria.common.bean.LandlordUserCouponListVo;
import com.calveria.common.bean.OrderInfo;
import com.calveria.common.bean.ResultBean;
import com.calveria.common.bean.SubmitBillCardInfo;
import com.calveria.common.bean.SubmitBillInfo;
import com.calveria.common.core.prefs.AppPrefs;
import com.calveria.common.core.api.LockApi;
import com.calveria.common.core.api.callback.ApiCallback;
import com.calveria.common.core.api.callback.NetworkErrors;
import com.calveria.common.utils.DisplayUtils;
import com.calveria.common.utils.JsonUtils;
import com.calveria.lib.network.volley.VolleyError;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class OrderUnpaidFragment extends BaseFragment implements View.OnClickListener {

    private TextView moneyText;
    private Button payButton;
    private LinearLayout summaryLayout;

    /**
     * Bills handed to goToPay, rebuilt from the latest list event. The amount is kept as the
     * original string.
     */
    private ArrayList<SubmitBillInfo> billList;
    /**
     * Bills sent as JSON to the coupon query, with the amount parsed to a double. Bills whose
     * amount cannot be parsed are left out.
     */
    private ArrayList<SubmitBillCardInfo> billCardList;
    private String personId;
    private String mType;
    /**
     * -1 means no coupon is selected. It is reset on each coupon load and whenever a coupon event
     * arrives without a coupon.
     */
    private int selectedCouponId = -1;
    private CheckBox mCheckBox;
    private LinearLayout checkContainer;


    public static OrderUnpaidFragment newInstance(String type) {
        OrderUnpaidFragment fragment = new OrderUnpaidFragment();
        Bundle args = new Bundle();
        args.putString("bill_type", type);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public int getLayoutId() {
        return R.layout.fragment_bill_unpay;
    }

    @Override
    public void initView(@NonNull View contentView) {
        super.initView(contentView);

        moneyText = (TextView) contentView.findViewById(R.id.tv_money);
        payButton = (Button) contentView.findViewById(R.id.btn_pay);
        summaryLayout = (LinearLayout) contentView.findViewById(R.id.topContainer);
        mCheckBox = (CheckBox) contentView.findViewById(R.id.checkbox);
        checkContainer = (LinearLayout) contentView.findViewById(R.id.check_container);
        // The summary stays hidden until an event arrives with a non-empty order list.
        summaryLayout.setVisibility(View.GONE);
        payButton.setOnClickListener(this);
        checkContainer.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.check_container) {
            toggleSelectAll();
        } else if (id == R.id.btn_pay) {
            pay();
        }
    }

    @Override
    public void initData(@Nullable Bundle savedInstanceState) {
        super.initData(savedInstanceState);
        if (getArguments() != null)
            mType = getArguments().getString("bill_type");
        billList = new ArrayList<>();
        billCardList = new ArrayList<>();
        addOrderListFragment();
        personId = AppPrefs.getPersonId();

    }

    /**
     * 将list fragment添加到当前的 detailContainer 中
     */
    private void addOrderListFragment() {
        FragmentTransaction fragmentTransaction = getChildFragmentManager().beginTransaction();
        OrderUnpaidListFragment fragment = OrderUnpaidListFragment.newInstance(mType);
        // After recreation the child manager already holds the tagged list fragment, so the new
        // instance is not added a second time. The transaction is still committed, even when it is
        // empty.
        if (getChildFragmentManager().findFragmentByTag(fragment.getClass().getName()) == null) {
            fragmentTransaction.add(R.id.detailContaint, fragment, fragment.getClass().getName());
        }
        fragmentTransaction.commitAllowingStateLoss();
    }


    @Subscribe(threadMode = ThreadMode.MAIN)
    public void calMoney(Event.UnPayOrderListEvent event) {
        // Only events for this fragment's bill type apply, so fragments of other types on the same
        // bus ignore them.
        if (mType.equals(event.getType())) {
            List<OrderInfo> list = event.getOrderList();
            if (list == null || list.isEmpty()) {
                summaryLayout.setVisibility(View.GONE);
            } else {
                summaryLayout.setVisibility(View.VISIBLE);
                //默认全选
                mCheckBox.setChecked(true);
                payButton.setEnabled(true);
                moneyText.setText(calculateTotal(list) + DisplayUtils.getString(R.string.money_unit));
                updateBills(list);
            }
        }

    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void calMoney(Event.SelctedOrderListEvent event) {
        // A selection change keeps the summary visible and turns the box and pay button on or off
        // depending on whether any order is chosen. An empty selection gives an empty total text.
        if (mType.equals(event.getType())) {
            List<OrderInfo> list = event.getOrderList();
            if (list == null || list.isEmpty()) {
                mCheckBox.setChecked(false);
                payButton.setEnabled(false);
            } else {
                mCheckBox.setChecked(true);
                payButton.setEnabled(true);
            }
            moneyText.setText(calculateTotal(list) + DisplayUtils.getString(R.string.money_unit));
            updateBills(list);
        }
    }

    private void updateBills(List<OrderInfo> list) {
        // Both lists are cleared first, so a null or empty selection leaves nothing to pay or to
        // send to the coupon query.
        billList.clear();
        billCardList.clear();
        if (list != null && !list.isEmpty()) {
            for (OrderInfo order : list) {
                List<BillInfo> billInfos = order.bills;
                for (BillInfo info : billInfos) {
                    billList.add(new SubmitBillInfo(info.billId,
                            info.notPaidAmountDb,
                            info.billSubject, info.scopeId));

                    // The card list carries the amount as a double for the coupon query, and skips
                    // unparseable amounts as calculateTotal does. The submit list keeps the string.
                    double amount;
                    try {
                        amount = Double.parseDouble(info.notPaidAmountDb);
                    } catch (NumberFormatException e) {
                        continue;
                    }
                    billCardList.add(new SubmitBillCardInfo(info.billId, amount, info.billSubject));
                }
            }
        }

        // Coupons are fetched only for "self" bills when there is at least one bill. Otherwise a
        // "self" list gets an empty coupon event with false; every loadCoupons outcome posts true.
        if (!billCardList.isEmpty() && "self".equals(mType)) {
            String bills = JsonUtils.getGson().toJson(billCardList);

            loadCoupons(personId, bills);//获取优惠券
        } else if ("self".equals(mType)) {
            EventBus.getDefault().post(new Event.SendCouponListEvent(null, false));
        }
    }

    private String calculateTotal(List<OrderInfo> list) {
        // An empty or null list yields "", so the money text shows only the unit.
        if (list == null || list.isEmpty()) {
            return "";
        }
        // Amounts are added as BigDecimal so the string values are summed exactly. Bills whose
        // amount fails to parse are skipped.
        BigDecimal total = new BigDecimal(0);
        for (OrderInfo order : list) {
            List<BillInfo> billInfos = order.bills;
            for (BillInfo info : billInfos) {
                BigDecimal temp;
                try {
                    temp = new BigDecimal(info.notPaidAmountDb);
                } catch (NumberFormatException e) {
                    continue;
                }

                total = total.add(temp);
            }
        }
        // For example, "12.50" and "7.5" add up to "20.00", and an amount of "abc" is skipped
        // without changing the total.
        return String.valueOf(total);
    }

    private void pay() {
        // Does nothing until a list event has filled billList, or when the last selection held no
        // bills.
        if (billList == null || billList.isEmpty()) {
            return;
        }
        // Sends the bills with the coupon id chosen last, or -1 when none is chosen.
        CommonUiHelper.goToPay(requestTag, billList, selectedCouponId, 0 );
    }


    private void toggleSelectAll() {
        // The new checked state is posted to the list fragment, which is expected to answer with a
        // selection event that updates the total.
        mCheckBox.setChecked(!mCheckBox.isChecked());
        EventBus.getDefault().post(new Event.SelcteAllOrdersEvent(mCheckBox.isChecked()));
    }

    /**
     * 请求优惠券
     */
    private void loadCoupons(final String personId, String octopusBillJson) {
        // Cleared before the request, so a coupon chosen for an earlier set of bills is not reused
        // with this one.
        selectedCouponId = -1;//默认没有选中的优惠券
        LockApi.getUserCoupons(requestTag, personId, octopusBillJson, new ApiCallback() {
            @Override
            protected void onSuccess(Object result) {
                handleResult((ResultBean) result);
            }

            protected void handleResult(ResultBean<LandlordUserCouponListVo> result) {

                // Coupon data is forwarded only when the reply holds a non-empty coupon list. A
                // reply that fails or is empty posts null, still flagged true.
                if (result.isSuccess()) {
                    if (result.getData() != null && result.getData().getCouponVos() != null
                            && result.getData().getCouponVos().getList() != null
                            && !result.getData().getCouponVos().getList().isEmpty()) {
                        EventBus.getDefault().post(new Event.SendCouponListEvent(result.getData(), true));
                    } else {
                        EventBus.getDefault().post(new Event.SendCouponListEvent(null, true));
                    }

                } else {
                    EventBus.getDefault().post(new Event.SendCouponListEvent(null, true));
                }
            }

            @Override
            protected void onError(VolleyError volleyError) {
                DisplayUtils.showToast(NetworkErrors.getMessage(volleyError));
                EventBus.getDefault().post(new Event.SendCouponListEvent(null, true));
            }
        });
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void receiveSelectedCoupon(Event.SelcteCouponEvent event) {
        // A coupon id is kept only for "self" bills. Any other bill type, or an event without a
        // coupon, resets it to -1.
        if (event.getCoupon() != null && "self".equals(mType)) {
            selectedCouponId = event.getCoupon().getId();
        } else {
            selectedCouponId = -1;
        }
    }
}
