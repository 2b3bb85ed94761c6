/*
 * Holds max, min and average ints; the constructor takes them in max, average, min order.
 */
package com.lanratra.ibraceletplus.smartwristband.bean;

public class heartMaxMinItem 
{
	public int max = 0;
    public int min;
    public int average;

	public heartMaxMinItem(int max, int average, int min)
	{
        this.max = max;
        this.min = min;
        this.average = average;
	}




}
