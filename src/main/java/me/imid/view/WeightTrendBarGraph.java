/*
 * Draws a horizontally scrollable weight trend: each Bar becomes a point on a smoothed white curve
 * with a gradient fill beneath it. The newest bar sits at the right and older ones run leftward,
 * with heights scaled between minValue and maxValue. onTouchEvent turns drags into an offset.
 * Release snaps that offset to whole bar widths, and HeartAnimation eases away the remainder
 * through the shared fields dis, x, ani_offset and animationProgress. Drawing reports the bar at
 * the horizontal centre to OnBarClickedListener when the view is first drawn or after a release,
 * and setBars must run first because it builds the paints and sets the bar count.
 */
package me.imid.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.Shader;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.Transformation;

import com.lanratra.ibraceletplus.smartwristband.bean.Bar;
import com.lanratra.ibraceletplus.smartwristband.bean.OnTrendItemClickListener;

import java.util.ArrayList;

public class WeightTrendBarGraph extends View {
	private ArrayList<Bar> mBars = new ArrayList<Bar>();
	private Paint mPaint = new Paint();
	private Paint whilepaint;
	private Paint linePaint;
	private Paint circlePaint;
	
	
	private OnBarClickedListener mListener;
	private Rect mRectangle = null;
	private boolean mShowAxis = true;
	private int mIndexSelected = -1;

	
	private Context mContext = null;
	/**
	 * Number of bars that fit across the width; onDraw divides the width by it to get barWidth.
	 */
	private int mItemCnt;
	
	private float maxValue = 180;
	private float minValue = 100;
	private float goalValue = 100;
	
	/**
	 * Drag distance of the current gesture, measured from x1; it is added to dis only when the
	 * finger lifts.
	 */
	private float x = 0;
	private float x1 = 0;
	private float x2 = 0;
	
	/**
	 * Committed scroll offset in pixels; a positive value moves the bars to the right.
	 */
	private float dis = 0;
	
	private boolean isAddPoint = true;
	private float minleft = 0;
	private ArrayList<Bar> displayBars;
	private ArrayList<Point>dataBars;
	
	private Rect gloabRect = new Rect();
	private int []position = new int[2];
	
	private boolean isfirst = true;
	
	private String TAG = getClass().getSimpleName();
	
	private Path path = new Path();
	
	private boolean isStepsTouch = false;

	private boolean bShowMash = false;
	
	/**
	 * Leftover pixels between the raw release position and the snapped one; onDraw subtracts
	 * ani_offset times animationProgress, so the curve slides from one to the other.
	 */
	private float ani_offset = 0;
	/**
	 * Runs from 0 to 1 while HeartAnimation plays and returns to 0 when the animation ends or a
	 * new touch starts.
	 */
	private float animationProgress = 0;
	
	
	private OnTrendItemClickListener onTrendItemClickListener;
	
	public void setOnItemClickListener(OnTrendItemClickListener onItemClickListener) {
		this.onTrendItemClickListener = onItemClickListener;
	}
	
	
	/**
	 * With dis at 0, bar 0 spans the last barWidth pixels before the right edge.
	 */
	public void reset() {
		this.x = 0;
		this.x1 = 0;
		this.x2 = 0;
		this.dis = 0;
		
		invalidate();
		
	}
	
	public WeightTrendBarGraph(Context context) {
		super(context);
		mContext = context;
	}
	
	private float barWidth = 100f;
	
	
	public WeightTrendBarGraph(Context context, AttributeSet attrs) {
		super(context, attrs);
		mContext = context;
		
		
		ani = new HeartAnimation();
		
		//动画持续时间为400毫秒
		ani.setDuration(400);
		
		ani.setAnimationListener(new Animation.AnimationListener() {
			
			@Override
			public void onAnimationStart(Animation animation) {
				
			}
			
			@Override
			public void onAnimationRepeat(Animation animation) {
				
			}
			
			@Override
			public void onAnimationEnd(Animation animation) {
				// Moves the animated remainder into dis so the resting position equals the snapped
				// one once ani_offset is cleared.
				dis = dis - ani_offset;
				ani_offset = 0;
				animationProgress = 0f;
			}
		});
		
	}
	
