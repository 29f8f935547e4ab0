/*
 * Fragment with a fixed layout that holds a ViewPager. initView looks the pager up, lets the
 * subclass add pages to a fresh adapter built on the child fragment manager, attaches the adapter,
 * then calls setupViewPager.
 */
package com.calveria.common.base;

import android.support.v4.view.ViewPager;
import android.view.View;

import com.calveria.common.R;
import com.calveria.common.base.pager.ViewPageFragmentAdapter;

/**
 * A view pager with a title strip; subclasses add the pages.
 */
public abstract class BaseViewPagerFragment extends BaseFragment {

    protected ViewPager viewPager;

    @Override
    public int getLayoutId() {
        return R.layout.fragment_view_pager;
    }

    @Override
    public void initView(View contentView) {
        super.initView(contentView);
        viewPager = (ViewPager) contentView.findViewById(R.id.view_pager);
        ViewPageFragmentAdapter adapter = new ViewPageFragmentAdapter(getChildFragmentManager(), getActivity());
        // Pages are added before setAdapter, so the pager sees the full count from its first
        // layout; setupViewPager runs last, with the adapter already in place.
        initPages(adapter);
        viewPager.setAdapter(adapter);
        setupViewPager();
    }

    protected abstract void initPages(ViewPageFragmentAdapter adapter);

    protected abstract void setupViewPager();
}
