/*
 * Syncs a lock over Bluetooth with a prepared command, then uploads the lock's reply to the
 * server. syncLock reads the sheet id, MAC and command bytes from the lock info's sync key.
 * runSync checks Bluetooth and queues syncInner on a single worker thread. syncInner sends the
 * command and posts the outcome back through a listener. On success the payload, as hex text, goes
 * to uploadKey, which records the pending upload, calls LockApi.uploadSyncKey and reports to the
 * SyncCallback.
 */
package com.calveria.common.core.lock.js;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.NonNull;
import android.support.annotation.UiThread;
import android.util.Log;

import cn.blelock.sdk.ByteUtils;
import cn.blelock.sdk.CommandRequest;
import cn.blelock.sdk.CommandResponse;
import cn.blelock.sdk.LockClient;
import cn.blelock.sdk.LockException;
import cn.blelock.sdk.LockTimeoutException;

import com.calveria.common.bean.Event;
import com.calveria.common.bean.LockInfo;
import com.calveria.common.bean.ResultBean;
import com.calveria.common.bean.ZelkovaSheetBean;
import com.calveria.common.core.data.RequestTracker;
import com.calveria.common.core.lock.BleLockService;
import com.calveria.common.core.lock.error.LockErrorCode;
import com.calveria.common.core.lock.error.LockErrorInfo;
import com.calveria.common.core.lock.helper.LockModelHelper;
import com.calveria.common.core.lock.js.callback.SyncCallback;
import com.calveria.common.core.lock.listener.LockEventListener;
import com.calveria.common.core.api.LockApi;
import com.calveria.common.core.api.callback.ApiCallback;
import com.calveria.common.core.api.callback.NetworkErrors;
import com.calveria.lib.network.volley.VolleyError;

import org.greenrobot.eventbus.EventBus;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * Syncs a lock over BLE and reports the returned key to the server.
 */

public class JsLockManager {

    /**
     * One thread and an unbounded queue, so syncs run one at a time in the order they were
     * submitted. DiscardPolicy only drops tasks that the pool rejects, which with this queue
     * happens only after shutdown.
     */
    private ExecutorService executor = new ThreadPoolExecutor(
            1, 1, 0, TimeUnit.MILLISECONDS
            , new LinkedBlockingQueue<Runnable>(), new ThreadPoolExecutor.DiscardPolicy()
    );

    /**
     * Bound to the main looper, so listener results posted from syncInner run on the main thread.
     */
    private Handler handler = new Handler(Looper.getMainLooper());
    private static JsLockManager instance;

    private JsLockManager() {
    }

    public static JsLockManager getInstance() {
        if (instance == null) {
            synchronized (BleLockService.class) {
                if (instance == null) {
                    instance = new JsLockManager();
                }
            }
        }
        return instance;
    }

    /**
     * Exceptions thrown while reading the sync key or starting the sync are caught below and
     * reported through callback.onFailure. BLE and upload outcomes arrive later through the
     * listener.
     */
    void syncLock(final Activity activity, final LockInfo lockInfo, @NonNull final SyncCallback callback) {
        try {
            final String sheetId = lockInfo.getJsSyncKey().getSheetId();
            runSync(activity, lockInfo.getJsSyncKey().getMac(), lockInfo.getJsSyncKey().getCmdBytes(), new LockEventListener() {
                @Override
                public void onStateChanged(int state) {

                }

                @Override
                public void onResult(boolean success, LockErrorInfo error, Object... data) {
                    if (success) {
                        if (data != null && data.length > 0) {
                            // data[0] is the string from extractResult. A null or missing
                            // payload arrives as "" and is still uploaded.
                            uploadKey(activity, sheetId, data[0].toString(), callback);
                        }
                    } else {
                        // The failure's LockErrorInfo message is passed straight to the callback.
                        callback.onFailure(error.getErrorMsg());
                    }
                }

                @Override
                public void onMessage(String message) {
                }
            });
        } catch (Exception e) {
            callback.onFailure(e.getMessage());
        }
    }

