/*
 * Holds one weight record whose id, value and time are fixed by the constructor and read through
 * getters. The color starts as Color.WHITE and has no setter, so every Bar reports white.
 */
package com.lanratra.ibraceletplus.smartwristband.bean;

import android.graphics.Color;

/**
 * One weight record: value in kg, startTime "yyyy-MM-dd HH:mm:ss".
 */
public class Bar
{
    private int id;
    private float value;
    private String startTime;
    private int color = Color.WHITE;

    public Bar(int id, float value, String startTime)
    {
        this.id = id;
        this.value = value;
        this.startTime = startTime;
    }

    public int getId()
    {
        return id;
    }

    public float getValue()
    {
        return value;
    }

    public String getStartTime()
    {
        return startTime;
    }

    public int getColor()
    {
        return color;
    }

    @Override
    public String toString()
    {
        // Leaves color out of the text and shows only id, value and start time.
        return "Bar [id=" + id + ", value=" + value + ", startTime=" + startTime + "]";
    }
}
