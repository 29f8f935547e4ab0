package cn.blelock.sdk;

/**
 * Stands in for the BLE SDK's command: the raw bytes sent to the lock (see LockClient).
 */
public class CommandRequest {
    final byte[] data;

    public CommandRequest(byte[] data) {
        this.data = data;
    }
}
