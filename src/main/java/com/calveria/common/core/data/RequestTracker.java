/*
 * Keeps pending report keys in a private SharedPreferences file so they outlive the process; add
 * marks a key and remove clears it.
 */
package com.calveria.common.core.data;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * 记下尚未被服务器确认的上报（键由调用方给出），确认后删去。
 */
public class RequestTracker {
    private final SharedPreferences prefs;

    private RequestTracker(Context context) {
        prefs = context.getSharedPreferences("request_tracker", Context.MODE_PRIVATE);
    }

    /**
     * Builds a new instance on every call from the application context, so holding one does not
     * pin an activity; all instances share one file.
     */
    public static RequestTracker get(Context context) {
        return new RequestTracker(context.getApplicationContext());
    }

    public void add(String key) {
        // apply writes to disk in the background and reports no failure.
        prefs.edit().putBoolean(key, true).apply();
    }

    public void remove(String key) {
        prefs.edit().remove(key).apply();
    }
}
