package com.lanratra.ibraceletplus.smartwristband.bean;

/**
 * One health record: a heart rate, a blood pressure (value systolic, shrinkvalue diastolic) or a
 * weight; addDate is "yyyy-MM-dd HH:mm:ss".
 */
public class HealthDataHistoryInfoItem
{
    public float value;
    /**
     * shrinkvalue matters only for blood pressure; heart rate and weight use value alone.
     */
    public float shrinkvalue;
    public String addDate;

    public HealthDataHistoryInfoItem(float value, float shrinkvalue, String addDate)
    {
        this.value = value;
        this.shrinkvalue = shrinkvalue;
        this.addDate = addDate;
    }
}
