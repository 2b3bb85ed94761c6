/*
 * Holds one sport history record: step, distance and calorie values with a type and an addDate
 * string. It also holds optional id, uid, macid, upload, timezone, heartrate, timestamp, rate and
 * duration fields. Each constructor sets the five core values through the setters, and each
 * overload adds a different extra field. Anything a constructor does not set keeps Java's default
 * of 0 or null until its setter is called. Three helpers derive display forms from addDate and
 * return "" or -1 instead of throwing when addDate is missing or unreadable.
 */
package com.lanratra.ibraceletplus.smartwristband.bean;

import com.lanratra.ibraceletplus.smartwristband.util.SysUtils;

import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public class SportHistoryItem 
{
    private int id;
    private int type;
    private int step;
    private int distance;
    private int calorie;
    private String addDate;

    private String uid;
    private String macid;
    private int isupload;
    private String timezone;
    private int heartrate;
    private long timestamp;

    /**
     * No constructor sets the six rate fields; they stay 0 unless their setters are called.
     */
    private int stepRate;
    private int distanceRate;
    private int calorieRate;
    private int stepGoalRate; 
    private int distanceGoalRate; 
    private int calorieGoalRate;

    private int totalTime;

    public int getTotalTime() 
    {
		return totalTime;
    }
    
	public void setTotalTime(int totalTime) 
    {
		this.totalTime = totalTime;
	}

    public SportHistoryItem(int step, int distance, int calorie, String addDate, int type)
    {
        this.setType(type);
        this.setStep(step);
        this.setDistance(distance);
        this.setCalorie(calorie);
        this.setAddDate(addDate);
    }

    /**
     * This overload is chosen when the last argument is a long. An int in that position selects
     * the totalTime overload below instead, so pass a long such as 5L to store a timestamp.
     */
    public SportHistoryItem(int step, int distance, int calorie, String addDate, int type, long timestamp)
    {
        this.setType(type);
        this.setStep(step);
        this.setDistance(distance);
        this.setCalorie(calorie);
        this.setAddDate(addDate);
        this.setTimestamp(timestamp);
    }

    public SportHistoryItem(int step, int distance, int calorie, String addDate, int type, int totalTime)
    {
        this.setType(type);
        this.setStep(step);
        this.setDistance(distance);
        this.setCalorie(calorie);
        this.setAddDate(addDate);
        this.setTotalTime(totalTime);
    }

    /**
     * This is the only constructor that fills id, uid, macid, isupload, timezone and heartrate.
     * Here type comes before addDate, which is last, the reverse of the shorter overloads.
     */
    public SportHistoryItem(int id, String uid, String macid, int step, int distance, int calorie, int type, 
        int isupload, String timezone, int heartrate, long timestamp, String addDate)
    {
        this.setId(id);
        this.setUid(uid);
        this.setMacid(macid);
        this.setIsupload(isupload);
        this.setTimezone(timezone);
        this.setHeartrate(heartrate);
        this.setTimestamp(timestamp);

        this.setType(type);
        this.setStep(step);
        this.setDistance(distance);
        this.setCalorie(calorie);
        this.setAddDate(addDate);
    }

    

    public String getUid() 
    {
        return uid;
    }

    public void setUid(String uid) 
    {
        this.uid = uid;
    }

    public String getMacid() 
    {
        return macid;
    }

    public void setMacid(String macid) 
    {
        this.macid = macid;
    }

    public int getIsupload() 
    {
        return isupload;
    }

    public void setIsupload(int isupload) 
    {
        this.isupload = isupload;
    }

    public String getTimezone() 
    {
        return timezone;
    }

    public void setTimezone(String timezone) 
    {
        this.timezone = timezone;
    }

    public int getHeartrate() 
    {
        return heartrate;
    }

    public void setHeartrate(int heartrate) 
    {
        this.heartrate = heartrate;
    }

    public long getTimestamp() 
    {
        return timestamp;
    }

    public void setTimestamp(long timestamp) 
    {
        this.timestamp = timestamp;
    }

    public int getId() 
    {
        return id;
    }

    public void setId(int id) 
    {
        this.id = id;
    }


    public int getType() 
    {
        return type;
    }

    public void setType(int type) 
    {
        this.type = type;
    }

    public int getStep() 
    {
        return step;
    }


    public void setStep(int step) 
    {
        this.step = step;
    }


    public int getDistance() 
    {
        return distance;
    }

    public void setDistance(int distance) 
    {
        this.distance = distance;
    }
    public int getCalorie() 
    {
        return calorie;
    }

    public void setCalorie(int calorie) 
    {
        this.calorie = calorie;
    }

    public int getStepRate() 
    {
        return stepRate;
    }

    public void setStepRate(int stepRate) 
    {
        this.stepRate = stepRate;
    }

    public int getDistanceRate() 
    {
        return distanceRate;
    }

    public void setDistanceRate(int distanceRate) 
    {
        this.distanceRate = distanceRate;
    }

    public int getCalorieRate() 
    {
        return calorieRate;
    }

    public void setCalorieRate(int calorieRate) 
    {
        this.calorieRate = calorieRate;
    }

    public int getStepGoalRate() 
    {
        return stepGoalRate;
    }

    public void setStepGoalRate(int stepGoalRate) 
    {
        this.stepGoalRate = stepGoalRate;
    }

    public int getDistanceGoalRate() 
    {
        return distanceGoalRate;
    }

    public void setDistanceGoalRate(int distanceGoalRate) 
    {
        this.distanceGoalRate = distanceGoalRate;
    }

    public int getCalorieGoalRate() 
    {
        return calorieGoalRate;
    }

    public void setCalorieGoalRate(int calorieGoalRate) 
    {
        this.calorieGoalRate = calorieGoalRate;
    }

    public String getAddDate() 
    {
        return addDate;
    }

    public void setAddDate(String addDate) 
    {
        this.addDate = addDate;
    }

    /**
     * Returns the part of addDate before the first space, so "yyyy-MM-dd HH:mm:ss" gives
     * "yyyy-MM-dd", and a value with no space comes back whole. An empty addDate gives "", and a
     * null one throws inside the try and also ends as "".
     */
    public String getAddDateFormatYYMMDD()
    {
        String sRet = "";
        try 
        {
            if (addDate.length() > 0) 
            {
                sRet = addDate.split(" ")[0];
            }
        } 
        catch (Exception e)
        {
            
        }
        return sRet;
    }

    public String getAddDateFormatMMDD()
    {
        String sRet = "";
        try 
        {

            // Parsing with a ParsePosition reads only the leading yyyy-MM-dd text and ignores
            // anything after it, such as a time part. On failure it returns null instead of
            // throwing.
            SimpleDateFormat formatter = new SimpleDateFormat ("yyyy-MM-dd", Locale.getDefault());
            ParsePosition pos = new ParsePosition(0);

            Date strtodate = formatter.parse(addDate, pos);

            // Formatting a null date throws, and the catch turns that into an empty result; a
            // readable date comes out as month and day.
            SimpleDateFormat formatter_MM_dd = new SimpleDateFormat ("MM-dd");
            sRet = formatter_MM_dd.format(strtodate);
        } 
        catch (Exception e)
        {
            
        }
        return sRet;
    }

    /**
     * Returns whatever SysUtils.getWeekDes gives for the weekday of addDate, or -1 if the parse or
     * that call fails.
     */
    public int getAddDateFormatDayOfWeek()
    {
        int sRet = -1;
        try 
        {

            SimpleDateFormat formatter = new SimpleDateFormat ("yyyy-MM-dd", Locale.getDefault());
            ParsePosition pos = new ParsePosition(0);

            Date strtodate = formatter.parse(addDate, pos);

            Calendar calendar = Calendar.getInstance();  
            calendar.setTime(strtodate);

            // Calendar.DAY_OF_WEEK runs from 1 for Sunday to 7 for Saturday, so subtracting 1
            // gives 0 to 6.
            int i = calendar.get(Calendar.DAY_OF_WEEK) - 1;  //0:周日  1:周1 .... 6：周六
            sRet = SysUtils.getWeekDes(i);
        } 
        catch (Exception e)
        {
            
        }
        return sRet;
    }




}
