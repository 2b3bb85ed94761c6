package com.sollavel.Log;

/**
 * Writes the update screens' log lines to the system log.
 */
public class AmiccomLogWriter {
    /**
     * Info level only; the tag and message go straight to android.util.Log.
     */
    public void i(String tag, String msg) {
        android.util.Log.i(tag, msg);
    }
}
