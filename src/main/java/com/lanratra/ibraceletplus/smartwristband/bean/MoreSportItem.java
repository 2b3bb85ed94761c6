/*
 * Holds one sport's totals for one day. The day and the step count are fixed at construction.
 * Mode, distance, calories and time have setters, so a caller can change them after the item is
 * created.
 */
package com.lanratra.ibraceletplus.smartwristband.bean;

/**
 * The totals of one sport on one day; starttime is the day "yyyy-MM-dd", totaltime is in
 * seconds and totaldistance in metres.
 */
public class MoreSportItem
{
    private String starttime;
    private String sportMode;
    private int totaldistance;
    private int totalcalories;
    /**
     * A count of seconds kept as a long, for example 5400 for one and a half hours.
     */
    private long totaltime;
    private int totalstep;

    public MoreSportItem(String starttime, String sportMode, int totaldistance, int totalcalories, long totaltime,
        int totalstep)
    {
        this.starttime = starttime;
        this.sportMode = sportMode;
        this.totaldistance = totaldistance;
        this.totalcalories = totalcalories;
        this.totaltime = totaltime;
        this.totalstep = totalstep;
    }

    /**
     * starttime has no setter, so the day stays as the constructor got it.
     */
    public String getStarttime()
    {
        return starttime;
    }

    public String getSportMode()
    {
        return sportMode;
    }

    public void setSportMode(String sportMode)
    {
        this.sportMode = sportMode;
    }

    public int getTotaldistance()
    {
        return totaldistance;
    }

    public void setTotaldistance(int totaldistance)
    {
        this.totaldistance = totaldistance;
    }

    public int getTotalcalories()
    {
        return totalcalories;
    }

    public void setTotalcalories(int totalcalories)
    {
        this.totalcalories = totalcalories;
    }

    public long getTotaltime()
    {
        return totaltime;
    }

    public void setTotaltime(long totaltime)
    {
        this.totaltime = totaltime;
    }

    /**
     * totalstep has no setter either and keeps its constructor value.
     */
    public int getTotalstep()
    {
        return totalstep;
    }
}
