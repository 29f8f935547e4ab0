/*
 * Holds a row view with the layout id it came from and caches findViewById results by id. The
 * constructor stores the holder as the row's tag, which BaseListAdapter reads back to reuse rows.
 */
package com.calveria.common.base.refresh;

import android.util.SparseArray;
import android.view.View;

/**
 * 一行的控件缓存
 */
public class ViewHolder {

    final View itemView;
    final int layoutId;
    private final SparseArray<View> views = new SparseArray<>();

    ViewHolder(View itemView, int layoutId) {
        this.itemView = itemView;
        this.layoutId = layoutId;
        itemView.setTag(this);
    }

    public View getView(int id) {
        View view = views.get(id);
        // An id that is missing from the row is cached as null, so its lookup runs again on the
        // next call.
        if (view == null) {
            view = itemView.findViewById(id);
            views.put(id, view);
        }
        return view;
    }
}
