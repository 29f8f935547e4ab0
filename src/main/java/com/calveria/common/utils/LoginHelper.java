/*
 * Runs an action only for a logged-in user. Login state comes from AppPrefs, meaning a non-empty
 * stored person id.
 */
package com.calveria.common.utils;

import android.content.Context;

import com.calveria.common.core.prefs.AppPrefs;
import com.calveria.stub.signin.SignInStandIn;

/**
 * 需要登录的操作
 */
public final class LoginHelper {

    private LoginHelper() {
    }

    /** 已登录时直接执行，否则先登录，登录成功后执行 */
    public static void runIfLoggedIn(Context context, Runnable action) {
        if (AppPrefs.isLoggedIn()) {
            // Runs synchronously on the caller's thread.
            action.run();
        } else {
            // The action is handed to SignInStandIn.signIn together with the context.
            SignInStandIn.signIn(context, action);
        }
    }
}
