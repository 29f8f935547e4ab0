package cn.blelock.sdk;

/**
 * Stands in for the BLE SDK's byte helper.
 */
public class ByteUtils {

    public static String toHexString(byte[] bytes, String separator) {
        StringBuilder sb = new StringBuilder();
        for (byte b : bytes) {
            if (sb.length() > 0) {
                sb.append(separator);
            }
            sb.append(String.format("%02x", b & 0xff));
        }
        return sb.toString();
    }
}
