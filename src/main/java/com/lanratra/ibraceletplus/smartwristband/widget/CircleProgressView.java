/*
 * Draws a circular progress gauge: a faint full ring, a white arc that sweeps clockwise from
 * twelve o'clock in proportion to a 0 to 100 progress value, and up to three centred lines of
 * text. The constructor first reads sizes and colours from the GZSportTasksView styleable in
 * initAttrs, then builds paints in initVariable. initVariable must run second, because its text
 * sizes and stroke widths come from the values just read. setProgress stores the progress and the
 * strings and schedules a redraw; onDraw recomputes the centre from the current view size on every
 * pass.
 */
package com.lanratra.ibraceletplus.smartwristband.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Paint.Cap;
import android.graphics.Paint.Style;
import android.graphics.RectF;
import android.graphics.SweepGradient;
import android.util.AttributeSet;
import android.view.View;

import com.lanratra.ibraceletplus.smartwristband.R;

public class CircleProgressView extends View {
	private float mRadius;
	private int mRingColor;
	private int mRingBgColor;
	private int mTotalProgress = 100;
	private Paint mRingPaint;
	private Paint mRingBgPaint;
	private int mProgress;
	private float mStrokeWidth;
	private Context mcontext;

	private float mTxtHeight;

	private int mDataTextColor;
	private Paint mDataTextPaint;

	private int mDescTextColor;
	private Paint mDescTextPaint;
	private SweepGradient mRingShader = null;

	/**
	 * Recomputed from the view size at the start of each onDraw.
	 */
	private int mXCenter;
	private int mYCenter;

	private float mRingRadius;
	private float mOuterRingRadius;
	private int mOuterRingColor;
	private Paint mOuterRingPaint;
	private float mOuterStrokeWidth;

	private String mCount;
	private String mTitle;
	private String mSubTitle;

	private float mTxtWidth;

	private String mPurposeCount;
	private Paint mClockGreyPaint;
	private Paint mClockLightPaint;

