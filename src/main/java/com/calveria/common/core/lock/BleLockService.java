/*
 * Singleton that sends byte commands to a Bluetooth lock through the SDK's LockClient on one
 * worker thread, so commands queue and run one after another. A command is a type byte followed by
 * the UTF-8 bytes of its argument. SDK exceptions and non-success statuses become failure results.
 */
package com.calveria.common.core.lock;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import com.calveria.common.bean.LockInfo;
import com.calveria.common.core.lock.error.LockErrorCode;
import com.calveria.common.core.lock.error.LockErrorInfo;
import com.calveria.common.core.lock.listener.LockEventListener;
import com.calveria.common.core.lock.listener.SyncLockListener;

import java.nio.charset.StandardCharsets;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import cn.blelock.sdk.CommandRequest;
import cn.blelock.sdk.CommandResponse;
import cn.blelock.sdk.LockClient;
import cn.blelock.sdk.LockException;

/**
 * "04" 蓝牙锁：开门、执行服务器下发的同步指令；也是 KJXBleLock 的蓝牙通道。
 * 指令在一个后台线程发往门锁（地址为 mac），门锁执行成功后再读一次电量和日志，结果在主线程回调。
 */
public class BleLockService {
    /**
     * Command type bytes placed first in each command; package-visible so other classes here can
     * build commands with command().
     */
    static final byte ADD_PWD = 1;
    static final byte DEL_PWD = 2;
    static final byte OPEN = 3;
    /**
     * Private: only send uses it, for the status query after a successful command.
     */
    private static final byte STATE = 4;

    private static BleLockService instance;
    /**
     * Single daemon thread, so commands run in call order and never reach locks concurrently, and
     * it does not keep the process alive.
     */
    private final ExecutorService executor = Executors.newSingleThreadExecutor(r -> {
        Thread thread = new Thread(r, "ble-lock");
        thread.setDaemon(true);
        return thread;
    });
    private final Handler handler = new Handler(Looper.getMainLooper());

    /**
     * Created lazily under the class lock; checking null inside the block keeps two threads from
     * making two instances.
     */
    public static BleLockService getInstance() {
        synchronized (BleLockService.class) {
            if (instance == null) {
                instance = new BleLockService();
            }
        }
        return instance;
    }

    public void openDoor(Activity activity, LockInfo lockInfo, LockEventListener listener) {
        // OPEN with an empty argument encodes to the single byte 3.
        send(activity, lockInfo.getMac(), command(OPEN, ""), listener);
    }

    public void syncKey(Activity activity, LockInfo lockInfo, String mac, byte[] cmd, SyncLockListener listener) {
        // cmd is sent as the caller already encoded it; SyncLockListener gets the same callbacks
        // send gives.
        send(activity, mac, cmd, listener);
    }

    static byte[] command(byte type, String arg) {
        // A null argument counts as empty. Example: command(ADD_PWD, "12") gives {1, 0x31, 0x32}.
        byte[] data = arg == null ? new byte[0] : arg.getBytes(StandardCharsets.UTF_8);
        byte[] cmd = new byte[data.length + 1];
        cmd[0] = type;
        System.arraycopy(data, 0, cmd, 1, data.length);
        return cmd;
    }

    /**
     * 成功时依次回调 onPower、onLog、onResult(true, null, 门锁返回的数据)；门锁无应答为错误 8。
     */
    void send(Activity activity, String mac, byte[] cmd, LockEventListener listener) {
        executor.execute(() -> {
            try {
                // A new client is made for each command, here on the worker, since send returns
                // its response directly and so waits on the lock.
                LockClient client = LockClient.create(activity, mac);
                CommandResponse response = client.send(new CommandRequest(cmd));
                // Any status other than the SUCCESS code is reported as a failure carrying that
                // status, and no status query follows.
                if (response.getStatus() != LockErrorCode.SUCCESS.getErrorCode()) {
                    handler.post(() -> listener.onResult(false, new LockErrorInfo(response.getStatus())));
                    return;
                }
                // The reply is read as byte 0 for onPower and the remaining bytes as UTF-8 log
                // text. Example: payload {80, 'o', 'k'} gives power 80 and log "ok".
                byte[] state = client.send(new CommandRequest(new byte[]{STATE})).getPayload();
                String log = new String(state, 1, state.length - 1, StandardCharsets.UTF_8);
                // All three callbacks run in one posted task, so the listener receives them back
                // to back.
                handler.post(() -> {
                    listener.onPower(state[0]);
                    listener.onLog(log);
                    listener.onResult(true, null, response.getPayload());
                });
            } catch (LockException e) {
                // A LockException from either the command or the status query is reported as
                // NOT_CONNECTED.
                handler.post(() -> listener.onResult(false, new LockErrorInfo(LockErrorCode.NOT_CONNECTED.getErrorCode())));
            }
        });
    }
}
