/*
 * Receives the outcome of a runtime permission request made through PermissionUtils. A denial
 * shows a toast unless a subclass overrides onDenied.
 */
package com.calveria.common.permission;

import android.content.Context;
import android.widget.Toast;

import com.calveria.common.R;

/**
 * 权限申请的结果
 */
public abstract class PermissionCallback {

    private final Context context;

    public PermissionCallback(Context context) {
        this.context = context;
    }

    protected abstract void onGranted();

    protected void onDenied() {
        Toast.makeText(context, R.string.perm_denied_tip, Toast.LENGTH_SHORT).show();
    }
}
