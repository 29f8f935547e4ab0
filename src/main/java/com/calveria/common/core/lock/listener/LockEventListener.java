/*
 * Defines the raw reply channel of a lock operation. Only onResult is mandatory; the other hooks
 * are empty defaults that implementers override as needed.
 */
package com.calveria.common.core.lock.listener;

import com.calveria.common.core.lock.error.LockErrorInfo;

/**
 * 门锁的应答。成功时 data 为门锁返回的数据；电量、日志在 onResult 之前送达。
 */
public interface LockEventListener {
    void onResult(boolean success, LockErrorInfo error, Object... data);

    default void onStateChanged(int state) {
    }

    default void onMessage(String message) {
    }

    default void onPower(int power) {
    }

    default void onLog(String log) {
    }
}
