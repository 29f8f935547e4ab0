/*
 * Title bar that inflates view_header into itself, keeps its back and title views, and sends a
 * back tap to the host Activity's onBackPressed. The title setters and setBackVisible act only on
 * those two kept views. wrap stacks the bar over a content view, so a screen gets both in one
 * vertical layout.
 */
package com.calveria.common.widget;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.calveria.common.R;

/**
 * Title bar: back button (closes the screen through the back key) and title.
 */
public class HeaderView extends LinearLayout {

    private final View backView;
    private final TextView titleView;

    public HeaderView(Context context) {
        super(context);
        inflate(context, R.layout.view_header, this);
        backView = findViewById(R.id.header_back);
        titleView = (TextView) findViewById(R.id.header_title);
        // The click handler casts the context to Activity, so the constructor must be given an
        // Activity context, not an application one.
        backView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                ((Activity) getContext()).onBackPressed();
            }
        });
    }

    public void setTitleText(int resId) {
        titleView.setText(resId);
    }

    public void setTitleText(String title) {
        titleView.setText(title);
    }

    public TextView getTitleCtv() {
        return titleView;
    }

    public void setBackVisible(boolean visible) {
        // INVISIBLE rather than GONE keeps the button's space, so the title does not shift when
        // the back button is hidden.
        backView.setVisibility(visible ? VISIBLE : INVISIBLE);
    }

    /**
     * Returns a vertical layout with this header on top and the content filling the rest.
     */
    public LinearLayout wrap(View content) {
        LinearLayout root = new LinearLayout(getContext());
        root.setOrientation(VERTICAL);
        root.addView(this);
        root.addView(content, new LayoutParams(LayoutParams.MATCH_PARENT, 0, 1));
        return root;
    }
}
