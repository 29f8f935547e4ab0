package cn.blelock.sdk;

import android.content.Context;

import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stands in for the lock maker's Bluetooth SDK: no radio; each MAC address a test registers is a
 * simulated lock. A command is [command byte][UTF-8 argument]: 1 add password, 2 delete password
 * (absent is fine), 3 open, 4 read state. The answer is a status (0 done, 1 unknown command,
 * 2 battery empty) and a payload: 1/2 the password, 3 nothing, 4 [battery] + log text.
 */
public class LockClient {
    private static final Map<String, SimLock> LOCKS = new ConcurrentHashMap<>();
    private final String mac;

    /** A simulated lock; tests read and change its state. */
    public static class SimLock {
        public volatile int battery;
        public volatile int opened;
        public final Set<String> passwords = ConcurrentHashMap.newKeySet();
        public final StringBuffer log = new StringBuffer();

        synchronized CommandResponse answer(byte[] cmd) {
            int type = cmd.length == 0 ? 0 : cmd[0];
            if (type < 1 || type > 4) {
                return new CommandResponse(1, null);
            }
            if (battery <= 0) {
                return new CommandResponse(2, null);
            }
            String arg = new String(cmd, 1, cmd.length - 1, StandardCharsets.UTF_8);
            if (type == 4) {
                byte[] text = log.toString().getBytes(StandardCharsets.UTF_8);
                byte[] payload = new byte[text.length + 1];
                payload[0] = (byte) battery;
                System.arraycopy(text, 0, payload, 1, text.length);
                return new CommandResponse(0, payload);
            }
            if (type == 1) {
                passwords.add(arg);
            } else if (type == 2) {
                passwords.remove(arg);
            } else {
                opened++;
            }
            log.append(new String[]{"", "add ", "del ", "open"}[type]).append(arg).append(';');
            return new CommandResponse(0, arg.getBytes(StandardCharsets.UTF_8));
        }
    }

    private LockClient(String mac) {
        this.mac = mac;
    }

    public static SimLock addLock(String mac, int battery) {
        SimLock lock = new SimLock();
        lock.battery = battery;
        LOCKS.put(mac, lock);
        return lock;
    }

    public static SimLock getLock(String mac) {
        return LOCKS.get(mac);
    }

    public static void removeLock(String mac) {
        LOCKS.remove(mac);
    }

    public static LockClient create(Context context, String mac) {
        return new LockClient(mac);
    }

    public CommandResponse send(CommandRequest request) throws LockException {
        SimLock lock = mac == null ? null : LOCKS.get(mac);
        if (lock == null) {
            throw new LockTimeoutException("门锁无应答: " + mac);
        }
        return lock.answer(request.data);
    }
}
