// Stand-in for the Baidu location SDK's LocationClientOption: which providers LocationClient asks, how often, in which coordinates.
package com.baidu.location;

public class LocationClientOption {
    public enum LocationMode { Hight_Accuracy, Device_Sensors }

    boolean openGps;
    LocationMode mode = LocationMode.Hight_Accuracy;
    String coorType = "gcj02";
    int scanSpan;
    boolean needAddress;

    public void setOpenGps(boolean openGps) {
        this.openGps = openGps;
    }

    public void setLocationMode(LocationMode mode) {
        this.mode = mode;
    }

    public void setCoorType(String coorType) {
        this.coorType = coorType;
    }

    /** Below 1000 ms a fix is handed on only when asked for (start, requestLocation); else one per span. */
    public void setScanSpan(int scanSpan) {
        this.scanSpan = scanSpan;
    }

    public void setIsNeedAddress(boolean needAddress) {
        this.needAddress = needAddress;
    }

    /** Only says the SDK's own service may outlive the app's process; this stand-in has none. */
    public void setIgnoreKillProcess(boolean ignoreKillProcess) {
    }
}
