/*
 * Sends door-open and keypad-password commands for one lock model to the door lock through the
 * shared BleLockService singleton. A single KJXBleLock instance is kept, and each getInstance call
 * replaces its activity, so every command runs against the activity of the most recent caller.
 * Password writes and sync deletes go through sendForFlow, which posts a StopTimer event as soon
 * as the lock answers. It then forwards the result, power and log to the caller's listener.
 */
package com.calveria.common.core.lock;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.text.TextUtils;

import com.calveria.common.bean.Event;
import com.calveria.common.bean.KeyboardPwdTimeLimitBean;
import com.calveria.common.bean.LockInfo;
import com.calveria.common.core.lock.error.LockErrorInfo;
import com.calveria.common.core.lock.listener.KeyboardPwdLockListener;
import com.calveria.common.core.lock.listener.LockEventListener;

import org.greenrobot.eventbus.EventBus;

import java.util.Locale;
import java.util.Random;

/**
 * "02" 科技侠蓝牙锁：开门和键盘密码，经 BleLockService 的蓝牙通道发往门锁。
 */
public class KJXBleLock {
    /**
     * Held statically so that all callers share one object; the activity field below is
     * overwritten on each getInstance call.
     */
    @SuppressLint("StaticFieldLeak")
    private static KJXBleLock instance;
    private Activity activity;

    public static KJXBleLock getInstance(Activity activity) {
        // Only creation is guarded by the lock. The activity assignment happens outside it, so
        // concurrent callers can each overwrite it.
        synchronized (BleLockService.class) {
            if (instance == null) {
                instance = new KJXBleLock();
            }
        }
        instance.activity = activity;
        return instance;
    }

    /**
     * 第一条指令前准备好蓝牙通道。
     */
    public void init() {
        // Only touches the service singleton so that it exists before the first command is sent.
        BleLockService.getInstance();
    }

    public void openDoor(LockInfo lockInfo, LockEventListener listener) {
        BleLockService.getInstance().openDoor(activity, lockInfo, listener);
    }

    public void deleteKeyboardPwd(LockInfo lockInfo, String keyboardPwd, KeyboardPwdLockListener listener) {
        // Sent directly, without the sendForFlow wrapper, so no StopTimer event is posted for a
        // delete.
        BleLockService.getInstance().send(activity, lockInfo.getMac(), BleLockService.command(BleLockService.DEL_PWD, keyboardPwd), listener);
    }

    /**
     * 门锁不读时效，与 operate 相同。
     */
    public void operateWithTimeLimit(LockInfo lockInfo, int type, KeyboardPwdTimeLimitBean timeLimit, LockEventListener listener) {
        operate(lockInfo, type, listener);
    }

    /**
     * 把 lockInfo 的密码（没有时新生成一个）写入门锁。
     */
    public void operate(LockInfo lockInfo, int type, LockEventListener listener) {
        // fixPwd stores the password on lockInfo, so a retry with the same LockInfo writes the
        // same code.
        sendForFlow(lockInfo, BleLockService.ADD_PWD, fixPwd(lockInfo), listener);
    }

    /**
     * 同步门锁：门锁删去 id 对应的密码（待删密码或该人的密码），并报告电量与日志。
     */
    public void syncLock(LockInfo lockInfo, String id, KeyboardPwdLockListener listener) {
        // Uses the same delete command as deleteKeyboardPwd, but through sendForFlow, so the
        // connection timer is stopped on the reply.
        sendForFlow(lockInfo, BleLockService.DEL_PWD, id, listener);
    }

    /**
     * Returns the stored password, or generates, saves and returns a new one when it is null or
     * empty.
     */
    static String fixPwd(LockInfo lockInfo) {
        if (TextUtils.isEmpty(lockInfo.getFixPwd())) {
            // Zero-pads to six digits. For example, nextInt returning 4217 gives "004217", so the
            // code is always six characters long.
            lockInfo.setFixPwd(String.format(Locale.US, "%06d", new Random().nextInt(1000000)));
        }
        return lockInfo.getFixPwd();
    }

    /**
     * 键盘密码流程：门锁一应答就停掉连接计时（ConnectTimer）。
     */
    private void sendForFlow(LockInfo lockInfo, byte type, String arg, LockEventListener listener) {
        // Wraps the caller's listener. Only onResult, onPower and onLog are passed on;
        // onStateChanged and onMessage fall back to the interface's empty defaults.
        BleLockService.getInstance().send(activity, lockInfo.getMac(), BleLockService.command(type, arg), new LockEventListener() {
            @Override
            public void onResult(boolean success, LockErrorInfo error, Object... data) {
                // Posted before the caller sees the result, so the timer is stopped even if the
                // caller's listener throws.
                EventBus.getDefault().post(new Event.StopTimer());
                listener.onResult(success, error, data);
            }

            @Override
            public void onPower(int power) {
                listener.onPower(power);
            }

            @Override
            public void onLog(String log) {
                listener.onLog(log);
            }
        });
    }
}
