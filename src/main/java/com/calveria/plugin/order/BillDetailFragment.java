/*
 * Shows one bill's details, its sub-bill charges and its payment history, and routes the invoice
 * button to applying for or viewing an invoice. initData takes the bill id and an optional time
 * from the host activity's args bundle. loadData and onResume both request the detail; the
 * callback stores billDetail, fills the header through fillBill, then builds the two expandable
 * lists with inner ArrayAdapters. The content stays invisible until a successful load, and a
 * successful payment event closes the host activity.
 */
package com.calveria.plugin.order;

import android.content.Context;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.alibaba.android.arouter.facade.annotation.Route;
import com.calveria.common.CommonUiHelper;
import com.calveria.common.base.refresh.BaseRefreshFragment;
import com.calveria.common.bean.BillDetailInfo;
import com.calveria.common.bean.BillInfo;
import com.calveria.common.bean.BillPaymentInfo;
import com.calveria.common.bean.BillSubInfo;
import com.calveria.common.bean.Event;
import com.calveria.common.bean.PaymentStatus;
import com.calveria.common.bean.ResultBean;
import com.calveria.common.core.api.LockApi;
import com.calveria.common.core.api.callback.ApiCallback;
import com.calveria.common.ui.SimpleBackActivity;
import com.calveria.common.utils.DateUtils;
import com.calveria.common.utils.DisplayUtils;
import com.calveria.common.utils.JsonUtils;
import com.calveria.common.utils.StringUtils;
import com.calveria.common.utils.UiUtils;
import com.calveria.common.widget.AutoHeightListView;
import com.calveria.common.widget.EmptyLayout;
import com.calveria.common.widget.MyLinearLayout;
import com.calveria.lib.network.volley.VolleyError;

import java.util.List;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

@Route(path = "/order/BillDetailFragment")
public class BillDetailFragment extends BaseRefreshFragment implements View.OnClickListener {

    /**
     * Starts as the id passed in the args and is replaced by the id in each loaded bill, so later
     * reloads use the loaded bill's value.
     */
    private String billId;
    /**
     * When set, the header shows this value under the expiry label instead of the bill's deadline.
     */
    private String billTime;
    /**
     * Last loaded detail. fillBill and the invoice button read isBilling from it, and onClick
     * serializes it whole into the invoice screens.
     */
    private BillDetailInfo billDetail;

    private LinearLayout containerLayout;
    private EmptyLayout errorLayout;
    private TextView titleView, amountView, billTimeView;
    private TextView addressView, numberView, createTimeView, payTimeView, paidMoneyView,
            notPaidMoneyView, subBillView;
    private TextView invoiceButton;
    private AutoHeightListView detailListView, payListView;
    private MyLinearLayout detailToggle;
    private MyLinearLayout historyToggle;
    private LinearLayout detailContainer;
    private LinearLayout payContainer;

    @Override
    public int getLayoutId() {
        return R.layout.fragment_bill_detail;
    }

    @Override
    public void initView(@NonNull View viewRoot) {
        super.initView(viewRoot);
        titleView = (TextView) viewRoot.findViewById(R.id.title);
        billTimeView = (TextView) viewRoot.findViewById(R.id.bill_time_info);
        amountView = (TextView) viewRoot.findViewById(R.id.money);
        addressView = (TextView) viewRoot.findViewById(R.id.address);
        numberView = (TextView) viewRoot.findViewById(R.id.number);
        createTimeView = (TextView) viewRoot.findViewById(R.id.createtime);
        payTimeView = (TextView) viewRoot.findViewById(R.id.paytime);
        paidMoneyView = (TextView) viewRoot.findViewById(R.id.paymoney);
        notPaidMoneyView = (TextView) viewRoot.findViewById(R.id.notpaymoney);
        subBillView = (TextView) viewRoot.findViewById(R.id.subBill);
        detailListView = (AutoHeightListView) viewRoot.findViewById(R.id.listview_detail);
        payListView = (AutoHeightListView) viewRoot.findViewById(R.id.listview_payhistory);
        payContainer = (LinearLayout) viewRoot.findViewById(R.id.payContainer);
        detailContainer = (LinearLayout) viewRoot.findViewById(R.id.my_detail_content);
        detailToggle = (MyLinearLayout) viewRoot.findViewById(R.id.getDetail);
        historyToggle = (MyLinearLayout) viewRoot.findViewById(R.id.getHistory);
        errorLayout = (EmptyLayout) viewRoot.findViewById(R.id.error_layout);
        containerLayout = (LinearLayout) viewRoot.findViewById(R.id.container);
        // Hidden until a load returns data, so unfilled fields are not shown before the first
        // successful load; INVISIBLE rather than GONE keeps its space in the layout.
        containerLayout.setVisibility(View.INVISIBLE);
        // Both section headers and the invoice button share this fragment's onClick, which
        // branches on the view id.
        viewRoot.findViewById(R.id.detailContainer).setOnClickListener(this);
        viewRoot.findViewById(R.id.payContainer).setOnClickListener(this);
        invoiceButton = (TextView) viewRoot.findViewById(R.id.tv_invoice);
        invoiceButton.setOnClickListener(this);
    }

