/*
 * Collects model-dependent checks and helpers used around a lock operation: Bluetooth
 * preconditions, reporting the state the lock sent back, and building the fingerprint prompt. The
 * check methods either call the continuation or stop with a toast or a failed listener result.
 * Callers therefore put the real operation inside the VoidCallback.
 */
package com.calveria.common.core.lock.helper;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.text.TextUtils;

import com.calveria.common.CommonUiHelper;
import com.calveria.common.R;
import com.calveria.common.bean.LockInfo;
import com.calveria.common.bean.ResultBean;
import com.calveria.common.callback.VoidCallback;
import com.calveria.common.core.api.LockApi;
import com.calveria.common.core.dialog.FingerprintDialog;
import com.calveria.common.core.lock.error.LockErrorCode;
import com.calveria.common.core.lock.error.LockErrorInfo;
import com.calveria.common.core.lock.listener.LockEventListener;
import com.calveria.common.utils.DeviceUtils;
import com.calveria.common.utils.DisplayUtils;
import com.google.gson.reflect.TypeToken;

import java.util.HashMap;
import java.util.Map;

/**
 * 按门锁型号做的准备与检查。
 */
public class LockModelHelper {

    /**
     * 把门锁报告的电量和日志上报服务器（后台进行，不提示）。
     */
    public static void uploadLockState(Activity activity, LockInfo lockInfo) {
        // Power is sent as its decimal string, and log is sent as stored on lockInfo.
        Map<String, String> params = new HashMap<>();
        params.put("tdId", lockInfo.getTdId());
        params.put("power", String.valueOf(lockInfo.getPower()));
        params.put("log", lockInfo.getLog());
        // A null callback means the server response is not handled here.
        LockApi.request(activity, "/lock/uploadState", params, TypeToken.getParameterized(ResultBean.class, Boolean.class).getType(), null);
    }

    /**
     * Returns the configured dialog without showing it.
     */
    public static FingerprintDialog createFingerprintDialog(Activity activity) {
        FingerprintDialog dialog = new FingerprintDialog(activity);
        dialog.setTitle(R.string.lock_fingerprint_title);
        dialog.setMessage(R.string.lock_fingerprint_tip);
        dialog.setIcon(R.drawable.fingerprint_normal);
        return dialog;
    }

    /**
     * 蓝牙锁（"02"、"04"）要求手机蓝牙已打开：未打开时收起加载框、请用户打开，不继续；其他型号直接继续。
     */
    public static void checkBeforeOperate(Activity activity, String lockModel, VoidCallback callback) {
        if (("02".equals(lockModel) || "04".equals(lockModel)) && !DeviceUtils.isBleEnabled()) {
            // The loading indicator is hidden first, because the callback that would normally end
            // the flow is never called on this path.
            CommonUiHelper.hideLoading();
            DisplayUtils.showToast(LockErrorCode.BLUETOOTH_OFF.getErrorMsg());
            // The operation is not resumed after the user enables Bluetooth; the user must start
            // it again.
            activity.startActivity(new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE));
            return;
        }
        callback.proceed();
    }

    /**
     * 蓝牙未开或没有门锁地址时以失败回调 listener，否则继续。
     */
    public static void checkBluetooth(Activity activity, String mac, LockEventListener listener, VoidCallback callback) {
        // Bluetooth is checked before the address, so when both are missing the result is
        // BLUETOOTH_OFF.
        if (!DeviceUtils.isBleEnabled()) {
            listener.onResult(false, new LockErrorInfo(LockErrorCode.BLUETOOTH_OFF.getErrorCode()));
        } else if (TextUtils.isEmpty(mac)) {
            listener.onResult(false, new LockErrorInfo(LockErrorCode.NOT_CONNECTED.getErrorCode()));
        } else {
            callback.proceed();
        }
    }
}
