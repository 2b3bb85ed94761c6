/*
 * Collects runs in a map keyed by each item's starttime, so two runs with the same start-time text
 * keep only the one added last. getAllItem returns the live map.
 */
package com.lanratra.ibraceletplus.smartwristband.bean;

import java.util.HashMap;

/**
 * Runs and workouts keyed by their start time.
 */
public class RunningHistoryKeyInfos
{
    private HashMap<String, RunningHistoryKeyInfoItem> mapItem = new HashMap<String, RunningHistoryKeyInfoItem>();

    public HashMap<String, RunningHistoryKeyInfoItem> getAllItem()
    {
        return mapItem;
    }

    public void addItem(RunningHistoryKeyInfoItem item)
    {
        mapItem.put(item.starttime, item);
    }
}
