package com.lanratra.ibraceletplus.smartwristband.bean;

/**
 * A wristband: one seen in a scan, or the bound one. The address is null when no band is bound.
 */
public class BleDeviceItem
{
    private String bleDeviceName;
    private String bleDeviceAddress;
    private String nickname;
    private int rssi;

    /**
     * Leaves every field null and rssi 0, so getBleDeviceAddress returns null, as for an unbound
     * band.
     */
    public BleDeviceItem()
    {
    }

    public BleDeviceItem(String name, String address, String nickname, String extra, int rssi, String type)
    {
        this.bleDeviceName = name;
        this.bleDeviceAddress = address;
        this.nickname = nickname;
        this.rssi = rssi;
    }

    public String getBleDeviceName()
    {
        return bleDeviceName;
    }

    public void setBleDeviceName(String bleDeviceName)
    {
        this.bleDeviceName = bleDeviceName;
    }

    public String getBleDeviceAddress()
    {
        return bleDeviceAddress;
    }

    public String getNickname()
    {
        return nickname;
    }

    public int getRssi()
    {
        return rssi;
    }

    /**
     * rssi can be updated as newer scan results come in, which changes the order
     * ComparatorBleDeviceItem gives.
     */
    public void setRssi(int rssi)
    {
        this.rssi = rssi;
    }
}
