/*
 * Turns a network error into user text, using a fixed retry message when the error or its message
 * is null, and shows it as a toast.
 */
package com.calveria.common.core.api.callback;

import com.calveria.common.utils.DisplayUtils;
import com.calveria.lib.network.volley.VolleyError;

public class NetworkErrors {

    public static void handle(VolleyError error) {
        DisplayUtils.showToast(getMessage(error));
    }

    public static String getMessage(VolleyError error) {
        return error == null || error.getMessage() == null ? "网络异常，请稍后重试" : error.getMessage();
    }
}
