/*
 * Command bound for a lock, with its type, lock MAC and sheet id. Its type is set only by the
 * one-argument constructor, and getCmdBytes converts the stored hex command to bytes.
 */
package com.calveria.common.bean;

/**
 * 要同步到门锁的指令：cmd 为十六进制字符串。
 */
public class JSSyncKey {

    public enum CMDType {
        CREATE_KEY, DELETE_KEY
    }

    private CMDType type;
    private String mac;
    private String sheetId;
    private String cmd;

    public JSSyncKey() {
    }

    public JSSyncKey(CMDType type) {
        this.type = type;
    }

    public CMDType getType() {
        return type;
    }

    public String getMac() {
        return mac;
    }

    public void setMac(String mac) {
        this.mac = mac;
    }

    public String getSheetId() {
        return sheetId;
    }

    public void setSheetId(String sheetId) {
        this.sheetId = sheetId;
    }

    public void setCmd(String cmd) {
        this.cmd = cmd;
    }

    public byte[] getCmdBytes() {
        // Two hex digits make one byte, so "0AFF" gives 0x0A and (byte) 0xFF, which is -1. An odd
        // length drops the last digit, and cmd must be set first, because a null cmd fails on
        // length().
        byte[] bytes = new byte[cmd.length() / 2];
        for (int i = 0; i < bytes.length; i++) {
            bytes[i] = (byte) Integer.parseInt(cmd.substring(i * 2, i * 2 + 2), 16);
        }
        return bytes;
    }
}