    @Override
    public void onStart() {
        super.onStart();
        getHeaderView().getTitleCtv().setText(R.string.bill_detail);
    }

    @Override
    public void initData(Bundle bundle) {
        // Assumes the host is a SimpleBackActivity and reads its args extra; the bundle parameter
        // is not used. With no args, billId stays null for the first request.
        Bundle args = ((SimpleBackActivity) mActivity).getIntent().getBundleExtra("args");
        if (args != null) {
            billId = args.getString("bill_id");
            billTime = args.getString("bill_time");
        }
    }

    private void fillBill(BillInfo bill) {
        // A missing bill leaves the header as it was after any earlier load.
        if (bill == null) {
            return;
        }
        billId = StringUtils.toString(bill.billId);
        UiUtils.setText(titleView, bill.paymentStatusDesc);
        UiUtils.setText(addressView, bill.scopeName);
        UiUtils.setText(numberView, billId);
        UiUtils.setText(createTimeView, StringUtils.toString(bill.gmtCreate));
        String day;
        String title;
        // Example: opened with a bill_time arg, the label is the expiry string and the value is
        // that arg. Opened without one, the bill's deadline is shown under the should-pay label.
        if (StringUtils.isEmpty(billTime)) {
            day = StringUtils.toString(bill.gmtDeadline);
            title = DisplayUtils.getString(R.string.should_pay_time);
        } else {
            day = billTime;
            title = DisplayUtils.getString(R.string.expiry_time);
        }
        UiUtils.setText(billTimeView, title);
        UiUtils.setText(payTimeView, day);
        UiUtils.setText(paidMoneyView, bill.amountDb + DisplayUtils.getString(R.string.money_unit));
        UiUtils.setText(notPaidMoneyView, bill.notPaidAmountDb + DisplayUtils.getString(R.string.money_unit));
        UiUtils.setText(subBillView, bill.billSubjectDesc);
        // Unpaid bills show the outstanding amount as the headline and hide the invoice button.
        // Any other status shows the paid amount and offers the invoice button.
        if (PaymentStatus.WAIT_BUYER_PAY.getValue() == bill.paymentStatus) {
            UiUtils.setText(amountView, bill.notPaidAmountDb + DisplayUtils.getString(R.string.money_unit));
            payContainer.setVisibility(View.GONE);
            invoiceButton.setVisibility(View.GONE);
        } else {
            UiUtils.setText(amountView, bill.paidAmountDb + DisplayUtils.getString(R.string.money_unit));
            payContainer.setVisibility(View.GONE);
            invoiceButton.setVisibility(View.VISIBLE);
        }
        // Needs billDetail to be set before this call. A null or zero isBilling means no invoice
        // yet, so the button offers to issue one; otherwise it offers invoice details. onClick
        // uses the same test to pick the screen.
        if (billDetail.isBilling == null || billDetail.isBilling == 0) {
            invoiceButton.setText("开发票");
        } else {
            invoiceButton.setText("发票详情");
        }
    }

    @Override
    protected void loadData() {
        // Refresh requests from the base class reload the current bill id.
        loadBillDetail(billId);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Reloads each time the screen returns to the front, so data changed elsewhere is fetched
        // again on return.
        loadBillDetail(billId);
    }

