/*
 * Collects sleep totals in a map under the date key the caller passes, so a second add for the
 * same day or month replaces the first. getAlHistoryItem returns the live map.
 */
package com.lanratra.ibraceletplus.smartwristband.bean;

import java.util.HashMap;

/**
 * Sleep totals keyed by day "yyyy-MM-dd" or month "yyyy-MM".
 */
public class SleepHistory
{
    private HashMap<String, SleepHistoryItem> mapHistoryItem = new HashMap<String, SleepHistoryItem>();

    public HashMap<String, SleepHistoryItem> getAlHistoryItem()
    {
        return mapHistoryItem;
    }

    public void addHistoryItem(String date, SleepHistoryItem item)
    {
        mapHistoryItem.put(date, item);
    }
}
