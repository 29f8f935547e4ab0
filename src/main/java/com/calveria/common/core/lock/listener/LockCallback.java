/*
 * Defines the progress-reporting callback for one lock operation. Progress and power have empty
 * defaults, so implementers only need start, success and failure.
 */
package com.calveria.common.core.lock.listener;

/**
 * 一次门锁操作的进度与结果。
 */
public interface LockCallback {
    void onStart();

    void onSuccess();

    void onFailure(String message);

    default void onProgress(int progress) {
    }

    default void onPower(int power) {
    }
}
