/*
 * Hosts two tab fragments, owner and guest, in one container. Fragments are tagged with their
 * index so they can be found again after recreation. initView wires the tab buttons and initData
 * adds the first visible fragment. switchTab hides the current fragment and shows or adds the
 * target. The current index is saved to the instance state, and the shared TabFragmentFactory is
 * cleared when the activity is destroyed.
 */
package com.calveria.plugin.order;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.view.View;
import android.widget.TextView;

import com.alibaba.android.arouter.facade.annotation.Route;
import com.calveria.common.base.BaseActivity;

@Route(path = "/order/OrderTabActivity")
public class OrderTabActivity extends BaseActivity {

    /**
     * Index of the tab on screen, 0 for owner and 1 for guest. It is saved in onSaveInstanceState
     * and used as the fragment tag.
     */
    private int currentIndex = 0;
    private FragmentManager mFragmentManager;
    private Fragment currentFragment;

    @Override
    public int getLayoutId() {
        return R.layout.activity_order_tab;
    }

    @Override
    public void initView(@NonNull View contentView) {
        super.initView(contentView);
        final TextView owner = (TextView) contentView.findViewById(R.id.owner);
        final TextView guest = (TextView) contentView.findViewById(R.id.guest);

        contentView.findViewById(R.id.iv_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

        owner.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                owner.setSelected(true);
                guest.setSelected(false);
                switchTab(0);

            }
        });

        guest.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                guest.setSelected(true);
                owner.setSelected(false);
                switchTab(1);

            }
        });
        // This marks owner as selected first; initFragments later sets the selection again from
        // the restored index.
        owner.setSelected(true);
    }

    @Override
    public void initData(Bundle savedInstanceState) {
        initFragments(savedInstanceState);
    }

    private void initFragments(Bundle savedInstanceState) {
        mFragmentManager = getSupportFragmentManager();
        // After recreation the fragment manager still holds the tagged fragment, so it is looked
        // up rather than created anew.
        if (savedInstanceState != null) {
            currentIndex = savedInstanceState.getInt("current_fragment_index");
            currentFragment = mFragmentManager.findFragmentByTag(String.valueOf(currentIndex));
        }

        // Falls back to tab 0 when nothing was restored or the tag lookup found no fragment.
        if (currentFragment == null) {
            currentIndex = 0;
            currentFragment = TabFragmentFactory.create(currentIndex);
        }
        findViewById(R.id.owner).setSelected(currentIndex == 0);
        findViewById(R.id.guest).setSelected(currentIndex == 1);

        // A restored fragment is already added, so only a newly created one is added here. State
        // loss is allowed because this runs during setup.
        if (currentFragment != null && !currentFragment.isAdded()) {
            mFragmentManager.beginTransaction()
                    .add(R.id.container, currentFragment, String.valueOf(currentIndex)).commitAllowingStateLoss();
        }
    }

    private void switchTab(int tabIndex) {
        // The identity check below expects the factory to return the same instance for an index,
        // or the fragment restored under its tag. Choosing the current tab only updates currentIndex.
        Fragment toFragment = mFragmentManager.findFragmentByTag(String.valueOf(tabIndex));
        if (toFragment == null) {
            toFragment = TabFragmentFactory.create(tabIndex);
        }
        if (currentFragment != toFragment) {
            if (!toFragment.isAdded()) {
                // 隐藏当前的fragment，add下一个到Activity中
                mFragmentManager.beginTransaction()
                        .hide(currentFragment)
                        .add(R.id.container, toFragment, String.valueOf(tabIndex))
                        .commit();
            } else {
                // 隐藏当前的fragment，显示下一个
                mFragmentManager.beginTransaction()
                        .hide(currentFragment)
                        .show(toFragment)
                        .commit();
            }
            currentFragment = toFragment;
        }
        // This is updated even when the tab is unchanged, so a later save records the last tab
        // chosen.
        currentIndex = tabIndex;
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // initFragments reads this key back to pick the fragment tag to look up.
        outState.putInt("current_fragment_index", currentIndex);
    }

    @Override
    protected void onDestroy() {
        // Cleared before the super call, so the factory holds no instances from this activity once
        // it is destroyed.
        TabFragmentFactory.clear();
        super.onDestroy();
    }
}
