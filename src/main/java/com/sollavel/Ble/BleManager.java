/*
 * Wraps one BluetoothGatt for BleService. connect opens the link. The callback then sets the
 * connection state, broadcasts through the service and starts service discovery, whose status is
 * kept for getGattState. Read and notify requests store one callback each, and the answer runs
 * that callback on the activity's UI thread, or directly if none is set. Descriptor writes set
 * completion flags that callers reset and poll. Characteristic writes copy data-packet bytes into
 * OtaSollavelStartUpdate's buffer and clear its write lock. Notifications go to the service as a
 * copied byte array.
 */
package com.sollavel.Ble;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.content.Context;

import com.lanratra.ibraceletplus.smartwristband.OtaSollavelStartUpdate;
import com.sollavel.CCallBack;
import com.sollavel.CallBack;

import java.util.Arrays;
import java.util.List;
import java.util.UUID;

/**
 * The GATT client of a firmware update. Reads, descriptor writes and their callbacks go to the
 * screen on its main thread; the completion flags and the write lock are set on the callback's
 * own thread, where the screen's waiting loops see them.
 */
public class BleManager {

    /**
     * The standard Client Characteristic Configuration descriptor that subscribe writes to.
     */
    private static final UUID CLIENT_CHARACTERISTIC_CONFIG = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
    /**
     * Writes to this characteristic have their payload logged into the update screen's buffer.
     */
    private static final UUID UUID_OTA_DATA = UUID.fromString("0000fa10-0000-1000-8000-00805f9b34fb");

    /** 0 disconnected, 1 connecting, 2 connected */
    public static int connectionState = 0;

    private final BleService service;
    private Activity activity;
    private BluetoothAdapter adapter;
    private BluetoothGatt gatt;
    /**
     * Holds -1 from each connect until onServicesDiscovered stores the status.
     */
    private int gattState = -1;
    /**
     * volatile, so that loops on another thread see writes made on the GATT callback thread.
     */
    private volatile boolean notifyEnableComplete;
    private volatile boolean indicateEnableComplete;
    private CallBack readCallBack;
    private CallBack notifyCallBack;
    private CCallBack characteristicCallBack;

    /**
     * Package-private, so BleService creates it and receives its broadcasts and data.
     */
    BleManager(BleService service) {
        this.service = service;
    }

    public boolean initialize(Context context) {
        adapter = BleUtils.getBluetoothAdapter(context);
        return adapter != null;
    }

    public void setActivity(Activity activity) {
        this.activity = activity;
    }

    public BluetoothAdapter getAdapter() {
        return adapter;
    }

    /**
     * true only means the connect request was made; the outcome comes through
     * onConnectionStateChange.
     */
    public boolean connect(Context context, String address) {
        if (adapter == null || address == null) {
            return false;
        }
        if (gatt != null) {
            // The earlier client is closed first so its connection and callbacks are released.
            gatt.close();
        }
        gattState = -1;
        setState(1);
        // autoConnect false makes a direct attempt instead of waiting for the device in the
        // background.
        gatt = adapter.getRemoteDevice(address).connectGatt(context, false, callback);
        return gatt != null;
    }

    /**
     * Only disconnects; the client stays open until the next connect closes it.
     */
    public void disconnect() {
        if (gatt != null) {
            gatt.disconnect();
        }
    }

    /** Drops the device's cached services (hidden BluetoothGatt.refresh). */
    public boolean refreshDeviceCache(BluetoothGatt gatt) {
        try {
            // refresh is called by reflection; any failure, such as the method being missing,
            // gives false.
            return (Boolean) gatt.getClass().getMethod("refresh").invoke(gatt);
        } catch (Exception e) {
            return false;
        }
    }

    public BluetoothGatt getGatt() {
        return gatt;
    }

    public void setGattNull() {
        // Drops the reference without closing the client.
        gatt = null;
    }

    public int getState() {
        return connectionState;
    }

    public void setState(int state) {
        // connectionState is static, so every BleManager and every reader shares one value.
        connectionState = state;
    }

    /** Status of the last service discovery (0 success), -1 before it ends. */
    public int getGattState() {
        return gattState;
    }

    public List<BluetoothGattService> getSupportedGattServices() {
        return gatt == null ? null : gatt.getServices();
    }

    public BluetoothGattService getSupportedGattService(UUID uuid) {
        return gatt == null ? null : gatt.getService(uuid);
    }

    public boolean writeCharacteristic(BluetoothGattCharacteristic characteristic) {
        return gatt != null && gatt.writeCharacteristic(characteristic);
    }

    public boolean readCharacteristic(BluetoothGattCharacteristic characteristic, CCallBack callBack) {
        // One slot per kind of request: a new read replaces the callback of any read still
        // waiting.
        characteristicCallBack = callBack;
        return gatt != null && gatt.readCharacteristic(characteristic);
    }

    public boolean readDescriptor(BluetoothGattDescriptor descriptor, CallBack callBack) {
        readCallBack = callBack;
        return gatt != null && gatt.readDescriptor(descriptor);
    }

