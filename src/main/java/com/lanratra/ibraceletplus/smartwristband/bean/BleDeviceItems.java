/*
 * Collects bands in a map keyed by the id the caller passes to addItem, so an id already present
 * has its band replaced. getAllItems returns the live map.
 */
package com.lanratra.ibraceletplus.smartwristband.bean;

import java.util.HashMap;

/**
 * The stored bands, keyed by their row id.
 */
public class BleDeviceItems
{
    private HashMap<Integer, BleDeviceItem> mapItems = new HashMap<Integer, BleDeviceItem>();

    public HashMap<Integer, BleDeviceItem> getAllItems()
    {
        return mapItems;
    }

    public void addItem(int id, BleDeviceItem item)
    {
        mapItems.put(id, item);
    }
}
