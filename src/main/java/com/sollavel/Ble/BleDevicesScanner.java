/*
 * Runs one LE scan that restarts itself every scanPeriod on the main looper until stop is called.
 */
package com.sollavel.Ble;

import android.bluetooth.BluetoothAdapter;
import android.os.Handler;
import android.os.Looper;

/**
 * Scans for LE devices until stopped, starting the scan over every scan period.
 */
public class BleDevicesScanner {

    private final BluetoothAdapter adapter;
    private final BleScanCallback callback;
    /**
     * A main-looper handler makes restarts run on the main thread whichever thread called start.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private long scanPeriod;
    private boolean scanning;

    public BleDevicesScanner(BluetoothAdapter adapter, BleScanCallback callback) {
        this.adapter = adapter;
        this.callback = callback;
    }

    public void setScanPeriod(long scanPeriod) {
        this.scanPeriod = scanPeriod;
    }

    /**
     * Stopping before starting again renews the scan; the runnable then reposts itself, so it
     * repeats until removed.
     */
    private final Runnable restart = new Runnable() {
        @Override
        public void run() {
            adapter.stopLeScan(callback);
            adapter.startLeScan(callback);
            handler.postDelayed(this, scanPeriod);
        }
    };

    public void start() {
        if (scanning) {
            return;
        }
        // scanning takes startLeScan's result, so a failed start leaves it false and a later start
        // tries again.
        scanning = adapter.startLeScan(callback);
        // A period of zero or less gives one scan that is never restarted.
        if (scanning && scanPeriod > 0) {
            handler.postDelayed(restart, scanPeriod);
        }
    }

    public void stop() {
        // Removing the runnable first stops a pending restart from turning the scan back on.
        handler.removeCallbacks(restart);
        adapter.stopLeScan(callback);
        scanning = false;
    }

    public boolean getScanningState() {
        return scanning;
    }
}
