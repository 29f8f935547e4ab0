/*
 * Base activity whose onCreate fixes the order view creation, setContentView, initView, initData.
 * createContentView is the hook for wrapping the inflated layout, and initView always receives the
 * final content view, so lookups there work before initData runs.
 */
package com.calveria.common.base;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.View;

/**
 * Sets {@link #getLayoutId()} as the content, then calls initView and initData.
 */
public abstract class BaseActivity extends FragmentActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        View contentView = createContentView();
        setContentView(contentView);
        initView(contentView);
        initData(savedInstanceState);
    }

    protected View createContentView() {
        return getLayoutInflater().inflate(getLayoutId(), null);
    }

    public abstract int getLayoutId();

    public void initView(View contentView) {
    }

    public abstract void initData(Bundle savedInstanceState);
}
