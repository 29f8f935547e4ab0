// Stands in for the refresh library's pull-to-refresh layout: a plain frame without a pull header.
package com.scwang.smartrefresh.layout;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import com.scwang.smartrefresh.layout.listener.SimpleMultiPurposeListener;

public class SmartRefreshLayout extends FrameLayout {

    public SmartRefreshLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /** Sets the header-moving listener; this frame has no header that moves, so it is never called. */
    public void setOnMultiPurposeListener(SimpleMultiPurposeListener listener) {
    }
}
