package com.wt.calendarcard;

/**
 * Callback that fills one day cell each time the card renders.
 */
public interface OnItemRender {
	/**
	 * Runs for all 42 cells on every render, in place of the default text and check state.
	 */
	void onRender(CheckableLayout cell, CardGridItem item);
}
