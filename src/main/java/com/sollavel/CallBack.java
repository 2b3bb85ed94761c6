package com.sollavel;

import android.bluetooth.BluetoothGattDescriptor;

/**
 * Called with a GATT descriptor and the status of its operation.
 */
public interface CallBack {
    /**
     * status is a BluetoothGatt status code, GATT_SUCCESS when the operation succeeded.
     */
    public void callBack(BluetoothGattDescriptor descriptor, int status);
}
