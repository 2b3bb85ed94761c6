/*
 * Saves the four UUIDs of a Uuid as strings in activity-private SharedPreferences and reads them
 * back. get falls back to Uuid's presets for any key not stored. save writes all four keys in one
 * edit, and clear removes them, so the next get returns the presets again. Activity.getPreferences
 * names the file after the activity's class, so only managers built from the same activity class
 * share these values.
 */
package com.sollavel;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;

import java.util.UUID;

/**
 * Stores the chosen UUIDs in the activity's preferences.
 */
public class UuidManager {
    private static final String KEY_UPDATE_CODE_SERVICE = "update_code_service";
    private static final String KEY_RESP_NOTIFY_CHARACTERISTIC = "resp_notify_characteristic";
    private static final String KEY_WRITE_CODE_COMMAND_CHARACTERISTIC = "write_code_command_characteristic";
    private static final String KEY_USER_APP_OTA = "user_app_ota";

    private Activity mContext;

    public UuidManager(Context context) {
        // getPreferences exists only on Activity, so any other context makes this cast throw
        // ClassCastException at construction.
        mContext = (Activity) context;
    }

    public Uuid get() {
        final SharedPreferences preferences = mContext.getPreferences(Context.MODE_PRIVATE);
        final Uuid uuid = new Uuid();
        // A stored string that is not a valid UUID makes UUID.fromString throw
        // IllegalArgumentException, and get fails.
        uuid.setUUID_UPDATE_CODE_SERVICE(UUID.fromString(preferences.getString(KEY_UPDATE_CODE_SERVICE, uuid.getUUID_UPDATE_CODE_SERVICE().toString())));
        uuid.setUUID_RESP_INDICATION_CHARACTERISTIC(UUID.fromString(preferences.getString(KEY_RESP_NOTIFY_CHARACTERISTIC, uuid.getUUID_RESP_INDICATION_CHARACTERISTIC().toString())));
        uuid.setUUID_WRITE_CODE_REQUEST_CHARACTERISTIC(UUID.fromString(preferences.getString(KEY_WRITE_CODE_COMMAND_CHARACTERISTIC, uuid.getUUID_WRITE_CODE_REQUEST_CHARACTERISTIC().toString())));
        uuid.setUUID_USER_APP_OTA(UUID.fromString(preferences.getString(KEY_USER_APP_OTA, uuid.getUUID_USER_APP_OTA().toString())));
        return uuid;
    }

    public void save(final Uuid uuid) {
        final SharedPreferences preferences = mContext.getPreferences(Context.MODE_PRIVATE);
        // apply() updates the in-memory values at once and writes to disk in the background, so a
        // get right after save already sees the new UUIDs. A null UUID throws NullPointerException
        // before the edit is applied.
        preferences.edit().putString(KEY_UPDATE_CODE_SERVICE, uuid.getUUID_UPDATE_CODE_SERVICE().toString())
                .putString(KEY_RESP_NOTIFY_CHARACTERISTIC, uuid.getUUID_RESP_INDICATION_CHARACTERISTIC().toString())
                .putString(KEY_WRITE_CODE_COMMAND_CHARACTERISTIC, uuid.getUUID_WRITE_CODE_REQUEST_CHARACTERISTIC().toString())
                .putString(KEY_USER_APP_OTA, uuid.getUUID_USER_APP_OTA().toString())
                .apply();
    }

    public void clear() {
        final SharedPreferences preferences = mContext.getPreferences(Context.MODE_PRIVATE);
        preferences.edit().remove(KEY_UPDATE_CODE_SERVICE)
                .remove(KEY_RESP_NOTIFY_CHARACTERISTIC)
                .remove(KEY_WRITE_CODE_COMMAND_CHARACTERISTIC)
                .remove(KEY_USER_APP_OTA)
                .apply();
    }
}