    private void loadBillDetail(String billId) {
        LockApi.getBillDetail(mActivity, billId, new ApiCallback() {

            @Override
            protected void onSuccess(Object object) {
                // The cast assumes the API callback delivers a ResultBean of BillDetailInfo for
                // this request.
                handleResult((ResultBean<BillDetailInfo>) object);
            }

            protected void handleResult(ResultBean<BillDetailInfo> result) {
                // Stops the refresh indicator first, so it ends on every result branch.
                onRefreshComplete();
                if (result.isSuccess()) {
                    if (result.getData() != null) {
                        // Each outcome sets the error layout's type. A success with data, a
                        // success without data and a failed result each use a different code, and
                        // the network-error path reuses the failed-result code.
                        errorLayout.setErrorType(0);
                        // billDetail must be assigned before fillBill, which reads isBilling from
                        // it.
                        billDetail = result.getData();
                        containerLayout.setVisibility(View.VISIBLE);
                        fillBill(result.getData().bill);
                        // An empty or missing list leaves that section hidden (fillBill hides the
                        // payments), so it keeps nothing of the previous load.
                        if (result.getData().mxzList != null && !result.getData().mxzList.isEmpty()) {
                            showSubBills(result.getData().mxzList);
                        } else {
                            detailContainer.setVisibility(View.GONE);
                        }
                        if (result.getData().paymentList != null && !result.getData().paymentList.isEmpty()) {
                            showPayments(result.getData().paymentList);
                        }
                    } else {
                        errorLayout.setErrorType(3);
                    }
                } else {
                    errorLayout.setErrorType(1);
                    // A failed result also shows the server's message to the user.
                    DisplayUtils.showMessage(mActivity, result.getMessage());
                }

            }

            @Override
            protected void onError(VolleyError error) {
                onRefreshComplete();
                errorLayout.setErrorType(1);
            }
        });
    }


    /**
     * The empty check repeats the caller's, so the method also works when called alone. A
     * non-empty list gets a fresh adapter on each load and starts expanded.
     */
    private void showPayments(final List<BillPaymentInfo> data) {
        if (data == null || data.isEmpty()) {
            payContainer.setVisibility(View.GONE);
            return;
        }
        payContainer.setVisibility(View.VISIBLE);
        PaymentAdapter payAdapter = new PaymentAdapter(mActivity, R.layout.bill_pay_detail, data);
        payListView.setAdapter(payAdapter);
        historyToggle.setExpanded(payListView);
    }

    /**
     * Same pattern as showPayments, for the sub-bill section: an empty list hides the section,
     * otherwise a new adapter is set and the list is expanded.
     */
    private void showSubBills(final List<BillSubInfo> data) {
        if (data == null || data.isEmpty()) {
            detailContainer.setVisibility(View.GONE);
            return;
        }
        detailContainer.setVisibility(View.VISIBLE);
        SubBillAdapter adapter = new SubBillAdapter(mActivity, R.layout.bill_sub_detail,
                data);
        detailListView.setAdapter(adapter);
        detailToggle.setExpanded(detailListView);
    }

