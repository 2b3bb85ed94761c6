package com.lanratra.ibraceletplus.smartwristband.bean;

import java.util.List;
import java.util.Map;

/**
 * What a line chart shows: the date keys (wList), the row labels (hList, "x,label,flag"), the
 * sport or sleep data per date key and the sizes in dip.
 */
public class ChartEntity
{
    /**
     * The size fields are in dip; convert them with DeviceInfo.DipToPixels before drawing.
     */
    public int row_weight;
    public int padding_weight;
    public int startX;
    public int startY;
    public int row_height;
    public int chartActivityType;
    public int chartPeriodType;
    public int inUseCnt;
    public List<String> wList;
    public List<String> hList;
    public Map<String, SportHistoryItem> map;
    public Map<String, SleepHistoryItem> mapSleep;
}
