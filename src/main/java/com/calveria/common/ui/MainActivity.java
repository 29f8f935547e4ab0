/*
 * Hosts the bottom tab bar. Three tabs swap retained fragments inside R.id.container, and the
 * order tab opens a separate activity. Fragments are found by the tags "tab0" to "tab2", added on
 * first selection and afterwards only hidden or shown. After recreation, switchTab(0) therefore
 * finds the fragments the system restored instead of adding duplicates.
 */
package com.calveria.common.ui;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.View;

import com.calveria.common.R;
import com.calveria.plugin.home.ui.virtualcard.VirtualCardFragment;
import com.calveria.plugin.housing.HousingFragment;
import com.calveria.plugin.message.MessageFragment;
import com.calveria.plugin.order.OrderTabActivity;

/**
 * 启动页：底部四个标签，前三个切换 Fragment（保留实例，隐藏/显示），账单打开订单页
 */
public class MainActivity extends FragmentActivity implements View.OnClickListener {

    /**
     * The position in this array is the tab index; it must match the order used in createTab and
     * the "tab" + index tags.
     */
    private static final int[] TABS = {R.id.tab_housing, R.id.tab_card, R.id.tab_message};

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        for (int id : TABS) {
            findViewById(id).setOnClickListener(this);
        }
        findViewById(R.id.tab_order).setOnClickListener(this);
        switchTab(0);
    }

    @Override
    public void onClick(View v) {
        // The order tab is not in TABS, so tapping it changes neither the selection nor the
        // visible fragment.
        if (v.getId() == R.id.tab_order) {
            startActivity(new Intent(this, OrderTabActivity.class));
            return;
        }
        for (int i = 0; i < TABS.length; i++) {
            if (TABS[i] == v.getId()) {
                switchTab(i);
            }
        }
    }

    private void switchTab(int index) {
        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();
        for (int i = 0; i < TABS.length; i++) {
            Fragment fragment = fm.findFragmentByTag("tab" + i);
            if (i != index) {
                // Hidden, not removed, so each tab keeps its fragment and view state.
                if (fragment != null) ft.hide(fragment);
            } else if (fragment == null) {
                ft.add(R.id.container, createTab(i), "tab" + i);
            } else {
                ft.show(fragment);
            }
            // Exactly one tab view is marked selected, the one at index.
            findViewById(TABS[i]).setSelected(i == index);
        }
        // Runs synchronously, so a fragment added here can be found by tag on the very next
        // switch.
        ft.commitNow();
    }

    private Fragment createTab(int index) {
        if (index == 0) return new HousingFragment();
        // Index 1 gives the card tab; any other value, in practice 2, gives the message tab.
        return index == 1 ? new VirtualCardFragment() : new MessageFragment();
    }
}
