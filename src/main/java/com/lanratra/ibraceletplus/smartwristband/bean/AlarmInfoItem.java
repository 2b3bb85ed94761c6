/*
 * Holds one reminder as public fields that the constructor sets. AlarmInfos keys these items by
 * alarm_id, so a second item with the same alarm_id replaces the first there.
 */
package com.lanratra.ibraceletplus.smartwristband.bean;

/**
 * A calendar reminder; fireday is "yyyy-MM-dd".
 */
public class AlarmInfoItem
{
    public long alarm_id;
    public int enable;
    public String name;
    public String fireday;
    public int hour;
    public int minute;
    public int subtype;
    public int type;

    public AlarmInfoItem(long alarm_id, int enable, String name, String fireday, int hour, int minute,
        int subtype, int type)
    {
        this.alarm_id = alarm_id;
        this.enable = enable;
        this.name = name;
        this.fireday = fireday;
        this.hour = hour;
        this.minute = minute;
        this.subtype = subtype;
        this.type = type;
    }
}
