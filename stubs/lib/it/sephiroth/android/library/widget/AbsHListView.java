// Stand-in for it.sephiroth's HListView library (AbsHListView): lays out, scrolls and flings the adapter's views left to right, written from the app's calls.
package it.sephiroth.android.library.widget;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.util.SparseArray;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.OverScroller;

import java.util.ArrayList;

/**
 * The library's AbsHListView extends AdapterView, so it also offers getAdapter, item click
 * listeners and selection state. This stub extends ViewGroup and offers only setAdapter,
 * setOnScrollListener, setSelection and the first and last visible position getters.
 */
public abstract class AbsHListView extends ViewGroup {

	public interface OnScrollListener {
		int SCROLL_STATE_IDLE = 0;
		int SCROLL_STATE_TOUCH_SCROLL = 1;
		int SCROLL_STATE_FLING = 2;

		void onScrollStateChanged(AbsHListView view, int scrollState);

		void onScroll(AbsHListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount);
	}

	private ListAdapter mAdapter;
	private OnScrollListener mOnScrollListener;
	private int mScrollState = OnScrollListener.SCROLL_STATE_IDLE;
	// the first shown position and the left edge of its view (0 or less)
	private int mFirstPosition;
	private int mFirstLeft;
	// the position setSelection asked for, shown at the next layout (-1: none)
	private int mPendingPosition = -1;
	private final SparseArray<ArrayList<View>> mScrap = new SparseArray<ArrayList<View>>();

	private final OverScroller mScroller;
	private VelocityTracker mVelocityTracker;
	private final int mTouchSlop, mMinFling, mMaxFling;
	private float mDownX, mLastX;
	private boolean mDragging;
	private int mLastFlingX;

	private final DataSetObserver mObserver = new DataSetObserver() {
		@Override
		public void onChanged() {
			requestLayout();
		}

		@Override
		public void onInvalidated() {
			requestLayout();
		}
	};

	private final Runnable mFlingRunnable = new Runnable() {
		@Override
		public void run() {
			if (!mScroller.computeScrollOffset()) {
				setScrollState(OnScrollListener.SCROLL_STATE_IDLE);
				return;
			}
			int x = mScroller.getCurrX();
			boolean moved = trackMotion(x - mLastFlingX);
			mLastFlingX = x;
			if (moved && !mScroller.isFinished()) {
				postOnAnimation(this);
			} else {
				mScroller.abortAnimation();
				setScrollState(OnScrollListener.SCROLL_STATE_IDLE);
			}
		}
	};

