package com.wt.calendarcard;

import android.view.View;

/**
 * Callback for a tap on a day of the shown month.
 */
public interface OnCellItemClick {
	/**
	 * Only enabled cells, the days of the shown month, reach this callback.
	 */
	void onCellClick(View v, CardGridItem item);
}
