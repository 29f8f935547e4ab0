/*
 * Runs keyboard-password flows that each start a 30-second connect timer, fetch the lock's keys
 * from the server, and then branch on an operation type. Type 2 fetches a time limit, writes a
 * time-limited password to the lock and then calls LockApi.setLongTimePwd. Type 4 syncs the lock
 * for a person, then cancels the long-term password on the server unless AppPrefs says sync only.
 * Type 5 syncs the lock, then deletes a pending key on the server. The timer and every step of a
 * flow report to the same LockCallback.
 */
package com.calveria.common.core.lock.keyboard;

import android.app.Activity;
import android.support.annotation.NonNull;
import android.text.TextUtils;
import android.util.Log;

import com.calveria.common.bean.CancelPwdRespVo;
import com.calveria.common.bean.KeyboardPwdTimeLimitBean;
import com.calveria.common.bean.LockInfo;
import com.calveria.common.bean.LockKeyVo;
import com.calveria.common.bean.PendKeyboardBean;
import com.calveria.common.bean.ResultBean;
import com.calveria.common.bean.SetLongTimePwdBean;
import com.calveria.common.core.prefs.AppPrefs;
import com.calveria.common.core.lock.BleLockService;
import com.calveria.common.core.lock.KJXBleLock;
import com.calveria.common.core.lock.error.LockErrorInfo;
import com.calveria.common.core.lock.listener.KeyboardPwdLockListener;
import com.calveria.common.core.lock.listener.LockCallback;
import com.calveria.common.core.lock.listener.LockEventListener;
import com.calveria.common.core.api.LockApi;
import com.calveria.common.core.api.callback.ApiCallback;
import com.calveria.common.core.api.callback.NetworkErrors;
import com.calveria.common.utils.JsonUtils;
import com.calveria.lib.network.volley.VolleyError;

import java.util.List;

public class KeyboardPwdManager {

    private static KeyboardPwdManager instance;

    /**
     * personId and pendKey are singleton fields set by the entry points; each flow takes their
     * values when it starts, so a later flow does not change an earlier one.
     */
    private String personId;

    private PendKeyboardBean.ListPendKeyBean pendKey;

    /**
     * Created lazily under a lock on BleLockService.class, the same monitor the JsLockManager and
     * dispatcher getInstance methods use.
     */
    public static KeyboardPwdManager getInstance() {
        if (instance == null) {
            synchronized (BleLockService.class) {
                if (instance == null) {
                    instance = new KeyboardPwdManager();
                }
            }
        }
        return instance;
    }

    /**
     * Type 2 flow. Keys are fetched for the person id stored in AppPrefs, and personId and pendKey
     * are left unchanged.
     */
    void addKeyboardPwd(final Activity activity, final LockInfo lockInfo, @NonNull final LockCallback callback) {
        initLockAndStartTimer(activity, callback);
        fetchLockKeyAndDispatch(activity, lockInfo, AppPrefs.getPersonId(), 2, callback);
    }

    void addKeyboardPwdForPerson(final Activity activity, final LockInfo lockInfo, final String personId, @NonNull final LockCallback callback) {
        initLockAndStartTimer(activity, callback);
        // Written through getInstance(), which is this object when the call arrives through the
        // singleton. Only the sync step reads it; the key fetch below still uses the AppPrefs
        // person id.
        getInstance().personId = personId;
        fetchLockKeyAndDispatch(activity, lockInfo, AppPrefs.getPersonId(), 4, callback);
    }

    void addPendingKeyboardPwd(final Activity activity, final LockInfo lockInfo, PendKeyboardBean.ListPendKeyBean pendKey, String personId, @NonNull final LockCallback callback) {
        initLockAndStartTimer(activity, callback);
        // Stored before the fetch so fetchLockKeyAndDispatch can copy it. It must be non-null,
        // because its customer id is read just below.
        getInstance().pendKey = pendKey;
        getInstance().personId = personId;
        // For this flow, keys are fetched with the pending key's customer id, turned into a string
        // by concatenation, instead of the AppPrefs person id.
        fetchLockKeyAndDispatch(activity, lockInfo, pendKey.getCustomerId() + "", 5, callback);
    }

