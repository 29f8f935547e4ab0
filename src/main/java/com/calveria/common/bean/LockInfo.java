/*
 * Lock record holding the current user's key and any pending sync command. Most fields are
 * read-only. lockModel, power, log, logId, fixPwd, key and jsSyncKey have both getters and
 * setters, while time and jSDoorLockSetTimeMo can be set but not read here.
 */
package com.calveria.common.bean;

/**
 * 一把门锁（及当前用户对它的钥匙），服务端字段名同 JSON。
 */
public class LockInfo {
    private String tdId;
    private String personId;
    /** "02"、"04" 蓝牙锁，"05" 密码锁，"06" 网关锁 */
    private String lockModel;
    private String mac;
    private String aliyunToken;
    /**
     * A primitive, so it is false until set.
     */
    private boolean isOwner;
    /**
     * Boxed, so isEffective can return null as well as true or false, and callers must check for
     * null before unboxing.
     */
    private Boolean isEffective;
    /**
     * A plain int, so it is 0 until set.
     */
    private int power;
    private String log;
    private String logId;
    private String time;
    private String fixPwd;
    private String keyboardPwd;
    /**
     * The user's key for this lock, which setKey replaces.
     */
    private LockKeyVo key;
    /**
     * Pending command for the lock, which setJsSyncKey replaces.
     */
    private JSSyncKey jsSyncKey;
    private JSDoorLockSetTimeMo jSDoorLockSetTimeMo;

    public String getTdId() {
        return tdId;
    }

    public String getPersonId() {
        return personId;
    }

    public String getLockModel() {
        return lockModel;
    }

    public void setLockModel(String lockModel) {
        this.lockModel = lockModel;
    }

    public String getMac() {
        return mac;
    }

    public String getAliyunToken() {
        return aliyunToken;
    }

    public boolean isOwner() {
        return isOwner;
    }

    public Boolean isEffective() {
        return isEffective;
    }

    public int getPower() {
        return power;
    }

    public void setPower(int power) {
        this.power = power;
    }

    public String getLog() {
        return log;
    }

    public void setLog(String log) {
        this.log = log;
    }

    public String getLogId() {
        return logId;
    }

    public void setLogId(String logId) {
        this.logId = logId;
    }

    public void setTime(String time) {
        this.time = time;
    }

    public String getFixPwd() {
        return fixPwd;
    }

    public void setFixPwd(String fixPwd) {
        this.fixPwd = fixPwd;
    }

    public String getKeyboardPwd() {
        return keyboardPwd;
    }

    public LockKeyVo getKey() {
        return key;
    }

    public void setKey(LockKeyVo key) {
        this.key = key;
    }

    public JSSyncKey getJsSyncKey() {
        return jsSyncKey;
    }

    public void setJsSyncKey(JSSyncKey jsSyncKey) {
        this.jsSyncKey = jsSyncKey;
    }

    public void setjSDoorLockSetTimeMo(JSDoorLockSetTimeMo jSDoorLockSetTimeMo) {
        this.jSDoorLockSetTimeMo = jSDoorLockSetTimeMo;
    }
}
