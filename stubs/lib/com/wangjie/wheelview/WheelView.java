// Stand-in for com.wangjie's WheelView library (WheelView): a vertical wheel of strings that snaps to one, written from the app's calls.
package com.wangjie.wheelview;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.OverScroller;

import java.util.ArrayList;
import java.util.List;

/**
 * The library's WheelView is a ScrollView that holds one TextView per item and takes its number of
 * padding rows from setOffset. This stub extends a plain View and draws the strings itself. It has
 * no setOffset, and its measured height holds two rows above and two below the selection, so no
 * ScrollView method can be called on it.
 */
public class WheelView extends View {

	public static class OnWheelViewListener {
		public void onSelected(int selectedIndex, String item) {
		}
	}

	// rows shown above and below the selected one
	private static final int OFFSET = 2;

	private final List<String> items = new ArrayList<String>();
	private int selectedIndex;
	// scroll position in pixels: selectedIndex * itemHeight once the wheel rests
	private float offsetY;
	private final int itemHeight;
	private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Paint linePaint = new Paint();
	private final OverScroller scroller;
	private VelocityTracker velocityTracker;
	private final int minFling, maxFling;
	private float lastY;
	private OnWheelViewListener onWheelViewListener;

	private final Runnable scrollRunnable = new Runnable() {
		@Override
		public void run() {
			if (scroller.computeScrollOffset()) {
				offsetY = scroller.getCurrY();
				invalidate();
				postOnAnimation(this);
			} else {
				settle();
			}
		}
	};

	public WheelView(Context context, AttributeSet attrs) {
		super(context, attrs);
		itemHeight = ABTextUtil.dip2px(context, 40);
		textPaint.setTextSize(18 * context.getResources().getDisplayMetrics().scaledDensity);
		textPaint.setTextAlign(Paint.Align.CENTER);
		linePaint.setColor(0xffbdbdbd);
		linePaint.setStrokeWidth(ABTextUtil.dip2px(context, 1));
		scroller = new OverScroller(context);
		ViewConfiguration vc = ViewConfiguration.get(context);
		minFling = vc.getScaledMinimumFlingVelocity();
		maxFling = vc.getScaledMaximumFlingVelocity();
	}

	public void setItems(List<String> list) {
		items.clear();
		items.addAll(list);
		setSeletion(selectedIndex);
		requestLayout();
	}

	public void setSeletion(int position) {
		scroller.forceFinished(true);
		selectedIndex = Math.max(0, Math.min(position, items.size() - 1));
		offsetY = selectedIndex * itemHeight;
		invalidate();
	}

	public int getSeletedIndex() {
		return selectedIndex;
	}

	public String getSeletedItem() {
		return items.isEmpty() ? null : items.get(selectedIndex);
	}

	public void setOnWheelViewListener(OnWheelViewListener listener) {
		onWheelViewListener = listener;
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		float widest = 0;
		for (String item : items) {
			widest = Math.max(widest, textPaint.measureText(item));
		}
		setMeasuredDimension(resolveSize((int) widest + 2 * itemHeight, widthMeasureSpec),
				resolveSize(itemHeight * (2 * OFFSET + 1), heightMeasureSpec));
	}

	@Override
	protected void onDraw(Canvas canvas) {
		float cy = getHeight() / 2f;
		float cx = getWidth() / 2f;
		canvas.drawLine(0, cy - itemHeight / 2f, getWidth(), cy - itemHeight / 2f, linePaint);
		canvas.drawLine(0, cy + itemHeight / 2f, getWidth(), cy + itemHeight / 2f, linePaint);
		int centre = Math.round(offsetY / itemHeight);
		Paint.FontMetrics fm = textPaint.getFontMetrics();
		for (int i = Math.max(0, centre - OFFSET - 1); i <= Math.min(items.size() - 1, centre + OFFSET + 1); i++) {
			float y = cy + i * itemHeight - offsetY;
			textPaint.setColor(i == centre ? 0xff212121 : 0xff9e9e9e);
			canvas.drawText(items.get(i), cx, y - (fm.ascent + fm.descent) / 2, textPaint);
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (items.isEmpty()) {
			return false;
		}
		if (velocityTracker == null) {
			velocityTracker = VelocityTracker.obtain();
		}
		velocityTracker.addMovement(event);
		int max = (items.size() - 1) * itemHeight;
		switch (event.getActionMasked()) {
			case MotionEvent.ACTION_DOWN:
				scroller.forceFinished(true);
				removeCallbacks(scrollRunnable);
				lastY = event.getY();
				if (getParent() != null) {
					getParent().requestDisallowInterceptTouchEvent(true);
				}
				break;
			case MotionEvent.ACTION_MOVE:
				offsetY = Math.max(0, Math.min(max, offsetY + lastY - event.getY()));
				lastY = event.getY();
				invalidate();
				break;
			case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_CANCEL:
				velocityTracker.computeCurrentVelocity(1000, maxFling);
				int velocity = (int) velocityTracker.getYVelocity();
				velocityTracker.recycle();
				velocityTracker = null;
				if (Math.abs(velocity) > minFling) {
					scroller.fling(0, (int) offsetY, 0, -velocity, 0, 0, 0, max);
					postOnAnimation(scrollRunnable);
				} else {
					settle();
				}
				break;
		}
		return true;
	}

	/** Snaps to the nearest row, then reports it when it is a new selection. */
	private void settle() {
		int index = Math.round(offsetY / itemHeight);
		int target = index * itemHeight;
		if (target != (int) offsetY) {
			scroller.startScroll(0, (int) offsetY, 0, target - (int) offsetY, 200);
			postOnAnimation(scrollRunnable);
			return;
		}
		offsetY = target;
		invalidate();
		if (index != selectedIndex) {
			selectedIndex = index;
			if (onWheelViewListener != null) {
				onWheelViewListener.onSelected(index, items.get(index));
			}
		}
	}
}
