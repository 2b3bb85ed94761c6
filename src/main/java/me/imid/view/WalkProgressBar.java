/*
 * Draws a gauge-style view: a fixed 210-degree background arc with a progress arc drawn over it
 * from the same start angle. The constructor reads colors, stroke widths and radius from XML
 * attributes, then builds both paints from those values. setProgress turns a 0–100 value into the
 * sweep that onDraw uses, and asks for a redraw.
 */
package me.imid.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import com.lanratra.ibraceletplus.smartwristband.R;
import com.wangjie.wheelview.ABTextUtil;

@SuppressLint("DrawAllocation")
public class WalkProgressBar extends View {
	private int mBarBgColor; // 进度条背景颜色

	private int mBarColor;// 进度条颜色

	private float mBgWidth;// 背景宽度

	private float mPgWidth;// 进度条宽度

	private Paint mBgPaint;

	private Paint mProgressPaint;

	private float mProgress = 0;// 当前的进度

	private float mBgRadius;// 背景半径

	public WalkProgressBar(Context context, AttributeSet attrs) {
		super(context, attrs);
		initAttrs(context, attrs);
		// Must run after initAttrs, because the paints copy the colors and widths read there.
		initVariable();
	}

	/**
	 * 初始化参数
	 * 
	 * @param context
	 * @param attrs
	 */
	private void initAttrs(Context context, AttributeSet attrs) {
		TypedArray typedArray = context.getTheme().obtainStyledAttributes(
				attrs, R.styleable.WalkProgressBar, 0, 0);
		mBarBgColor = typedArray.getColor(
				R.styleable.WalkProgressBar_barbgcolor, 0xffffb97d);
		mBarColor = typedArray.getColor(R.styleable.WalkProgressBar_barcolor,
				0xFFFFFFFF);

		// The dimensions are read in pixels; only the dp defaults pass through dip2px.
		mBgWidth = typedArray.getDimension(
				R.styleable.WalkProgressBar_barbgwidth, ABTextUtil.dip2px(context, 10));
		mPgWidth = typedArray.getDimension(
				R.styleable.WalkProgressBar_barwidth, ABTextUtil.dip2px(context, 10));
		mBgRadius = typedArray.getDimension(R.styleable.WalkProgressBar_radio,
				ABTextUtil.dip2px(context, 96));
	}

	private void initVariable() {
		// 背景画笔
		mBgPaint = new Paint();
		mBgPaint.setAntiAlias(true);
		mBgPaint.setColor(mBarBgColor);
		mBgPaint.setStyle(Paint.Style.STROKE);
		mBgPaint.setStrokeWidth(mBgWidth);

		// 进度画笔
		mProgressPaint = new Paint();
		mProgressPaint.setAntiAlias(true);
		mProgressPaint.setColor(mBarColor);
		mProgressPaint.setStyle(Paint.Style.STROKE);
		mProgressPaint.setStrokeWidth(mPgWidth);
	}

	/**
	 * Both arcs start at 165 degrees, measured clockwise from 3 o'clock. The background sweeps 210
	 * degrees, ending at 15 degrees, which leaves a gap at the bottom.
	 */
	@Override
	protected void onDraw(Canvas canvas) {
		// 定义的圆弧的形状和大小的界限
		RectF oval = new RectF();
		// The oval is a 2*mBgRadius square centered horizontally. Its top is inset by half the
		// background stroke so the stroke's outer edge stays inside the view.
		oval.left = (getWidth() / 2 - mBgRadius);
		oval.top = (mBgWidth / 2);
		oval.right = (getWidth() / 2 + mBgRadius);
		oval.bottom = (mBgWidth / 2 + mBgRadius * 2);

		// 画背景圆弧
		canvas.drawArc(oval, 165, 210, false, mBgPaint);
		// 画进度圆弧
		canvas.drawArc(oval, 165, mProgress, false, mProgressPaint);
	}

	public void setProgress(float progress) {
		// Out-of-range input is clamped: 130 draws the full arc and -5 draws nothing.
		if (progress > 100) {
			progress = 100;
		} else if (progress < 0) {
			progress = 0;
		}
		// Scaling by 2.1 maps 0–100 onto the 210-degree background sweep, so 50 gives a sweep of
		// 105 degrees.
		mProgress = progress * 2.1f;
		invalidate();
	}
}
