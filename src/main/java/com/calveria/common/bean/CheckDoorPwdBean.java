/*
 * Result of a door-password check: a type code and a protocol address.
 */
package com.calveria.common.bean;

public class CheckDoorPwdBean {
    /** 1：须先同意开门协议 */
    private int typeCode;
    private String sysProtocolUrl;

    public int getTypeCode() {
        return typeCode;
    }

    public String getSysProtocolUrl() {
        return sysProtocolUrl;
    }
}
