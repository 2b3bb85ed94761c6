/*
 * Keeps history items in a HashMap keyed by a date string; a repeated date replaces the old item,
 * and the getter returns the live map.
 */
package com.lanratra.ibraceletplus.smartwristband.bean;

import java.util.HashMap;

public class SportHistory 
{
    private HashMap<String, SportHistoryItem> mapHistoryItem;  //历史数据
 	
    public SportHistory()
    {
    	mapHistoryItem = new HashMap<String, SportHistoryItem>();
    }

    public HashMap<String, SportHistoryItem> getAlHistoryItem()
    {
        return mapHistoryItem;
    }
 	
    public void addHistoryItem(String date, SportHistoryItem item)
    {
    	mapHistoryItem.put(date, item);
    }
 
}
