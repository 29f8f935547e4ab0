package com.calveria.common.base;

import android.view.View;

import com.calveria.common.widget.HeaderView;

/**
 * A {@link BaseActivity} with a {@link HeaderView} above its layout. The header shows when the
 * title bar or the back button is enabled; neither is by default.
 */
public abstract class BaseHeaderActivity extends BaseActivity {

    private HeaderView headerView;

    @Override
    protected View createContentView() {
        headerView = new HeaderView(this);
        headerView.setBackVisible(isBackEnabled());
        headerView.setVisibility(isTitleBarEnabled() || isBackEnabled() ? View.VISIBLE : View.GONE);
        return headerView.wrap(super.createContentView());
    }

    public boolean isBackEnabled() {
        return false;
    }

    public boolean isTitleBarEnabled() {
        return false;
    }

    public HeaderView getHeaderView() {
        return headerView;
    }
}
