package com.lanratra.ibraceletplus.smartwristband.bean;

/**
 * A count of repetitions and when it was read.
 */
public class WorkoutItem
{
    private int count;
    /**
     * Both fields stay 0 until their setters run; they are set separately.
     */
    private long timestamp;

    public int getCount()
    {
        return count;
    }

    public void setCount(int count)
    {
        this.count = count;
    }

    public long getTimestamp()
    {
        return timestamp;
    }

    public void setTimestamp(long timestamp)
    {
        this.timestamp = timestamp;
    }
}
