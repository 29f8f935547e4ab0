/*
 * Functional interface; a lambda passed here runs when the caller's condition holds.
 */
package com.calveria.common.callback;

/**
 * 无参回调：条件满足后继续执行。
 */
public interface VoidCallback {
    void proceed();
}
