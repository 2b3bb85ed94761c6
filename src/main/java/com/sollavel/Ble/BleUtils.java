/*
 * Looks up the phone's Bluetooth adapter through the system BluetoothManager service.
 */
package com.sollavel.Ble;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.Context;

public class BleUtils {

    /** The phone's Bluetooth adapter, or null without Bluetooth. */
    public static BluetoothAdapter getBluetoothAdapter(Context context) {
        BluetoothManager manager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
        // A missing BluetoothManager service gives null here instead of calling getAdapter() on
        // null.
        return manager == null ? null : manager.getAdapter();
    }
}
