package com.calveria.common.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

import com.calveria.common.R;

/**
 * Header row of a folding section: shows or hides the section and turns its arrow (id iv_arrow).
 */
public class MyLinearLayout extends LinearLayout {

    public MyLinearLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setExpanded(View view) {
        fold(view, true);
    }

    public void setCollapsed(View view) {
        fold(view, false);
    }

    private void fold(View view, boolean expanded) {
        view.setVisibility(expanded ? VISIBLE : GONE);
        findViewById(R.id.iv_arrow).setRotation(expanded ? 180 : 0);
    }
}
