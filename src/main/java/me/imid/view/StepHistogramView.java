package me.imid.view;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import com.lanratra.ibraceletplus.smartwristband.R;

/**
 * Bars of one day: 24 hours or 96 quarter-hours, scaled to max (taller values are clamped) and
 * grown over one second. The host sets a touch x (-1 for none) and redraws; each draw tells the
 * listener the touched bar (value, index, times[index], steps[index]) or index -1.
 */
public class StepHistogramView extends View {

	public interface OnSlidingListener {
		void SlidingDisOver(float value, int index, int a, int b);
	}

	private float[] values;
	private float max;
	private int[] times, steps;
	private float progress = 1;
	private float touchPos = -1;
	private OnSlidingListener onSlidingListener;
	private final Paint barPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Paint touchPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Paint linePaint = new Paint();
	private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final float paddingX, paddingTop, paddingBottom;
	private ValueAnimator animator;

	public StepHistogramView(Context context, AttributeSet attrs) {
		super(context, attrs);
		float density = getResources().getDisplayMetrics().density;
		paddingX = 20 * density;
		paddingTop = 20 * density;
		paddingBottom = 20 * density;
		touchPaint.setColor(getResources().getColor(R.color.StepHistogramView_touch));
		linePaint.setColor(getResources().getColor(R.color.StepHistogramViewLineColor2));
		linePaint.setStrokeWidth(density);
		textPaint.setColor(getResources().getColor(R.color.main_gray));
		textPaint.setTextSize(10 * getResources().getDisplayMetrics().scaledDensity);
		textPaint.setTextAlign(Paint.Align.CENTER);
	}

	/**
	 * mode 1: hourly steps, 2: hourly calories of the home card, 3: quarter-hour sport calories;
	 * the mode changes nothing in the drawing. times and steps may be null.
	 */
	public void start(float[] values, float max, int mode, int colorResId, int[] times, int[] steps) {
		this.values = values;
		this.max = max;
		this.times = times;
		this.steps = steps;
		barPaint.setColor(getResources().getColor(colorResId));
		// Cancels the running animation, so two animators do not both drive progress.
		if (animator != null) {
			animator.cancel();
		}
		animator = ValueAnimator.ofFloat(0, 1).setDuration(1000);
		animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
			@Override
			public void onAnimationUpdate(ValueAnimator animation) {
				progress = (Float) animation.getAnimatedValue();
				invalidate();
			}
		});
		animator.start();
	}

	/**
	 * Does not invalidate; the host must redraw to apply the new position.
	 */
	public void setTouchPos(float x) {
		touchPos = x;
	}

	public void setOnSlidingListener(OnSlidingListener listener) {
		onSlidingListener = listener;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		float left = paddingX, right = getWidth() - paddingX;
		float top = paddingTop, bottom = getHeight() - paddingBottom;
		canvas.drawLine(left, bottom, right, bottom, linePaint);
		// The baseline is drawn even when there is no data.
		if (values == null || values.length == 0) {
			return;
		}
		int n = values.length;
		float slot = (right - left) / n;
		// 24 values give 1 slot per hour; 96 give 4. Fewer than 24 values count as 1 per hour.
		int perHour = Math.max(1, n / 24);
		// hour labels every 6 hours, at the slot boundaries
		for (int i = 0; i <= n; i += 6 * perHour) {
			// i runs up to n inclusive, so the last label, 24:00, sits on the right edge. With n =
			// 96, labels fall at i = 0, 24, 48, 72 and 96.
			canvas.drawText(String.format("%02d:00", i / perHour), left + slot * i, getHeight() - paddingBottom / 3, textPaint);
		}
		int touched = -1;
		if (touchPos != -1) {
			// Clamped, so a touch in the padding picks the first or last bar.
			touched = Math.max(0, Math.min(n - 1, (int) ((touchPos - left) / slot)));
		}
		for (int i = 0; i < n; i++) {
			// A max of 0 or less draws flat bars. Values above max stop at full height. progress
			// grows the bars from 0 to 1.
			float fraction = max > 0 ? Math.min(values[i] / max, 1) * progress : 0;
			// Each bar fills the middle 60% of its slot.
			float x = left + slot * i + slot * 0.2f;
			canvas.drawRect(x, bottom - (bottom - top) * fraction, x + slot * 0.6f, bottom, i == touched ? touchPaint : barPaint);
		}
		if (onSlidingListener != null) {
			if (touched != -1) {
				// times and steps, when not null, must be at least as long as values.
				onSlidingListener.SlidingDisOver(values[touched], touched, times != null ? times[touched] : 0,
						steps != null ? steps[touched] : 0);
			} else {
				// Sent on every draw without a touch, including each animation frame.
				onSlidingListener.SlidingDisOver(0, -1, 0, 0);
			}
		}
	}
}
