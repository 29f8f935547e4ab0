/*
 * Server reply data for the door-opening and key calls: LockApi's openDoor, remoteOpenDoor and
 * getKeyPassword parse their reply data into this type, and it is only read through getters.
 */
package com.calveria.common.bean;

/**
 * 开门类接口的结果。success 为空时须用 key 在本地开锁；doorStatusCode "4" 为门锁冻结。
 */
public class LockOperaResult {
    /**
     * Boxed, so a field missing from the reply stays null; the class comment treats that null as
     * the local-unlock case.
     */
    private Boolean success;
    private String doorStatusCode;
    private String remark;
    private LockKeyVo key;
    private String logId;
    private String lockModel;
    private String keyPwd;

    public Boolean getSuccess() {
        return success;
    }

    public String getDoorStatusCode() {
        return doorStatusCode;
    }

    public String getRemark() {
        return remark;
    }

    public LockKeyVo getKey() {
        return key;
    }

    public String getLogId() {
        return logId;
    }

    public String getLockModel() {
        return lockModel;
    }

    public String getKeyPwd() {
        return keyPwd;
    }
}
