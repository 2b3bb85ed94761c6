/*
 * Collects band sport totals in a map keyed by the date text the caller passes, so adding a date
 * already present replaces its totals. getAlHistoryItem hands out the live map itself, not a copy.
 */
package com.lanratra.ibraceletplus.smartwristband.bean;

import java.util.HashMap;

/**
 * Band sport totals keyed by day "yyyy-MM-dd".
 */
public class DeviceSportHistory
{
    private HashMap<String, DeviceSportHistoryItem> mapHistoryItem = new HashMap<String, DeviceSportHistoryItem>();

    public HashMap<String, DeviceSportHistoryItem> getAlHistoryItem()
    {
        return mapHistoryItem;
    }

    public void addHistoryItem(String date, DeviceSportHistoryItem item)
    {
        mapHistoryItem.put(date, item);
    }
}
