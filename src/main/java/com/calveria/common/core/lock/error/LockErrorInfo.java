/*
 * Carries the message for one failed lock operation. A code-only construction takes the text from
 * LockErrorCode.
 */
package com.calveria.common.core.lock.error;

/**
 * 一次门锁操作失败的原因；只有码时取 LockErrorCode 中的说明。
 */
public class LockErrorInfo {
    private final String errorMsg;

    public LockErrorInfo(int errorCode) {
        // For example, 16 yields BLUETOOTH_OFF's message, and an unknown code yields UNKNOWN's
        // message.
        this(errorCode, LockErrorCode.getInstance(errorCode).getErrorMsg());
    }

    public LockErrorInfo(int errorCode, String errorMsg) {
        this.errorMsg = errorMsg;
    }

    public String getErrorMsg() {
        return errorMsg;
    }
}
