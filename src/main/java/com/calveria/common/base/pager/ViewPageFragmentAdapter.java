package com.calveria.common.base.pager;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * Pages given as fragment class + arguments; each fragment is created when the pager first needs it.
 */
public class ViewPageFragmentAdapter extends FragmentPagerAdapter {

    private final Context context;
    private final List<String> titles = new ArrayList<>();
    private final List<Class<?>> classes = new ArrayList<>();
    private final List<Bundle> args = new ArrayList<>();

    public ViewPageFragmentAdapter(FragmentManager fm, Context context) {
        super(fm);
        this.context = context;
    }

    /**
     * @param tag names the page for readers; the pager tags its fragments itself
     */
    public void addPage(String title, String tag, Class<?> fragmentClass, Bundle bundle) {
        titles.add(title);
        classes.add(fragmentClass);
        args.add(bundle);
        notifyDataSetChanged();
    }

    @Override
    public Fragment getItem(int position) {
        return Fragment.instantiate(context, classes.get(position).getName(), args.get(position));
    }

    @Override
    public int getCount() {
        return classes.size();
    }

    @Override
    public CharSequence getPageTitle(int position) {
        return titles.get(position);
    }
}
