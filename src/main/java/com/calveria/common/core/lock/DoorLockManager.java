/*
 * Runs door unlocking and long-lived keyboard password work for the lock described by a LockInfo,
 * through one shared manager that keeps the current activity, lock and callback. An unlock passes
 * a pre-operation check and then a fingerprint gate, which is skipped when the last verification
 * is under five minutes old. It then either asks the server (requestUnlock) or goes straight to a
 * locally cached lock, and finally branches by lock model code to KJXBleLock, BleLockService or
 * GatewayLockManager. Results come back through the lockCallback field, so the paths that end in
 * requestUnlock or the lock listeners rely on it being set first. Power and log reports set two
 * static flags, and once both are set a handler uploads the lock state.
 */
package com.calveria.common.core.lock;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import com.facebook.react.bridge.UiThreadUtil;
import com.calveria.common.CommonUiHelper;
import com.calveria.common.R;
import com.calveria.common.bean.CancelPwdRespVo;
import com.calveria.common.bean.CheckDoorPwdBean;
import com.calveria.common.bean.DeletePendKeyboardCmd;
import com.calveria.common.bean.Event;
import com.calveria.common.bean.JSDoorLockSetTimeMo;
import com.calveria.common.bean.JSSyncKey;
import com.calveria.common.bean.LockInfo;
import com.calveria.common.bean.LockKeyVo;
import com.calveria.common.bean.LockOperaResult;
import com.calveria.common.bean.PendKeyboardBean;
import com.calveria.common.bean.ResultBean;
import com.calveria.common.bean.SendPwdReqBean;
import com.calveria.common.callback.ValueCallback;
import com.calveria.common.callback.VoidCallback;
import com.calveria.common.core.api.LockApi;
import com.calveria.common.core.api.callback.ApiCallback;
import com.calveria.common.core.api.callback.NetworkErrors;
import com.calveria.common.core.dialog.FingerprintDialog;
import com.calveria.common.core.dialog.MessageDialogs;
import com.calveria.common.core.lock.listener.KeyboardPwdLockListener;
import com.calveria.common.core.lock.listener.LockCallback;
import com.calveria.common.core.lock.listener.LockEventListener;
import com.calveria.common.core.lock.listener.SyncLockListener;
import com.calveria.common.core.lock.dialog.LockFailureDialog;
import com.calveria.common.core.lock.dialog.LockOpeningDialog;
import com.calveria.common.core.lock.dialog.LowBatteryDialog;
import com.calveria.common.core.lock.error.LockErrorCode;
import com.calveria.common.core.lock.error.LockErrorInfo;
import com.calveria.common.core.lock.helper.LockModelHelper;
import com.calveria.common.core.lock.js.JsLockDispatcher;
import com.calveria.common.core.lock.js.callback.SyncCallback;
import com.calveria.common.core.lock.keyboard.LockOperationDispatcher;
import com.calveria.common.core.lock.keyboard.LoggingLockCallback;
import com.calveria.common.core.prefs.AppPrefs;
import com.calveria.common.core.storage.LockRepository;
import com.calveria.common.ui.SimpleBackActivity;
import com.calveria.common.utils.DateUtils;
import com.calveria.common.utils.DeviceUtils;
import com.calveria.common.utils.DisplayUtils;
import com.calveria.common.utils.PrefUtils;
import com.calveria.common.utils.StringUtils;
import com.calveria.common.utils.ToastUtils;
import com.calveria.lib.fingerprint.FingerprintBase;
import com.calveria.lib.fingerprint.FingerprintIdentifier;
import com.calveria.lib.network.volley.VolleyError;

import org.greenrobot.eventbus.EventBus;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Stateful singleton: each operation overwrites activity, lockInfo and lockCallback, so starting a
 * second operation before the first has reported sends the first one's later results to the second
 * one's callback and lock.
 */
public class DoorLockManager {

    /**
     * One instance serves every caller; the Activity kept in a field below is replaced by each new
     * operation rather than per caller.
     */
    @SuppressLint("StaticFieldLeak")
    private static DoorLockManager instance;
    /**
     * Activity of the most recent operation; defaultLockCallback's dialogs and
     * showLowBatteryWarning read it when they run, not when they were created.
     */
    private Activity activity;
    /**
     * Lock of the most recent operation; the lock listeners write power and log into this object,
     * and LockHandler uploads it together with the activity.
     */
    private LockInfo lockInfo;
    /**
     * Target of requestUnlock and the unlock listeners; written by dispatchUnlock,
     * dispatchUnlockByModel, unlockDirect and removeKeyboardPwd, and read by checkDoorPermission
     * for unlock type 3.
     */
    private LockCallback lockCallback;
    /**
     * Callback of the latest fingerprint request, kept so recordVerified can continue that pending
     * step when verification is completed another way.
     */
    private VoidCallback verifyCallback;
    /**
     * Created with the singleton, so it binds to the Looper of the thread that first calls
     * getInstance; that thread must have a Looper or the Handler constructor throws.
     */
    private LockHandler handler = new LockHandler(this);
    /**
     * Kept so a new prompt can dismiss one that is still open before creating its own.
     */
    private FingerprintDialog fingerprintDialog;
    // set to 1 once the lock reported its power / its log; message 1 goes out when both have arrived
    private static int powerReceived;
    /**
     * Neither flag is set back to 0 in this class, so once both have been 1, every later power or
     * log report from any lock sends message 1 again.
     */
    private static int logReceived;

    /**
     * Holds the manager only weakly, so a queued message does not keep it reachable; a message
     * handled after the manager is gone is dropped.
     */
    private static class LockHandler extends Handler {
        private final WeakReference<DoorLockManager> managerRef;

        private LockHandler(DoorLockManager manager) {
            managerRef = new WeakReference<>(manager);
        }

        @Override
        public void handleMessage(Message msg) {
            DoorLockManager manager = managerRef.get();
            if (manager == null) {
                return;
            }

            // Callers send powerReceived & logReceived, so only the case where both flags are 1
            // uploads; e.g. power first sends 1 & 0 = 0 (ignored), then the log sends 1 & 1 = 1
            // and the upload runs.
            if (msg.what == 1) {
                LockModelHelper.uploadLockState(manager.activity, manager.lockInfo);
            }
        }
    }

    private DoorLockManager() {
    }

    /**
     * Double-checked creation: the outer test avoids locking once the instance exists, and the
     * inner test inside the lock stops two threads that both saw null from each creating one.
     */
    public static DoorLockManager getInstance() {
        if (instance == null) {
            synchronized (DoorLockManager.class) {
                if (instance == null) {
                    instance = new DoorLockManager();
                }
            }
        }
        return instance;
    }

