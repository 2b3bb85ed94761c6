/*
 * Declares one callback that passes a Calendar to whatever listener implements it.
 */
package com.wt.calendarcard;

import java.util.Calendar;

public interface OnCellItemChange {
	void OnCellItemChange(Calendar calendar);
}
