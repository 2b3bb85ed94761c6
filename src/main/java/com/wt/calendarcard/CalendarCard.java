/*
 * Builds its whole view tree in code. The header row holds prev, the title and next. Below it is a
 * row of weekday names starting at the locale's first day of the week, then 42 CheckableLayout
 * cells in six week rows. notifyChanges() is the single render pass: it lays the month of
 * dateDisplay into the cells, starting from the week that contains the 1st, and then either lets
 * OnItemRender fill each cell or writes the day number itself. Paging swaps in a shifted copy of
 * dateDisplay, re-renders and then notifies OnCellItemChange. setDateDisplay only stores the
 * calendar; the grid changes at the next notifyChanges().
 */
package com.wt.calendarcard;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lanratra.ibraceletplus.smartwristband.R;

import java.text.DateFormatSymbols;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

/**
 * Month grid: a header that pages months, the weekday names and 6 weeks of day cells. Cells carry
 * the display date's time of day, so the cell of the display date matches it exactly. Days outside
 * the month are disabled.
 */
public class CalendarCard extends LinearLayout {

	private Calendar dateDisplay = Calendar.getInstance();
	private final TextView title;
	/**
	 * 6 weeks × 7 days covers any month: a 31-day month whose 1st falls in the last column spans 6
	 * rows.
	 */
	private final CheckableLayout[] cells = new CheckableLayout[42];
	private OnCellItemClick onCellItemClick;
	private OnCellItemChange onCellItemChange;
	private OnItemRender onItemRender;

	public CalendarCard(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOrientation(VERTICAL);

		LinearLayout header = new LinearLayout(context);
		TextView prev = cellText(context, getResources().getString(R.string.calendar_card_prev));
		title = cellText(context, "");
		TextView next = cellText(context, getResources().getString(R.string.calendar_card_next));
		header.addView(prev, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
		header.addView(title, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 5));
		header.addView(next, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
		addView(header);
		prev.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				page(-1);
			}
		});
		next.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				page(1);
			}
		});

		LinearLayout weekdays = new LinearLayout(context);
		String[] names = new DateFormatSymbols().getShortWeekdays();
		for (int i = 0; i < 7; i++) {
			// Turns column i into a Calendar weekday constant (1 = Sunday … 7 = Saturday), rotated
			// to start at the locale's first day. E.g. with Monday (2) first: i=0 gives 2, and i=6
			// gives (1+6)%7+1 = 1, Sunday. getShortWeekdays() is indexed by these constants.
			int day = (dateDisplay.getFirstDayOfWeek() - 1 + i) % 7 + 1;
			weekdays.addView(cellText(context, names[day]), new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
		}
		addView(weekdays);

		for (int w = 0; w < 6; w++) {
			LinearLayout week = new LinearLayout(context);
			for (int d = 0; d < 7; d++) {
				CheckableLayout cell = new CheckableLayout(context);
				cell.addView(cellText(context, ""));
				cells[w * 7 + d] = cell;
				week.addView(cell, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
			}
			// Zero height with weight 1 makes the six week rows share the remaining height
			// equally.
			addView(week, new LayoutParams(LayoutParams.MATCH_PARENT, 0, 1));
		}
		notifyChanges();
	}

	private static TextView cellText(Context context, String text) {
		TextView tv = new TextView(context);
		tv.setGravity(Gravity.CENTER);
		tv.setPadding(0, 8, 0, 8);
		tv.setText(text);
		return tv;
	}

	private void page(int months) {
		// Works on a copy, so the Calendar object previously held as dateDisplay is not changed.
		Calendar c = (Calendar) dateDisplay.clone();
		// add() carries into the year and clamps the day. E.g. January −1 gives December of the
		// year before, and 31 March +1 gives 30 April.
		c.add(Calendar.MONTH, months);
		dateDisplay = c;
		notifyChanges();
		if (onCellItemChange != null) {
			onCellItemChange.OnCellItemChange(dateDisplay);
		}
	}

	/** Lays out the month of the display date and renders every cell again. */
	public void notifyChanges() {
		title.setText(new SimpleDateFormat("MMMM yyyy", Locale.getDefault()).format(dateDisplay.getTime()));
		Calendar day = (Calendar) dateDisplay.clone();
		day.set(Calendar.DAY_OF_MONTH, 1);
		int month = day.get(Calendar.MONTH);
		// Steps back to the grid's first column. With Sunday first and the 1st on a Wednesday (4),
		// it goes back (4−1+7)%7 = 3 days. The +7 keeps the value non-negative when the first day
		// of the week comes after the 1st's weekday.
		day.add(Calendar.DAY_OF_MONTH, -((day.get(Calendar.DAY_OF_WEEK) - day.getFirstDayOfWeek() + 7) % 7));
		for (final CheckableLayout cell : cells) {
			final CardGridItem item = new CardGridItem((Calendar) day.clone());
			// Only days of dateDisplay's own month are enabled; the leading and trailing days of
			// neighbouring months are not.
			cell.setEnabled(day.get(Calendar.MONTH) == month);
			// Cleared first so a check from the previous render does not carry over; a render
			// callback may set it again.
			cell.setChecked(false);
			// Each listener captures its own item, so a click reports the date the cell showed
			// when it was rendered.
			cell.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					if (onCellItemClick != null) {
						onCellItemClick.onCellClick(v, item);
					}
				}
			});
			if (onItemRender != null) {
				onItemRender.onRender(cell, item);
			} else {
				((TextView) cell.getChildAt(0)).setText(item.getDayOfMonth().toString());
				// An exact millisecond match works because every cell date is a clone of
				// dateDisplay moved by whole days, so it keeps dateDisplay's time of day.
				cell.setChecked(cell.isEnabled() && day.getTimeInMillis() == dateDisplay.getTimeInMillis());
			}
			day.add(Calendar.DAY_OF_MONTH, 1);
		}
	}

	public Calendar getDateDisplay() {
		// Returns the live object, not a copy.
		return dateDisplay;
	}

	public void setDateDisplay(Calendar dateDisplay) {
		this.dateDisplay = dateDisplay;
	}

	public void setOnCellItemClick(OnCellItemClick onCellItemClick) {
		this.onCellItemClick = onCellItemClick;
	}

	public void setOnCellItemChange(OnCellItemChange onCellItemChange) {
		this.onCellItemChange = onCellItemChange;
	}

	public void setOnItemRender(OnItemRender onItemRender) {
		this.onItemRender = onItemRender;
	}
}