	/**
	 * The caller's list is kept as is and is not copied; index 0 is drawn rightmost.
	 */
	public void setBars(ArrayList<Bar> list, int mShown, float maxValue, float minValue, 
			float goalValue, boolean isFirst) {
		this.maxValue = maxValue;
		
		mBars = list;
		mItemCnt = mShown ;
		this.minValue = minValue;
		this.goalValue = goalValue;
		// Lowers the floor to the goal so that a goal value can never fall below the scale.
		if(goalValue <= minValue) {
			this.minValue = goalValue;
		}
		
		this.isfirst = isFirst;
		
		whilepaint = new Paint();
		whilepaint.setStyle(Paint.Style.STROKE);
		whilepaint.setAntiAlias(true);
		whilepaint.setColor(Color.parseColor("#FFFFFF"));
		whilepaint.setTextSize(14);
		whilepaint.setStrokeWidth(5);
		
		circlePaint = new Paint();
		circlePaint.setStyle(Paint.Style.FILL);
		circlePaint.setAntiAlias(true);
		circlePaint.setColor(Color.parseColor("#FFFFFF"));
		circlePaint.setTextSize(14);
		circlePaint.setStrokeWidth(5);
		
		linePaint = new Paint();
		this.postInvalidate();
	}
	
	/**
	 * Rounds to the nearest pixel, for example 10dp at density 2.75 gives (int)(27.5 + 0.5) = 28.
	 */
	private int dp2px(int dp) {
		float scale = getContext().getResources().getDisplayMetrics().density;
		return (int) (dp * scale + 0.5f);
	}

	private int sp2px(int sp) {
		float fontScale = getContext().getResources().getDisplayMetrics().scaledDensity;
		return (int) (sp * fontScale + 0.5f);
	}
	
	private HeartAnimation ani;
	
	@Override
	public void onDraw(Canvas canvas) {
		try {

			final float dFactor1 = mContext.getResources().getDisplayMetrics().density;
			final float dFactor2 = mContext.getResources().getDisplayMetrics().density;
			final float dFactor3 = mContext.getResources().getDisplayMetrics().density;
			final float dFactor4 = mContext.getResources().getDisplayMetrics().density;
			final float topLabelMargin = mContext.getResources().getDisplayMetrics().density * 5;
			final float verLabelOffset = mContext.getResources().getDisplayMetrics().density * 5;
			final float horLabelOffset = mContext.getResources().getDisplayMetrics().density * 0;
			
			if (mShowAxis) {
				
				mPaint.setColor(Color.parseColor("#ffffff"));
				mPaint.setStrokeWidth(mContext.getResources().getDisplayMetrics().density * 1);
				mPaint.setAlpha(150);
                mPaint.setAntiAlias(true);
				canvas.drawLine(0, getHeight() - verLabelOffset,
						getWidth(), getHeight() - verLabelOffset, mPaint);
			}
			
			barWidth = (float)1 * getWidth() / mItemCnt;
			
			mPaint.setColor(Color.parseColor("#0f3565"));
			mRectangle = new Rect();
			
			displayBars = new ArrayList<Bar>();
			dataBars = new ArrayList<Point>(); 
			
			// First draw: shift the bars three widths to the left
			if(isfirst) {
				// With seven bars shown and a width of 700, barWidth is 100, so bar 0 spans 300 to
				// 400 and its centre lands at the middle, 350.
				this.dis = - 3 * barWidth;
			}
			
			for (int i=0; i<mBars.size(); i++) {
				
				float valRatio1 =0;
				if(maxValue == minValue) {
					valRatio1 = (float) 0.8;
				}else {
					// The ratio is capped at 1 but has no lower bound; values below minValue give
					// a negative ratio, and the point is then dropped from dataBars.
					valRatio1 =  (float)(mBars.get(i).getValue() - minValue)/ (maxValue - minValue);
				}

				if(valRatio1 > 1) {
					valRatio1 = 1;
				}
				
				// Bar i spans one barWidth, counted leftward from the right edge, shifted by the
				// committed, dragging and animating offsets.
				int left = (int) (getWidth() - barWidth * (i + 1) + dis + x - ani_offset * animationProgress);
				int right = (int) (getWidth() - barWidth * i + dis + x - ani_offset * animationProgress);
				
			    int bottom = (int) (getHeight() - verLabelOffset);
			    int top = (int) (bottom - (getHeight() - verLabelOffset - topLabelMargin - horLabelOffset) * valRatio1);
                
                // Points are gathered even for bars that are off screen, so the curve runs on
                // beyond both edges.
                if(valRatio1 >= 0) {
                	dataBars.add(new Point((left + right) / 2,top));
                }
				
				this.minleft = left;
		   
				// Only bars overlapping the view get the small coloured marker at the baseline.
				if(right < 0 || left > getWidth()) {
					continue;
				}else{
				 
					displayBars.add(mBars.get(i));
					
	        	
	        	mRectangle.set(left, top, right, bottom);
	        	
	        	// Draw Bar
        		mPaint.setColor(mBars.get(i).getColor());
        		mPaint.setAlpha(255);
        		mPaint.setTextSize(mContext.getResources().getDisplayMetrics().scaledDensity * 14);
        		
        		canvas.drawCircle((mRectangle.left + mRectangle.right)/2, bottom, 3, mPaint);
				}
        }

		Path path = new Path();
		// Each segment is stroked on its own through this.path, while the local path collects all
		// the segments into one shape for the fill.
		for(int i = 0; i < dataBars.size() - 1; i ++) {
			if(i == 0) {
				path.moveTo(dataBars.get(i).x, getWidth() - verLabelOffset);
				path.lineTo(dataBars.get(i).x, dataBars.get(i).y);
			}
			this.path.reset();
			this.path.moveTo(dataBars.get(i).x, dataBars.get(i).y);
			
			// Both control points share the midpoint x but keep their own endpoint's y, so the
			// curve is flat at every data point.
			int midPoint = (dataBars.get(i).x + dataBars.get(i+1).x)/2;
			
			Point p1 = new Point();
			Point p2 = new Point();
			
			p1.y = dataBars.get(i).y;
			p1.x = midPoint;
			p2.y = dataBars.get(i+1).y;
			p2.x = midPoint;
			
			this.path.cubicTo(p1.x, p1.y,p2.x, p2.y,dataBars.get(i+1).x, dataBars.get(i+1).y);
			
			canvas.drawPath(this.path, whilepaint);
			
			path.cubicTo(p1.x, p1.y,p2.x, p2.y,dataBars.get(i+1).x, dataBars.get(i+1).y);
		}
		
		// Drops from the last point to the baseline so the fill shape is closed beneath the curve.
		path.lineTo(dataBars.get(dataBars.size() - 1).x, getHeight() - verLabelOffset);
		Paint paint = new  Paint();
		paint.setColor(Color.BLUE);
		
		
		paint =  new  Paint();
		
		//创建一个渐变色
		LinearGradient shader = new LinearGradient(0, topLabelMargin, 0, getHeight() - verLabelOffset, Color.parseColor("#3097BD"),Color.parseColor("#00ffffff"), Shader.TileMode.CLAMP);
		linePaint.setShader(shader);
		linePaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_ATOP));
		
