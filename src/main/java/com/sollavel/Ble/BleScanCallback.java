package com.sollavel.Ble;

import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;

import java.nio.charset.Charset;

/**
 * Bound service that takes the LE scan results of a BleDevicesScanner and hands each one, with the
 * name its advertisement carries, to the listener a screen set.
 */
public class BleScanCallback extends Service implements BluetoothAdapter.LeScanCallback {

    public interface BleServiceListener {
        void onLeScanListener(BluetoothDevice device, int rssi, byte[] scanRecord, String scanRecordNameStr);
    }

    public class LocalBinder extends Binder {
        public BleScanCallback getService() {
            return BleScanCallback.this;
        }
    }

    private final IBinder binder = new LocalBinder();
    private BleServiceListener listener;

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    public void setServiceListener(BleServiceListener listener) {
        this.listener = listener;
    }

    @Override
    public void onLeScan(BluetoothDevice device, int rssi, byte[] scanRecord) {
        // Results that arrive before a listener is set are dropped.
        if (listener != null) {
            listener.onLeScanListener(device, rssi, scanRecord, localName(scanRecord));
        }
    }

    /** The local name (AD type 8 or 9) of an advertisement, or "". */
    private static String localName(byte[] record) {
        // Walks the advertisement's AD structures. Each is a length byte, a type byte, then length
        // - 1 data bytes, so the next one starts length + 1 further on. A zero or negative length,
        // or the end of the record, ends the walk.
        for (int i = 0; record != null && i + 1 < record.length && record[i] > 0; i += record[i] + 1) {
            if (record[i + 1] == 0x08 || record[i + 1] == 0x09) {
                // Takes length - 1 bytes, clamped to what remains of the record. For example 5,
                // 0x09, 'a', 'b', 'c', 'd' gives "abcd".
                return new String(record, i + 2, Math.min(record[i] - 1, record.length - i - 2), Charset.forName("UTF-8"));
            }
        }
        return "";
    }
}
