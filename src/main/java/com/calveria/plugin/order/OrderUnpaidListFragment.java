/*
 * Loads the signed-in payer's unpaid orders of one bill type in one request and shows one row per
 * order, with a check box and its unpaid bill lines. The checked orders are kept in selected. It
 * talks to the surrounding screen only through EventBus: it posts the whole order list after each
 * load and the checked list after each change. It also listens for select-all and coupon-list
 * events. The bill type from newInstance goes into every event, and only the self type shows
 * coupons.
 */
package com.calveria.plugin.order;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import com.calveria.common.base.BaseFragment;
import com.calveria.common.bean.CouponVo;
import com.calveria.common.bean.Event;
import com.calveria.common.bean.LandlordUserCouponListVo;
import com.calveria.common.bean.OrderInfo;
import com.calveria.common.bean.PageBean;
import com.calveria.common.bean.ResultBean;
import com.calveria.common.core.api.LockApi;
import com.calveria.common.core.api.callback.ApiCallback;
import com.calveria.common.core.prefs.AppPrefs;
import com.calveria.common.utils.StringUtils;
import com.calveria.lib.network.volley.VolleyError;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * The signed-in person's unpaid orders of one bill type, each with a check box (all checked once
 * loaded), then the coupons {@link OrderUnpaidFragment} found for the checked bills, if any.
 */
public class OrderUnpaidListFragment extends BaseFragment {

    /**
     * orders keeps the server's order for display. selected is a set, so membership tests rely on
     * OrderInfo's equals and hashCode.
     */
    private final List<OrderInfo> orders = new ArrayList<>();
    private final Set<OrderInfo> selected = new HashSet<>();
    /**
     * The bill type read from the arguments. It is sent with every posted event and decides
     * whether coupons are shown.
     */
    private String type;
    private LinearLayout orderLayout;
    private View emptyView;
    private View couponLayout;
    private RadioGroup couponGroup;