	public CircleProgressView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initAttrs(context, attrs);
		initVariable();
	}

	private void initAttrs(Context context, AttributeSet attrs) {
		mcontext = context;
		// Defaults apply only where the layout leaves an attribute unset; getDimension returns
		// pixels, so the fallback numbers are raw pixels.
		TypedArray typedArray = context.getTheme().obtainStyledAttributes(attrs, R.styleable.GZSportTasksView, 0, 0);
		mRadius = typedArray.getDimension(R.styleable.GZSportTasksView_radius, 80);
		mRingColor = typedArray.getColor(R.styleable.GZSportTasksView_ringColor, 0xFFFFFFFF);
		mRingBgColor = typedArray.getColor(R.styleable.GZSportTasksView_ringBgColor, 0xFFFFFFFF);
		mStrokeWidth = typedArray.getDimension(R.styleable.GZSportTasksView_strokeWidth, 5);
		mOuterRingColor = typedArray.getColor(R.styleable.GZSportTasksView_outerRingColor, 0xFFFFFFFF);
		mOuterStrokeWidth = typedArray.getDimension(R.styleable.GZSportTasksView_outerStrokeWidth, 16);
		mDataTextColor = typedArray.getColor(R.styleable.GZSportTasksView_dataTextColor, 0xFFFFFFFF);
		mDescTextColor = typedArray.getColor(R.styleable.GZSportTasksView_descTextColor, 0xFFFFFFFF);
		// The ring radii put each stroke's inner edge at mRadius: with the defaults,
		// mOuterRingRadius = 80 + 16 / 2 = 88.
		mRingRadius = mRadius + mStrokeWidth / 2;
		mOuterRingRadius = mRadius + mOuterStrokeWidth / 2;

	}

	private void initVariable() {
		mRingBgPaint = new Paint();
		mRingBgPaint.setAntiAlias(true);
		mRingBgPaint.setColor(mRingBgColor);
		mRingBgPaint.setStyle(Style.STROKE);
		mRingBgPaint.setStrokeWidth(mOuterStrokeWidth);
		// Calling setAlpha after setColor replaces the colour's own alpha with 30 out of 255.
		mRingBgPaint.setAlpha(30);

		mRingPaint = new Paint();
		mRingPaint.setAntiAlias(true);
		mRingPaint.setColor(mRingColor);
		mRingPaint.setStyle(Style.STROKE);
		mRingPaint.setStrokeWidth(mStrokeWidth);

		mOuterRingPaint = new Paint();
		mOuterRingPaint.setAntiAlias(true);
		mOuterRingPaint.setColor(mOuterRingColor);
		mOuterRingPaint.setStyle(Style.STROKE);
		mOuterRingPaint.setStrokeWidth(mOuterStrokeWidth);

		mDataTextPaint = new Paint();
		mDataTextPaint.setAntiAlias(true);
		mDataTextPaint.setStyle(Style.FILL);
		mDataTextPaint.setColor(getResources().getColor(R.color.white));
		// Text scales with the radius: the default 80 gives a count size of 60 and a description
		// size of about 26.7.
		mDataTextPaint.setTextSize(mRadius * 3 / 4);

		mDescTextPaint = new Paint();
		mDescTextPaint.setAntiAlias(true);
		mDescTextPaint.setStyle(Style.FILL);
		mDescTextPaint.setColor(getResources().getColor(R.color.white));
		mDescTextPaint.setTextSize(mRadius / 3);

		mClockGreyPaint = new Paint();
		mClockGreyPaint.setAntiAlias(true);
		mClockGreyPaint.setStyle(Style.STROKE);
		mClockGreyPaint.setStrokeCap(Cap.ROUND);
		// The gauge arcs use half the outer stroke width (8 with the defaults), centred on
		// mOuterRingRadius.
		mClockGreyPaint.setStrokeWidth(mOuterStrokeWidth / 2);

		mClockLightPaint = new Paint();
		mClockLightPaint.setAntiAlias(true);
		mClockLightPaint.setColor(getResources().getColor(R.color.white));
		mClockLightPaint.setStyle(Style.STROKE);
		mClockLightPaint.setStrokeWidth(mOuterStrokeWidth * 3 / 4);

		paintLine = new Paint();
		paintLine.setStrokeWidth(2);
		paintLine.setAntiAlias(true);
		paintLine.setStrokeCap(Paint.Cap.ROUND);
		paintLine.setColor(getResources().getColor(R.color.white_60));
		paintLine.setStyle(Paint.Style.STROKE);

		// mTxtHeight is the full line height of the count text, rounded up; onDraw uses it to
		// place the title above the centre and the subtitle below it.
		Paint.FontMetrics fm = mDataTextPaint.getFontMetrics();
		mTxtHeight = (int) Math.ceil(fm.descent - fm.ascent);
	}

	private Paint paintLine;

	@Override
	protected void onDraw(Canvas canvas) {
		mXCenter = getWidth() / 2;
		mYCenter = getHeight() / 2;
		// The sweep gradient is built once, on the first draw, because its centre needs the
		// laid-out size; it is not rebuilt if the view later changes size.
		if (mRingShader == null) {
			int[] ShaderColors = new int[] { 0xFFFFFF00, 0xFF0000FF, 0xFF00FF00, 0xFFFF0000, 0xFFFFFF00 };
			mRingShader = new SweepGradient(mXCenter, mYCenter, ShaderColors, null);
			mRingPaint.setShader(mRingShader);
		}

		RectF Progressoval = new RectF();
		Progressoval.left = (mXCenter - mOuterRingRadius);
		Progressoval.top = (mYCenter - mOuterRingRadius);
		Progressoval.right = (mXCenter + mOuterRingRadius);
		Progressoval.bottom = (mYCenter + mOuterRingRadius);
		// One paint draws both arcs, so its colour is reset to faint white here before the full
		// circle, then switched to white for the progress arc.
		mClockGreyPaint.setColor(getResources().getColor(R.color.white_15));
		canvas.drawArc(Progressoval, -90, 360, false, mClockGreyPaint);

		RectF ring = new RectF(mXCenter - mOuterRingRadius + mOuterStrokeWidth / 2, mYCenter - mOuterRingRadius
				+ mOuterStrokeWidth / 2, mXCenter + mOuterRingRadius - mOuterStrokeWidth / 2, mYCenter
				+ mOuterRingRadius - mOuterStrokeWidth / 2);

		// A negative progress skips the arc and all of the text; zero draws the text without an
		// arc.
		if (mProgress >= 0) {
			RectF oval = new RectF();
			oval.left = (mXCenter - mOuterRingRadius);
			oval.top = (mYCenter - mOuterRingRadius);
			oval.right = mXCenter - mOuterRingRadius + 2 * mOuterRingRadius;
			oval.bottom = mYCenter - mOuterRingRadius + 2 * mOuterRingRadius;

			if (mProgress > 0) {
				mClockGreyPaint.setColor(getResources().getColor(R.color.white));
				// At 3.6 degrees per unit, 100 makes a full turn: progress 25 sweeps 90 degrees,
				// from twelve to three o'clock.
				canvas.drawArc(Progressoval, -90, 3.6f * mProgress, false, mClockGreyPaint);
			}

			if (this.mCount != null) {
				mTxtWidth = mDataTextPaint.measureText(mCount, 0, mCount.length());
				// Each string is centred horizontally by its measured width; the count's baseline
				// sits on the vertical centre.
				canvas.drawText(mCount, mXCenter - mTxtWidth / 2, mYCenter, mDataTextPaint);
			}
			if (this.mTitle != null) {
				mTxtWidth = mDescTextPaint.measureText(mTitle, 0, mTitle.length());
				// The title's baseline sits one count line height above the centre, and the
				// subtitle's sits half a line height below it.
				canvas.drawText(mTitle, mXCenter - mTxtWidth / 2, mYCenter - mTxtHeight, mDescTextPaint);
			}
			if (this.mSubTitle != null) {
				mTxtWidth = mDescTextPaint.measureText(mSubTitle, 0, mSubTitle.length());
				canvas.drawText(mSubTitle, mXCenter - mTxtWidth / 2, mYCenter + mTxtHeight / 2, mDescTextPaint);
			}

		}

	}

	/**
	 * progress is a percentage of a full circle; a null string leaves that line of text out.
	 */
	public void setProgress(int progress, String count, String title, String subtitle) {
		this.mProgress = progress;
		this.mCount = count;
		this.mTitle = title;
		this.mSubTitle = subtitle;
		postInvalidate();
	}
}
