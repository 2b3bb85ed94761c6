/*
 * Collects reminders in a map keyed by each item's alarm_id, so adding an id already present
 * replaces the earlier item. getAllItem returns the live map itself.
 */
package com.lanratra.ibraceletplus.smartwristband.bean;

import java.util.HashMap;

/**
 * Reminders keyed by their alarm id.
 */
public class AlarmInfos
{
    private HashMap<Long, AlarmInfoItem> mapItem = new HashMap<Long, AlarmInfoItem>();

    public HashMap<Long, AlarmInfoItem> getAllItem()
    {
        return mapItem;
    }

    public void addItem(AlarmInfoItem item)
    {
        mapItem.put(item.alarm_id, item);
    }
}