    public static OrderUnpaidListFragment newInstance(String type) {
        OrderUnpaidListFragment fragment = new OrderUnpaidListFragment();
        Bundle args = new Bundle();
        args.putString("bill_type", type);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public int getLayoutId() {
        return R.layout.fragment_unpaid_list;
    }

    @Override
    public void initView(View contentView) {
        super.initView(contentView);
        orderLayout = (LinearLayout) contentView.findViewById(R.id.unpaid_orders);
        emptyView = contentView.findViewById(R.id.unpaid_empty);
        couponLayout = contentView.findViewById(R.id.coupon_layout);
        couponGroup = (RadioGroup) contentView.findViewById(R.id.coupon_group);
    }

    @Override
    public void initData(Bundle savedInstanceState) {
        super.initData(savedInstanceState);
        // Arguments are set only by newInstance, so the fragment must be created through it for
        // this read to work.
        type = getArguments().getString("bill_type");
        HashMap<String, String> args = new HashMap<>();
        args.put("payerId", AppPrefs.getPersonId());
        // includeBills is needed because each row renders order.bills and reads the first bill's
        // scope name.
        args.put("includeBills", "true");
        args.put("queryType", "unpaid");
        args.put("isPage", "0");
        args.put("operatorType", type);
        LockApi.getOrderList(requestTag, args, new ApiCallback() {
            @Override
            protected void onSuccess(Object result) {
                // The cast expects a ResultBean of a PageBean of OrderInfo. A failed result or
                // missing data is shown as an empty list.
                ResultBean<PageBean<OrderInfo>> bean = (ResultBean<PageBean<OrderInfo>>) result;
                showOrders(bean.isSuccess() && bean.getData() != null ? bean.getData().getList() : null);
            }

            @Override
            protected void onError(VolleyError error) {
                super.onError(error);
                // An error also shows the empty state and still posts an empty order list, so
                // listeners see this tab as having nothing to pay.
                showOrders(null);
            }
        });
    }

    private void showOrders(List<OrderInfo> list) {
        orders.clear();
        // Every loaded order starts checked, because selected is refilled with the same objects as
        // orders.
        selected.clear();
        if (list != null) {
            orders.addAll(list);
            selected.addAll(list);
        }
        // The empty view covers both a load with no orders and a failed load.
        emptyView.setVisibility(orders.isEmpty() ? View.VISIBLE : View.GONE);
        showRows();
        // A copy is posted, so a later reload that clears orders does not change the list
        // receivers hold.
        EventBus.getDefault().post(new Event.UnPayOrderListEvent(type, new ArrayList<>(orders)));
    }

    private void showRows() {
        // Rows are rebuilt from scratch, so each check box takes its state from selected and never
        // from an old view.
        orderLayout.removeAllViews();
        LayoutInflater inflater = LayoutInflater.from(getActivity());
        for (final OrderInfo order : orders) {
            View row = inflater.inflate(R.layout.item_order, orderLayout, false);
            CheckBox box = (CheckBox) row.findViewById(R.id.cb_order);
            // The check box label is the first bill's scope name, or empty when an order has no
            // bills.
            box.setText(order.bills.isEmpty() ? "" : StringUtils.toString(order.bills.get(0).scopeName));
            // setChecked runs before the listener is attached, so building rows never fires
            // postSelection.
            box.setChecked(selected.contains(order));
            box.setOnCheckedChangeListener((button, checked) -> {
                if (checked) {
                    selected.add(order);
                } else {
                    selected.remove(order);
                }
                postSelection();
            });
            // paid false makes each bill line show its unpaid amount.
            OrderPaidListAdapter.showBills((LinearLayout) row.findViewById(R.id.order_bills), order.bills, false);
            orderLayout.addView(row);
        }
    }

    private void postSelection() {
        // Walking orders rather than the HashSet keeps the posted list in display order. For
        // example, with orders A, B, C and only C and A checked, it posts A, C.
        List<OrderInfo> list = new ArrayList<>();
        for (OrderInfo order : orders) {
            if (selected.contains(order)) {
                list.add(order);
            }
        }
        EventBus.getDefault().post(new Event.SelctedOrderListEvent(type, list));
    }

    /**
     * On the main thread, true checks every order and false unchecks all. Then the rows are
     * rebuilt and the new selection is posted once.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void selectAll(Event.SelcteAllOrdersEvent event) {
        // the event names no bill type: it comes from the tab on screen
        if (!getView().isShown()) {
            return;
        }
        // Clearing first makes the result exact in both cases rather than a merge with the earlier
        // choice.
        selected.clear();
        if (event.isSelectAll()) {
            selected.addAll(orders);
        }
        // Rebuilding rows instead of toggling each box fires no box listener, so there is a single
        // post rather than one per order.
        showRows();
        postSelection();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void showCoupons(Event.SendCouponListEvent event) {
        // coupons are for "self" bills only
        if (!"self".equals(type)) {
            return;
        }
        // Each accepted event replaces the coupon choices: the group is emptied before deciding
        // whether to show the section.
        couponGroup.removeAllViews();
        LandlordUserCouponListVo data = event.getCouponList();
        // A missing level anywhere in the nested result (the data, its coupon page or the page's
        // list) counts as no coupons.
        List<CouponVo> coupons = data == null || data.getCouponVos() == null ? null : data.getCouponVos().getList();
        // The section shows only when the event asks for it and at least one coupon exists;
        // otherwise it is hidden and left empty.
        boolean show = event.isShow() && coupons != null && !coupons.isEmpty();
        couponLayout.setVisibility(show ? View.VISIBLE : View.GONE);
        if (!show) {
            return;
        }
        // A not-use choice comes first and starts checked. Its button posts SelcteCouponEvent with
        // a null coupon.
        addCoupon(null, getString(R.string.coupon_not_use)).setChecked(true);
        for (CouponVo coupon : coupons) {
            // A coupon's label is its name, a space, its amount and the money unit string.
            addCoupon(coupon, coupon.getName() + " " + coupon.getAmount() + getString(R.string.money_unit));
        }
    }

    private RadioButton addCoupon(final CouponVo coupon, String text) {
        RadioButton button = new RadioButton(getActivity());
        button.setText(text);
        // A click listener rather than the group's checked-change listener means only taps post.
        // The programmatic check of the not-use choice posts nothing.
        button.setOnClickListener(v -> EventBus.getDefault().post(new Event.SelcteCouponEvent(coupon)));
        couponGroup.addView(button);
        return button;
    }
}