	public AbsHListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		mScroller = new OverScroller(context);
		ViewConfiguration vc = ViewConfiguration.get(context);
		mTouchSlop = vc.getScaledTouchSlop();
		mMinFling = vc.getScaledMinimumFlingVelocity();
		mMaxFling = vc.getScaledMaximumFlingVelocity();
	}

	public void setAdapter(ListAdapter adapter) {
		if (mAdapter != null) {
			mAdapter.unregisterDataSetObserver(mObserver);
		}
		mAdapter = adapter;
		if (mAdapter != null) {
			mAdapter.registerDataSetObserver(mObserver);
		}
		mScrap.clear();
		removeAllViewsInLayout();
		mFirstPosition = 0;
		mFirstLeft = 0;
		mPendingPosition = -1;
		requestLayout();
	}

	public void setOnScrollListener(OnScrollListener l) {
		mOnScrollListener = l;
	}

	/**
	 * Shows the given position at the left edge (as far as the data reaches to the right) from the
	 * next layout on; until then the visible positions stay those of the last layout.
	 */
	public void setSelection(int position) {
		mPendingPosition = Math.max(position, 0);
		requestLayout();
	}

	public int getFirstVisiblePosition() {
		return mFirstPosition;
	}

	public int getLastVisiblePosition() {
		return mFirstPosition + getChildCount() - 1;
	}

	@Override
	protected LayoutParams generateDefaultLayoutParams() {
		return new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int width = MeasureSpec.getSize(widthMeasureSpec);
		int height = MeasureSpec.getSize(heightMeasureSpec);
		if (MeasureSpec.getMode(heightMeasureSpec) != MeasureSpec.EXACTLY && mAdapter != null
				&& mAdapter.getCount() > 0) {
			View child = mAdapter.getView(0, null, this);
			LayoutParams lp = child.getLayoutParams();
			child.measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED),
					lp != null && lp.height > 0 ? MeasureSpec.makeMeasureSpec(lp.height, MeasureSpec.EXACTLY)
							: MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
			height = MeasureSpec.getMode(heightMeasureSpec) == MeasureSpec.AT_MOST
					? Math.min(height, child.getMeasuredHeight()) : child.getMeasuredHeight();
		}
		setMeasuredDimension(width, height);
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		fill();
	}

	/** Takes the views of the positions that cover the width from the adapter and lays them out. */
	private void fill() {
		for (int i = 0; i < getChildCount(); i++) {
			recycle(getChildAt(i), mFirstPosition + i);
		}
		removeAllViewsInLayout();
		if (mPendingPosition >= 0) {
			mFirstPosition = mPendingPosition;
			mFirstLeft = 0;
			mPendingPosition = -1;
		}
		int count = mAdapter == null ? 0 : mAdapter.getCount();
		int width = getWidth();
		if (count == 0 || width == 0) {
			mFirstPosition = 0;
			mFirstLeft = 0;
			return;
		}
		int pos = Math.min(mFirstPosition, count - 1);
		int left = mFirstLeft;
		int x = left;
		for (int p = pos; p < count && x < width; p++) {
			x += obtain(p, -1).getMeasuredWidth();
		}
		// the data ends before the right edge: move it right
		if (x < width) {
			left += width - x;
		}
		while (left > 0 && pos > 0) {
			pos--;
			left -= obtain(pos, 0).getMeasuredWidth();
		}
		if (left > 0) {
			left = 0;
		}
		while (getChildCount() > 1 && left + getChildAt(0).getMeasuredWidth() <= 0) {
			View gone = getChildAt(0);
			left += gone.getMeasuredWidth();
			removeViewsInLayout(0, 1);
			recycle(gone, pos);
			pos++;
		}
		x = left;
		for (int i = 0; i < getChildCount(); i++) {
			View child = getChildAt(i);
			child.layout(x, 0, x + child.getMeasuredWidth(), child.getMeasuredHeight());
			x += child.getMeasuredWidth();
		}
		mFirstPosition = pos;
		mFirstLeft = left;
		if (mOnScrollListener != null) {
			mOnScrollListener.onScroll(this, mFirstPosition, getChildCount(), count);
		}
	}

	private View obtain(int position, int index) {
		View scrap = null;
		int type = mAdapter.getItemViewType(position);
		ArrayList<View> list = type >= 0 ? mScrap.get(type) : null;
		if (list != null && !list.isEmpty()) {
			scrap = list.remove(list.size() - 1);
		}
		View child = mAdapter.getView(position, scrap, this);
		LayoutParams lp = child.getLayoutParams();
		if (lp == null) {
			lp = generateDefaultLayoutParams();
		}
		addViewInLayout(child, index, lp, true);
		int height = getHeight();
		child.measure(lp.width >= 0 ? MeasureSpec.makeMeasureSpec(lp.width, MeasureSpec.EXACTLY)
						: MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED),
				lp.height >= 0 ? MeasureSpec.makeMeasureSpec(lp.height, MeasureSpec.EXACTLY)
						: MeasureSpec.makeMeasureSpec(height, lp.height == LayoutParams.MATCH_PARENT
								? MeasureSpec.EXACTLY : MeasureSpec.AT_MOST));
		return child;
	}

	private void recycle(View child, int position) {
		if (mAdapter == null || position >= mAdapter.getCount()) {
			return;
		}
		int type = mAdapter.getItemViewType(position);
		if (type < 0) {
			return;
		}
		ArrayList<View> list = mScrap.get(type);
		if (list == null) {
			list = new ArrayList<View>();
			mScrap.put(type, list);
		}
		list.add(child);
	}

	/** Moves the content left by dx pixels (right when negative); false when it could not move. */
	private boolean trackMotion(int dx) {
		int oldPosition = mFirstPosition, oldLeft = mFirstLeft;
		mFirstLeft -= dx;
		fill();
		invalidate();
		return oldPosition != mFirstPosition || oldLeft != mFirstLeft;
	}

	private void setScrollState(int state) {
		if (state != mScrollState) {
			mScrollState = state;
			if (mOnScrollListener != null) {
				mOnScrollListener.onScrollStateChanged(this, state);
			}
		}
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		switch (ev.getActionMasked()) {
			case MotionEvent.ACTION_DOWN:
				mDownX = mLastX = ev.getX();
				mDragging = !mScroller.isFinished();
				break;
			case MotionEvent.ACTION_MOVE:
				if (Math.abs(ev.getX() - mDownX) > mTouchSlop) {
					mDragging = true;
				}
				break;
			case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_CANCEL:
				mDragging = false;
				break;
		}
		return mDragging;
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		if (mVelocityTracker == null) {
			mVelocityTracker = VelocityTracker.obtain();
		}
		mVelocityTracker.addMovement(ev);
		switch (ev.getActionMasked()) {
			case MotionEvent.ACTION_DOWN:
				mScroller.abortAnimation();
				removeCallbacks(mFlingRunnable);
				mDownX = mLastX = ev.getX();
				break;
			case MotionEvent.ACTION_MOVE:
				if (!mDragging && Math.abs(ev.getX() - mDownX) > mTouchSlop) {
					mDragging = true;
				}
				if (mDragging) {
					if (getParent() != null) {
						getParent().requestDisallowInterceptTouchEvent(true);
					}
					setScrollState(OnScrollListener.SCROLL_STATE_TOUCH_SCROLL);
					trackMotion((int) (mLastX - ev.getX()));
					mLastX = ev.getX();
				}
				break;
			case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_CANCEL:
				mVelocityTracker.computeCurrentVelocity(1000, mMaxFling);
				int velocity = (int) mVelocityTracker.getXVelocity();
				mVelocityTracker.recycle();
				mVelocityTracker = null;
				if (mDragging && ev.getActionMasked() == MotionEvent.ACTION_UP && Math.abs(velocity) > mMinFling) {
					mLastFlingX = 0;
					mScroller.fling(0, 0, -velocity, 0, Integer.MIN_VALUE, Integer.MAX_VALUE, 0, 0);
					setScrollState(OnScrollListener.SCROLL_STATE_FLING);
					postOnAnimation(mFlingRunnable);
				} else if (mDragging) {
					setScrollState(OnScrollListener.SCROLL_STATE_IDLE);
				}
				mDragging = false;
				break;
		}
		return true;
	}
}
