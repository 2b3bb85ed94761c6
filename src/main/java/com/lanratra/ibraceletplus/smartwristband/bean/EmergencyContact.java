/*
 * Holds one emergency contact as public fields set by the constructor. Nothing here checks that
 * serialnumber lies from 1 to 5, so callers must keep it in that range.
 */
package com.lanratra.ibraceletplus.smartwristband.bean;

/**
 * An emergency contact in slot serialnumber (1 to 5).
 */
public class EmergencyContact
{
    public int serialnumber;
    public String name;
    public String phone;

    public EmergencyContact(int serialnumber, String name, String phone)
    {
        this.serialnumber = serialnumber;
        this.name = name;
        this.phone = phone;
    }
}
