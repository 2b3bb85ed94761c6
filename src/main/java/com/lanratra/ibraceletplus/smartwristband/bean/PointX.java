package com.lanratra.ibraceletplus.smartwristband.bean;

/**
 * A point of a chart line.
 */
public class PointX
{
    /**
     * Both fields are 0 until they are set.
     */
    public float x;
    public float y;
}
