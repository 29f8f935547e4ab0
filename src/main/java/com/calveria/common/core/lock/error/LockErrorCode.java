/*
 * Maps numeric lock result codes to user-facing messages. Codes 0 to 2 come from the lock; 8 and
 * 16 are raised locally by LockModelHelper. Any other code resolves to UNKNOWN.
 */
package com.calveria.common.core.lock.error;

/**
 * 门锁应答状态码（0-2 为门锁自身的状态）及本地连接错误。
 */
public enum LockErrorCode {
    SUCCESS(0, "操作成功"),
    UNKNOWN_COMMAND(1, "门锁不支持该指令"),
    NO_POWER(2, "门锁电量耗尽，请联系管家更换电池"),
    NOT_CONNECTED(8, "未连接到门锁，请在门锁附近重试"),
    BLUETOOTH_OFF(16, "请先打开手机蓝牙"),
    UNKNOWN(-1, "门锁操作失败");

    private final int errorCode;
    private final String errorMsg;

    LockErrorCode(int errorCode, String errorMsg) {
        this.errorCode = errorCode;
        this.errorMsg = errorMsg;
    }

    public int getErrorCode() {
        return errorCode;
    }

    public String getErrorMsg() {
        return errorMsg;
    }

    /**
     * Linear search over all constants. An unmatched value, for example 5, returns UNKNOWN and its
     * generic failure message.
     */
    public static LockErrorCode getInstance(int errorCode) {
        for (LockErrorCode code : values()) {
            if (code.errorCode == errorCode) {
                return code;
            }
        }
        return UNKNOWN;
    }
}
