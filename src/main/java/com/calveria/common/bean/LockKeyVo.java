/*
 * Holds a single door-lock key identifier parsed from a server reply.
 */
package com.calveria.common.bean;

public class LockKeyVo {
    private String doorlockid;

    public String getDoorlockid() {
        return doorlockid;
    }
}
