package com.lanratra.ibraceletplus.smartwristband.bean;

/**
 * The totals of one run or workout. starttime and addDate (the stop time) are
 * "yyyy-MM-dd HH:mm:ss"; totaltime is in seconds, totaldistance in metres.
 */
public class RunningHistoryKeyInfoItem
{
    public String running_id;
    /**
     * starttime is also the key in RunningHistoryKeyInfos.
     */
    public String starttime;
    public String addDate;
    public int type;
    /**
     * Example: totaltime 1800 with totaldistance 5000 means 5 km in 30 minutes.
     */
    public long totaltime;
    public int totaldistance;
    public int totalstep;
    public int pace;

    public RunningHistoryKeyInfoItem(String running_id, String starttime, String addDate, int type, long totaltime,
        int totaldistance, int totalstep, int pace)
    {
        this.running_id = running_id;
        this.starttime = starttime;
        this.addDate = addDate;
        this.type = type;
        this.totaltime = totaltime;
        this.totaldistance = totaldistance;
        this.totalstep = totalstep;
        this.pace = pace;
    }
}
