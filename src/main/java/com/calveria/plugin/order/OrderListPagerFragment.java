/*
 * Sets up the bill pager with two tabs, unpaid and paid. Both tabs get the same arguments, which
 * mark them as "self" bills.
 */
package com.calveria.plugin.order;

import android.os.Bundle;

import com.calveria.common.base.BaseViewPagerFragment;
import com.calveria.common.base.pager.ViewPageFragmentAdapter;

public class OrderListPagerFragment extends BaseViewPagerFragment {

    public static OrderListPagerFragment newInstance() {
        return new OrderListPagerFragment();
    }

    @Override
    protected void initPages(ViewPageFragmentAdapter adapter) {
        // The string array must hold at least two titles, since indexes 0 and 1 are read.
        String[] titles = getResources().getStringArray(R.array.bill_catagory_array);
        Bundle arg = new Bundle();
        arg.putString("bill_type", "self");
        adapter.addPage(titles[0], "unpayed", OrderUnpaidFragment.class, arg);
        adapter.addPage(titles[1], "haspayed", OrderPaidListFragment.class, arg);
    }

    @Override
    protected void setupViewPager() {
        // With a limit of 2, both pages stay alive while the user swipes between them.
        viewPager.setOffscreenPageLimit(2);
    }
}
