/*
 * Entry point for the lock sync. syncLock passes the activity, lock info and callback to
 * JsLockManager only when LockModelHelper.checkBeforeOperate runs the given action for the lock's
 * model. The dispatcher is a lazily created singleton, and its creation is guarded by a lock on
 * BleLockService.class.
 */
package com.calveria.common.core.lock.js;

import android.app.Activity;

import com.calveria.common.bean.LockInfo;
import com.calveria.common.core.lock.BleLockService;
import com.calveria.common.core.lock.helper.LockModelHelper;
import com.calveria.common.core.lock.js.callback.SyncCallback;

public class JsLockDispatcher {

    private static JsLockDispatcher instance;

    public static JsLockDispatcher getInstance() {
        if (instance == null) {
            synchronized (BleLockService.class) {
                if (instance == null) {
                    instance = new JsLockDispatcher();
                }
            }
        }
        return instance;
    }

    public void syncLock(final Activity activity, final LockInfo lockInfo, final SyncCallback callback) {
        LockModelHelper.checkBeforeOperate(activity, lockInfo.getLockModel(), () -> JsLockManager.getInstance().syncLock(activity, lockInfo, callback));
    }
}
