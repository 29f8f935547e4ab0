/*
 * Reply data of LockApi.requestPassword: whether a password was issued, the password and its end
 * time, and a sheet id and a command meant for the lock at lockMac.
 */
package com.calveria.common.bean;

/**
 * 申请密码的结果。sheetId 与 syncPwdCmd 都有时须先把指令同步到门锁。
 */
public class SendPwdReqBean {
    /**
     * Boxed, so an absent success field reads as null rather than false.
     */
    private Boolean success;
    private String message;
    private String doorStatusCode;
    private String remark;
    private String pwd;
    /**
     * Kept as the text the server sends; nothing here parses it as a time.
     */
    private String limitEndTime;
    private String sheetId;
    private String syncPwdCmd;
    private String lockMac;

    public Boolean getSuccess() {
        return success;
    }

    public String getMessage() {
        return message;
    }

    public String getDoorStatusCode() {
        return doorStatusCode;
    }

    public String getRemark() {
        return remark;
    }

    public String getPwd() {
        return pwd;
    }

    public String getLimitEndTime() {
        return limitEndTime;
    }

    public String getSheetId() {
        return sheetId;
    }

    public String getSyncPwdCmd() {
        return syncPwdCmd;
    }

    public String getLockMac() {
        return lockMac;
    }
}
