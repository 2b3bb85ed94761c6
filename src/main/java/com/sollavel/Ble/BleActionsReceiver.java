/*
 * Turns BleService's three connection broadcasts into calls on a listener; register it with
 * createIntentFilter's filter.
 */
package com.sollavel.Ble;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

/**
 * Hands BleService's link broadcasts to a listener.
 */
public class BleActionsReceiver extends BroadcastReceiver {

    private final BleServiceListener listener;

    public BleActionsReceiver(BleServiceListener listener) {
        this.listener = listener;
    }

    /**
     * Registering with this filter delivers just these three actions.
     */
    public static IntentFilter createIntentFilter() {
        IntentFilter filter = new IntentFilter();
        filter.addAction(BleService.ACTION_GATT_CONNECTED);
        filter.addAction(BleService.ACTION_GATT_DISCONNECTED);
        filter.addAction(BleService.ACTION_GATT_SERVICES_DISCOVERED);
        return filter;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // Any other action is ignored.
        String action = intent.getAction();
        if (BleService.ACTION_GATT_CONNECTED.equals(action)) {
            listener.onConnected();
        } else if (BleService.ACTION_GATT_DISCONNECTED.equals(action)) {
            listener.onDisconnected();
        } else if (BleService.ACTION_GATT_SERVICES_DISCOVERED.equals(action)) {
            listener.onServiceDiscovered();
        }
    }
}
