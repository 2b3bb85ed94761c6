package com.lanratra.ibraceletplus.smartwristband.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import com.lanratra.ibraceletplus.smartwristband.R;

/**
 * Heart history bar from 0 up to the day's max; draws the min-max range as a rounded bar from its
 * top down lineHeight pixels, leaving the part below (up to the min) empty.
 */
public class HeartItemMaxView extends View {

	/**
	 * Visible height in pixels of the max bar. Values taller than the view are cut to the view
	 * height.
	 */
	private int lineHeight;
	private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

	public HeartItemMaxView(Context context, AttributeSet attrs) {
		super(context, attrs);
		paint.setColor(context.getResources().getColor(R.color.white));
	}

	public void setLineHeight(int px) {
		lineHeight = px;
		invalidate();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		float radius = getWidth() / 2f;
		// A radius of half the width gives round ends, e.g. 12 px wide gives radius 6. With
		// lineHeight 0 the rectangle is empty.
		canvas.drawRoundRect(new RectF(0, 0, getWidth(), Math.min(lineHeight, getHeight())), radius, radius, paint);
	}
}
