/*
 * Centred text view with 48 dp of padding above and below; the page sets its text with showMessage
 * and then adds it as a list footer.
 */
package com.calveria.common.base.refresh;

import android.content.Context;
import android.view.Gravity;
import android.widget.TextView;

import com.calveria.common.utils.DisplayUtils;

/**
 * 列表为空时的提示，由 BasePageFragment 放在列表末尾
 */
public class EmptyView extends TextView {

    public EmptyView(Context context) {
        super(context);
        int padding = DisplayUtils.dp2px(48);
        setPadding(0, padding, 0, padding);
        setGravity(Gravity.CENTER);
    }

    public void showMessage(String message) {
        setText(message);
    }
}
