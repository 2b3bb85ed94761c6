/*
 * Draws two vertical range markers, centred horizontally: one for the valueMax/valueMin pair and
 * one for the shrinkvalueMax/shrinkvalueMin pair. Each marker is a translucent band with
 * chevron-shaped ends. setLineHeight stores the four values and the shared scale Max, then
 * schedules a redraw. onDraw maps each value to a y coordinate against that scale and paints both
 * bands and their chevron outlines. Nothing is drawn until all four values are nonzero.
 */
package com.lanratra.ibraceletplus.smartwristband.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Paint.Style;
import android.graphics.Path;
import android.graphics.Shader;
import android.util.AttributeSet;
import android.view.View;

import com.lanratra.ibraceletplus.smartwristband.R;

public class BloodPressureHistoryItemView extends View {

	/**
	 * Half-width of each band and depth of every chevron, in pixels.
	 */
	private float radius = 10;
	private Paint mPointPaint;
	private Paint shrinkvaluePaint;

	/**
	 * Base stroke width: valuePaint uses two thirds of it (4) and shrinkvaluePaint uses half (3).
	 */
	private float StrokeWidth = 6;

	private Paint mpathPaint;
	private Paint valuePaint;

	private float valueMax, valueMin;
	private float shrinkvalueMax, shrinkvalueMin;
	private float Max;


	public BloodPressureHistoryItemView(Context context, AttributeSet attrs) {
		super(context, attrs);
		mPointPaint = new Paint();
		mPointPaint.setAntiAlias(true);
		mPointPaint.setColor(context.getResources().getColor(R.color.white));
		mPointPaint.setStrokeWidth(StrokeWidth);
		mPointPaint.setStyle(Style.FILL);
		
		shrinkvaluePaint = new Paint();
		shrinkvaluePaint.setAntiAlias(true);
		shrinkvaluePaint.setColor(context.getResources().getColor(R.color.white));
		shrinkvaluePaint.setStrokeWidth(StrokeWidth / 2);
		shrinkvaluePaint.setStyle(Style.STROKE);
		
		valuePaint = new Paint();
		valuePaint.setAntiAlias(true);
		valuePaint.setColor(context.getResources().getColor(R.color.white));
		valuePaint.setStrokeWidth(StrokeWidth * 2 / 3);
		valuePaint.setStyle(Style.STROKE);

		mpathPaint = new Paint();
		mpathPaint.setAntiAlias(true);
		mpathPaint.setColor(context.getResources().getColor(R.color.white50));
		mpathPaint.setStrokeWidth(1);
		mpathPaint.setStyle(Style.FILL);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		float width = canvas.getWidth();
		float height = canvas.getHeight();
		// A zero in any of the four values counts as no reading, so the view stays blank.
		if (valueMax != 0 && valueMin != 0 && shrinkvalueMax!=0 && shrinkvalueMin!=0) {
			float stratY = 0, endY = 0,stwtYP=0,edYP=0;
			// Values map linearly, with Max at the top edge and 0 at the bottom: with height 200
			// and Max 200, a value of 120 gives y = 200 * (1 - 0.6) = 80.
			stratY = height * (1 - valueMax/Max);
			endY = height * (1 - valueMin/Max);
			
			stwtYP=height*(1-shrinkvalueMax/Max);
			edYP=height*(1-shrinkvalueMin/Max);
			
			float startX = width / 2;
			float centerX = width / 2;
			float centerYUP = stratY;
			float centerYDOWN = endY;
			
			float stwtYUP = stwtYP;
			float stwtYDOWN =edYP;
			
			

			// First band: both side edges end radius pixels above each tip, so the tips at stratY
			// and endY both point downward.
			Path mPath = new Path();
			mPath.moveTo(startX, stratY);
			mPath.lineTo(startX + radius, stratY - radius);
			mPath.lineTo(startX + radius, endY - radius);
			mPath.lineTo(startX, endY);
			mPath.lineTo(startX - radius, endY - radius);
			mPath.lineTo(startX - radius, stratY - radius);
			mPath.close();

			Paint paint = new Paint();

			// Both gradient stops use the same colour, so the bands get a flat translucent white
			// fill.
			paint.setShader(new LinearGradient(centerX, centerYUP, centerX, centerYDOWN, getResources()
					.getColor(R.color.white50), getResources().getColor(R.color.white50), Shader.TileMode.MIRROR));
			canvas.drawPath(mPath, paint);
			
			// The second band mirrors the first: its side edges start radius pixels below each
			// tip, so both ends point upward.
			Path mupPath = new Path();
			mupPath.moveTo(startX, stwtYUP);
			mupPath.lineTo(startX + radius, stwtYUP + radius);
			mupPath.lineTo(startX + radius, stwtYDOWN + radius);
			mupPath.lineTo(startX, stwtYDOWN);
			mupPath.lineTo(startX - radius, stwtYDOWN + radius);
			mupPath.lineTo(startX - radius, stwtYUP + radius);
			mupPath.close();
			canvas.drawPath(mupPath, paint);

			// Outlines the downward chevrons at the first pair's tips with the thicker valuePaint;
			// the four lines after this do the same for the second pair's upward chevrons with
			// shrinkvaluePaint.
			canvas.drawLine(centerX, centerYUP, centerX + radius, centerYUP - radius, valuePaint);
			canvas.drawLine(centerX, centerYUP, centerX - radius, centerYUP - radius, valuePaint);
			canvas.drawLine(centerX, centerYDOWN, centerX + radius, centerYDOWN - radius, valuePaint);
			canvas.drawLine(centerX, centerYDOWN, centerX - radius, centerYDOWN - radius, valuePaint);
			
			
			canvas.drawLine(centerX, stwtYUP, centerX + radius, stwtYUP + radius, shrinkvaluePaint);
			canvas.drawLine(centerX, stwtYUP, centerX - radius, stwtYUP + radius, shrinkvaluePaint);
			canvas.drawLine(centerX, stwtYDOWN, centerX + radius, stwtYDOWN + radius, shrinkvaluePaint);
			canvas.drawLine(centerX, stwtYDOWN, centerX - radius, stwtYDOWN + radius, shrinkvaluePaint);
			
			
			
			
		}
	}
	

	/**
	 * Max is the value drawn at the top edge and must use the same units as the four readings;
	 * postInvalidate lets this be called from off the UI thread.
	 */
	public void setLineHeight(int Max,float valueMax, float valueMin,float shrinkvalueMax, float shrinkvalueMin) {
		this.valueMax=valueMax;
		this.valueMin=valueMin;
		this.shrinkvalueMax=shrinkvalueMax;
		this.shrinkvalueMin=shrinkvalueMin;
		this.Max=Max;
		postInvalidate();
	}


}