    /**
     * Each section header flips its list between expanded and collapsed, based on the list's
     * current visibility. The invoice button sends the whole billDetail as JSON to the apply
     * screen when no invoice exists, or to the invoice info screen otherwise.
     */
    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.detailContainer) {
            if (detailListView.getVisibility() == View.VISIBLE) {
                detailToggle.setCollapsed(detailListView);
            } else {
                detailToggle.setExpanded(detailListView);
            }
        } else if (id == R.id.payContainer) {
            if (payListView.getVisibility() == View.VISIBLE) {
                historyToggle.setCollapsed(payListView);
            } else {
                historyToggle.setExpanded(payListView);
            }
        } else if (id == R.id.tv_invoice) {
            if (billDetail.isBilling == null || billDetail.isBilling == 0) {
                CommonUiHelper.openApplyInvoice(getActivity(), JsonUtils.toJson(billDetail));
            } else {
                CommonUiHelper.openInvoiceInfo(getActivity(), JsonUtils.toJson(billDetail));
            }
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void refreshWhenPaySuccess(Event.PayEvent event){
        // Only a successful payment closes the host activity; a failed one leaves the bill on
        // screen.
        if(event.isPaySuccess()){
            mActivity.finish();
        }
    }

    /**
     * Payment history row adapter: each row shows the payment time, the paid amount with the money
     * unit, and the channel, all taken from the payment's display fields.
     */
    private class PaymentAdapter extends ArrayAdapter<BillPaymentInfo> {
        private Context mContext;
        private int mResourceId;

        private PaymentAdapter(Context context, int textViewResourceId,
                              List<BillPaymentInfo> objects) {
            super(context, textViewResourceId, objects);
            mContext = context;
            mResourceId = textViewResourceId;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            LinearLayout item;
            // A new row is a LinearLayout with the resource inflated into it. A recycled
            // convertView is reused as is, which assumes every row passed back was built here.
            if (convertView == null) {
                item = new LinearLayout(mContext);
                LayoutInflater inflater = LayoutInflater.from(mContext);
                inflater.inflate(mResourceId, item, true);
            } else {
                item = (LinearLayout) convertView;
            }
            TextView subId, subInfo, submoney;
            subId = (TextView) item.findViewById(R.id.subid);
            subInfo = (TextView) item.findViewById(R.id.subinfo);
            submoney = (TextView) item.findViewById(R.id.submoney);
            BillPaymentInfo payment = getItem(position);

            UiUtils.setText(subId, payment.gmtPaidDisplayValue);
            UiUtils.setText(subInfo, payment.paidAmountDisplayValue + DisplayUtils.getString(R.string.money_unit));
            UiUtils.setText(submoney, payment.channelDisplayValue);

            return item;
        }

    }


    /**
     * Sub-bill row adapter: each row shows the amount, an optional count, a time span and an
     * optional subject title, with the empty parts hidden.
     */
    private class SubBillAdapter extends ArrayAdapter<BillSubInfo> {
        private Context mContext;
        private int mResourceId;

        private SubBillAdapter(Context context, int textViewResourceId,
                               List<BillSubInfo> objects) {
            super(context, textViewResourceId, objects);
            mContext = context;
            mResourceId = textViewResourceId;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            LinearLayout item;
            if (convertView == null) {
                item = new LinearLayout(mContext);
                LayoutInflater inflater = LayoutInflater.from(mContext);
                inflater.inflate(mResourceId, item, true);
            } else {
                item = (LinearLayout) convertView;
            }
            View titleContainer;
            TextView title, date, mount, fee;
            LinearLayout unitContainer;
            titleContainer = item.findViewById(R.id.titleContainer);
            title = (TextView) item.findViewById(R.id.title);
            date = (TextView) item.findViewById(R.id.date);
            mount = (TextView) item.findViewById(R.id.mount);
            fee = (TextView) item.findViewById(R.id.fee);
            unitContainer = (LinearLayout) item.findViewById(R.id.unitContainer);


            BillSubInfo subBill = getItem(position);
            // Count and unit are combined by StringUtils; an empty result hides the whole unit
            // container.
            String countModle = StringUtils.toString(subBill.countStr, subBill.unitStr);

            if (StringUtils.isEmpty(countModle)) {
                countModle = "";
            }

            UiUtils.setText(fee, subBill.amountDb + DisplayUtils.getString(R.string.money_unit));
            unitContainer.setVisibility(StringUtils.isEmpty(countModle) ? View.GONE : View.VISIBLE);
            UiUtils.setText(mount, countModle);

            // The span starts as the creation time, and start and end times replace it. Example:
            // start S with end E gives "S - E", only S gives S, only E gives E, and neither keeps
            // the creation time. All use month-day hour:minute.
            String period = DateUtils.format(DateUtils.toDateString(subBill.createTime), "MM-dd HH:mm");
            if (!StringUtils.isEmpty(subBill.gmtStart) && !StringUtils.isEmpty(subBill.gmtEnd)) {
                period = DateUtils.format(subBill.gmtStart, "MM-dd HH:mm") + " - "
                        + DateUtils.format(subBill.gmtEnd, "MM-dd HH:mm");
            } else if (!StringUtils.isEmpty(subBill.gmtStart) && StringUtils.isEmpty(subBill.gmtEnd)) {
                period = DateUtils.format(subBill.gmtStart, "MM-dd HH:mm");
            } else if (StringUtils.isEmpty(subBill.gmtStart) && !StringUtils.isEmpty(subBill.gmtEnd)) {
                period = DateUtils.format(subBill.gmtEnd, "MM-dd HH:mm");
            }
            UiUtils.setText(date, period);

            // Rows without a subject description hide the title container, so a recycled row does
            // not keep another row's title.
            if (!TextUtils.isEmpty(subBill.subBillSubjectDesc)) {
                titleContainer.setVisibility(View.VISIBLE);
                UiUtils.setText(title, subBill.subBillSubjectDesc);
            } else {
                titleContainer.setVisibility(View.GONE);
            }

            return item;
        }

    }

}
