/*
 * Empty class; LockInfo holds one, and it is reachable there only through a setter.
 */
package com.calveria.common.bean;

public class JSDoorLockSetTimeMo {
}
