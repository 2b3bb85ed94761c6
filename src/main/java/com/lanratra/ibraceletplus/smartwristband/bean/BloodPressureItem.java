package com.lanratra.ibraceletplus.smartwristband.bean;

/**
 * Highest and lowest systolic (value) and diastolic (shrinkvalue) pressure of a period.
 */
public class BloodPressureItem
{
    public int valueMax;
    public int valueMin;
    public int shrinkvalueMax;
    public int shrinkvalueMin;

    /**
     * The order is systolic max, systolic min, diastolic max, diastolic min; swapping two
     * arguments still compiles but mixes up the readings.
     */
    public BloodPressureItem(int valueMax, int valueMin, int shrinkvalueMax, int shrinkvalueMin)
    {
        this.valueMax = valueMax;
        this.valueMin = valueMin;
        this.shrinkvalueMax = shrinkvalueMax;
        this.shrinkvalueMin = shrinkvalueMin;
    }
}