    @UiThread
    private void runSync(final Activity activity, final String mac, final byte[] cmdBytes, @NonNull final LockEventListener listener) {
        // The worker task is queued only when LockModelHelper.checkBluetooth runs the given
        // action; that check is also handed the listener.
        LockModelHelper.checkBluetooth(activity, mac, listener, () -> executor.execute(() -> syncInner(activity, mac, cmdBytes, listener)));
    }

    // Runs on the executor thread; results are posted back to the main thread.
    private void syncInner(Activity activity, String mac, byte[] cmdBytes, LockEventListener listener) {
        // A new client is created for each sync. send returns its response on this worker thread,
        // so the main thread is not held while waiting for the lock.
        final LockClient bleProtocol = LockClient.create(activity, mac);
        CommandRequest request = new CommandRequest(cmdBytes);
        try {
            final CommandResponse response = bleProtocol.send(request);
            // Only a status equal to LockErrorCode.SUCCESS's code counts as success. Any other
            // status becomes a LockErrorInfo with code 64 and the message
            // LockErrorCode.getInstance gives for that status.
            if (response.getStatus() == LockErrorCode.SUCCESS.getErrorCode()) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        listener.onResult(true, null, extractResult(response));
                    }
                });
            } else {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        listener.onResult(false, new LockErrorInfo(64, LockErrorCode.getInstance(response.getStatus()).getErrorMsg()));
                    }
                });
            }
        } catch (final LockTimeoutException timeoutException) {
            Log.d("aaaa", "JSLockManager syncInner \u6989\u6811\u9501 \u4e0e\u9501\u540c\u6b65 \u901a\u4fe1 \u629b\u51fa\u8d85\u65f6\u5f02\u5e38");
            // Timeouts are caught first, so they get code 4096 rather than the 8192 used for other
            // LockException failures.
            handler.post(new Runnable() {
                @Override
                public void run() {
                    listener.onResult(false, new LockErrorInfo(4096, timeoutException.getMessage()));
                }
            });
        } catch (final LockException lockException) {
            Log.d("aaaa", "JSLockManager syncInner \u6989\u6811\u9501 \u4e0e\u9501\u540c\u6b65 \u901a\u4fe1 \u629b\u51faLockException\u5f02\u5e38");
            handler.post(new Runnable() {
                @Override
                public void run() {
                    listener.onResult(false, new LockErrorInfo(8192, lockException.getMessage()));
                }
            });
        }
    }

    /**
     * Builds the text passed as data[0]. A null response or a null payload gives an empty string;
     * otherwise the payload bytes go through ByteUtils.toHexString.
     */
    private String extractResult(CommandResponse response) {
        if (response == null) {
            return "";
        }

        if (response.getPayload() == null) {
            return "";
        }

        return ByteUtils.toHexString(response.getPayload(), "");
    }

    private void uploadKey(Activity activity, String sheetId, String keyValue, SyncCallback callback) {
        // Sheet id and key value are joined with '#', e.g. sheet "S1" and value "0A1B" give
        // "S1#0A1B".
        final String key = sheetId + "#" + keyValue;
        // The entry is added before the request and removed only after a successful result, so
        // failed or errored uploads stay recorded.
        RequestTracker.get(activity).add(key);
        LockApi.uploadSyncKey(activity, sheetId, keyValue, new ApiCallback() {
            @Override
            protected void onSuccess(Object result) {
                handleResult((ResultBean) result);
            }

            protected void handleResult(ResultBean<ZelkovaSheetBean> result) {
                if (result.isSuccess()) {
                    // On success the callback runs first, then the tracker entry is removed, then
                    // a SendRefreshRoomLocksEvent is posted.
                    callback.onSuccess();
                    RequestTracker.get(activity).remove(key);
                    EventBus.getDefault().post(new Event.SendRefreshRoomLocksEvent());
                } else {
                    // Code and message are concatenated with no separator, e.g. 500 and "busy"
                    // give "500busy".
                    callback.onFailure(result.getErrorCode() + result.getMessage());
                }
            }

            @Override
            protected void onError(VolleyError error) {
                callback.onFailure(NetworkErrors.getMessage(error));
            }
        });
    }
}
