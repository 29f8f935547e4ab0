/*
 * Holds small view helpers: null-safe text setting and the message-type title lookup.
 */
package com.calveria.common.utils;

import android.widget.TextView;

public class UiUtils {

    public static void setText(TextView view, CharSequence text) {
        view.setText(text == null ? "" : text);
    }

    /**
     * 消息类型的标题
     */
    public static String getMessageTypeTitle(String type) {
        // Exact match only; null or any other value gives "系统消息".
        return "1019010".equals(type) ? "账单提醒" : "系统消息";
    }
}
