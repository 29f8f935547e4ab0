package cn.blelock.sdk;

/**
 * Stands in for the BLE SDK's failure to talk to a lock.
 */
public class LockException extends Exception {
    public LockException(String message) {
        super(message);
    }
}
