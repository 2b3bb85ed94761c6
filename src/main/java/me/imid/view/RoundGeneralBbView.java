/*
 * Draws a circular progress ring centred in the view. It shows a faint full circle, a thin white
 * line inside it, and a white arc that starts at twelve o'clock and sweeps clockwise in proportion
 * to the progress. Colours, radius and stroke widths come from styled attributes read once in the
 * constructor. setProcgress stores the value and posts a redraw from any thread.
 */
package me.imid.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.SweepGradient;
import android.util.AttributeSet;
import android.view.View;

import com.lanratra.ibraceletplus.smartwristband.R;

public class RoundGeneralBbView extends View {
	private Paint mOuterRingPaint;
	private Paint paintLine;

	public RoundGeneralBbView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initAttrs(context, attrs);
		initVariable();
	}

	/**
	 * 绘制文本
	 */
	private Paint mDescTextPaint;

	/**
	 * 画笔
	 */
	private Paint mRingPaint;

	/**
	 * 画笔背景
	 */
	private Paint mRingBgPaint;

	/**
	 * 中心点 X
	 */
	private int mXCenter;
	/**
	 * 中心点 Y
	 */
	private int mYCenter;

	/**
	 * 标题
	 */
	private String mTitle;

	/**
	 * 用户可达到量总计
	 */
	private String mCount;

	/**
	 * 描述
	 */
	private String mPurposeCount;

	/**
	 * 副标题
	 */
	private String mSubTitle;

	/**
	 * 描述大小
	 */
	private float mTxtHeight, mTxtWidth;

	/**
	 * 圆半径
	 */
	private float mRadius;

	/**
	 * 圆环与圆畔距离
	 */
	private float mRingRadius;

	private float mOuterRingRadius;

	/**
	 * 画笔宽
	 */
	private float mStrokeWidth;

	private float mOuterStrokeWidth;

	/**
	 * 圆环颜色
	 */
	private int mRingColor;

	private int mDataTextColor;

	/**
	 * 描述颜色
	 */
	private int mDescTextColor;

	/**
	 * 当前进度
	 */
	private int mProgress;

	/**
	 * 最大进度
	 */
	private int mTotalProgress = 100;

	/**
	 * 圆环背景
	 */
	private int mRingBgColor;

	private int mOuterRingColor;

	private Paint mClockGreyPaint;

	private Paint mClockLightPaint;

	private SweepGradient mRingShader = null;

	private void initAttrs(Context context, AttributeSet attrs) {
		TypedArray typedArray = context.getTheme().obtainStyledAttributes(
				attrs, R.styleable.GZSportTasksView, 0, 0);
		// Attributes are read by position in the GZSportTasksView styleable, so these indexes must
		// match its declared order. The literal defaults are pixel values that apply when an
		// attribute is absent.
		mRadius = typedArray.getDimension(4, 80);
		mRingColor = typedArray.getColor(6, Color.WHITE);
		mRingBgColor = typedArray.getColor(5, Color.WHITE);
		mStrokeWidth = typedArray.getDimension(7, 5);

		mOuterRingColor = typedArray.getColor(2, Color.WHITE);
		mOuterStrokeWidth = typedArray.getDimension(3, 20);

		mDataTextColor = typedArray.getColor(0, Color.WHITE);
		mDescTextColor = typedArray.getColor(1, Color.WHITE);
		mRingRadius = mRadius + mStrokeWidth / 2;
		// The ring path is centred half an outer stroke beyond mRadius. With radius 80 and outer
		// stroke 20 it lies at 90.
		mOuterRingRadius = mRadius + mOuterStrokeWidth / 2;
	}

	private void initVariable() {

		mClockGreyPaint = new Paint();
		mClockGreyPaint.setAntiAlias(true);
		mClockGreyPaint.setStyle(Paint.Style.STROKE);
		mClockGreyPaint.setStrokeCap(Paint.Cap.ROUND);
		// The stroke is half the outer width and is centred on mOuterRingRadius. With the defaults
		// it covers radii 85 to 95.
		mClockGreyPaint.setStrokeWidth(mOuterStrokeWidth / 2);

		paintLine = new Paint();
		paintLine.setStrokeWidth(2);
		paintLine.setAntiAlias(true);
		paintLine.setStrokeCap(Paint.Cap.ROUND);// 直线头样式
		paintLine.setColor(getResources().getColor(R.color.white_60));
		paintLine.setStyle(Paint.Style.STROKE);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		// The centre is recomputed on every draw, so a size change moves the ring without extra
		// handling.
		mXCenter = getWidth() / 2;
		mYCenter = getHeight() / 2;

		RectF greyRectF = new RectF();
		greyRectF.left = mXCenter - mOuterRingRadius ;
		greyRectF.top = mYCenter - mOuterRingRadius ;
		greyRectF.right = mXCenter + mOuterRingRadius ;
		greyRectF.bottom = mYCenter + mOuterRingRadius ;

		// Both arcs share this paint, so the faint colour is set again on every draw after the
		// progress arc left it white.
		mClockGreyPaint.setColor(getResources().getColor(R.color.white_15));
		// A start angle of -90 degrees is twelve o'clock, and a 360-degree sweep closes the
		// background circle.
		canvas.drawArc(greyRectF, -90, 360, false, mClockGreyPaint);
		
		// This rectangle is inset by half the outer stroke, giving radius 90 - 10 = 80 with the
		// defaults. The thin line therefore runs at mRadius, just inside the faint band that
		// begins at 85.
		canvas.drawArc(new RectF(mXCenter - mOuterRingRadius + mOuterStrokeWidth / 2, mYCenter - mOuterRingRadius + mOuterStrokeWidth / 2, mXCenter
				+ mOuterRingRadius - mOuterStrokeWidth / 2, mYCenter + mOuterRingRadius
				- mOuterStrokeWidth / 2), -90, 360, false, paintLine);
		
		if(mProgress > 0){
		mClockGreyPaint.setColor(getResources().getColor(R.color.white));
		// Each progress unit is 3.6 degrees, so 100 closes the circle and 50 sweeps 180 degrees
		// clockwise to six o'clock.
		canvas.drawArc(greyRectF, -90, mProgress * (3.6f), false, mClockGreyPaint);
		}

	}

	public void  setProcgress(int progress){
		mProgress = progress;
		postInvalidate();
	}
}
