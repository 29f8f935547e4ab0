/*
 * Reports whether Bluetooth is switched on.
 */
package com.calveria.common.utils;

import android.bluetooth.BluetoothAdapter;

public class DeviceUtils {

    public static boolean isBleEnabled() {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        // A device with no Bluetooth adapter counts as disabled.
        return adapter != null && adapter.isEnabled();
    }
}
