/*
 * Functional interface, so a lambda can receive the single result.
 */
package com.calveria.common.callback;

/**
 * 带一个结果的回调。
 */
public interface ValueCallback<T> {
    void accept(T value);
}
