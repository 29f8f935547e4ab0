/*
 * Drives gateway locks through the server: each operation sends tdId, personId and an optional
 * fixed password to a gateway path with LockApi.request, then maps the Boolean reply onto a
 * LockEventListener result. Success and failure both arrive on the main thread, because LockApi
 * delivers there.
 */
package com.calveria.common.core.lock;

import android.annotation.SuppressLint;
import android.app.Activity;

import com.calveria.common.bean.LockInfo;
import com.calveria.common.bean.ResultBean;
import com.calveria.common.core.api.LockApi;
import com.calveria.common.core.api.callback.ApiCallback;
import com.calveria.common.core.api.callback.NetworkErrors;
import com.calveria.common.core.lock.error.LockErrorCode;
import com.calveria.common.core.lock.error.LockErrorInfo;
import com.calveria.common.core.lock.listener.LockEventListener;
import com.calveria.lib.network.volley.VolleyError;
import com.google.gson.reflect.TypeToken;

import java.util.HashMap;
import java.util.Map;

/**
 * "06" 网关锁：服务器经网关操作门锁。
 */
public class GatewayLockManager {
    @SuppressLint("StaticFieldLeak")
    private static GatewayLockManager instance;
    /**
     * Replaced on every getInstance call; the current one is passed to LockApi as the request tag.
     */
    private Activity activity;

    /**
     * Each call rebinds the shared instance to the given activity, so a caller that keeps the
     * instance works with whichever activity was passed last.
     */
    public static GatewayLockManager getInstance(Activity activity) {
        synchronized (BleLockService.class) {
            if (instance == null) {
                instance = new GatewayLockManager();
            }
        }
        instance.activity = activity;
        return instance;
    }

    public void openDoor(LockInfo lockInfo, LockEventListener listener) {
        // No password: fixPwd stays null, so LockApi's send leaves it out of the form body.
        request("/gateway/openDoor", lockInfo, null, listener);
    }

    /**
     * 网关把 lockInfo 的长效密码（没有时新生成一个）写入门锁。
     */
    public void createLongPassword(LockInfo lockInfo, LockEventListener listener) {
        request("/gateway/createLongPassword", lockInfo, KJXBleLock.fixPwd(lockInfo), listener);
    }

    private void request(String path, LockInfo lockInfo, String fixPwd, LockEventListener listener) {
        Map<String, String> params = new HashMap<>();
        params.put("tdId", lockInfo.getTdId());
        params.put("personId", lockInfo.getPersonId());
        params.put("fixPwd", fixPwd);
        // The type is given explicitly as ResultBean<Boolean>; request uses it as the parse target
        // without consulting the callback.
        LockApi.request(activity, path, params, TypeToken.getParameterized(ResultBean.class, Boolean.class).getType(), new ApiCallback() {
            @Override
            protected void onSuccess(Object result) {
                ResultBean<?> bean = (ResultBean<?>) result;
                // Success needs both the envelope flag and a data value of true; success with
                // false or missing data still fails, carrying the server's message.
                if (bean.isSuccess() && Boolean.TRUE.equals(bean.getData())) {
                    listener.onResult(true, null);
                } else {
                    // UNKNOWN code with the server's message, which may be null.
                    listener.onResult(false, new LockErrorInfo(LockErrorCode.UNKNOWN.getErrorCode(), bean.getMessage()));
                }
            }

            @Override
            protected void onError(VolleyError error) {
                // Network and parse errors become NOT_CONNECTED with the NetworkErrors text;
                // overriding onError also replaces the default toast.
                listener.onResult(false, new LockErrorInfo(LockErrorCode.NOT_CONNECTED.getErrorCode(), NetworkErrors.getMessage(error)));
            }
        });
    }
}
