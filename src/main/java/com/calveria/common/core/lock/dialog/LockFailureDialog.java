/*
 * Shows the failed-to-open alert with a single confirm button. The Bluetooth variant appends a tip
 * on a new line under the caller's message.
 */
package com.calveria.common.core.lock.dialog;

import android.app.Activity;
import android.app.AlertDialog;

import com.calveria.common.R;

/**
 * 开门失败提示；蓝牙锁失败时附上靠近门锁、打开蓝牙的提示。
 */
public class LockFailureDialog extends AlertDialog {

    private LockFailureDialog(Activity activity) {
        super(activity);
        setTitle(R.string.lock_open_failed);
        // A null listener means the button only dismisses the dialog, which is AlertDialog's
        // default behaviour.
        setButton(BUTTON_POSITIVE, activity.getString(R.string.do_sure), (OnClickListener) null);
    }

    public static LockFailureDialog of(Activity activity) {
        // Builds a new dialog on every call; nothing is cached.
        return new LockFailureDialog(activity);
    }

    public void showBleFailure(String message) {
        // For example, "timeout" becomes "timeout", a newline, then the lock_ble_failure_tip text.
        showFailure(message + "\n" + getContext().getString(R.string.lock_ble_failure_tip));
    }

    public void showFailure(String message) {
        setMessage(message);
        show();
    }
}