		linePaint.setStyle(Paint.Style.FILL);
		
		linePaint.setColor(Color.parseColor("#000000"));
		canvas.drawPath(path, linePaint);
		
		for(int i=0; i<dataBars.size(); i++) {
			float radius = 12;
			
			Point point = dataBars.get(i);
			// Radius falls from 12 at the centre to 5 at half a bar away; with barWidth 100 and
			// distance 25, radius is 12 - 0.5*7 = 8.5, and at progress 0.5 it grows to 8.5 +
			// 3.5*0.5 = 10.25.
			float distance =  Math.abs(point.x - getWidth()/2);
			
			int flag = dataBars.get(i).x - getWidth()/2;
			flag = getWidth()/2;
			
			if(distance <= barWidth/2) {
				radius = 12 - distance/(barWidth/2)*7;
				canvas.drawCircle(dataBars.get(i).x, dataBars.get(i).y, radius + (12 - radius)*animationProgress, circlePaint);
			}else {
				canvas.drawCircle(dataBars.get(i).x, dataBars.get(i).y, 5, circlePaint);
			}
			
		}
		
		// The centre test allows 1 pixel either side, so a bar is normally reported only once the
		// snap has placed a point there.
		if(bShowMash || isfirst) {
			for(int i=0; i<dataBars.size(); i++) {
				
				Point point = dataBars.get(i);
				
				if(point.x >= getWidth()/2f - 1 + x - ani_offset*animationProgress && point.x <= getWidth()/2f + 1 + x - ani_offset*animationProgress) {
					// The last bar has no successor, so null is passed as the second bar.
					if(mBars.size() == i+1) {
						this.mListener.onSelectTwo(mBars.get(i), null);
					}else {
						this.mListener.onSelectTwo(mBars.get(i), mBars.get(i+1));
					}
				}
			}
		}
		
