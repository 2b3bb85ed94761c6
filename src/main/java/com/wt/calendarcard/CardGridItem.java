package com.wt.calendarcard;

import java.util.Calendar;

/**
 * One day of the card's grid: its date and day of month.
 */
public class CardGridItem {

	private final Calendar date;

	public CardGridItem(Calendar date) {
		// Keeps the given Calendar; the card passes each item its own clone.
		this.date = date;
	}

	public Calendar getDate() {
		return date;
	}

	public Integer getDayOfMonth() {
		return date.get(Calendar.DAY_OF_MONTH);
	}
}