    /**
     * 操作type为2时 添加密码
     */
    private void addLockPwd(final Activity activity, final LockInfo lockInfo, KeyboardPwdTimeLimitBean timeLimitBean, @NonNull final LockCallback callback) {
        // Writes the password with operation code 2 and the server's time limit. Only a successful
        // lock write moves on to setLongTimePwd; a failure reports its message and stops.
        KJXBleLock.getInstance(activity).operateWithTimeLimit(lockInfo, 2, timeLimitBean, new LockEventListener() {
            @Override
            public void onStateChanged(int state) {

            }

            @Override
            public void onResult(boolean success, LockErrorInfo errorInfo, Object... data) {
                Log.d("aaaa", "\u6dfb\u52a0\u9501\u7684\u7ed3\u679c = " + success);
                if (!success) {
                    Log.d("aaaa", "\u6dfb\u52a0\u9501\u7684\u7ed3\u679c = \u5931\u8d25 \u8c03\u7528\u5931\u8d25\u56de\u8c03 = " + errorInfo.getErrorMsg());
                    callback.onFailure(errorInfo.getErrorMsg());
                } else {
                    Log.d("aaaa", "\u6dfb\u52a0\u9501\u7684\u7ed3\u679c = \u6210\u529f \u544a\u8bc9\u670d\u52a1\u5668\u6dfb\u52a0\u5bc6\u7801\u6210\u529f");
                    setLongTimePwd(activity, lockInfo, callback);
                }
            }

            @Override
            public void onMessage(String message) {

            }
        });
    }

    /**
     * Cancelling runs only after a successful sync. When AppPrefs.isSyncOnly() is true it is
     * skipped, and the sync alone is reported as success.
     */
    private void syncThenCancelPwd(final Activity activity, final LockInfo lockInfo, String personId, @NonNull final LockCallback callback) {
        // The sync uses the personId copied when the flow started, not the lockInfo person id that
        // cancelLongTimePwd sends later.
        KJXBleLock.getInstance(activity).syncLock(lockInfo, personId, new KeyboardPwdLockListener() {
            @Override
            public void onStateChanged(int state) {

            }

            @Override
            public void onMessage(String message) {

            }

            @Override
            protected void onError(LockErrorInfo errorInfo) {
                // TextUtils.isEmpty treats null and zero-length messages alike, so either one
                // falls back to the fixed default text.
                callback.onFailure(TextUtils.isEmpty(errorInfo.getErrorMsg()) ? "\u540c\u6b65\u9501\u5931\u8d25" : errorInfo.getErrorMsg());
            }

            @Override
            protected void onComplete() {
                if (!AppPrefs.isSyncOnly())
                    cancelLongTimePwd(activity, lockInfo, callback);
                else
                    callback.onSuccess();
            }
        });
    }

    /**
     * Same sync as syncThenCancelPwd, but on completion it always moves on to deleting the given
     * pending key, with no AppPrefs check.
     */
    private void syncThenDeletePendingKey(final Activity activity, final LockInfo lockInfo, final PendKeyboardBean.ListPendKeyBean pendKeyboardBean, String personId, @NonNull final LockCallback callback) {
        KJXBleLock.getInstance(activity).syncLock(lockInfo, personId, new KeyboardPwdLockListener() {
            @Override
            public void onStateChanged(int state) {

            }

            @Override
            public void onMessage(String message) {

            }

            @Override
            protected void onError(LockErrorInfo errorInfo) {
                callback.onFailure(TextUtils.isEmpty(errorInfo.getErrorMsg()) ? "\u540c\u6b65\u9501\u5931\u8d25" : errorInfo.getErrorMsg());
            }

            @Override
            protected void onComplete() {
                deletePendingKey(activity, lockInfo, pendKeyboardBean, callback);
            }
        });
    }

