/*
 * A state machine driven by touch: DONE, PULL, RELEASE and REFRESHING. onInterceptTouchEvent takes
 * over a downward drag that starts at the top once it passes the touch slop. onTouchEvent then
 * shifts the first child by half the finger's distance and switches between PULL and RELEASE at a
 * 60 dp threshold. update() is the one place that moves the content and updates the arrow and tips
 * views given through setParameter.
 */
package me.imid.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.TextView;

import com.lanratra.ibraceletplus.smartwristband.R;

/**
 * ScrollView that, pulled down at its top, moves its content down and shows the header (arrow
 * and tips); let go past the threshold it calls refresh() and stays open until stopRefresh().
 */
public class PullScrollView extends ScrollView {

	public interface onRefreshListener {
		void refresh();
	}

	private static final int DONE = 0, PULL = 1, RELEASE = 2, REFRESHING = 3;

	private ImageView arrow;
	private TextView tips;
	private onRefreshListener listener;
	private int state = DONE;
	/**
	 * −1 means no pull origin, because the gesture began while the view was scrolled down.
	 */
	private float startY = -1;
	private final int threshold;
	private final int touchSlop;

	public PullScrollView(Context context, AttributeSet attrs) {
		super(context, attrs);
		// 60 dp in pixels, e.g. 180 px at density 3.
		threshold = (int) (60 * getResources().getDisplayMetrics().density);
		touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
	}

	public void setParameter(ImageView arrow, TextView tips) {
		this.arrow = arrow;
		this.tips = tips;
		update(0);
	}

	public void setOnRefreshListener(onRefreshListener listener) {
		this.listener = listener;
	}

	public void stopRefresh() {
		state = DONE;
		update(0);
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		if (ev.getActionMasked() == MotionEvent.ACTION_DOWN) {
			startY = getScrollY() == 0 ? ev.getY() : -1;
		} else if (ev.getActionMasked() == MotionEvent.ACTION_MOVE && state != REFRESHING && startY != -1
				&& getScrollY() == 0 && ev.getY() - startY > touchSlop) {
			// Taking over the move sends the rest of the gesture to onTouchEvent instead of the
			// child.
			return true;
		}
		return super.onInterceptTouchEvent(ev);
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		switch (ev.getActionMasked()) {
			case MotionEvent.ACTION_DOWN:
				startY = getScrollY() == 0 ? ev.getY() : -1;
				break;
			case MotionEvent.ACTION_MOVE:
				if (state == REFRESHING) {
					break;
				}
				// A gesture that began scrolled down starts its pull at the point where the
				// content reaches the top.
				if (startY == -1 && getScrollY() == 0) {
					startY = ev.getY();
				}
				// The content moves at half the finger's distance, e.g. a 300 px drag moves it 150
				// px.
				float pulled = (ev.getY() - startY) / 2;
				if (startY != -1 && pulled > 0 && getScrollY() == 0) {
					// With a 180 px threshold, the state becomes RELEASE once the finger is 360 px
					// below its start.
					state = pulled >= threshold ? RELEASE : PULL;
					update(pulled);
					return true;
				}
				// Dragging back above the start, or scrolling away from the top, closes the
				// header.
				if (state != DONE) {
					state = DONE;
					update(0);
				}
				break;
			case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_CANCEL:
				startY = -1;
				if (state == RELEASE) {
					// Held open at exactly the threshold until stopRefresh(); further moves are
					// ignored while refreshing.
					state = REFRESHING;
					update(threshold);
					if (listener != null) {
						listener.refresh();
					}
					return true;
				}
				// Released short of the threshold, so it snaps closed without refreshing.
				if (state == PULL) {
					state = DONE;
					update(0);
					return true;
				}
				break;
		}
		return super.onTouchEvent(ev);
	}

	private void update(float pulled) {
		if (getChildCount() > 0) {
			getChildAt(0).setTranslationY(pulled);
		}
		// Without setParameter, only the content moves.
		if (arrow == null || tips == null) {
			return;
		}
		int visibility = state == DONE ? View.GONE : View.VISIBLE;
		arrow.setVisibility(state == REFRESHING ? View.GONE : visibility);
		// The arrow flips to show that letting go will refresh.
		arrow.setRotation(state == RELEASE ? 180 : 0);
		tips.setVisibility(visibility);
		tips.setText(state == RELEASE ? R.string.pull_scroll_release
				: state == REFRESHING ? R.string.pull_scroll_refreshing : R.string.pull_scroll_pull);
	}
}
