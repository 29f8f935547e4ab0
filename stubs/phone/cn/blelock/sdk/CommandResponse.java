package cn.blelock.sdk;

/**
 * Stands in for the BLE SDK's answer: the lock's status (0 = done) and its payload.
 */
public class CommandResponse {
    private final int status;
    private final byte[] payload;

    CommandResponse(int status, byte[] payload) {
        this.status = status;
        this.payload = payload;
    }

    public int getStatus() {
        return status;
    }

    public byte[] getPayload() {
        return payload;
    }
}
