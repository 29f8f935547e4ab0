/*
 * Reply data of LockApi.setLongTimePwd, a lock id and a password, with no getters.
 */
package com.calveria.common.bean;

public class SetLongTimePwdBean {
    private String tdId;
    private String pwd;
}
