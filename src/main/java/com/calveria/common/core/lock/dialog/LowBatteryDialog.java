/*
 * Shows the fixed low-battery explanation with a confirm button that only dismisses the dialog. A
 * fresh instance is created on each of() call, and the caller must show() it.
 */
package com.calveria.common.core.lock.dialog;

import android.app.Activity;
import android.app.AlertDialog;

import com.calveria.common.R;

/**
 * 门锁电量低的说明。
 */
public class LowBatteryDialog extends AlertDialog {

    private LowBatteryDialog(Activity activity) {
        super(activity);
        setTitle(R.string.lock_low_power);
        setMessage(activity.getString(R.string.lock_low_battery_tip));
        setButton(BUTTON_POSITIVE, activity.getString(R.string.do_sure), (OnClickListener) null);
    }

    public static LowBatteryDialog of(Activity activity) {
        return new LowBatteryDialog(activity);
    }
}
