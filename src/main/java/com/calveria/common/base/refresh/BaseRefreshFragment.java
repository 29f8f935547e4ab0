/*
 * Header fragment whose layout sits inside a SwipeRefreshLayout, where a pull calls loadData and
 * the subclass calls onRefreshComplete to stop the spinner. BaseHeaderFragment wraps whatever
 * createContentView returns, so the header stays outside the pull area.
 */
package com.calveria.common.base.refresh;

import android.app.Activity;
import android.content.Context;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.calveria.common.base.BaseHeaderFragment;

/**
 * A header page whose layout can be pulled down to call {@link #loadData()} again.
 */
public abstract class BaseRefreshFragment extends BaseHeaderFragment {

    protected Activity mActivity;
    private SwipeRefreshLayout refreshLayout;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Stored in onAttach, which runs before createContentView needs it.
        mActivity = (Activity) context;
    }

    @Override
    protected View createContentView(LayoutInflater inflater, ViewGroup container) {
        refreshLayout = new SwipeRefreshLayout(mActivity);
        // The refresh layout is passed as the container so the inflated layout gets matching
        // layout params; inflate does not attach it, hence the addView.
        refreshLayout.addView(super.createContentView(inflater, refreshLayout));
        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                loadData();
            }
        });
        return refreshLayout;
    }

    protected abstract void loadData();

    protected void onRefreshComplete() {
        refreshLayout.setRefreshing(false);
    }
}
