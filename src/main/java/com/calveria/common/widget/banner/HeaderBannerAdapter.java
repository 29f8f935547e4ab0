/*
 * Feeds a fixed list of prebuilt views to a ViewPager, mapping each position to a view by modulo
 * so that three or more views seem to loop.
 */
package com.calveria.common.widget.banner;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;

import java.util.List;

public class HeaderBannerAdapter extends PagerAdapter {

    private Context mContext;
    private List<View> views;
    /**
     * Stays 0 when the list is null or empty, so the pager has no page.
     */
    private int count = 0;

    public HeaderBannerAdapter(Context c, List<View> list) {
        mContext = c;
        views = list;
        if (list != null && !list.isEmpty())
            count = list.size();

    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view == object;
    }

    @Override
    public int getCount() {

        if (count <= 1)
            return count;
        else if (count == 2)
            return 2;
        // Three or more views get a huge count so the pager can keep moving forward; two stay at
        // 2, and the banner's handler wraps them instead.
        return 5000000;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        // With 3 views, position 4 shows views.get(1).
        int index = position % count;
        View view = views.get(index);
        ViewGroup parent = (ViewGroup) view.getParent();
        // One view serves many positions, and a view can have only one parent, so it is detached
        // before being added here.
        if (parent != null)
            parent.removeView(view);
        container.addView(view);

        return view;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {

    }
}
