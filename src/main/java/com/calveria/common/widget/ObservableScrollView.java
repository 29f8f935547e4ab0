/*
 * A ScrollView subclass that adds no behaviour; it only passes the context and XML attributes to
 * ScrollView.
 */
package com.calveria.common.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ScrollView;

/**
 * 首页头部的滚动区域
 */
public class ObservableScrollView extends ScrollView {

    public ObservableScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
