package com.lanratra.ibraceletplus.smartwristband.bean;

/**
 * The totals of one band sport on one day; totalTime is the number of seconds as text.
 */
public class DeviceSportHistoryItem
{
    private int step;
    private int distance;
    private int calorie;
    private String totalTime;

    public DeviceSportHistoryItem(int step, int distance, int calorie, String totalTime)
    {
        this.step = step;
        this.distance = distance;
        this.calorie = calorie;
        this.totalTime = totalTime;
    }

    public int getStep()
    {
        return step;
    }

    public int getDistance()
    {
        return distance;
    }

    public int getCalorie()
    {
        return calorie;
    }

    /**
     * This is text, so parse it before adding times together; for example, "3600" is one hour.
     */
    public String getTotalTime()
    {
        return totalTime;
    }
}
