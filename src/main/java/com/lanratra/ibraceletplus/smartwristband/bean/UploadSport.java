/*
 * Carries one sport_history row for upload as plain get/set fields with no constructor. Every
 * field starts at zero or null until a caller sets it.
 */
package com.lanratra.ibraceletplus.smartwristband.bean;

/**
 * A sport_history row that the server has not got yet.
 */
public class UploadSport
{
    private int id;
    /**
     * The date as text. Nothing here ties it to timestamp; each is set on its own, so a caller
     * filling one must fill the other.
     */
    private String adddate;
    private long timestamp;
    private int step;
    private int calorie;
    private int heartrate;
    private int distance;
    /**
     * The sport type number; left unset, it reads as 0.
     */
    private int type;

    public int getId()
    {
        return id;
    }

    public void setId(int id)
    {
        this.id = id;
    }

    public String getAdddate()
    {
        return adddate;
    }

    public void setAdddate(String adddate)
    {
        this.adddate = adddate;
    }

    public long getTimestamp()
    {
        return timestamp;
    }

    public void setTimestamp(long timestamp)
    {
        this.timestamp = timestamp;
    }

    public int getStep()
    {
        return step;
    }

    public void setStep(int step)
    {
        this.step = step;
    }

    public int getCalorie()
    {
        return calorie;
    }

    public void setCalorie(int calorie)
    {
        this.calorie = calorie;
    }

    public int getHeartrate()
    {
        return heartrate;
    }

    public void setHeartrate(int heartrate)
    {
        this.heartrate = heartrate;
    }

    public int getDistance()
    {
        return distance;
    }

    public void setDistance(int distance)
    {
        this.distance = distance;
    }

    public int getType()
    {
        return type;
    }

    public void setType(int type)
    {
        this.type = type;
    }
}
