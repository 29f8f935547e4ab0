/*
 * Holds the application context given to init and derives resources, sizes and messages from it.
 * Message display is routed to the main thread: a dialog is used while the page is alive, and a
 * toast is used otherwise.
 */
package com.calveria.common.utils;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;

import com.calveria.common.core.dialog.MessageDialogs;

/**
 * 全局 Context、尺寸、字符串与提示
 */
public class DisplayUtils {

    /**
     * Null until init is called; every method below that reads it fails before then.
     */
    private static Context context;
    private static final Handler handler = new Handler(Looper.getMainLooper());

    public static void init(Context ctx) {
        context = ctx;
    }

    public static Context getContext() {
        return context;
    }

    public static int getScreenWidth() {
        return context.getResources().getDisplayMetrics().widthPixels;
    }

    public static View inflate(int layoutRes) {
        return LayoutInflater.from(context).inflate(layoutRes, null);
    }

    public static int dp2px(int dp) {
        // Adding 0.5 rounds to the nearest pixel. For example, 10 dp at density 2.75 gives 27.5,
        // plus 0.5, cast to 28.
        return (int) (dp * context.getResources().getDisplayMetrics().density + 0.5f);
    }

    public static String getString(int resId) {
        return context.getString(resId);
    }

    /**
     * showSuccess and showError both go through showMessage and look the same.
     */
    public static void showSuccess(Activity activity, String message) {
        showMessage(activity, message);
    }

    public static void showError(Activity activity, String message) {
        showMessage(activity, message);
    }

    /**
     * 页面还在时弹对话框，否则用 Toast
     */
    public static void showMessage(final Activity activity, final String message) {
        runOnUiThread(() -> {
            // A null or finishing activity cannot host a dialog, so a toast on the application
            // context is used instead.
            if (activity == null || activity.isFinishing()) {
                ToastUtils.show(context, message);
            } else {
                MessageDialogs.showMessage(activity, message);
            }
        });
    }

    public static void showToast(final String message) {
        runOnUiThread(() -> ToastUtils.show(context, message));
    }

    public static void showToastRes(int resId) {
        showToast(getString(resId));
    }

    public static void runOnUiThread(Runnable runnable) {
        // Runs immediately on the main thread; from any other thread it is queued to the main
        // looper.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            runnable.run();
        } else {
            handler.post(runnable);
        }
    }
}
