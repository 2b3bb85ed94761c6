/*
 * Declares a single callback that receives a GATT characteristic and an integer status code.
 */
package com.sollavel;

import android.bluetooth.BluetoothGattCharacteristic;

public interface CCallBack {
    public void callBack(BluetoothGattCharacteristic characteristic,int status);
}
