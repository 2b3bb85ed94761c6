/*
 * Holds one position of a run as a latitude and a longitude, set by the constructor and read as
 * public fields.
 */
package com.lanratra.ibraceletplus.smartwristband.bean;

/**
 * One GPS fix of a run.
 */
public class RunningHistoryDetailInfoItem
{
    public double latitude;
    public double longitude;

    public RunningHistoryDetailInfoItem(double latitude, double longitude)
    {
        this.latitude = latitude;
        this.longitude = longitude;
    }
}
