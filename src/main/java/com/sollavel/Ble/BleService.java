package com.sollavel.Ble;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import com.sollavel.Utils;

/**
 * Bound service that owns the GATT link of a firmware update (BleManager). The link going up and
 * down and the services found go out as broadcasts, which BleActionsReceiver hands to the screen;
 * the values the device sends go to the listener the screen set, on the main thread.
 */
public class BleService extends Service {

    public static final String ACTION_GATT_CONNECTED = "com.sollavel.Ble.ACTION_GATT_CONNECTED";
    public static final String ACTION_GATT_DISCONNECTED = "com.sollavel.Ble.ACTION_GATT_DISCONNECTED";
    public static final String ACTION_GATT_SERVICES_DISCOVERED = "com.sollavel.Ble.ACTION_GATT_SERVICES_DISCOVERED";
    public static final String ACTION_DATA_AVAILABLE = "com.sollavel.Ble.ACTION_DATA_AVAILABLE";

    public class LocalBinder extends Binder {
        public BleService getService() {
            return BleService.this;
        }
    }

    private final IBinder binder = new LocalBinder();
    /**
     * The manager is created with the service and lives exactly as long as it does.
     */
    private final BleManager bleManager = new BleManager(this);
    private final Handler handler = new Handler(Looper.getMainLooper());
    private BleServiceListener listener;

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    public BleManager getBleManager() {
        return bleManager;
    }

    public void setServiceListener(BleServiceListener listener) {
        this.listener = listener;
    }

    void broadcast(String action) {
        // Setting the package limits delivery to this app's own receivers.
        sendBroadcast(new Intent(action).setPackage(getPackageName()));
    }

    /**
     * May be called from any thread. The listener always runs on the main thread.
     */
    void dataAvailable(final String characteristicUuid, final byte[] value) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                // The listener is read when the post runs, so a value that arrives after the
                // listener is cleared is dropped.
                if (listener != null) {
                    listener.onDataAvailable(ACTION_DATA_AVAILABLE, characteristicUuid, Utils.byteArray2String(value), value);
                }
            }
        });
    }
}
