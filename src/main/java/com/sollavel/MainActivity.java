package com.sollavel;

import com.sollavel.Log.AmiccomLogWriter;

/**
 * Holds the log writer that the update library's own classes write to.
 */
public class MainActivity {
    /**
     * Static and created at class load; callers write through MainActivity.Log.i.
     */
    public static AmiccomLogWriter Log = new AmiccomLogWriter();
}