    /**
     * Writes with operation code 3 and no time limit, then reports through setLongTimePwd, as the
     * type 2 path does.
     */
    private void addLongTimePwd(final Activity activity, final LockInfo lockInfo, @NonNull final LockCallback callback) {
        KJXBleLock.getInstance(activity).operate(lockInfo, 3, new LockEventListener() {
            @Override
            public void onStateChanged(int state) {

            }

            @Override
            public void onResult(boolean success, LockErrorInfo errorInfo, Object... data) {
                if (!success) {
                    callback.onFailure(errorInfo.getErrorMsg());
                    return;
                }
                setLongTimePwd(activity, lockInfo, callback);
            }

            @Override
            public void onMessage(String message) {

            }
        });
    }

    /**
     * A successful response's data is saved as JSON in AppPrefs before callback.onSuccess(); an
     * unsuccessful one fails the callback with the server message.
     */
    private void setLongTimePwd(Activity activity, final LockInfo lockInfo, final LockCallback callback) {
        // Sends the lock's tdId, its getFixPwd value and a false flag. What gets stored on success
        // is the response data, not the value that was sent.
        LockApi.setLongTimePwd(activity, lockInfo.getTdId(), lockInfo.getFixPwd(), false, new ApiCallback() {
            @Override
            protected void onSuccess(Object result) {
                handleResult((ResultBean) result);
            }

            protected void handleResult(ResultBean<SetLongTimePwdBean> result) {
                if (result.isSuccess()) {
                    // Saved before onSuccess, so code reacting to the callback can already read
                    // the stored value.
                    AppPrefs.saveLongTimePwd(JsonUtils.toJson(result.getData()));
                    callback.onSuccess();
                } else {
                    callback.onFailure(result.getMessage());
                }
            }

            @Override
            protected void onError(VolleyError error) {
                Log.d("aaaa", "\u544a\u8bc9\u670d\u52a1\u5668\u6dfb\u52a0\u5bc6\u7801\u6210\u529f \u63a5\u53e3\u8c03\u7528\u5931\u8d25");
                // Here the error text is the VolleyError's own message, while the other requests
                // use NetworkErrors.getMessage.
                callback.onFailure(error.getMessage());
            }
        });
    }

    private void cancelLongTimePwd(Activity activity, final LockInfo lockInfo, @NonNull final LockCallback callback) {
        LockApi.cancelLongTimePwd(activity, lockInfo.getPersonId(), lockInfo.getTdId(), new ApiCallback() {
            @Override
            protected void onSuccess(Object result) {
                handleResult((ResultBean) result);
            }

            protected void handleResult(ResultBean<CancelPwdRespVo> result) {
                // The data is logged before the success check, so it is logged for failed results
                // too.
                Log.d("aaaa", "\u544a\u8bc9\u670d\u52a1\u5668\u5220\u9664\u957f\u6548\u5bc6\u7801 \u6210\u529f\uff1a" + result.getData());
                if (result.isSuccess()) {
                    callback.onSuccess();
                } else {
                    callback.onFailure(result.getMessage());
                }
            }

            @Override
            protected void onError(VolleyError error) {
                callback.onFailure(NetworkErrors.getMessage(error));
            }
        });
    }


    /**
     * 删除待删密码
     */
    private void deletePendingKey(Activity activity, final LockInfo lockInfo, final PendKeyboardBean.ListPendKeyBean pendKeyboardBean, @NonNull final LockCallback callback) {
        // The customer id is sent as a string. An unsuccessful response fails the callback.
        LockApi.deletePendingKey(activity, lockInfo.getTdId(), "" + pendKeyboardBean.getCustomerId(), new ApiCallback() {
            @Override
            protected void onSuccess(Object result) {
                handleResult((ResultBean) result);
            }

            // Handled the same way as in cancelLongTimePwd: success reaches the callback, and
            // anything else reports the server message.
            protected void handleResult(ResultBean<CancelPwdRespVo> result) {
                Log.d("aaaa", "\u79d1\u6280\u4fa0\u5220\u9664\u5f85\u5220\u94a5\u5319\u8c03\u7528\u7684\u63a5\u53e3 \u6210\u529f = " + result.getData());
                if (result.isSuccess()) {
                    callback.onSuccess();
                } else {
                    callback.onFailure(result.getMessage());
                }
            }

            @Override
            protected void onError(VolleyError error) {
                callback.onFailure(NetworkErrors.getMessage(error));
                Log.d("aaaa", "\u79d1\u6280\u4fa0\u5220\u9664\u5f85\u5220\u94a5\u5319\u8c03\u7528\u7684\u63a5\u53e3 \u5931\u8d25 = " + NetworkErrors.getMessage(error));
            }
        });

    }

