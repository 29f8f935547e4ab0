/*
 * Builds one AlertDialog in the constructor, with a confirm-invoice title, a message formatted
 * from the six invoice fields, a cancel button and a confirm button; show only displays this
 * prebuilt dialog. The six values are captured as final parameters, so the confirm button passes
 * back exactly what the message displayed.
 */
package com.calveria.common.core.dialog;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;

import com.calveria.common.R;

/**
 * Shows the six company invoice fields for a last check; confirming hands the same six values to
 * {@link #onConfirm}.
 */
public abstract class ConfirmDialog {

    private final AlertDialog dialog;

    public ConfirmDialog(Activity activity, final String header, final String titleNo, final String address,
                         final String phone, final String bank, final String bankNo) {
        dialog = new AlertDialog.Builder(activity)
                .setTitle(R.string.confirm_invoice_title)
                .setMessage(activity.getString(R.string.confirm_invoice_info, header, titleNo, address, phone, bank, bankNo))
                .setNegativeButton(R.string.cancel, null)
                .setPositiveButton(R.string.confirm_invoice_ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface d, int which) {
                        onConfirm(header, titleNo, address, phone, bank, bankNo);
                    }
                })
                .create();
    }

    /**
     * Runs on the main thread from the confirm button; AlertDialog dismisses the dialog around the
     * click.
     */
    protected abstract void onConfirm(String header, String titleNo, String address, String phone, String bank, String bankNo);

    public void show() {
        dialog.show();
    }
}
