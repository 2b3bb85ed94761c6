package com.lanratra.ibraceletplus.smartwristband.bean;

import java.util.ArrayList;

/**
 * The track of a run, in the order the fixes came.
 */
public class RunningHistoryDetailInfoList
{
    private ArrayList<RunningHistoryDetailInfoItem> alItem = new ArrayList<RunningHistoryDetailInfoItem>();

    public ArrayList<RunningHistoryDetailInfoItem> getAllItem()
    {
        return alItem;
    }

    public void addItem(RunningHistoryDetailInfoItem item)
    {
        // Appends in arrival order; duplicates are kept, so a repeated fix appears twice.
        alItem.add(item);
    }
}
