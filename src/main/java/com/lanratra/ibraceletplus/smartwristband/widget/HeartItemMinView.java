package com.lanratra.ibraceletplus.smartwristband.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import com.lanratra.ibraceletplus.smartwristband.R;

/**
 * Heart history bar from 0 up to the day's min, laid over the bottom of the max bar; it draws
 * that stretch faintly, so the bar runs from 0 to the max with the min-max range standing out.
 */
public class HeartItemMinView extends View {

	private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

	public HeartItemMinView(Context context, AttributeSet attrs) {
		super(context, attrs);
		paint.setColor(context.getResources().getColor(R.color.white50));
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		float radius = getWidth() / 2f;
		// Fills the whole view with round ends, matching the max bar. The view's own height sets
		// the min stretch.
		canvas.drawRoundRect(new RectF(0, 0, getWidth(), getHeight()), radius, radius, paint);
	}
}
