package com.sollavel.Log;

/**
 * Whether the BLE log of an update is being recorded; the update screen clears it when it closes.
 */
public class BleLogMonitor {
    /**
     * Static, so it is shared by every screen and lasts as long as the process.
     */
    public static boolean startRecoringFlag = false;
}
