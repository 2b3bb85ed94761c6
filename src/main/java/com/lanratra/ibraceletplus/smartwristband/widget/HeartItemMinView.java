package com.lanratra.ibraceletplus.smartwristband.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

/**
 * Heart history bar from 0 up to the day's min, laid over the bottom of the max bar; it stays
 * empty, so only the min-max range shows.
 */
public class HeartItemMinView extends View {

	public HeartItemMinView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
