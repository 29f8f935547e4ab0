/*
 * Implements LockCallback by writing one fixed debug log line on success and another on failure.
 * The failure message it receives is not logged, and progress and start do nothing.
 */
package com.calveria.common.core.lock.keyboard;

import android.util.Log;

import com.calveria.common.core.lock.listener.LockCallback;

public class LoggingLockCallback implements LockCallback {

    @Override
    public void onProgress(int progress) {

    }

    @Override
    public void onSuccess() {
        Log.d("aaaa", "\u79d1\u6280\u4fa0\u5220\u9664\u5f85\u5220\u94a5\u5319\u7684\u56de\u8c03 \u6210\u529f");
    }

    @Override
    public void onFailure(String message) {
        Log.d("aaaa", "\u79d1\u6280\u4fa0\u5220\u9664\u5f85\u5220\u94a5\u5319\u7684\u56de\u8c03 \u5931\u8d25");
    }

    @Override
    public void onStart() {

    }
}