    /**
     * The fetched time limit is passed on as returned; an unsuccessful response fails the callback.
     */
    private void fetchTimeLimitPwd(final Activity activity, final LockInfo lockInfo, final LockCallback callback) {
        // A successful result hands its data on to addLockPwd, which continues the type 2 flow.
        LockApi.getTimeLimitPwd(activity, lockInfo.getTdId(), new ApiCallback() {
            @Override
            protected void onSuccess(Object result) {
                handleResult((ResultBean) result);
            }

            protected void handleResult(ResultBean<KeyboardPwdTimeLimitBean> result) {
                if (result.isSuccess()) {
                    addLockPwd(activity, lockInfo, result.getData(), callback);
                } else {
                    callback.onFailure(result.getMessage());
                }
            }

            @Override
            protected void onError(VolleyError error) {
                callback.onFailure(NetworkErrors.getMessage(error));
            }
        });
    }

    /**
     * Initializes the BLE lock and starts a ConnectTimer on the same callback. The timer registers
     * itself on EventBus and fails the callback when time runs out, unless an Event.StopTimer
     * arrives first.
     */
    private void initLockAndStartTimer(Activity activity, @NonNull LockCallback listener) {
        KJXBleLock.getInstance(activity).init();
        // 30 * 1000 gives 30000 ms in total with 1000 ms ticks, about 30 ticks that do nothing;
        // only onFinish acts.
        ConnectTimer timer = new ConnectTimer(30 * 1000, 1000);
        timer.setTimerListener(listener);
        timer.start();
    }

    /**
     * 发送请求获取锁状态和锁的密钥,锁信息
     */

    private void fetchLockKeyAndDispatch(final Activity activity, final LockInfo lockInfo, String personId, final int type, final LockCallback callback) {
        final PendKeyboardBean.ListPendKeyBean pendKey = this.pendKey;
        final String syncId = this.personId;
        // Keys are requested by tdId and the person id argument. That argument is the AppPrefs
        // person id for types 2 and 4, and the pending key's customer id for type 5.
        LockApi.getLockKeys(activity, lockInfo.getTdId(), personId, new ApiCallback() {
            @Override
            protected void onSuccess(Object result) {
                handleResult((ResultBean) result);
            }

            protected void handleResult(ResultBean<List<LockKeyVo>> result) {
                // Success needs a successful result with a non-null, non-empty list. For example,
                // a successful result with an empty list still fails with result.getMessage().
                if (result.isSuccess() && result.getData() != null && !result.getData().isEmpty()) {
                    // Only the first key is used; if that entry is null, the flow fails with a
                    // fixed message.
                    LockKeyVo lockKeyVo = result.getData().get(0);
                    if (lockKeyVo == null) {
                        callback.onFailure("\u83b7\u53d6\u95e8\u9501\u4fe1\u606f\u5931\u8d25");
                    } else {
                        lockInfo.setKey(lockKeyVo);//设置钥匙到锁数据模型
                        // The type is fixed by the entry point: 2 from addKeyboardPwd, 4 from
                        // addKeyboardPwdForPerson, 5 from addPendingKeyboardPwd.
                        if (type == 2) {
                            fetchTimeLimitPwd(activity, lockInfo, callback);
                        } else if (type == 3) {
                            addLongTimePwd(activity, lockInfo, callback);
                        } else if (type == 4) {
                            syncThenCancelPwd(activity, lockInfo, syncId, callback);
                        } else if (type == 5) {
                            // The pendKey set by addPendingKeyboardPwd when this flow started.
                            syncThenDeletePendingKey(activity, lockInfo, pendKey, syncId, callback);
                        }
                    }
                } else {
                    callback.onFailure(result.getMessage());
                }
            }

            @Override
            protected void onError(VolleyError error) {
                callback.onFailure(NetworkErrors.getMessage(error));
            }
        });
    }
}
