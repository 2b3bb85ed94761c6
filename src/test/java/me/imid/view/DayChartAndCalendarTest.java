package me.imid.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;


import com.lanratra.ibraceletplus.smartwristband.R;
import com.wt.calendarcard.CalendarCard;
import com.wt.calendarcard.CardGridItem;
import com.wt.calendarcard.CheckableLayout;
import com.wt.calendarcard.OnCellItemChange;
import com.wt.calendarcard.OnCellItemClick;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
public class DayChartAndCalendarTest {

	private final Context context = RuntimeEnvironment.getApplication();

	private static void draw(View view, int width, int height) {
		view.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
		view.layout(0, 0, width, height);
		view.draw(new Canvas(Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)));
	}

	/** The sport history readout: the bar under the finger reports its kcal, minutes and steps. */
	@Test
	public void histogramReportsTheQuarterHourUnderTheTouchAndNoneAfterRelease() {
		StepHistogramView view = new StepHistogramView(context, null);
		float[] kcal = new float[96];
		int[] minutes = new int[96];
		int[] steps = new int[96];
		kcal[55] = 12.5f;
		minutes[55] = 9;
		steps[55] = 1200;
		steps[95] = 7;
		final List<float[]> heard = new ArrayList<float[]>();
		view.setOnSlidingListener(new StepHistogramView.OnSlidingListener() {
			@Override
			public void SlidingDisOver(float value, int index, int a, int b) {
				heard.add(new float[] { value, index, a, b });
			}
		});
		view.start(kcal, 10f, 3, R.color.StepHistogramView, minutes, steps);
		int pad = Math.round(20 * context.getResources().getDisplayMetrics().density);
		// 96 slots of 10 px between the paddings; 13:45-14:00 is slot 55
		view.setTouchPos(pad + 555);
		draw(view, 2 * pad + 960, 300);
		view.setTouchPos(pad + 2000);
		draw(view, 2 * pad + 960, 300);
		view.setTouchPos(-1);
		draw(view, 2 * pad + 960, 300);

		assertEquals(3, heard.size());
		assertEquals("[12.5, 55.0, 9.0, 1200.0]", java.util.Arrays.toString(heard.get(0)));
		assertEquals("[0.0, 95.0, 0.0, 7.0]", java.util.Arrays.toString(heard.get(1)));
		assertEquals(-1f, heard.get(2)[1], 0);
	}

	private static CheckableLayout cell(CalendarCard card, int i) {
		return (CheckableLayout) ((ViewGroup) card.getChildAt(2 + i / 7)).getChildAt(i % 7);
	}

	/** The reminder calendar: weeks start on the locale's first day, other months' days are off. */
	@Test
	public void calendarLaysOutTheMonthAndPagesToTheNext() {
		CalendarCard card = new CalendarCard(context, null);
		Calendar display = Calendar.getInstance(Locale.US);
		display.set(2024, Calendar.FEBRUARY, 10, 9, 30);
		card.setDateDisplay(display);
		card.notifyChanges();
		final List<Calendar> heard = new ArrayList<Calendar>();
		card.setOnCellItemClick(new OnCellItemClick() {
			@Override
			public void onCellClick(View v, CardGridItem item) {
				heard.add(item.getDate());
			}
		});
		card.setOnCellItemChange(new OnCellItemChange() {
			@Override
			public void OnCellItemChange(Calendar calendar) {
				heard.add(calendar);
			}
		});

		// 1 February 2024 is a Thursday: Sunday 28 January opens the grid
		assertFalse(cell(card, 3).isEnabled());
		assertTrue(cell(card, 4).isEnabled());
		assertTrue(cell(card, 32).isEnabled());
		assertFalse(cell(card, 33).isEnabled());
		assertTrue(cell(card, 13).isChecked());
		cell(card, 13).performClick();
		assertEquals(display.getTimeInMillis(), heard.get(0).getTimeInMillis());

		((ViewGroup) card.getChildAt(0)).getChildAt(2).performClick();
		assertEquals(Calendar.MARCH, heard.get(1).get(Calendar.MONTH));
		assertEquals(10, heard.get(1).get(Calendar.DAY_OF_MONTH));
		// 1 March 2024 is a Friday
		assertFalse(cell(card, 4).isEnabled());
		assertTrue(cell(card, 5).isEnabled());
		assertTrue(cell(card, 14).isChecked());
	}
}