    public boolean notifyCharacteristic(BluetoothGattCharacteristic characteristic, boolean enable, CallBack callBack) {
        notifyCallBack = callBack;
        // Disabling also writes the descriptor, so it too ends in onDescriptorWrite and the notify
        // callback.
        return subscribe(characteristic, enable, enable ? BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE
                : BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE);
    }

    public boolean indicateCharacteristic(BluetoothGattCharacteristic characteristic) {
        return subscribe(characteristic, true, BluetoothGattDescriptor.ENABLE_INDICATION_VALUE);
    }

    private boolean subscribe(BluetoothGattCharacteristic characteristic, boolean enable, byte[] value) {
        BluetoothGattDescriptor descriptor = characteristic.getDescriptor(CLIENT_CHARACTERISTIC_CONFIG);
        // The local notification switch must succeed before the descriptor write; a characteristic
        // without the 0x2902 descriptor fails here.
        if (gatt == null || descriptor == null || !gatt.setCharacteristicNotification(characteristic, enable)) {
            return false;
        }
        descriptor.setValue(value);
        return gatt.writeDescriptor(descriptor);
    }

    public void resetNotifyEnableCompleteFlag() {
        notifyEnableComplete = false;
    }

    public boolean getNotifyEnableCompleteFlag() {
        return notifyEnableComplete;
    }

    /**
     * The inverse of getNotifyEnableCompleteFlag, for loops that wait while it stays false.
     */
    public boolean isFlagReset() {
        return !notifyEnableComplete;
    }

    public void resetIndicateEnableCompleteFlag() {
        indicateEnableComplete = false;
    }

    public boolean getIndicateEnalbeCompleteFlag() {
        return indicateEnableComplete;
    }

    private void onUiThread(Runnable runnable) {
        // With no activity set, the callback runs on the GATT callback thread itself.
        if (activity != null) {
            activity.runOnUiThread(runnable);
        } else {
            runnable.run();
        }
    }

    private final BluetoothGattCallback callback = new BluetoothGattCallback() {
        @Override
        public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
            // Discovery starts only after the connected broadcast; ACTION_GATT_SERVICES_DISCOVERED
            // follows from onServicesDiscovered.
            if (newState == BluetoothProfile.STATE_CONNECTED) {
                setState(2);
                service.broadcast(BleService.ACTION_GATT_CONNECTED);
                g.discoverServices();
            } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                setState(0);
                service.broadcast(BleService.ACTION_GATT_DISCONNECTED);
            }
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt g, int status) {
            // The status is stored even on failure, so callers polling getGattState see the error,
            // while the broadcast goes out only on success.
            gattState = status;
            if (status == BluetoothGatt.GATT_SUCCESS) {
                service.broadcast(BleService.ACTION_GATT_SERVICES_DISCOVERED);
            }
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt g, final BluetoothGattCharacteristic characteristic, final int status) {
            // The field is copied to a local so that a later read replacing it does not change
            // which callback this answer reaches.
            final CCallBack callBack = characteristicCallBack;
            if (callBack != null) {
                onUiThread(new Runnable() {
                    @Override
                    public void run() {
                        callBack.callBack(characteristic, status);
                    }
                });
            }
        }

        @Override
        public void onDescriptorRead(BluetoothGatt g, final BluetoothGattDescriptor descriptor, final int status) {
            final CallBack callBack = readCallBack;
            if (callBack != null) {
                onUiThread(new Runnable() {
                    @Override
                    public void run() {
                        callBack.callBack(descriptor, status);
                    }
                });
            }
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt g, final BluetoothGattDescriptor descriptor, final int status) {
            // An indication enable only sets its flag and calls no callback.
            if (Arrays.equals(descriptor.getValue(), BluetoothGattDescriptor.ENABLE_INDICATION_VALUE)) {
                indicateEnableComplete = true;
                return;
            }
            // Any other descriptor write, notify on or off, sets this flag and runs
            // notifyCallBack.
            notifyEnableComplete = true;
            final CallBack callBack = notifyCallBack;
            if (callBack != null) {
                onUiThread(new Runnable() {
                    @Override
                    public void run() {
                        callBack.callBack(descriptor, status);
                    }
                });
            }
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic characteristic, int status) {
            // the update screen keeps what the device took of each data packet, and waits on the lock
            byte[] log = OtaSollavelStartUpdate.otaWriteMatchingData_Controller;
            byte[] value = characteristic.getValue();
            // Bytes from index 4 on are appended at the screen's static index, which advances by
            // each byte; for example, a 20-byte packet adds 16.
            if (characteristic.getUuid().equals(UUID_OTA_DATA) && log != null) {
                for (int i = 4; i < value.length; i++) {
                    log[OtaSollavelStartUpdate.otaDataIndex_Controller++] = value[i];
                }
            }
            // Cleared after every write, whatever its UUID or status, so the waiting screen goes
            // on to its next packet.
            OtaSollavelStartUpdate.onCharacteristicWriteLock = false;
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt g, BluetoothGattCharacteristic characteristic) {
            // The value is cloned so the bytes passed on are a copy, independent of the
            // characteristic's own buffer.
            service.dataAvailable(characteristic.getUuid().toString(), characteristic.getValue().clone());
        }
    };
}
