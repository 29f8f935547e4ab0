/*
 * Requests runtime permissions from a Fragment. When every permission is already granted, the
 * callback fires immediately; otherwise the callback is parked in a static slot until the Fragment
 * forwards its result. Only one request can be pending, so a second request before the answer
 * replaces the first callback.
 */
package com.calveria.common.permission;

import android.content.pm.PackageManager;
import android.support.v4.app.Fragment;

/**
 * 运行时权限：已有权限立即回调，否则由 Fragment 申请，
 * Fragment 的 onRequestPermissionsResult 转给 onResult
 */
public final class PermissionUtils {

    private static final int REQUEST_CODE = 0x70;
    /**
     * Single slot: a newer request overwrites an unanswered one.
     */
    private static PermissionCallback pending;

    private PermissionUtils() {
    }

    public static void request(Fragment fragment, PermissionCallback callback, String... permissions) {
        for (String permission : permissions) {
            if (fragment.getActivity().checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) {
                // On the first missing permission the whole list is requested again, including any
                // that are already granted.
                pending = callback;
                fragment.requestPermissions(permissions, REQUEST_CODE);
                return;
            }
        }
        callback.onGranted();
    }

    public static void onResult(int requestCode, int[] grantResults) {
        PermissionCallback callback = pending;
        // Results with another request code, or arriving when nothing is pending, are ignored.
        if (requestCode != REQUEST_CODE || callback == null) {
            return;
        }
        // Cleared before the callback runs, so the callback may start a new request.
        pending = null;
        // An empty result array, for example after the dialog is cancelled, counts as denied.
        boolean granted = grantResults.length > 0;
        for (int result : grantResults) {
            granted &= result == PackageManager.PERMISSION_GRANTED;
        }
        if (granted) {
            callback.onGranted();
        } else {
            callback.onDenied();
        }
    }
}
