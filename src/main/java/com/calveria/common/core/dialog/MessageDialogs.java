/*
 * Builds and shows AlertDialogs from the given texts; every helper funnels into showDialog, which
 * skips a finishing activity and adds only the buttons whose text is given. showMessage and
 * showNotice give a single OK button with no listener, while showConfirm and show add two buttons
 * routed to a ConfirmListener.
 */
package com.calveria.common.core.dialog;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;

import com.calveria.common.R;

/**
 * 提示与确认对话框。
 */
public class MessageDialogs {

    /**
     * The positive button calls onConfirm and the negative calls onCancel; dismissing with back or
     * an outside touch calls neither.
     */
    public interface ConfirmListener {
        void onConfirm();

        void onCancel();
    }

    /**
     * negative/positive 为空时不显示该按钮；listener 可为空。
     */
    public static void showDialog(Context context, String title, String message, String negative, String positive,
                                  final ConfirmListener listener, boolean cancelable) {
        // A finishing activity cannot host a new window, so the call returns without showing
        // anything.
        if (context instanceof Activity && ((Activity) context).isFinishing()) {
            return;
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(context).setTitle(title).setMessage(message).setCancelable(cancelable);
        if (negative != null) {
            builder.setNegativeButton(negative, (dialog, which) -> {
                if (listener != null) {
                    listener.onCancel();
                }
            });
        }
        if (positive != null) {
            builder.setPositiveButton(positive, (dialog, which) -> {
                if (listener != null) {
                    listener.onConfirm();
                }
            });
        }
        builder.show();
    }

    public static void showMessage(Activity activity, String message) {
        showNotice(activity, message, true);
    }

    public static void showNotice(Activity activity, String message, boolean cancelable) {
        // No title; the single button is positive and its text comes from the do_sure resource.
        showDialog(activity, null, message, null, activity.getString(R.string.do_sure), null, cancelable);
    }

    public static void showConfirm(Activity activity, String message, String ok, String cancel, ConfirmListener listener) {
        // Note the argument order: ok becomes the positive button and cancel the negative one.
        showDialog(activity, null, message, cancel, ok, listener, true);
    }

    public static void show(Context context, String message, String negative, String positive, ConfirmListener listener) {
        showDialog(context, null, message, negative, positive, listener, true);
    }
}
