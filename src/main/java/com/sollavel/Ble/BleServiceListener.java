package com.sollavel.Ble;

/**
 * What a screen bound to BleService hears: the link going up and down, the services found, and
 * the values the device sends (action, characteristic UUID, the value as hex text, the value).
 */
public interface BleServiceListener {
    void onConnected();

    void onDisconnected();

    void onServiceDiscovered();

    /**
     * Runs on the main thread. msg is value as produced by Utils.byteArray2String.
     */
    void onDataAvailable(String action, String characteristicUuid, String msg, byte[] value);
}