    /**
     * Runs callback after a successful fingerprint match. A non-forced call skips the prompt when
     * the stored verify time for personId is under five minutes old. When the fingerprint
     * permission is denied, its check throws, or there is no hardware or no enrolled fingerprint,
     * control goes to checkDoorPermission instead and callback is not run there. The prompt's
     * password button takes the same route.
     */
    private void verifyByFingerprint(final Activity activity, final String personId, final VoidCallback callback, boolean... isForce) {
        this.verifyCallback = callback;
        final Date now = new Date();
        boolean skipVerify = false;
        // Passing true as the first vararg always shows the prompt; an empty vararg or false uses
        // the five-minute window.
        if (isForce.length != 0 && isForce[0]) {
        } else {
            String lastDateStr = AppPrefs.getVerifyTime(personId);
            if (!TextUtils.isEmpty(lastDateStr)) {
                Date lastDate = DateUtils.parse(lastDateStr);
                // A stored time that fails to parse counts as no recent verification, so the
                // prompt is shown.
                if (lastDate == null) {
                } else {
                    long interval = now.getTime() - lastDate.getTime();
                    // Integer division truncates to whole minutes: verified at 10:00:00 and now
                    // 10:04:59 gives 299 s, which is 4 min and skips; 10:05:00 gives 5 min and
                    // prompts. A stored time in the future gives a negative interval, which also
                    // skips.
                    int intervalSeconds = (int) (interval / 1000);
                    int intervalMin = intervalSeconds / 60;
                    if (intervalMin < 5) {
                        skipVerify = true;
                    }
                }
            }
        }

        if (skipVerify) {
            // The skip path uses the stored verifyCallback, which is the same object as callback
            // here.
            if (verifyCallback != null) {
                verifyCallback.proceed();
            }
            return;
        }

        // An exception from the permission check takes the same fallback as a denied permission.
        try {
            if (ActivityCompat.checkSelfPermission(activity, Manifest.permission.USE_FINGERPRINT) != PackageManager.PERMISSION_GRANTED) {
                checkDoorPermission(activity);
                return;
            }
        } catch (Exception e) {
            checkDoorPermission(activity);
            return;
        }

        final FingerprintIdentifier fingerprintUtil = new FingerprintIdentifier(activity);
        boolean hasHardware = fingerprintUtil.isHardwareEnabled();
        if (!hasHardware) {
            checkDoorPermission(activity);
            return;
        }

        boolean hasEnrollment = fingerprintUtil.hasEnrolledFingerprints();
        if (!hasEnrollment) {
            checkDoorPermission(activity);
            return;
        }

        // At most one prompt is open at a time; dismissing the old dialog fires its dismiss
        // listener, which cancels that dialog's identification.
        if (fingerprintDialog != null) {
            fingerprintDialog.dismiss();
        }
        fingerprintDialog = LockModelHelper.createFingerprintDialog(activity);
        fingerprintDialog.setNegativeButton(activity.getString(R.string.cancel), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        // The password button records open type 2 and takes the checkDoorPermission route;
        // callback is not run on this path.
        fingerprintDialog.setPositiveButton(activity.getString(R.string.goto_pwd), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                AppPrefs.setOpenType(2);
                checkDoorPermission(activity);
            }
        });
        // Every way the dialog closes, whether success, cancel or switching to password, stops the
        // fingerprint reader through this listener.
        fingerprintDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            public void onDismiss(DialogInterface dialog) {
                fingerprintUtil.cancelIdentify();
            }
        });
        fingerprintDialog.show();
        fingerprintUtil.startIdentify(new FingerprintBase.IdentifyListener() {
            public void onSucceed() {
                // Dismissing here also triggers the dismiss listener, so identification is
                // cancelled before callback runs.
                DoorLockManager.this.fingerprintDialog.dismiss();
                // Stores the time captured when the prompt opened, not the moment of the match, so
                // the five-minute window counts from the start of the prompt.
                AppPrefs.saveVerifyTime(personId, DateUtils.format(now));
                if (callback != null) {
                    callback.proceed();
                }
            }

            // A finger that does not match only updates the message; the dialog stays open for
            // another try and helpCode is not used.
            public void onNotMatch(int helpCode) {
                DoorLockManager.this.fingerprintDialog.setMessage(R.string.fingerprint_recognition_failed);
            }

            // Failure shows an error message and resets the icon but leaves the dialog open;
            // callback is not run and no verify time is saved.
            public void onFailed() {
                DoorLockManager.this.fingerprintDialog.setMessage(R.string.fingerprint_recognition_error);
                DoorLockManager.this.fingerprintDialog.setIcon(R.drawable.fingerprint_normal);
            }
        });
    }

    /**
     * Fallback when fingerprint cannot be used. A stored door QR code for the current person opens
     * the unlock page. Otherwise checkDoorPwd asks the server. With type code 1, unlock types 0, 1
     * and 3 show the protocol and 2 and 4 open unlock settings. With any other type code, 0 opens
     * the key page, 1 and 3 call requestUnlock, and 2 and 4 open settings. Unlock types outside 0
     * to 4 only hide the loading view.
     */
    private void checkDoorPermission(final Activity activity) {
        String doorQrcode = AppPrefs.getDoorQrcode(AppPrefs.getPersonId());
        if (!StringUtils.isEmpty(doorQrcode)) {
            showUnlockPage(activity);
            return;
        }
        CommonUiHelper.showLoading(activity);
        LockApi.checkDoorPwd(activity, AppPrefs.getPersonId(), this.lockInfo, new ApiCallback() {
            // onSuccess forwards to onResult through a raw cast; every ApiCallback in this class
            // follows the same pattern, so onResult's generic type is not checked.
            protected void onSuccess(Object result) {
                onResult((ResultBean) result);
            }

            protected void onResult(ResultBean<CheckDoorPwdBean> result) {
                CommonUiHelper.hideLoading();
                // A null result only hides the loading view; result.getData() is read without its
                // own null check.
                if (result != null) {
                    int unlockType;
                    if (result.getData().getTypeCode() == 1) {
                        unlockType = AppPrefs.getUnlockType();
                        if (unlockType == 0) {
                            AppPrefs.setProtocolUrl(result.getData().getSysProtocolUrl());
                            CommonUiHelper.showProtocol(activity, DoorLockManager.this.lockInfo);
                        } else if (1 == unlockType) {
                            AppPrefs.setProtocolUrl(result.getData().getSysProtocolUrl());
                            CommonUiHelper.showProtocol(activity, DoorLockManager.this.lockInfo);
                        } else if (2 == unlockType) {
                            CommonUiHelper.openUnlockSettings(activity, true, 1);
                        } else if (3 == unlockType) {
                            AppPrefs.setProtocolUrl(result.getData().getSysProtocolUrl());
                            CommonUiHelper.showProtocol(activity, DoorLockManager.this.lockInfo);
                        } else if (4 == unlockType) {
                            CommonUiHelper.openUnlockSettings(activity, true, 1);
                        }
                    } else if (AppPrefs.getUnlockType() == 0) {
                        CommonUiHelper.openKeyPage(activity);
                    } else if (1 == AppPrefs.getUnlockType()) {
                        // Unlocks the manager's lockInfo field rather than a parameter, that is,
                        // whichever lock the latest operation stored.
                        DoorLockManager.this.requestUnlock(activity, DoorLockManager.this.lockInfo);
                    } else if (2 == AppPrefs.getUnlockType()) {
                        CommonUiHelper.openUnlockSettings(activity, true, 1);
                    } else if (3 == AppPrefs.getUnlockType()) {
                        // For unlock type 3, onStart fires here and again inside requestUnlock, so
                        // the callback sees two starts; lockCallback must already be non-null on
                        // this path.
                        DoorLockManager.this.lockCallback.onStart();
                        DoorLockManager.this.requestUnlock(activity, DoorLockManager.this.lockInfo);
                    } else if (4 == AppPrefs.getUnlockType()) {
                        CommonUiHelper.openUnlockSettings(activity, true, 1);
                    }
                }
            }

            // A network failure still opens unlock settings, the same screen that unlock types 2
            // and 4 reach.
            protected void onError(VolleyError exception) {
                CommonUiHelper.hideLoading();
                NetworkErrors.handle(exception);
                CommonUiHelper.openUnlockSettings(activity, true, 1);
            }
        });
    }

    private void showUnlockPage(Activity activity) {
        CommonUiHelper.showUnlockPage(activity);
    }


    /**
     * For verification finished outside the fingerprint prompt. It runs the pending verifyCallback
     * first and then stamps the current time, so calls within the next five minutes skip the
     * prompt. The callback is not cleared, so calling this twice runs it twice.
     */
    public void recordVerified(String personId) {
        if (verifyCallback != null) {
            verifyCallback.proceed();
        }
        AppPrefs.saveVerifyTime(personId, DateUtils.format(new Date()));
    }

    /**
     * Main unlock entry using defaultLockCallback, whose dialogs read the activity and lockInfo
     * stored here; getInstance() returns this same object, so the assignments reach these fields.
     */
    public void openDoor(Activity activity, LockInfo lockInfo) {
        getInstance().activity = activity;
        getInstance().lockInfo = lockInfo;
        dispatchUnlockByModel(activity, lockInfo, defaultLockCallback);
    }

    /**
     * Shared callback that drives LockOpeningDialog, LockFailureDialog and LowBatteryDialog from
     * the activity and lockInfo fields as they are when each method runs.
     */
    private LockCallback defaultLockCallback = new LockCallback() {
        public void onStart() {
            LockOpeningDialog.of(activity).showOpening();
        }

        // Low power is not reported here; onSuccess reads the power that the listeners stored on
        // lockInfo.
        public void onPower(int power) {
        }

        public void onSuccess() {
            // Success time is stored in seconds since the epoch, cast to int.
            PrefUtils.putInt("lastOpenDoorSucessTime", (int) (System.currentTimeMillis() / 1000));
            if ("02".equals(lockInfo.getLockModel()) || "04".equals(lockInfo.getLockModel())) {
                String text = "";
                // Only power in 1 to 100 is shown as it is; e.g. 85 shows "85", while 0, negative
                // values or 120 show "0".
                if(lockInfo.getPower() <= 100 && lockInfo.getPower() > 0) {
                    text = lockInfo.getPower() + "";
                } else {
                    text = "0";
                }
                LockOpeningDialog.of(activity).showSuccess(text);
                // At 30 or below, which includes 0 and negatives, the opening dialog gets a
                // listener that can open LowBatteryDialog; a value above 100 gets none.
                if (lockInfo.getPower() <= 30) {
                    LockOpeningDialog.of(activity).setOnLowElecListener(new VoidCallback() {
                        public void proceed() {
                            LowBatteryDialog.of(activity).show();
                        }
                    });
                }
            } else {
                LockOpeningDialog.of(activity).showSuccess(null);
            }
            // After every successful open except model "04", pending keyboard commands for this
            // lock are synced.
            if (!"04".equals(lockInfo.getLockModel())) {
                DoorLockManager.getInstance().syncPendingKeyboards(activity, lockInfo);
            }
            // A SimpleBackActivity host is closed once the open succeeds.
            if (activity instanceof SimpleBackActivity) {
                activity.finish();
            }
        }

        public void onFailure(String message) {
            LockOpeningDialog.of(activity).dismiss();
            // Models "02" and "04" get the BLE failure dialog; every other model gets the generic
            // failure dialog.
            if ("02".equals(lockInfo.getLockModel())) {
                LockFailureDialog.of(activity).showBleFailure(message);
            } else if ("04".equals(lockInfo.getLockModel())) {
                LockFailureDialog.of(activity).showBleFailure(message);
            } else {
                LockFailureDialog.of(activity).showFailure(message);
            }
        }
    };

    /**
     * 同步待处理执行指令
     */
    public void syncPendingKeyboards(Activity activity, LockInfo lockInfo) {
        // Fetches pending keyboard entries for the lock's tdId and keeps those whose lockId
        // matches. Each is handled by its locktype: "04" confirms on the server and writes any
        // returned delete command to the lock, "02" goes to LockOperationDispatcher with a logging
        // callback, and any other type is only confirmed on the server. Network errors are
        // ignored.
        LockApi.getPendingKeyboards(activity, lockInfo.getTdId(), new ApiCallback() {
            protected void onError(VolleyError exception) {
            }

            protected void onSuccess(Object result) {
                onResult((ResultBean) result);
            }

            protected void onResult(ResultBean<PendKeyboardBean> result) {
                ArrayList<PendKeyboardBean.ListPendKeyBean> needUpdates = filterPendingKeys(result.getData(), lockInfo);
                // Entries are started one after another without waiting; each starts its own
                // request, so their results can arrive in any order.
                if (needUpdates.size() > 0) {
                    for (PendKeyboardBean.ListPendKeyBean bean : needUpdates) {
                        if ("04".equals(bean.getLocktype())) {
                            deleteKeyOnLock(activity, lockInfo, bean);
                        } else if ("02".equals(bean.getLocktype())) {
                            LockOperationDispatcher.getInstance().addPendingKeyboardPwd(activity, lockInfo, bean, bean.getKeyboardPwd(), new LoggingLockCallback());
                        } else {
                            confirmPendingKey(activity, lockInfo, bean);
                        }
                    }
                }
            }
        });
    }

    private ArrayList<PendKeyboardBean.ListPendKeyBean> filterPendingKeys(PendKeyboardBean data, LockInfo lockInfo) {
        // Returns an empty list when the response has no list or lockInfo is null; otherwise keeps
        // the entries whose lockId equals the lock's tdId, in order and with duplicates kept.
        ArrayList<PendKeyboardBean.ListPendKeyBean> needUpdates = new ArrayList();
        if (!(data.getList() == null || lockInfo == null)) {
            for (PendKeyboardBean.ListPendKeyBean bean : data.getList()) {
                if (lockInfo.getTdId().equals(bean.getLockId())) {
                    needUpdates.add(bean);
                }
            }
        }
        return needUpdates;
    }

    private void deleteKeyOnLock(final Activity activity, final LockInfo lockInfo, PendKeyboardBean.ListPendKeyBean bean) {
        // Confirms the entry by customer id. When the response has a delete command, its MAC,
        // sheet id and command go into a JSSyncKey on lockInfo, which JsLockDispatcher then pushes
        // to the lock; the outcome of that push is ignored.
        LockApi.confirmPendingKeyboard(activity, lockInfo.getTdId(), bean.getCustomerId() + "", new ApiCallback() {
            protected void onError(VolleyError exception) {
            }

            protected void onSuccess(Object result) {
                onResult((ResultBean) result);
            }

            protected void onResult(ResultBean<DeletePendKeyboardCmd> result) {
                // Without a delete command there is nothing to write to the lock, so only the
                // server confirmation happens.
                if (result.getData().getDelPwdCmd() != null) {
                    JSSyncKey jsSyncKey = new JSSyncKey();
                    jsSyncKey.setMac(result.getData().getLockMac());
                    jsSyncKey.setSheetId(result.getData().getSheetId() + "");
                    jsSyncKey.setCmd(result.getData().getDelPwdCmd());
                    lockInfo.setJsSyncKey(jsSyncKey);
                    JsLockDispatcher.getInstance().syncLock(activity, lockInfo, new SyncCallback() {
                        public void onSuccess() {
                        }

                        public void onFailure(String message) {
                        }
                    });
                }
            }
        });
    }

    private void confirmPendingKey(Activity activity, LockInfo lockInfo, PendKeyboardBean.ListPendKeyBean bean) {
        // Server-side confirmation only; the response and any error are discarded.
        LockApi.confirmPendingKeyboard(activity, lockInfo.getTdId(), bean.getCustomerId() + "", new ApiCallback() {
            protected void onError(VolleyError exception) {
            }

            protected void onSuccess(Object result) {
                onResult((ResultBean) result);
            }

            protected void onResult(ResultBean<String> data) {
            }
        });
    }

    /**
     * Unlock entry that shows a progress view instead of the opening dialog, records open type 3
     * and reports through its own callback. A failure message equal to "noErrorMessage" is not
     * shown; any other failure, with null turned into empty text, is shown as an error. The lock
     * listeners forward power only below 30, which then shows the battery warning.
     */
    public void openDoorWithLoading(final Activity activity, final LockInfo lockInfo) {
        getInstance().activity = activity;
        getInstance().lockInfo = lockInfo;
        AppPrefs.setOpenType(3);
        dispatchUnlock(activity, lockInfo, new LockCallback() {
            public void onStart() {
                showProgress(activity);
            }

            public void onSuccess() {
                CommonUiHelper.hideLoading();
                PrefUtils.putInt("lastOpenDoorSucessTime", (int) (System.currentTimeMillis() / 1000));
                DisplayUtils.showSuccess(activity, DisplayUtils.getString(R.string.open_success));
            }

            public void onFailure(String message) {
                CommonUiHelper.hideLoading();
                if (!"noErrorMessage".equals(message)) {
                    if (TextUtils.isEmpty(message)) {
                        message = "";
                    }
                    DisplayUtils.showError(activity, message);
                }
            }

            public void onPower(int power) {
                showLowBatteryWarning(power);
            }
        });
    }

    /**
     * lockCallback is replaced only after the pre-operation check proceeds; verifyAndUnlock then
     * gates the unlock behind fingerprint verification.
     */
    private void dispatchUnlock(Activity activity, final LockInfo lockInfo, @NonNull final LockCallback callback) {
        LockModelHelper.checkBeforeOperate(activity, lockInfo.getLockModel(), new VoidCallback() {
            public void proceed() {
                getInstance().lockCallback = callback;
                verifyAndUnlock(activity, lockInfo, callback);
            }
        });
    }

    /**
     * Unlike dispatchUnlock, lockInfo and lockCallback are stored before the check, so they are
     * already in place whenever the check calls back.
     */
    private void dispatchUnlockByModel(final Activity activity, final LockInfo lockInfo, @NonNull final LockCallback callback) {
        getInstance().lockInfo = lockInfo;
        getInstance().lockCallback = callback;
        LockModelHelper.checkBeforeOperate(activity, lockInfo.getLockModel(), new VoidCallback() {
            public void proceed() {
                chooseUnlockChannel(activity, lockInfo, callback);
            }
        });
    }

    /**
     * Choosing the path: with Bluetooth on and not turned off in prefs, or when the lock has no
     * token, the unlock goes through fingerprint verification; only when Bluetooth is unusable and
     * a token exists does initBleAndUnlock skip verification.
     */
    private void chooseUnlockChannel(Activity activity, LockInfo lockInfo, @NonNull LockCallback callback) {
        boolean isUseBle = DeviceUtils.isBleEnabled() && !AppPrefs.isBleDisabled();
        if (isUseBle) {
            verifyAndUnlock(activity, lockInfo, callback);
        } else if (!TextUtils.isEmpty(lockInfo.getAliyunToken())) {
            initBleAndUnlock(activity, lockInfo, callback);
        } else {
            verifyAndUnlock(activity, lockInfo, callback);
        }
    }

    /**
     * Initialises KJXBleLock for model "02" and then unlocks without fingerprint verification.
     */
    private void initBleAndUnlock(Activity activity, LockInfo lockInfo, @NonNull LockCallback callback) {
        if ("02".equals(lockInfo.getLockModel())) {
            KJXBleLock.getInstance(activity).init();
        }
        unlockDirect(activity, lockInfo, callback);
    }

    /**
     * 指纹验证
     */
    private void verifyAndUnlock(Activity activity, final LockInfo lockInfo, @NonNull final LockCallback callback) {
        // For model "02", KJXBleLock is initialised before the prompt opens, ahead of a possible
        // BLE unlock after verification.
        if ("02".equals(lockInfo.getLockModel())) {
            KJXBleLock.getInstance(activity).init();
        }
        // After verification, onStart fires, then a cached LockInfo is unlocked locally when
        // Bluetooth is usable, a cache entry exists and the model is "02" or "04"; otherwise
        // requestUnlock asks the server, which fires lockCallback.onStart again.
        verifyByFingerprint(activity, lockInfo.getPersonId(), new VoidCallback() {
            public void proceed() {
                callback.onStart();
                if (DeviceUtils.isBleEnabled() && !AppPrefs.isBleDisabled()) {
                    // The model is read from the passed lockInfo, but the cached copy is what gets
                    // unlocked; with no cache entry the flow falls through to the server request.
                    LockInfo useBleLockInfo = LockRepository.getLock(lockInfo.getTdId());
                    if (useBleLockInfo != null) {
                        if ("02".equals(lockInfo.getLockModel())) {
                            unlockByBle(activity, useBleLockInfo);
                            return;
                        } else if ("04".equals(lockInfo.getLockModel())) {
                            prepareTimedUnlock(activity, useBleLockInfo);
                            return;
                        }
                    }
                }
                requestUnlock(activity, lockInfo);
            }
        });
    }

    /**
     * Sets the shared fields itself because it is reached without dispatchUnlock. onStart fires
     * once here, again when Bluetooth is usable, and requestUnlock fires it too, so the callback
     * must tolerate repeated starts. Unlike verifyAndUnlock, it picks the local path by the cached
     * copy's model.
     */
    private void unlockDirect(Activity activity, LockInfo lockInfo, @NonNull LockCallback callback) {
        this.activity = activity;
        this.lockInfo = lockInfo;
        this.lockCallback = callback;
        callback.onStart();
        if (DeviceUtils.isBleEnabled() && !AppPrefs.isBleDisabled()) {
            callback.onStart();
            LockInfo useBleLockInfo = LockRepository.getLock(lockInfo.getTdId());
            if (useBleLockInfo != null) {
                if ("02".equals(useBleLockInfo.getLockModel())) {
                    unlockByBle(activity, useBleLockInfo);
                    return;
                } else if ("04".equals(useBleLockInfo.getLockModel())) {
                    prepareTimedUnlock(activity, useBleLockInfo);
                    return;
                }
            }
        }
        requestUnlock(activity, lockInfo);
    }

    /**
     * Server-side unlock that needs lockCallback to be set. A false success flag with door status
     * "4" shows the server remark and stops without calling the callback. Any other non-null
     * success flag ends the operation as success or failure. A missing key shows the
     * doorlock_hasreset_retry message. Otherwise the returned log id, model, key and time are
     * written to lockInfo, cached, and the unlock continues by model.
     */
    private void requestUnlock(final Activity activity, final LockInfo lockInfo) {
        lockCallback.onStart();
        LockApi.openDoor(activity, AppPrefs.getPersonId(), lockInfo.getTdId(), lockInfo.isOwner(), new ApiCallback() {
            protected void onError(VolleyError exception) {
                CommonUiHelper.hideLoading();
                NetworkErrors.handle(exception);
                lockCallback.onFailure(NetworkErrors.getMessage(exception));
            }

            protected void onSuccess(Object result) {
                onResult((ResultBean) result);
            }

            protected void onResult(final ResultBean<LockOperaResult> result) {
                if (result.isSuccess() && result.getData() != null) {
                    // Tested before the plain success flag, so door status "4" gets the remark
                    // dialog instead of onFailure.
                    if (result.getData().getSuccess() != null && !result.getData().getSuccess()
                            && TextUtils.equals("4", result.getData().getDoorStatusCode())) {
                        CommonUiHelper.hideLoading();
                        LockOpeningDialog.of(activity).dismiss();
                        MessageDialogs.showDialog(activity, "", result.getData().getRemark(), null,
                                DisplayUtils.getString(R.string.do_sure), null, true);
                        return;
                    }
                    // When the response has a success flag, the operation ends here; the local
                    // lock step below runs only when that flag is null.
                    if (result.getData().getSuccess() != null) {
                        CommonUiHelper.hideLoading();
                        if (result.getData().getSuccess()) {
                            DoorLockManager.this.lockCallback.onSuccess();
                        } else {
                            DoorLockManager.this.lockCallback.onFailure("\u6307\u4ee4\u5df2\u53d1\u9001\uff0c\u8bf7\u786e\u8ba4\u95e8\u9501\u72b6\u6001\u3002");
                        }
                        return;
                    }
                    if (result.getData().getKey() == null) {
                        CommonUiHelper.hideLoading();
                        LockOpeningDialog.of(activity).dismiss();
                        MessageDialogs.showMessage(activity, DisplayUtils.getString(R.string.doorlock_hasreset_retry));
                        return;
                    }
                    lockInfo.setLogId(StringUtils.toString(result.getData().getLogId()));
                    lockInfo.setLockModel(StringUtils.toString(result.getData().getLockModel()));
                    lockInfo.setKey(result.getData().getKey());
                    lockInfo.setTime(result.getTime());
                    // Cached under tdId, which is the entry verifyAndUnlock and unlockDirect read
                    // for later local unlocks.
                    LockRepository.saveLock(lockInfo.getTdId(), lockInfo);
                    // For any model other than "02", "04" or "06", nothing further runs after
                    // caching.
                    if ("02".equals(lockInfo.getLockModel())) {
                        unlockByBle(activity, lockInfo);
                    } else if ("04".equals(lockInfo.getLockModel())) {
                        prepareTimedUnlock(activity, lockInfo);
                    } else if (TextUtils.equals("06", lockInfo.getLockModel()))  {
                        fetchLockTimeThenUnlock(activity, lockInfo);
                    }
                    return;
                }
                // A failed response, or a successful one without data, shows its message (empty
                // text when missing) as a toast and passes the same text to onFailure.
                CommonUiHelper.hideLoading();
                DisplayUtils.showToast(TextUtils.isEmpty(result.getMessage()) ? "" : result.getMessage());
                lockCallback.onFailure(TextUtils.isEmpty(result.getMessage()) ? "" : result.getMessage());
            }
        });
    }

    /**
     * Opens through KJXBleLock. Both outcomes save an open record for lockInfo's log id before
     * reporting to lockCallback; on failure the error's message is recorded and passed on, with
     * null turned into empty text.
     */
    private void unlockByBle(final Activity activity, final LockInfo lockInfo) {
        KJXBleLock.getInstance(activity).openDoor(lockInfo, new LockEventListener() {
            public void onResult(boolean success, LockErrorInfo error, Object... data) {
                CommonUiHelper.hideLoading();
                if (success) {
                    DoorLockManager.this.saveOpenRecord(activity, lockInfo.getLogId(), true, "");
                    DoorLockManager.this.lockCallback.onSuccess();
                    return;
                }
                DoorLockManager.this.saveOpenRecord(activity, lockInfo.getLogId(), false, error.getErrorMsg());
                DoorLockManager.this.lockCallback.onFailure(TextUtils.isEmpty(error.getErrorMsg()) ? "" : error.getErrorMsg());
            }

            // Power below 30 is forwarded to lockCallback on the UI thread; every report, low or
            // not, also updates the lock and marks power as received.
            public void onPower(final int power) {
                if (power < 30) {
                    DisplayUtils.runOnUiThread(new Runnable() {
                        public void run() {
                            lockCallback.onPower(power);
                        }
                    });
                }
                // Writes to the manager's lockInfo field, which can be a different object from the
                // lockInfo parameter when a cached copy is being unlocked; the handler uploads the
                // field.
                DoorLockManager.this.lockInfo.setPower(power);
                powerReceived = 1;
                handler.sendEmptyMessage(powerReceived & logReceived);
            }

            public void onLog(String log) {
                DoorLockManager.this.lockInfo.setLog(log);
                logReceived = 1;
                handler.sendEmptyMessage(powerReceived & logReceived);
            }
        });
    }

    /**
     * Model "06" path. It fetches the lock time for the key's doorlockid, stores it on lockInfo
     * when present, and opens through the gateway either way, so a failed time request does not
     * block the unlock. The key is non-null here because requestUnlock returns earlier when it is
     * missing.
     */
    private void fetchLockTimeThenUnlock(final Activity activity, final LockInfo lockInfo) {
        LockApi.getDoorLockTime(activity, lockInfo.getKey().getDoorlockid(), new ApiCallback() {
            protected void onSuccess(Object result) {
                onResult((ResultBean) result);
            }

            protected void onResult(ResultBean<JSDoorLockSetTimeMo> result) {
                if (result != null && result.getData() != null) {
                    lockInfo.setjSDoorLockSetTimeMo(result.getData());
                }
                unlockViaGateway(activity, lockInfo);
            }

            protected void onError(VolleyError exception) {
                unlockViaGateway(activity, lockInfo);
            }
        });
    }



    /**
     * Same pattern for the BleLockService path, but the time request is skipped and the door
     * opened at once when Bluetooth is unusable or lockInfo has no key, which avoids reading a
     * null key's doorlockid.
     */
    private void prepareTimedUnlock(final Activity activity, final LockInfo lockInfo) {
        if (!DeviceUtils.isBleEnabled() || AppPrefs.isBleDisabled() || lockInfo.getKey() == null) {
            unlockViaBleService(activity, lockInfo);
        } else {
            LockApi.getDoorLockTime(activity, lockInfo.getKey().getDoorlockid(), new ApiCallback() {
                protected void onSuccess(Object result) {
                    onResult((ResultBean) result);
                }

                protected void onResult(ResultBean<JSDoorLockSetTimeMo> result) {
                    if (result != null && result.getData() != null) {
                        lockInfo.setjSDoorLockSetTimeMo(result.getData());
                    }
                    unlockViaBleService(activity, lockInfo);
                }

                protected void onError(VolleyError exception) {
                    unlockViaBleService(activity, lockInfo);
                }
            });
        }
    }

    /**
     * Opens through GatewayLockManager. Unlike the other lock paths, the record saving and
     * callback run in a runnable posted to the UI thread. Power and log handling match
     * unlockByBle, including writing to the manager's lockInfo field.
     */
    private void unlockViaGateway(final Activity activity, final LockInfo lockInfo) {
        GatewayLockManager.getInstance(activity).openDoor(lockInfo, new LockEventListener() {
            public void onResult(final boolean success, final LockErrorInfo error, Object... data) {
                DisplayUtils.runOnUiThread(new Runnable() {
                    public void run() {
                        if (success) {
                            DoorLockManager.this.saveOpenRecord(activity, lockInfo.getLogId(), true, "");
                            lockCallback.onSuccess();
                            return;
                        }
                        DoorLockManager.this.saveOpenRecord(activity, lockInfo.getLogId(), false, error.getErrorMsg());
                        lockCallback.onFailure(TextUtils.isEmpty(error.getErrorMsg()) ? "" : error.getErrorMsg());
                    }
                });
            }

            public void onPower(final int power) {
                if (power < 30) {
                    DisplayUtils.runOnUiThread(new Runnable() {
                        public void run() {
                            lockCallback.onPower(power);
                        }
                    });
                }
                DoorLockManager.this.lockInfo.setPower(power);
                powerReceived = 1;
                handler.sendEmptyMessage(powerReceived & logReceived);
            }

            public void onLog(String log) {
                DoorLockManager.this.lockInfo.setLog(log);
                logReceived = 1;
                handler.sendEmptyMessage(powerReceived & logReceived);
            }
        });
    }

    /**
     * Opens through BleLockService and reports straight from the listener without posting to the
     * UI thread; a failure message that is null or empty is passed on as empty text.
     */
    private void unlockViaBleService(final Activity activity, final LockInfo lockInfo) {
        BleLockService.getInstance().openDoor(activity, lockInfo, new LockEventListener() {
            public void onResult(boolean success, LockErrorInfo error, Object... data) {
                if (success) {
                    DoorLockManager.this.saveOpenRecord(activity, lockInfo.getLogId(), true, "");
                    DoorLockManager.this.lockCallback.onSuccess();
                    return;
                }
                DoorLockManager.this.saveOpenRecord(activity, lockInfo.getLogId(), false, error.getErrorMsg());
                String message = error.getErrorMsg();
                if (TextUtils.isEmpty(message)) {
                    message = "";
                }
                DoorLockManager.this.lockCallback.onFailure(message);
            }

            public void onPower(final int power) {
                if (power < 30) {
                    DisplayUtils.runOnUiThread(new Runnable() {
                        public void run() {
                            lockCallback.onPower(power);
                        }
                    });
                }
                DoorLockManager.this.lockInfo.setPower(power);
                powerReceived = 1;
                handler.sendEmptyMessage(powerReceived & logReceived);
            }

            public void onLog(String log) {
                DoorLockManager.this.lockInfo.setLog(log);
                logReceived = 1;
                handler.sendEmptyMessage(powerReceived & logReceived);
            }
        });
    }

    /**
     * The upload's result is not observed, since no callback is passed; the open outcome is
     * reported whether or not the record is saved.
     */
    private void saveOpenRecord(final Activity activity, String logId, boolean isSuccess, String info) {
        LockApi.saveOpenLog(activity, logId, isSuccess, info, null);
    }

    /**
     * Remote open after fingerprint verification; this path neither reads nor changes lockCallback
     * or the shared fields.
     */
    public void openDoorRemote(final Activity activity, final LockInfo lockInfo) {
        verifyByFingerprint(activity, lockInfo.getPersonId(), new VoidCallback() {
            public void proceed() {
                requestRemoteUnlock(activity, lockInfo);
            }
        });
    }

    private void requestRemoteUnlock(Activity activity, LockInfo lockInfo) {
        showProgress(activity);
        LockApi.remoteOpenDoor(activity, lockInfo.getPersonId(), lockInfo.getTdId(), new ApiCallback() {
            public void onSuccess(Object result) {
                onResult((ResultBean) result);
            }

            public void onResult(ResultBean<LockOperaResult> result) {
                CommonUiHelper.hideLoading();
                // A failed response or a false data flag shows the server message, and success
                // shows empty text; the flag is unboxed, so a successful response is expected to
                // carry data with a success flag.
                if (!result.isSuccess() || !result.getData().getSuccess()) {
                    DisplayUtils.showToast(result.getMessage());
                } else {
                    DisplayUtils.showToast("");
                }
            }

            @Override
            protected void onError(VolleyError exception) {
                CommonUiHelper.hideLoading();
                NetworkErrors.handle(exception);
            }
        });
    }

    /**
     * Fetches the key password for tdId. successCallback gets it only when the response succeeds
     * and its data is not the door-status "4" refusal. That refusal shows the remark, and missing
     * data shows the message; both run failCallback before the notice appears. A failed response
     * or a network error also runs failCallback.
     */
    public void fetchKeyPassword(final Activity activity, LockInfo lockInfo, final ValueCallback<String> successCallback, VoidCallback failCallback) {
        LockApi.getKeyPassword(activity, lockInfo.getTdId(), new ApiCallback() {


            protected void onSuccess(Object result) {
                onResult((ResultBean) result);
            }

            protected void onResult(ResultBean<LockOperaResult> result) {
                if (result.isSuccess()) {
                    if (result.getData() != null && result.getData().getSuccess() != null && !result.getData().getSuccess() && TextUtils.equals("4", result.getData().getDoorStatusCode())) {
                        failCallback.proceed();
                        MessageDialogs.showNotice(activity, result.getData().getRemark(), true);
                    } else if (result.getData() == null) {
                        failCallback.proceed();
                        MessageDialogs.showNotice(activity, result.getMessage(), true);
                    } else {
                        successCallback.accept(result.getData().getKeyPwd());
                    }
                } else {
                    DisplayUtils.showToast(result.getMessage());
                    failCallback.proceed();
                }
            }

            protected void onError(VolleyError exception) {
                NetworkErrors.handle(exception);
                failCallback.proceed();
            }
        });
    }

    /**
     * Verifies by fingerprint, then requests the password; showPwd chooses between showing the
     * password with its end time and a notice that it will be dispatched.
     */
    public void sendPassword(final Activity activity, final LockInfo lockInfo, final boolean showPwd) {
        verifyByFingerprint(activity, lockInfo.getPersonId(), new VoidCallback() {
            public void proceed() {
                requestPasswordAndShow(activity, lockInfo, showPwd);
            }
        });
    }

    /**
     * 创建长效密码
     */
    public void createLongPassword(final Activity activity, final LockInfo lockInfo, final VoidCallback successCallback, final VoidCallback failCallback) {
        // Passed to requestPassword and false only for model "04". Model "06" creates the password
        // through GatewayLockManager; every other model asks the server, and for "04" a returned
        // sync command must be written to the lock before success is reported.
        boolean isFromServer = !"04".equals(lockInfo.getLockModel());
        if ("06".equals(lockInfo.getLockModel())) {
            // On the gateway route a refresh event is posted whatever the outcome. On failure the
            // error is toasted on the UI thread and failCallback runs; on success the server sync
            // starts and successCallback runs without waiting for it.
            GatewayLockManager.getInstance(activity).createLongPassword(lockInfo, new LockEventListener() {

                public void onPower(int power) {

                }

                public void onLog(String logStr) {

                }

                public void onResult(boolean success, LockErrorInfo error, Object... data) {
                    EventBus.getDefault().post(new Event.SendRefreshRoomLocksEvent());
                    if (!success) {
                        // The Thread object only serves as a Runnable for runOnUiThread; it is
                        // never started.
                        UiThreadUtil.runOnUiThread(new Thread() {
                            public void run() {
                                ToastUtils.show(activity, error.getErrorMsg(), Toast.LENGTH_LONG);
                            }
                        });
                        failCallback.proceed();
                    } else {
                        syncPasswordToServer(activity, lockInfo);
                        successCallback.proceed();
                    }
                }
            });
        } else {
            LockApi.requestPassword(activity, lockInfo.getPersonId(), lockInfo.getTdId(), isFromServer, new ApiCallback() {

                protected void onSuccess(Object result) {
                    onResult((ResultBean) result);
                }

                protected void onResult(final ResultBean<SendPwdReqBean> result) {
                    Log.v("aaaa", "返回的结果：");
                    // A false success flag shows the server message and fails. Models other than
                    // "04" post a refresh and succeed at once. For "04" the password is stored as
                    // fixPwd, and what follows depends on whether the response has a sheet id and
                    // sync command.
                    if (result.isSuccess()) {
                        if (result.getData() != null && result.getData().getSuccess() != null && !result.getData().getSuccess()) {
                            MessageDialogs.showNotice(activity, result.getData().getMessage(), true);
                            failCallback.proceed();
                        } else {
                            if (!"04".equals(lockInfo.getLockModel())) {
                                EventBus.getDefault().post(new Event.SendRefreshRoomLocksEvent());
                                successCallback.proceed();
                            } else if (result.getData() == null) {
                                UiThreadUtil.runOnUiThread(new Thread() {
                                    public void run() {
                                        ToastUtils.show(activity, "", Toast.LENGTH_LONG);
                                    }
                                });
                                failCallback.proceed();
                                return;
                            } else {
                                final String pwd = result.getData().getPwd();
                                lockInfo.setFixPwd(pwd);
                                // Without a sheet id or sync command there is nothing to write to
                                // the lock, so success depends only on the returned password being
                                // non-empty.
                                if (StringUtils.isEmpty(result.getData().getSheetId()) || StringUtils.isEmpty(result.getData().getSyncPwdCmd())) {
                                    if (TextUtils.isEmpty(pwd)) {
                                        UiThreadUtil.runOnUiThread(new Thread() {
                                            public void run() {
                                                ToastUtils.show(activity, "", Toast.LENGTH_LONG);
                                            }
                                        });
                                        failCallback.proceed();
                                    } else {
                                        EventBus.getDefault().post(new Event.SendRefreshRoomLocksEvent());
                                        successCallback.proceed();
                                        // successCallback runs before the server sync starts, and
                                        // the sync's result is not awaited.
                                        syncPasswordToServer(activity, lockInfo);
                                    }
                                } else {
                                    // The command reaches the lock only after the pre-operation
                                    // check passes; the CREATE_KEY type lets the callback tell
                                    // creation from deletion.
                                    LockModelHelper.checkBeforeOperate(activity, lockInfo.getLockModel(), new VoidCallback() {

                                        public void proceed() {
                                            JSSyncKey jsSyncKey = new JSSyncKey(JSSyncKey.CMDType.CREATE_KEY);
                                            jsSyncKey.setMac(result.getData().getLockMac());
                                            jsSyncKey.setSheetId(result.getData().getSheetId());
                                            jsSyncKey.setCmd(result.getData().getSyncPwdCmd());
                                            lockInfo.setJsSyncKey(jsSyncKey);
                                            DoorLockManager.this.syncKeyToLock(activity, lockInfo, new LockCallback() {
                                                public void onSuccess() {
                                                    EventBus.getDefault().post(new Event.SendRefreshRoomLocksEvent());
                                                    // The key built above is CREATE_KEY, so this holds
                                                    // unless lockInfo was given another sync key in
                                                    // between; in that case neither successCallback nor
                                                    // failCallback runs.
                                                    if (JSSyncKey.CMDType.CREATE_KEY == lockInfo.getJsSyncKey().getType()) {
                                                        syncPasswordToServer(activity, lockInfo);
                                                        successCallback.proceed();
                                                    }
                                                }

                                                public void onFailure(final String message) {
                                                    UiThreadUtil.runOnUiThread(new Thread() {
                                                        public void run() {
                                                            ToastUtils.show(activity, message, Toast.LENGTH_LONG);
                                                        }
                                                    });
                                                    failCallback.proceed();
                                                }

                                                public void onStart() {
                                                }

                                                public void onPower(int power) {

                                                }
                                            });
                                        }
                                    });
                                }
                            }
                        }
                    } else {
                        DisplayUtils.showToast(result.getMessage());
                        failCallback.proceed();
                    }
                }

                protected void onError(VolleyError exception) {
                    CommonUiHelper.hideLoading();
                    NetworkErrors.handle(exception);
                    failCallback.proceed();
                }
            });
        }
    }

    /**
     * Same server request as createLongPassword, but it reports through dialogs instead of
     * callbacks, and the progress view stays up until the branch taken hides it.
     */
    private void requestPasswordAndShow(final Activity activity, final LockInfo lockInfo, final boolean showPwd) {
        showProgress(activity);
        boolean isFromServer = !"04".equals(lockInfo.getLockModel());
        LockApi.requestPassword(activity, lockInfo.getPersonId(), lockInfo.getTdId(), isFromServer, new ApiCallback() {
            protected void onSuccess(Object result) {
                onResult((ResultBean) result);
            }

            protected void onResult(ResultBean<SendPwdReqBean> result) {
                if (result.isSuccess()) {
                    // The door-status "4" refusal only shows the remark; none of the branches
                    // below run for it.
                    if (result.getData() != null && result.getData().getSuccess() != null && !result.getData().getSuccess() && TextUtils.equals("4", result.getData().getDoorStatusCode())) {
                        CommonUiHelper.hideLoading();
                        MessageDialogs.showNotice(activity, result.getData().getRemark(), true);
                    } else {
                        if (!"04".equals(lockInfo.getLockModel())) {
                            CommonUiHelper.hideLoading();
                            String infoText;
                            // With showPwd, the password and its reformatted end time fill the
                            // lock_info format; without it a refresh event is posted and the
                            // will-dispatch notice is shown.
                            if (!showPwd) {
                                EventBus.getDefault().post(new Event.SendRefreshRoomLocksEvent());
                                infoText = DisplayUtils.getString(R.string.doorlock_long_pwd_will_dispatch);
                            } else {
                                infoText = String.format(DisplayUtils.getString(R.string.lock_info), result.getData().getPwd(), DateUtils.format(DateUtils.parse(result.getData().getLimitEndTime())));
                            }
                            MessageDialogs.showMessage(activity, infoText);
                        } else if (result.getData() == null) {
                            CommonUiHelper.hideLoading();
                            MessageDialogs.showMessage(activity, DisplayUtils.getString(R.string.get_wrong_doorlock_contact_manager));
                            return;
                        } else {
                            final String pwd = result.getData().getPwd();
                            lockInfo.setFixPwd(pwd);
                            if (StringUtils.isEmpty(result.getData().getSheetId()) || StringUtils.isEmpty(result.getData().getSyncPwdCmd())) {
                                if (TextUtils.isEmpty(pwd)) {
                                    CommonUiHelper.hideLoading();
                                    MessageDialogs.showMessage(activity, result.getData().getMessage());
                                } else {
                                    CommonUiHelper.hideLoading();
                                    EventBus.getDefault().post(new Event.SendRefreshRoomLocksEvent());
                                    MessageDialogs.showMessage(activity, DisplayUtils.getString(R.string.doorlock_long_pwd_will_dispatch));
                                    syncPasswordToServer(activity, lockInfo);
                                }
                            } else {
                                // Progress stays visible here; syncPasswordToServer hides it after
                                // a successful creation, and syncLongPassword's failure handler
                                // hides it on failure.
                                LockModelHelper.checkBeforeOperate(activity, lockInfo.getLockModel(), new VoidCallback() {
                                    public void proceed() {
                                        JSSyncKey jsSyncKey = new JSSyncKey(JSSyncKey.CMDType.CREATE_KEY);
                                        jsSyncKey.setMac(result.getData().getLockMac());
                                        jsSyncKey.setSheetId(result.getData().getSheetId());
                                        jsSyncKey.setCmd(result.getData().getSyncPwdCmd());
                                        lockInfo.setJsSyncKey(jsSyncKey);
                                        DoorLockManager.this.syncLongPassword(activity, lockInfo);
                                    }
                                });
                            }
                        }
                    }
                } else {
                    CommonUiHelper.hideLoading();
                    DisplayUtils.showToast(result.getMessage());
                }
            }

            protected void onError(VolleyError exception) {
                CommonUiHelper.hideLoading();
                NetworkErrors.handle(exception);
            }
        });
    }

    /**
     * 服务器同步密码
     */
    private void syncPasswordToServer(Activity activity, LockInfo lockInfo) {
        // Sends lockInfo's fixPwd for tdId to the server. Both outcomes only hide the loading
        // view, so callers never learn whether the sync worked.
        LockApi.syncPassword(activity, lockInfo.getPersonId(), lockInfo.getTdId(), lockInfo.getFixPwd(), new ApiCallback() {
            protected void onSuccess(Object result) {
                onResult((ResultBean) result);
            }

            protected void onResult(ResultBean<Boolean> result) {
                CommonUiHelper.hideLoading();
            }

            protected void onError(VolleyError exception) {
                CommonUiHelper.hideLoading();
            }
        });
    }

    /**
     * Writes lockInfo's sync key to the lock and reports by key type. CREATE_KEY shows the
     * will-dispatch notice and syncs the password to the server; any other type, as used for
     * deletion, hides progress and toasts deletion success. Power below 30 shows the battery
     * warning.
     */
    public void syncLongPassword(Activity activity, LockInfo lockInfo) {
        syncKeyToLock(activity, lockInfo, new LockCallback() {
            public void onSuccess() {
                EventBus.getDefault().post(new Event.SendRefreshRoomLocksEvent());
                if (JSSyncKey.CMDType.CREATE_KEY == lockInfo.getJsSyncKey().getType()) {
                    MessageDialogs.showMessage(activity, DisplayUtils.getString(R.string.doorlock_long_pwd_will_dispatch));
                    syncPasswordToServer(activity, lockInfo);
                } else if (JSSyncKey.CMDType.CREATE_KEY == lockInfo.getJsSyncKey().getType()) {
                    Log.d("aaaa", "");
                } else {
                    CommonUiHelper.hideLoading();
                    DisplayUtils.showToast(DisplayUtils.getString(R.string.long_psw_del_success));
                }
            }

            public void onFailure(String message) {
                CommonUiHelper.hideLoading();
                // Failures are told apart by comparing their text with the NOT_CONNECTED error's
                // message, so changing that message text changes which branch runs. Other messages
                // are shown as they are.
                if (new LockErrorInfo(LockErrorCode.NOT_CONNECTED.getErrorCode()).getErrorMsg().equals(message)) {
                    if (JSSyncKey.CMDType.CREATE_KEY == lockInfo.getJsSyncKey().getType()) {
                        DisplayUtils.showError(activity, "长效密码需要在门锁附近获取");
                    } else if (JSSyncKey.CMDType.CREATE_KEY == lockInfo.getJsSyncKey().getType()) {
                        Log.d("aaaa", "");
                        DisplayUtils.showToastRes(R.string.lock_set_pwd_fail);
                    } else {
                        DisplayUtils.showError(activity, DisplayUtils.getString(R.string.long_psw_del_close));
                    }
                } else {
                    DisplayUtils.showError(activity, message);
                }
            }

            public void onPower(int power) {
                showLowBatteryWarning(power);
            }

            public void onStart() {
            }
        });
    }

    /**
     * Pushes the sync key's command bytes to the lock at the key's MAC through BleLockService,
     * with the sheet id given to SyncLockListener. Any exception thrown while starting, such as
     * from a null sync key, is caught; it hides loading and shows the contact-manager message, and
     * the callback is not called.
     */
    private void syncKeyToLock(final Activity activity, final LockInfo lockInfo, @NonNull final LockCallback callback) {
        try {
            // Sets activity and lockInfo but not lockCallback; results go to the callback argument
            // instead.
            this.activity = activity;
            this.lockInfo = lockInfo;
            Log.d("aaaa", "同步榆树锁：");
            BleLockService.getInstance().syncKey(activity, lockInfo, lockInfo.getJsSyncKey().getMac(),
                    lockInfo.getJsSyncKey().getCmdBytes(), new SyncLockListener(activity, lockInfo.getJsSyncKey().getSheetId()) {
                        protected void onError(LockErrorInfo error) {
                            callback.onFailure(error.getErrorMsg());
                        }

                        public void onPower(final int power) {
                            if (power < 30) {
                                DisplayUtils.runOnUiThread(new Runnable() {
                                    public void run() {
                                        callback.onPower(power);
                                    }
                                });
                            }
                            // Updates the local lockInfo, which is the same object stored in the
                            // field above, so the handler uploads this lock.
                            lockInfo.setPower(power);
                            powerReceived = 1;
                            handler.sendEmptyMessage(powerReceived & logReceived);
                        }

                        public void onLog(String log) {
                            lockInfo.setLog(log);
                            logReceived = 1;
                            handler.sendEmptyMessage(powerReceived & logReceived);
                        }

                        protected void onComplete() {
                            // The base listener's completion handling runs before success is
                            // reported.
                            super.onComplete();
                            callback.onSuccess();
                        }
                    });
        } catch (Exception e) {
            e.printStackTrace();
            Log.d("aaaa", "" + e.getMessage());
            CommonUiHelper.hideLoading();
            MessageDialogs.showMessage(activity, DisplayUtils.getString(R.string.get_wrong_doorlock_contact_manager));
        }
    }

    /**
     * 删除密码
     */
    public void deleteLongPassword(Activity activity, LockInfo lockInfo) {
        // Pre-operation check, then a confirm dialog, then fingerprint verification. Model "02"
        // deletes the keyboard password on the lock before cancelling on the server; other models
        // cancel on the server first.
        LockModelHelper.checkBeforeOperate(activity, lockInfo.getLockModel(), new VoidCallback() {
            public void proceed() {
                confirmDeleteLongPassword(activity, lockInfo);
            }
        });
    }

    private void confirmDeleteLongPassword(final Activity activity, final LockInfo lockInfo) {
        MessageDialogs.showConfirm(activity, DisplayUtils.getString(R.string.cofirm_del_long_psw), DisplayUtils.getString(R.string.del), DisplayUtils.getString(R.string.cancel), new MessageDialogs.ConfirmListener() {
            public void onConfirm() {
                verifyByFingerprint(activity, lockInfo.getPersonId(), new VoidCallback() {
                    public void proceed() {
                        // The model must be non-null here, because a switch on a null String
                        // throws NullPointerException.
                        switch (lockInfo.getLockModel()) {
                            case "02":
                                showProgress(activity);
                                // Uses the current person id from prefs rather than lockInfo's
                                // person id.
                                fetchLockKeyAndDelete(activity, lockInfo, AppPrefs.getPersonId());
                                return;
                            default:
                                showProgress(activity);
                                cancelPasswordOnServer(activity, lockInfo);
                                return;
                        }
                    }
                });
            }

            public void onCancel() {
            }
        });
    }

    /**
     * Cancels the long password on the server. For model "04" the response must carry a delete
     * command, which is written to the lock as a DELETE_KEY sync key through syncLongPassword;
     * other models count as deleted as soon as the server succeeds.
     */
    private void cancelPasswordOnServer(final Activity activity, final LockInfo lockInfo) {
        LockApi.cancelLongTimePwd(activity, lockInfo.getPersonId(), lockInfo.getTdId(), new ApiCallback() {
            protected void onSuccess(Object result) {
                onResult((ResultBean) result);
            }

            protected void onResult(final ResultBean<CancelPwdRespVo> result) {
                Log.d("aaaa", "调用删除长效密码接口 成功");
                if (!result.isSuccess()) {
                    CommonUiHelper.hideLoading();
                    DisplayUtils.showError(activity, result.getMessage());
                } else if ("04".equals(lockInfo.getLockModel())) {
                    // Missing data or an empty delete command leaves nothing to write, so it shows
                    // the contact-manager message instead.
                    if (result.getData() == null || TextUtils.isEmpty(result.getData().getDelPwdCmd())) {
                        CommonUiHelper.hideLoading();
                        MessageDialogs.showMessage(activity, DisplayUtils.getString(R.string.get_wrong_doorlock_contact_manager));
                    } else {
                        LockModelHelper.checkBeforeOperate(activity, lockInfo.getLockModel(), new VoidCallback() {
                            public void proceed() {
                                JSSyncKey jsSyncKey = new JSSyncKey(JSSyncKey.CMDType.DELETE_KEY);
                                jsSyncKey.setMac(result.getData().getLockMac());
                                jsSyncKey.setSheetId(result.getData().getSheetId());
                                jsSyncKey.setCmd(result.getData().getDelPwdCmd());
                                lockInfo.setJsSyncKey(jsSyncKey);
                                syncLongPassword(activity, lockInfo);
                            }
                        });
                    }
                } else {
                    CommonUiHelper.hideLoading();
                    EventBus.getDefault().post(new Event.SendRefreshRoomLocksEvent());
                    DisplayUtils.showSuccess(activity, DisplayUtils.getString(R.string.long_psw_del_success));
                }
            }

            protected void onError(VolleyError exception) {
                CommonUiHelper.hideLoading();
                NetworkErrors.handle(exception);
            }
        });
    }

    /**
     * Fetches the lock keys for tdId and the person. Only the first key is kept; it is stored on
     * lockInfo and used to delete the keyboard password on the lock. A failed response or an empty
     * list shows the server message.
     */
    private void fetchLockKeyAndDelete(final Activity activity, final LockInfo lockInfo, String personId) {
        LockApi.getLockKeys(activity, lockInfo.getTdId(), personId, new ApiCallback() {
            protected void onSuccess(Object result) {
                onResult((ResultBean) result);
            }

            protected void onResult(ResultBean<List<LockKeyVo>> result) {
                if (!result.isSuccess() || result.getData() == null || result.getData().isEmpty()) {
                    CommonUiHelper.hideLoading();
                    DisplayUtils.showError(activity, result.getMessage());
                    return;
                }
                LockKeyVo lockKey = result.getData().get(0);
                lockInfo.setKey(lockKey);
                DoorLockManager.this.deleteKeyboardPwdOnLock(activity, lockInfo);
            }

            protected void onError(VolleyError exception) {
                CommonUiHelper.hideLoading();
                NetworkErrors.handle(exception);
            }
        });
    }


    /**
     * The server cancel runs only after the lock deletion succeeds. A NOT_CONNECTED failure shows
     * long_psw_del_close through showSuccess and stops without cancelling on the server; other
     * failures show the message after a fixed prefix.
     */
    private void deleteKeyboardPwdOnLock(final Activity activity, final LockInfo lockInfo) {
        this.removeKeyboardPwd(activity, lockInfo, new LockCallback() {
            public void onSuccess() {
                DoorLockManager.this.cancelPasswordOnServer(activity, lockInfo);
            }

            public void onFailure(String message) {
                CommonUiHelper.hideLoading();
                if (new LockErrorInfo(LockErrorCode.NOT_CONNECTED.getErrorCode()).getErrorMsg().equals(message)) {
                    DisplayUtils.showSuccess(activity, DisplayUtils.getString(R.string.long_psw_del_close));
                    return;
                }
                DisplayUtils.showError(activity, "长效密码删除失败: " + message);
            }

            public void onStart() {
            }

            public void onPower(int power) {

            }
        });
    }

    /**
     * Sets all three shared fields and deletes lockInfo's keyboard password through KJXBleLock.
     * Errors reach the callback with null turned into empty text, and completion reaches
     * onSuccess; power and log are handled as in the unlock listeners.
     */
    private void removeKeyboardPwd(Activity activity, LockInfo lockInfo, @NonNull  final LockCallback callback) {
        this.activity = activity;
        this.lockInfo = lockInfo;
        this.lockCallback = callback;
        KJXBleLock.getInstance(activity).deleteKeyboardPwd(lockInfo, lockInfo.getKeyboardPwd(), new KeyboardPwdLockListener() {
            protected void onError(LockErrorInfo error) {
                callback.onFailure(TextUtils.isEmpty(error.getErrorMsg()) ? "" : error.getErrorMsg());
            }

            public void onPower(final int power) {
                if (power < 30) {
                    DisplayUtils.runOnUiThread(new Runnable() {
                        public void run() {
                            callback.onPower(power);
                        }
                    });
                }
                lockInfo.setPower(power);
                powerReceived = 1;
                handler.sendEmptyMessage(powerReceived & logReceived);
            }

            public void onLog(String log) {
                lockInfo.setLog(log);
                logReceived = 1;
                handler.sendEmptyMessage(powerReceived & logReceived);
            }

            protected void onComplete() {
                callback.onSuccess();
            }
        });
    }

    /**
     * Gate before unlocking: a null or false isEffective shows an error, model "05" shows the
     * password instead of opening, and every other model goes to openDoor.
     */
    public void openDoorIfEffective(final Activity activity, final LockInfo lockInfo) {
        if (lockInfo.isEffective() == null || !lockInfo.isEffective()) {
            DisplayUtils.showError(activity, "门锁已失效，请联系管家");
        } else if ("05".equals(lockInfo.getLockModel())) {
            sendPassword(activity, lockInfo, true);
        } else {
            openDoor(activity, lockInfo);
        }
    }

    /**
     * Opens the key page after verification, or at once within the five-minute window.
     */
    public void verifyAndOpenKeyPage(final Activity activity, String personId) {
        verifyByFingerprint(activity, personId, new VoidCallback() {
            public void proceed() {
                CommonUiHelper.openKeyPage(activity);
            }
        });
    }

    /**
     * Forced verification: the trailing true shows the prompt even within five minutes. Success
     * posts widget and room refresh events, stores the success time and open state "1", and marks
     * the door opened. A failed response or a network error stores open state "0".
     */
    public void unlockByMobile(final Activity activity, String personId) {
        verifyByFingerprint(activity, personId, new VoidCallback() {
            public void proceed() {
                CommonUiHelper.showLoading(activity);
                LockApi.openByMobile(activity, AppPrefs.getMobile(), new ApiCallback() {

                    protected void onSuccess(Object result) {
                        onResult((ResultBean) result);
                    }

                    protected void onResult(ResultBean<Object> result) {
                        CommonUiHelper.hideLoading();
                        if (!result.isSuccess()) {
                            DisplayUtils.showToast(result.getMessage());
                            AppPrefs.setOpenState("0");
                            return;
                        }
                        EventBus.getDefault().post(new Event.UpdateUnlockingWidget());
                        EventBus.getDefault().post(new Event.RefreshRoomEevent());
                        PrefUtils.putInt("lastOpenDoorSucessTime", (int) (System.currentTimeMillis() / 1000));
                        AppPrefs.setOpenState("1");
                        AppPrefs.setDoorOpened(true);
                    }

                    @Override
                    protected void onError(VolleyError exception) {
                        Log.d("aaaa", "");
                        CommonUiHelper.hideLoading();
                        NetworkErrors.handle(exception);
                        AppPrefs.setOpenState("0");
                    }
                });
            }
        }, true);
    }

    /**
     * 指纹验证成功再执行操作
     */
    public void verifyAndRecordOpen(final Activity activity, String personId) {
        // Only records the success time after verification; no door command is sent.
        verifyByFingerprint(activity, personId, new VoidCallback() {
            public void proceed() {
                PrefUtils.putInt("lastOpenDoorSucessTime", (int) (System.currentTimeMillis() / 1000));
            }
        });
    }

    public void attach(Context context) {
    }

    public void release() {

    }

    /**
     * Uses the activity field, so the message appears on the most recent operation's activity; the
     * power value is put in front of a fixed text, e.g. 25 gives "25," followed by that text.
     */
    private void showLowBatteryWarning(int power) {
        MessageDialogs.showMessage(activity, power + ",请及时更换电池");
    }

    private void showProgress(Activity activity) {
        CommonUiHelper.showProgress(activity);
    }
}
