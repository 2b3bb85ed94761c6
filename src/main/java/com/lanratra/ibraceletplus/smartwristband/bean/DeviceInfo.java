/*
 * Converts a size in dip to pixels using the screen density of the given context.
 */
package com.lanratra.ibraceletplus.smartwristband.bean;

import android.content.Context;

/**
 * Facts of the phone's screen.
 */
public class DeviceInfo
{
    public static float DipToPixels(Context context, int dip)
    {
        // The result is not rounded: 15 dip at density 1.5 gives 22.5.
        return dip * context.getResources().getDisplayMetrics().density;
    }
}
