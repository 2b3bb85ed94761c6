package com.lanratra.ibraceletplus.smartwristband.bean;

/**
 * Told when a bar of a trend graph is clicked.
 */
public interface OnTrendItemClickListener
{
}
