/*
 * Holds what one sport row shows, fixed by the constructor and read through getters: the day's
 * total calories, the per-slot calorie array and the largest slot value. In CalorieActivity the
 * array has 96 slots, one per quarter hour. There maxCalories is the largest slot, which a view
 * can use to scale its bars.
 */
package com.lanratra.ibraceletplus.smartwristband.bean;

/**
 * One band sport on the home screen: its calories of the day and per quarter hour.
 */
public class SportInfo
{
    private int type;
    private int viewMode;
    private int icon;
    private float totalCalories;
    private float[] progress;
    private String title;
    private int titleColor;
    private String unit;
    /**
     * The largest single entry of progress, not the day's total.
     */
    private float maxCalories;

    public SportInfo(int type, int viewMode, int icon, float totalCalories, float[] progress, String title,
        int titleColor, String unit, float maxCalories)
    {
        this.type = type;
        this.viewMode = viewMode;
        this.icon = icon;
        this.totalCalories = totalCalories;
        // Keeps the caller's array itself, so later writes to that array show through getProgress.
        this.progress = progress;
        this.title = title;
        this.titleColor = titleColor;
        this.unit = unit;
        this.maxCalories = maxCalories;
    }

    public int getType()
    {
        return type;
    }

    public int getViewMode()
    {
        return viewMode;
    }

    public int getIcon()
    {
        return icon;
    }

    public float getTotalCalories()
    {
        return totalCalories;
    }

    public float[] getProgress()
    {
        return progress;
    }

    public String getTitle()
    {
        return title;
    }

    public int getTitleColor()
    {
        return titleColor;
    }

    public String getUnit()
    {
        return unit;
    }

    public float getMaxCalories()
    {
        return maxCalories;
    }
}
