/*
 * AlertDialog subclass adding a message setter that takes a string resource id, and negative and
 * positive button setters that call setButton.
 */
package com.calveria.common.core.dialog;

import android.app.AlertDialog;
import android.content.Context;

/**
 * 指纹验证对话框：按钮在 show() 之前设置，提示语与图标可在显示中更换。
 */
public class FingerprintDialog extends AlertDialog {

    public FingerprintDialog(Context context) {
        super(context);
    }

    public void setMessage(int resId) {
        setMessage(getContext().getString(resId));
    }

    public void setNegativeButton(String text, OnClickListener listener) {
        setButton(BUTTON_NEGATIVE, text, listener);
    }

    public void setPositiveButton(String text, OnClickListener listener) {
        setButton(BUTTON_POSITIVE, text, listener);
    }
}
