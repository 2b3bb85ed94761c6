/*
 * Draws a half-circle gauge for a maximum and a minimum reading, with a centered "max/min mmHg"
 * label. startTest starts a background thread that sweeps a progress arc, and stopTest clears it.
 * showResult turns both readings into angles out of 180 degrees and runs an animation that grows
 * both arcs and the label numbers. onDraw only reads the shared fields; the thread and the
 * animation write them and ask for redraws.
 */
package me.imid.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.SweepGradient;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.Transformation;

import com.lanratra.ibraceletplus.smartwristband.R;

//血压
public class BloodPressureView extends View{

	private Paint paint_bg;
	private Paint paint_test;
	private Paint paintBall;
	private Paint paintTextMin;
	private int Pwidth = 0;			//绘图区域宽度
	private int Phight = 0;			//绘图区域高度		
	private int radius = 0;			//圆半径
	private int padding = 60;			//到边缘的距离
	private int circleCenter_x = 0;		//圆的中心X轴
	private int circleCenter_y = 0;		//圆中心Y轴
	private RectF rectF;
	private int startTestAngle = 0;		//测试起始角度
	private boolean running_Test = false;
	
	private float max_ani = 0;
	private float min_ani = 0;
	private int maxValue = 0;
	private int minValue = 0;//实际数值
	
	private int maxValue_ani = 0;
	private int minValue_ani = 0;//动画数值
	
	private float max;
	private float min;
	
	private HistogramAnimation animation;	//动画
	
	private TestThread testThread;			//测试进度绘制线程
	
	/**
	 * Gradient stops for the progress and result arcs; with null positions they are spread evenly
	 * around the gauge center.
	 */
	private int[] colors = {Color.parseColor("#FF5C6B"), Color.parseColor("#FFF1A6"), Color.parseColor("#FFF7DC")};
	
	/**
	 * Readings at or above this map to the full 180-degree arc.
	 */
	private int MaxBloodPressure = 220;		//血压最大值
	
	public BloodPressureView(Context context, AttributeSet attrs) {
		super(context,attrs);
		init();
	}
	
	private void init(){
		animation = new HistogramAnimation();
		animation.setDuration(1500);
		
		paint_bg = new Paint();
		paint_bg.setStrokeWidth(25);
		paint_bg.setAntiAlias(true);
		paint_bg.setStrokeCap(Paint.Cap.ROUND);
		paint_bg.setStyle(Paint.Style.STROKE);
		
		paint_test = new Paint();
		paint_test.setStrokeWidth(25);
		paint_test.setAntiAlias(true);
		paint_test.setStrokeCap(Paint.Cap.ROUND);
		paint_test.setStyle(Paint.Style.STROKE);
		
		paintBall = new Paint();
		paintBall.setStrokeWidth(15);
		paintBall.setAntiAlias(true);
		paintBall.setStrokeCap(Paint.Cap.ROUND);
		paintBall.setColor(getResources().getColor(R.color.white));
		paintBall.setStyle(Paint.Style.STROKE);
		
		paintTextMin = new Paint();
		paintTextMin.setStrokeWidth(1);
		paintTextMin.setTextSize(DipToPixels(getContext(), 25));
		paintTextMin.setAntiAlias(true);
		paintTextMin.setStrokeCap(Paint.Cap.ROUND);
		paintTextMin.setColor(getResources().getColor(R.color.white));
		paintTextMin.setStyle(Paint.Style.FILL_AND_STROKE);
	}
	
	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		Pwidth = getWidth();
		Phight = getHeight();
		// Radius is the smaller of half the usable width and the usable height, so the upper half
		// circle fits; a 400x300 view with padding 60 gives min(140, 180) = 140.
		radius = (Pwidth-padding*2)/2<(Phight-padding*2) ? (Pwidth-padding*2)/2 : (Phight-padding*2);
		circleCenter_x = Pwidth/2;
		// The center sits padding above the bottom edge, so only the upper half of the circle is
		// on screen.
		circleCenter_y = Phight - padding;
		paint_bg.setColor( getResources().getColor(R.color.bloodPressure_bg));
		rectF = new RectF(circleCenter_x-radius, circleCenter_y-radius, circleCenter_x+radius, circleCenter_y+radius);
		// Canvas angles run clockwise from three o'clock, so starting at 180 and sweeping 180
		// traces the top half from left to right.
		canvas.drawArc(rectF, 180 , 180, false, paint_bg);//外圆
		SweepGradient sweepGradient = new SweepGradient(circleCenter_x , circleCenter_y, colors, null);
		paint_test.setShader(sweepGradient);
		if(running_Test) {
			rectF = new RectF(circleCenter_x-radius, circleCenter_y-radius, circleCenter_x+radius, circleCenter_y+radius);
			canvas.drawArc(rectF, 180 , startTestAngle, false, paint_test);//外圆
		}
		if(max_ani != 0){
			rectF = new RectF(circleCenter_x-radius, circleCenter_y-radius, circleCenter_x+radius, circleCenter_y+radius);
			canvas.drawArc(rectF, 180 , max_ani, false, paint_test);//外圆
			// End point of the arc, where the ball goes: max_ani 90 gives 270 degrees, cos 0 and
			// sin -1, so the ball sits one radius above the center.
			double x = circleCenter_x + radius * Math.cos((180+max_ani)*Math.PI/180);
			double y = circleCenter_y + radius * Math.sin((180+max_ani)*Math.PI/180);
			canvas.drawCircle((float)x,(float)y, 8, paintBall);
		}
		if(min_ani != 0){
			rectF = new RectF(circleCenter_x-radius, circleCenter_y-radius, circleCenter_x+radius, circleCenter_y+radius);
			canvas.drawArc(rectF, 180 , min_ani, false, paint_test);//外圆
			double x = circleCenter_x + radius * Math.cos((180+min_ani)*Math.PI/180);
			double y = circleCenter_y + radius * Math.sin((180+min_ani)*Math.PI/180);
			canvas.drawCircle((float)x,(float)y, 8, paintBall);
		}
		
