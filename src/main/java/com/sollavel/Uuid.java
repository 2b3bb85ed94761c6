/*
 * Holds four mutable UUIDs: one passed to setUUID_UPDATE_CODE_SERVICE and three others, each
 * starting from a preset value. UuidManager.get starts from a new instance and keeps each preset
 * for any key it has not stored. Changing a preset therefore changes what get returns whenever
 * nothing has been saved.
 */
package com.sollavel;

import java.util.UUID;

public class Uuid {
    /**
     * Each preset is a 16-bit ID, ffb0 to ffb3, expanded with the standard Bluetooth base UUID.
     * The setters accept null without checking.
     */
    private UUID UUID_UPDATE_CODE_SERVICE = UUID.fromString("0000ffb0-0000-1000-8000-00805f9b34fb");
    private UUID UUID_RESP_INDICATION_CHARACTERISTIC = UUID.fromString("0000ffb1-0000-1000-8000-00805f9b34fb");
    private UUID UUID_WRITE_CODE_REQUEST_CHARACTERISTIC = UUID.fromString("0000ffb2-0000-1000-8000-00805f9b34fb");
    private UUID UUID_USER_APP_OTA = UUID.fromString("0000ffb3-0000-1000-8000-00805f9b34fb");

    public UUID getUUID_UPDATE_CODE_SERVICE() {
        return UUID_UPDATE_CODE_SERVICE;
    }

    public UUID getUUID_RESP_INDICATION_CHARACTERISTIC() {
        return UUID_RESP_INDICATION_CHARACTERISTIC;
    }

    public UUID getUUID_WRITE_CODE_REQUEST_CHARACTERISTIC() {
        return UUID_WRITE_CODE_REQUEST_CHARACTERISTIC;
    }

    public UUID getUUID_USER_APP_OTA() {
        return UUID_USER_APP_OTA;
    }

    public void setUUID_UPDATE_CODE_SERVICE(UUID uuid) {
        UUID_UPDATE_CODE_SERVICE = uuid;
    }

    public void setUUID_RESP_INDICATION_CHARACTERISTIC(UUID uuid) {
        UUID_RESP_INDICATION_CHARACTERISTIC = uuid;
    }

    public void setUUID_WRITE_CODE_REQUEST_CHARACTERISTIC(UUID uuid) {
        UUID_WRITE_CODE_REQUEST_CHARACTERISTIC = uuid;
    }

    public void setUUID_USER_APP_OTA(UUID uuid) {
        UUID_USER_APP_OTA = uuid;
    }
}
