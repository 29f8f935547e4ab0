/*
 * Checked exception for failed network requests, carrying a message and optionally the underlying
 * cause.
 */
package com.calveria.lib.network.volley;

/**
 * 网络请求失败：连接、读取或解析出错。
 */
public class VolleyError extends Exception {

    public VolleyError(String message) {
        super(message);
    }

    public VolleyError(String message, Throwable cause) {
        super(message, cause);
    }
}
