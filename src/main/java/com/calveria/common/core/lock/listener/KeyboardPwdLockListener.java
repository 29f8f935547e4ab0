/*
 * Splits the generic lock reply into onComplete for success and onError for failure.
 */
package com.calveria.common.core.lock.listener;

import com.calveria.common.core.lock.error.LockErrorInfo;

/**
 * 密码/同步类操作的应答：成功走 onComplete，失败走 onError。
 */
public abstract class KeyboardPwdLockListener implements LockEventListener {

    @Override
    public void onResult(boolean success, LockErrorInfo error, Object... data) {
        if (success) {
            onComplete();
        } else {
            // The error is passed through as received and may be null if the sender gave none.
            onError(error);
        }
    }

    protected abstract void onError(LockErrorInfo error);

    protected abstract void onComplete();
}
