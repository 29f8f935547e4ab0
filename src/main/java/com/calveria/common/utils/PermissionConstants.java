/*
 * Groups permissions that are requested together. The array can be passed as the varargs of
 * PermissionUtils.request.
 */
package com.calveria.common.utils;

import android.Manifest;

/**
 * 成组申请的权限
 */
public final class PermissionConstants {

    public static final String[] LOCATION = {
            Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION};

    private PermissionConstants() {
    }
}
