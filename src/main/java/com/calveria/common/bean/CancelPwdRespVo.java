/*
 * Response to cancelling a password: the command, the lock MAC and a sheet id, readable only
 * through getters.
 */
package com.calveria.common.bean;

/**
 * 删除密码的指令，delPwdCmd 为空时无须同步到门锁。
 */
public class CancelPwdRespVo {
    private String delPwdCmd;
    private String lockMac;
    private String sheetId;

    public String getDelPwdCmd() {
        return delPwdCmd;
    }

    public String getLockMac() {
        return lockMac;
    }

    public String getSheetId() {
        return sheetId;
    }
}
