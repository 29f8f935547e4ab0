/*
 * Functional interface, so a lambda can serve as the refresh hook.
 */
package com.calveria.common.callback;

/**
 * 请求页面重新加载数据
 */
public interface RefreshCallback {
    void onRefreshRequest();
}
