package com.calveria.common.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.TextView;

import com.calveria.common.R;

/**
 * Load state shown in place of the content: loading until {@link #setErrorType(int)} is given
 * 0 (hidden), 1 (load failed) or 3 (no data).
 */
public class EmptyLayout extends TextView {

    public EmptyLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        setGravity(Gravity.CENTER);
        setText(R.string.empty_loading);
    }

    public void setErrorType(int type) {
        setVisibility(type == 0 ? GONE : VISIBLE);
        if (type == 1) {
            setText(R.string.empty_error);
        } else if (type == 3) {
            setText(R.string.empty_no_data);
        }
    }
}
