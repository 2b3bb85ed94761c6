/*
 * Works out, for each day on a month calendar card, which phase of the cycle it falls in and
 * paints that cell. onCreate reads the phase, period length, cycle length and the two dates from
 * running data, and only then installs a renderer that calls dayColor for each cell, because
 * dayColor depends on those fields. Outside pregnancy, a day's place in the cycle is its whole-day
 * distance from the period start, taken modulo the cycle length.
 */
package com.lanratra.ibraceletplus.smartwristband.newui;

import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import com.lanratra.ibraceletplus.smartwristband.BaseActivity;
import com.lanratra.ibraceletplus.smartwristband.IBraceletplusSQLiteHelper;
import com.lanratra.ibraceletplus.smartwristband.R;
import com.wt.calendarcard.CalendarCard;
import com.wt.calendarcard.CardGridItem;
import com.wt.calendarcard.CheckableLayout;
import com.wt.calendarcard.OnItemRender;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * The cycle calendar the home screen's female strip opens: each day of the month coloured as
 * the strip counts it from the female reminder settings (period, fertile or safe day), or the
 * due date in pregnancy (state 3).
 */
public class FemaleReminderCalendarActivity extends BaseActivity {

	/**
	 * Milliseconds in a day (86,400,000); this fits in an int before it is widened to long.
	 */
	private static final long DAY = 1000 * 60 * 60 * 24;
	/**
	 * Indexed by state minus 1, so state 1 to 4 picks entries 0 to 3.
	 */
	private static final int[] STATES = { R.string.female_reminder_menstruation, R.string.female_reminder_pregnant,
			R.string.female_reminder_pregnancy, R.string.female_reminder_mummy };

	/**
	 * Phase 1 to 4, period length in days and cycle length in days; the stored values must be
	 * decimal integers or parseInt throws.
	 */
	private int state, len, period;
	private Date menstruationStart, dueDate;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_female_reminder_calendar);
		findViewById(R.id.llBack).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});

		state = Integer.parseInt(IBraceletplusSQLiteHelper.getRunningData(null, "female_reminder_State", String.valueOf(1)));
		len = Integer.parseInt(IBraceletplusSQLiteHelper.getRunningData(null, "female_reminder_menstruation_length", "2"));
		period = Integer.parseInt(IBraceletplusSQLiteHelper.getRunningData(null, "female_reminder_menstruation_period", "30"));
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
		try {
			// Both dates are stored as yyyy-MM-dd, the format the setting screens write.
			menstruationStart = sdf.parse(IBraceletplusSQLiteHelper.getRunningData(null, "female_reminder_menstruation_start", "2017-11-06"));
			dueDate = sdf.parse(IBraceletplusSQLiteHelper.getRunningData(null, "female_reminder_due_date_start", "2017-11-06"));
		} catch (ParseException e) {
			// If either date fails to parse, both fall back to the current moment.
			menstruationStart = dueDate = new Date();
		}
		// Any other stored state leaves the layout's default label.
		if (state >= 1 && state <= 4)
			((TextView) findViewById(R.id.tvState)).setText(STATES[state - 1]);

		CalendarCard calendarCard = (CalendarCard) findViewById(R.id.calendarCard);
		calendarCard.setOnItemRender(new OnItemRender() {
			@Override
			public void onRender(CheckableLayout cell, CardGridItem item) {
				TextView tv = (TextView) cell.getChildAt(0);
				tv.setText(item.getDayOfMonth().toString());
				tv.setTextColor(cell.isEnabled() ? Color.BLACK : Color.GRAY);
				int color = dayColor(item.getDate().getTime());
				cell.setBackgroundColor(cell.isEnabled() && color != 0 ? getResources().getColor(color) : Color.TRANSPARENT);
			}
		});
		// Called after the renderer is set, so the grid is drawn with it.
		calendarCard.notifyChanges();
	}

	/** The colour of a day, 0 for none; the windows are those of the home screen's strip. */
	private int dayColor(Date date) {
		// In pregnancy, only the day whose whole-day distance from the due date is 0 is coloured;
		// every other day returns 0 and shows transparent.
		if (state == 3)
			return (int) Math.floor((date.getTime() - dueDate.getTime()) / (double) DAY) == 0 ? R.color.female_calendar_due : 0;
		int svd = (int) Math.floor((date.getTime() - menstruationStart.getTime()) / (double) DAY) % period;
		if (svd < 0)
			svd += period;
		// Fertile window runs from period minus 19 to period minus 10. With period 30 that is
		// cycle days 11 to 20, so 2017-11-20 (day 14) is fertile.
		int ovulationstart = period - 19;
		int ovulationend = period - 10;
		// Checked before the period days, so where both windows overlap the day is fertile. For
		// example, period 20 gives a window of 1 to 10, which overlaps a long period.
		if (ovulationstart <= svd && svd <= ovulationend)
			return R.color.female_calendar_ovulation;
		// Cycle days 0 to len minus 1 are period days; with len 2, 2017-12-07 (day 31 % 30 = 1) is
		// one.
		if (svd < len)
			return R.color.female_calendar_menstruation;
		return R.color.female_calendar_safe;
	}
}
