/*
 * Displays the progress of a door open in one dialog that is reused per activity. The dialog moves
 * from "opening" to "success with battery level", and can show a tappable low-power link. A static
 * field holds the current dialog. of() rebuilds it only when a different activity asks, so
 * successive calls on one page update the same window.
 */
package com.calveria.common.core.lock.dialog;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import com.calveria.common.R;
import com.calveria.common.callback.VoidCallback;

/**
 * 开门过程对话框（每个页面一个）：开门中，开门成功及门锁电量，电量低时的提示入口。
 */
public class LockOpeningDialog extends Dialog {
    /**
     * Holds the last built dialog; it is replaced when another activity calls of().
     */
    @SuppressLint("StaticFieldLeak")
    private static LockOpeningDialog current;
    private final TextView stateView;
    private final TextView powerView;
    private final TextView lowPowerView;

    private LockOpeningDialog(Activity activity) {
        super(activity);
        // The owner activity is recorded here so that of() can tell whether the cached dialog
        // belongs to the caller.
        setOwnerActivity(activity);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.lock_opening_dialog);
        stateView = (TextView) findViewById(R.id.lock_state);
        powerView = (TextView) findViewById(R.id.lock_power);
        lowPowerView = (TextView) findViewById(R.id.lock_low_power);
    }

    public static LockOpeningDialog of(Activity activity) {
        // Either no dialog exists yet, or the cached one was built for another page.
        if (current == null || current.getOwnerActivity() != activity) {
            current = new LockOpeningDialog(activity);
        }
        return current;
    }

    public void showOpening() {
        stateView.setText(R.string.lock_opening);
        // Resets both optional rows. Because showSuccess never hides the power row, this reset is
        // what clears a value left over from an earlier open.
        powerView.setVisibility(View.GONE);
        lowPowerView.setVisibility(View.GONE);
        show();
    }

    /**
     * power 为空时不显示电量。
     */
    public void showSuccess(String power) {
        stateView.setText(R.string.open_success);
        // When power is null the power row keeps whatever visibility it already had, which is
        // hidden after showOpening.
        if (power != null) {
            powerView.setText(getContext().getString(R.string.lock_power, power));
            powerView.setVisibility(View.VISIBLE);
        }
        show();
    }

    /**
     * Shows the low-power link right away. A later showOpening hides it again, so this must be
     * called after showOpening to stay visible.
     */
    public void setOnLowElecListener(final VoidCallback listener) {
        lowPowerView.setVisibility(View.VISIBLE);
        lowPowerView.setOnClickListener(v -> listener.proceed());
    }
}
