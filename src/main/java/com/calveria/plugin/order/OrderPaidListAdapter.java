/*
 * Lists paid orders, each row built from item_order with its check box hidden and its bills drawn
 * by showBills. showBills is shared within the package: OrderUnpaidListFragment calls it with paid
 * false, so the same lines show the unpaid amount. Each bill line opens BillDetailFragment through
 * SimpleBackActivity, with the bill's id under bill_id.
 */
package com.calveria.plugin.order;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.calveria.common.base.refresh.BaseListAdapter;
import com.calveria.common.base.refresh.ViewHolder;
import com.calveria.common.bean.BillInfo;
import com.calveria.common.bean.OrderInfo;
import com.calveria.common.ui.SimpleBackActivity;
import com.calveria.common.utils.DisplayUtils;
import com.calveria.common.utils.StringUtils;

import java.util.List;

/**
 * Row per paid order listing its bills; a bill opens its detail.
 */
public class OrderPaidListAdapter extends BaseListAdapter<OrderInfo> {

    public OrderPaidListAdapter(BaseListAdapter.Callback callback) {
        super(callback);
    }

    @Override
    protected int getItemLayout(int position, OrderInfo item) {
        return R.layout.item_order;
    }

    @Override
    protected void bind(ViewHolder holder, OrderInfo item, int position) {
        // The shared item_order layout carries a check box used for choosing unpaid orders; paid
        // rows hide it.
        holder.getView(R.id.cb_order).setVisibility(View.GONE);
        showBills((LinearLayout) holder.getView(R.id.order_bills), item.bills, true);
    }

    /**
     * One line per bill (subject and paid or unpaid amount); tapping it opens {@link BillDetailFragment}.
     */
    static void showBills(LinearLayout container, List<BillInfo> bills, boolean paid) {
        // Clearing first makes a repeated call on the same container replace its lines instead of
        // appending to them.
        container.removeAllViews();
        LayoutInflater inflater = LayoutInflater.from(container.getContext());
        for (BillInfo bill : bills) {
            TextView line = (TextView) inflater.inflate(R.layout.item_order_bill, container, false);
            // Each line shows the subject, two spaces, the paid or unpaid amount and the money
            // unit string.
            line.setText(StringUtils.toString(bill.billSubjectDesc) + "  "
                    + (paid ? bill.paidAmountDb : bill.notPaidAmountDb) + DisplayUtils.getString(R.string.money_unit));
            // A new Bundle per bill, captured by that line's own listener, keeps each line
            // pointing at its own bill id.
            final Bundle args = new Bundle();
            args.putString("bill_id", StringUtils.toString(bill.billId));
            line.setOnClickListener(v -> SimpleBackActivity.start(v.getContext(), BillDetailFragment.class, args));
            container.addView(line);
        }
    }
}
