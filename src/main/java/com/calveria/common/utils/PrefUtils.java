/*
 * Opens the app's single private preferences file, named "app_prefs". It needs DisplayUtils.init
 * to have run first.
 */
package com.calveria.common.utils;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * 应用唯一的 SharedPreferences 文件
 */
public class PrefUtils {

    public static SharedPreferences prefs() {
        return DisplayUtils.getContext().getSharedPreferences("app_prefs", Context.MODE_PRIVATE);
    }

    public static void putInt(String key, int value) {
        // apply() writes asynchronously, but the value is visible to reads in the same process at
        // once.
        prefs().edit().putInt(key, value).apply();
    }
}
