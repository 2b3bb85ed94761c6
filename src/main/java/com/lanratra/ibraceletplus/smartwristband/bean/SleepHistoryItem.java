/*
 * Holds the seconds spent at each of four sleep levels, fixed by the constructor and read through
 * getters.
 */
package com.lanratra.ibraceletplus.smartwristband.bean;

/**
 * Sleep of a day or a month, in seconds per level.
 */
public class SleepHistoryItem
{
    private int mDeep;
    private int mLight;
    private int mExtremelyLight;
    private int mAwake;

    /**
     * The arguments come in the order deep, light, extremely light, awake. All four are ints, so
     * swapped arguments would mislabel the levels without any error.
     */
    public SleepHistoryItem(int deep, int light, int extremelyLight, int awake)
    {
        this.mDeep = deep;
        this.mLight = light;
        this.mExtremelyLight = extremelyLight;
        this.mAwake = awake;
    }

    public int getmDeep()
    {
        return mDeep;
    }

    public int getmLight()
    {
        return mLight;
    }

    public int getmExtremelyLight()
    {
        return mExtremelyLight;
    }

    public int getmAwake()
    {
        return mAwake;
    }
}
