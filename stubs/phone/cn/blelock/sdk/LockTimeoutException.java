package cn.blelock.sdk;

/**
 * Stands in for the BLE SDK's timeout: no lock answered at that MAC address.
 */
public class LockTimeoutException extends LockException {
    public LockTimeoutException(String message) {
        super(message);
    }
}