		String subscript = "/";
		String reading = maxValue_ani+subscript+minValue_ani+" mmHg";
		// Either animated value at zero shows placeholders, which also covers early animation
		// frames where the cast numbers are still zero.
		if(minValue_ani == 0 || maxValue_ani == 0 ){
			reading = "--/-- mmHg";
		}
		int text_width = getTextWidth(paintTextMin,reading);
		canvas.drawText(reading, circleCenter_x - text_width/2, circleCenter_y-5, paintTextMin);
	}
	
	/**
	 * Clears result arcs before the sweep; interrupting an earlier thread only breaks its sleep,
	 * since each thread loops while running_Test is true.
	 */
	public void startTest(){
		max_ani = 0;
		min_ani = 0;
		running_Test = true;
		if(testThread != null){
			testThread.interrupt();
			testThread = null;
		}
		testThread = new TestThread();
		testThread.start();
	}
	
	public void stopTest(){
		running_Test = false;
		startTestAngle = 0;
		max_ani = 0;
		min_ani = 0;
		postInvalidate();
		if(testThread != null){
			testThread.interrupt();
		}
	}
	
	public boolean isStartTest(){
		return running_Test;
	}
	
	/**
	 * stopTest runs first so the progress arc is gone; angles are reading*180/220 after capping,
	 * so 120 becomes about 98.2 degrees and 80 about 65.5.
	 */
	public void showResult(final int maxValue, int minValue){
		stopTest();
		this.maxValue = maxValue;
		this.minValue = minValue;
		double temp1 = (maxValue >=MaxBloodPressure ? MaxBloodPressure: maxValue);
		max = (float)(temp1 * (180.0 / MaxBloodPressure));
		double temp2 = (minValue >=MaxBloodPressure ? MaxBloodPressure: minValue);
		min = (float)(temp2 * (180.0 / MaxBloodPressure));
		startAnimation(animation);
	}

	public void stopshowResult(){
		max_ani = 0;
		min_ani = 0;
		postInvalidate();
	}
	
	private class HistogramAnimation extends Animation {

        @Override
        protected void applyTransformation(float interpolatedTime, Transformation t) {
            super.applyTransformation(interpolatedTime, t);
            // Before the last frame, angles and numbers scale linearly, so 120 shows 60 at half
            // time; the last frame sets exact values, avoiding cast truncation.
            if(interpolatedTime < 1.0f){									/**可调整动画终值**/
                max_ani = max * interpolatedTime;
                min_ani = min * interpolatedTime;
                maxValue_ani = (int) (maxValue *interpolatedTime);
                minValue_ani = (int) (minValue *interpolatedTime);
            }
            else{
                max_ani = max * 1;
                min_ani = min * 1;
                maxValue_ani = maxValue;
                minValue_ani = minValue;
            }
            invalidate();
        }
    }
	
	/**
	 * Advances the progress arc one degree every 50 ms and wraps at 180, so a full sweep takes
	 * about nine seconds; postInvalidate is used because this is not the UI thread.
	 */
	private class TestThread extends Thread {
		@Override
		public void run() {
			while(running_Test){
				startTestAngle++;
				if(startTestAngle >= 180){
					startTestAngle = 0;
				}
				postInvalidate();
				try {
					Thread.sleep(50);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
		}
	}
	
	/**
	 * Adding 0.5 before the cast rounds: 25 dip at density 2 gives 50.5, so 50 px.
	 */
	private int DipToPixels(Context context, int Dip) {
		final float scale = context.getResources().getDisplayMetrics().density;
		int px = (int) (Dip * scale + 0.5f);
		return px;
	}
	
	/**
	 * Sums each character width rounded up, so the result can slightly exceed the exact width;
	 * null or empty gives 0.
	 */
	private int getTextWidth(Paint paint, String str) {
		int iRet = 0;
		if (str != null && str.length() > 0) {
			int len = str.length();
			float[] widths = new float[len];
			paint.getTextWidths(str, widths);
			for (int j = 0; j < len; j++) {
				iRet += (int) Math.ceil(widths[j]);
			}
		}
		return iRet;
	}
	
	@Override
	protected void onDetachedFromWindow() {
		// Ends the progress thread's loop once the view leaves its window.
		running_Test = false;
		super.onDetachedFromWindow();
	}
}
