/*
 * Relays the reply to a server-issued sync command. The bytes the lock returns are captured as hex
 * in onResult before the base class dispatches. onComplete then uploads them with the sheet id.
 */
package com.calveria.common.core.lock.listener;

import android.app.Activity;

import com.calveria.common.core.api.LockApi;
import com.calveria.common.core.api.callback.ApiCallback;
import com.calveria.common.core.lock.error.LockErrorInfo;

import cn.blelock.sdk.ByteUtils;

/**
 * 同步服务器下发的指令到门锁；门锁执行后，onComplete 把门锁返回的数据（十六进制）随工单号上报服务器。
 */
public abstract class SyncLockListener extends KeyboardPwdLockListener {
    private final Activity host;
    private final String sheetId;
    /**
     * Starts empty, and keeps its last value if a later reply carries no data.
     */
    private String keyValue = "";

    public SyncLockListener(Activity host, String sheetId) {
        this.host = host;
        this.sheetId = sheetId;
    }

    @Override
    public void onResult(boolean success, LockErrorInfo error, Object... data) {
        // Only the first data element is used, and it must be a byte array; the cast fails on any
        // other type.
        if (success && data.length > 0 && data[0] != null) {
            keyValue = ByteUtils.toHexString((byte[]) data[0], "");
        }
        // Called after capturing keyValue, because super.onResult triggers onComplete, which reads
        // it.
        super.onResult(success, error, data);
    }

    @Override
    protected void onComplete() {
        // The upload's response is ignored; onSuccess does nothing.
        LockApi.uploadSyncKey(host, sheetId, keyValue, new ApiCallback() {
            @Override
            protected void onSuccess(Object result) {
            }
        });
    }
}
