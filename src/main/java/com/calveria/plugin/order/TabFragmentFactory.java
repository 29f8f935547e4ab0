package com.calveria.plugin.order;

import android.support.v4.app.Fragment;
import android.util.SparseArray;

/**
 * The fragments of {@link OrderTabActivity}'s tabs, one kept per index until {@link #clear()}:
 * 0 = my bills (unpaid and paid pages), 1 = unpaid bills I pay for others.
 */
public class TabFragmentFactory {

    private static final SparseArray<Fragment> FRAGMENTS = new SparseArray<>();

    public static Fragment create(int index) {
        Fragment fragment = FRAGMENTS.get(index);
        if (fragment == null) {
            fragment = index == 0 ? OrderListPagerFragment.newInstance() : OrderUnpaidFragment.newInstance("other");
            FRAGMENTS.put(index, fragment);
        }
        return fragment;
    }

    public static void clear() {
        FRAGMENTS.clear();
    }
}
