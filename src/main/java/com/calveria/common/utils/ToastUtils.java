/*
 * Shows toasts, skipping null or empty messages. The duration defaults to short.
 */
package com.calveria.common.utils;

import android.content.Context;
import android.widget.Toast;

public class ToastUtils {

    public static void show(Context context, String message) {
        show(context, message, Toast.LENGTH_SHORT);
    }

    /**
     * 空消息不提示
     */
    public static void show(Context context, String message, int duration) {
        if (!StringUtils.isEmpty(message)) {
            Toast.makeText(context, message, duration).show();
        }
    }
}
