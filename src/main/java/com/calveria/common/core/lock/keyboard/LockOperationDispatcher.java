package com.calveria.common.core.lock.keyboard;

import android.app.Activity;

import com.calveria.common.bean.LockInfo;
import com.calveria.common.bean.PendKeyboardBean;
import com.calveria.common.core.lock.BleLockService;
import com.calveria.common.core.lock.helper.LockModelHelper;
import com.calveria.common.core.lock.listener.LockCallback;

/**
 * Public entry for keyboard password flows. Each method runs only after checkBeforeOperate accepts the
 * lock's model.
 */
public class LockOperationDispatcher {
    private static LockOperationDispatcher instance;

    /**
     * Lazily created singleton sharing the BleLockService class lock.
     */
    public static LockOperationDispatcher getInstance() {
        if (instance == null) {
            synchronized (BleLockService.class) {
                if (instance == null) {
                    instance = new LockOperationDispatcher();
                }
            }
        }
        return instance;
    }

    /**
     * Adds a time-limited password to the lock for the current user and reports it to the server.
     *
     * @param callback 回调
     */
    public void addKeyboardPwd(final Activity activity, final LockInfo lockInfo, final LockCallback callback) {
        LockModelHelper.checkBeforeOperate(activity, lockInfo.getLockModel(), () -> KeyboardPwdManager.getInstance().addKeyboardPwd(activity, lockInfo, callback));
    }

    /**
     * Syncs the lock for the given person, then cancels the long-term password on the server.
     *
     * @param personId person whose keys are synced
     * @param callback 回调
     */

    public void addKeyboardPwdForPerson(final Activity activity, final LockInfo lockInfo, String personId, final LockCallback callback) {
        // personId is used for the BLE sync. The key lookup still uses the logged-in person.
        LockModelHelper.checkBeforeOperate(activity, lockInfo.getLockModel(), () -> KeyboardPwdManager.getInstance().addKeyboardPwdForPerson(activity, lockInfo, personId, callback));
    }

    /**
     * Syncs the lock, then deletes the pending key on the server.
     *
     * @param pendKey   pending key to delete
     * @param personId  person whose keys are synced
     */
    public void addPendingKeyboardPwd(final Activity activity, final LockInfo lockInfo, PendKeyboardBean.ListPendKeyBean pendKey, String personId, final LockCallback callback) {
        // pendKey must not be null. Its customer id drives both the key lookup and the server-side
        // delete.
        LockModelHelper.checkBeforeOperate(activity, lockInfo.getLockModel(), () -> KeyboardPwdManager.getInstance().addPendingKeyboardPwd(activity, lockInfo, pendKey, personId, callback));
    }
}