			isfirst = false;
		
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	
	public boolean onTouchEvent(MotionEvent event) {
		final Point p = new Point();
		p.x = (int) event.getX();
		p.y = (int) event.getY();
		
		int act = event.getAction();
		
		switch(act) {
		case MotionEvent.ACTION_DOWN:
			
			bShowMash = false;
			
			x1 = event.getX();
			
			// A touch during the snap animation jumps straight to the snapped target rather than
			// finishing the slide.
			if(ani_offset != 0) {
				dis = dis - ani_offset;
				ani_offset = 0;
			}
			
			
			animationProgress = 0;
			
			postInvalidate();
		
			break;
		case MotionEvent.ACTION_MOVE:
			x2 = event.getX();
			x = x2 - x1;
			
			if(minleft > mContext.getResources().getDisplayMetrics().scaledDensity * 20 && isAddPoint) {
				isAddPoint = false;	
			}
			
			// Clamping to -3*barWidth keeps bar 0 at its starting spot, 3.5 bars from the right
			// edge.
			if(dis + x < -3 * barWidth) {
				dis = -3 * barWidth;
				x = 0;
			}
			
			// The upper limit barWidth*(size-4) puts the last bar centre at that same spot, 3.5
			// bars from the right.
			if( dis + x > barWidth * (mBars.size() - 4)) {
				dis = barWidth * (mBars.size() - 4);
				x = 0;
			}
			
			
			
			postInvalidate();
			break;
			
		case MotionEvent.ACTION_UP:
			
			float x_order = x;
			
			// Snap the released drag to a whole number of bar widths
			float interval = (int)(x/((float)barWidth/2));
			float offset = 0;
			int steps;
			
			// The snap counts half bars truncated; with barWidth 100 and x 130, interval is 2,
			// steps is (int)(2/2.1 + 1) = 1 and offset is 100. A drag of 20 gives interval 0, so
			// steps is 0 and the curve springs back.
			if(interval != 0) {
				if(interval > 0) {
					steps = (int) (interval/2.1 + 1);
				}else {
					steps = (int) (interval/2.1 - 1);
				}
			}else {
				steps = (int) (interval/2.1);
			}
			
			offset = steps*barWidth;
			
			Log.i("mytest", "barWidth/2: " + (float)barWidth/2 + "x : " + x + ", interval :" + interval + " , offset :" + offset);
			
			ani_offset = 0.0f;
			// The net change to dis is the whole drag x, so the first frame shows no jump. In the
			// 130 example, dis grows by 130, ani_offset is 30, and the view then slides back 30 as
			// progress reaches 1.
			dis = dis + offset;
			ani_offset = x - offset;
			dis = dis + ani_offset;
			x = 0;
			bShowMash = true;
			startAnimation(this.ani);
			
			break;
		}
		isStepsTouch = false;
		return true;
	}

	@Override 
	protected void onDetachedFromWindow() { 
		super.onDetachedFromWindow(); 
		
	} 
		
	
	/**
	 * True only when y lies strictly between rect2's bottom, or 0 when rect2 is null, and rect1's
	 * bottom, and x lies strictly inside rect1's horizontal span.
	 */
	private boolean isContains(Rect rect1, Rect rect2, float x, float y) {
		if(y > (rect2 != null ? rect2.bottom : 0) && y < rect1.bottom && x > rect1.left && x < rect1.right) {
			return true;
		}
		return false;
	}
	
	/** Register a callback to be invoked when a bar is selected */
	    public void setListener(OnBarClickedListener listener) {
	        this.mListener = listener;
	    }

	    /**
	     * Receives the centred bar and the bar after it in the list, which is the next older bar.
	     */
	    public static interface OnBarClickedListener {
	    	void onSelectTwo(Bar barModel, Bar nextBarModel);
	    }

	public void getWindowRect() {
	}
	
	/**
	 * Drives animationProgress from the interpolated time and redraws on every step, so onDraw can
	 * shift the curve and grow the centre dot.
	 */
	private class HeartAnimation extends Animation {
		
		@Override
		protected void applyTransformation(float interpolatedTime,
				Transformation t) {
			super.applyTransformation(interpolatedTime, t);
			
			if (interpolatedTime < 1.0f) {
				animationProgress = interpolatedTime;
			} else {
				animationProgress = 1f;
			}
			postInvalidate();
		}
	}
}
