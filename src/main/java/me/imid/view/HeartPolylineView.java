/*
 * Draws a filled line chart of up to twelve readings on a scale from 0 to MaxHeart, with labels at
 * quarter steps on the left. setHeartValue adds a reading. While fewer than twelve are held, it
 * queues the reading and a grow animation extends the last segment from the previous value. Once
 * twelve are held, a translate animation slides the chart left by one spacing. When that ends, the
 * oldest reading is dropped, the new one is queued and the grow animation runs. The dropped
 * reading's height is kept so the leftmost segment still starts from where it was.
 */
package me.imid.view;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Shader;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.Transformation;

import com.lanratra.ibraceletplus.smartwristband.R;

import java.util.LinkedList;
import java.util.Queue;

//心率
public class HeartPolylineView extends View{

	private int pWidth;
	private int Phight;
	private int mTextWidth;
	private int padding = 30;				//可调节
	private int pointPadding = 30;
	/**
	 * Readings oldest first, already capped at MaxHeart; setHeartValue keeps the size at twelve or
	 * less.
	 */
	private Queue<Integer> heart = new LinkedList<Integer>();
	/**
	 * Holds at most one value: the animated height of the newest reading during the grow
	 * animation.
	 */
	private Queue<Float> aniheart = new LinkedList<Float>();
	private Paint paint;
	private Paint paintText;
	private Paint paintLine;
	private HistogramAnimation animation;	//动画
	private AnimationTranslate animationTranslate;
	private Resources res;
	private float ani_coordinate_X = 0;	//动画图表平移坐标
	private float translateDistance = 0;	//图表移动距离
	
	private int MaxHeart = 150;
	private int addHeart = 0;				//添加时的动画点
	private boolean doTranslate = false;
	/**
	 * A y pixel, not a reading, taken from the last dropped value; the first segment starts here
	 * at the axis, and zero means none yet.
	 */
	private float heartTranslatePoll = 0;	//移动时补充前面翻滚点值
	
	public HeartPolylineView(Context context, AttributeSet attrs) {
		super(context,attrs);
		init();
	}
	
	private void init(){
		animation = new HistogramAnimation();
		animation.setDuration(800);
		animationTranslate = new AnimationTranslate();
		animationTranslate.setDuration(500);
		animationTranslate.setAnimationListener(new Animation.AnimationListener() {
			@Override
			public void onAnimationStart(Animation arg0) {}
			@Override
			public void onAnimationRepeat(Animation arg0) {}
			@Override
			public void onAnimationEnd(Animation arg0) {
				// Computed before poll from the reading about to be dropped: with Phight 300,
				// padding 30 and 75 of 150, p is 0.5 and the height is 30 + 0.5*240 = 150.
				float p = (float)Integer.valueOf(heart.toArray()[0].toString()).intValue() / (float)MaxHeart;
				heartTranslatePoll = (int) (padding + (1-p) * (Phight-padding*2));
				doTranslate = false;
				heart.poll();		//delete node
				// Queue length stays at twelve across the shift.
				heart.offer(addHeart);
				startAnimation(animation);
			}
		});
		res = getResources();
		paint = new Paint();
		paint.setAntiAlias(true);
		paint.setStyle(Paint.Style.FILL);
		paint.setStrokeWidth(3);
		paint.setColor(res.getColor(R.color.share_bg_color_heart_start));

		paintText = new Paint();
		paintText.setAntiAlias(true);
		paintText.setStyle(Paint.Style.FILL);
		paintText.setTextSize(35);
		paintText.setColor(res.getColor(R.color.main_text_color));
		paintText.setStrokeWidth(2);
		
		paintLine = new Paint();
		paintLine.setAntiAlias(true);
		paintLine.setColor(res.getColor(R.color.share_bg_color_heart_start));
		paintLine.setStrokeWidth(5);
		paintLine.setStyle(Paint.Style.FILL);
		// The width of three characters reserves the label column; the axis and chart start past
		// it.
		mTextWidth = getTextWidth(paint, "000");
	}
	
	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		Phight = getHeight();
		pWidth = getWidth();
		/******绘制 网格线******/
		canvas.drawLine(padding * 3/2 + mTextWidth, Phight - padding, pWidth - padding, Phight - padding, paint);
		canvas.drawText(""+MaxHeart, padding, padding, paintText);	 
		// Labels sit at quarter heights of the plot area; with Phight 300 and padding 30 the 3/4
		// label is at 240/4 + 30 = 90.
		canvas.drawText(""+MaxHeart*3/4, padding, (Phight-padding*2)/4+padding, paintText);
		canvas.drawText(""+MaxHeart/2, padding, Phight/2, paintText);
		canvas.drawText(""+MaxHeart/4, padding, (Phight-padding*2)*3/4+padding, paintText);
		canvas.drawText("0", padding, Phight-padding, paintText);
		/******绘制  波浪线******/
		if(heart.size() > 0){
			// Spacing is a twelfth of four fifths of the width; a 720-pixel view gives 48.
			pointPadding = (pWidth*4/5)/12 ;				//可调修
			int x_start = padding * 3/2 + mTextWidth;
			int old_x = x_start;
			int old_y = Phight - padding;
			Path path = new Path();
			path.moveTo(old_x, old_y);
			Object[] heartValue = heart.toArray();
			
			// In the static case the newest reading comes from aniheart, not the queue, and is
			// placed ani_coordinate_X to the right of the previous point.
			if(!doTranslate){
				for(int i = 0 ; i < heart.size()-1 ; i++){
					x_start = (x_start + pointPadding);
					// Maps reading 0 to the baseline at Phight - padding and MaxHeart to y =
					// padding.
					float p = 1 - (float)Integer.valueOf(heartValue[i].toString()).intValue() / (float)MaxHeart;
					int y_start = (int) (padding + p * (Phight-padding*2));
					canvas.drawCircle(x_start, y_start, 9, paintLine);
					// After a shift, the first segment starts at the axis from the dropped
					// reading's height; otherwise it starts from the baseline.
					if(i == 0 && heartTranslatePoll != 0){
						 path.lineTo(old_x, heartTranslatePoll);
						 canvas.drawLine(old_x, heartTranslatePoll, x_start, y_start, paintLine);
					}else {
						canvas.drawLine(old_x, old_y, x_start, y_start, paintLine);
					}
					path.lineTo(x_start, y_start);
					
	                old_y = y_start;
	                old_x = x_start;
				}
				// Returns before the newest segment and fill when no animated value exists yet.
				if(aniheart.size() == 0) return;
				float p = (1 - Float.valueOf(aniheart.toArray()[0].toString()) / (float)MaxHeart);
				float y_ani = (padding + p * (Phight-padding*2));
				float x_ani = (old_x + ani_coordinate_X);
				canvas.drawLine(old_x, old_y, x_ani, y_ani, paintLine);
				path.lineTo(x_ani, y_ani);
				// Dropping to the baseline and closing turns the polyline into an area filled with
				// a vertical gradient.
				path.lineTo(x_ani, Phight - padding);					//可调整
				path.close();
				Paint paintShader = new Paint();
		        int colorStart = res.getColor(R.color.share_bg_color_heart_start);
		        int colorStop = res.getColor(R.color.white_15);
		        Shader shader = new LinearGradient(0, padding, 0, Phight -padding, colorStart, colorStop, Shader.TileMode.MIRROR);
		        paintShader.setShader(shader);      //shader encapsulate color
		        canvas.drawPath(path, paintShader);
			} else {
				//ani_move
				for(int i = 0 ; i < heart.size() ; i++){
					// During the shift only the first x subtracts translateDistance; later points
					// build on it, so the whole chart moves left together.
					x_start = (i == 0) ? (int) (x_start + pointPadding - translateDistance) : (x_start + pointPadding) ;
					float p = 1 - (float)Integer.valueOf(heartValue[i].toString()).intValue() / (float)MaxHeart;
					int y_start = (int) (padding + p * (Phight-padding*2));
					canvas.drawCircle(x_start, y_start, 9, paintLine);
					if(i == 0){
						// Both branches move the left-edge height toward the first point by
						// gap*translateDistance/pointPadding each frame; a 40-pixel gap at half of
						// a 48-pixel shift moves it 20.
						if(heartTranslatePoll == 0)	heartTranslatePoll = Phight-padding;
						if(heartTranslatePoll > y_start){
							heartTranslatePoll -= ((heartTranslatePoll - y_start) / (pointPadding) * translateDistance);
						} else {
							heartTranslatePoll += ((y_start - heartTranslatePoll) - (y_start - heartTranslatePoll) / (pointPadding) * (pointPadding-translateDistance));
						}
						 path.lineTo(old_x, heartTranslatePoll);
						 canvas.drawLine(old_x, heartTranslatePoll, x_start, y_start, paintLine);
					}else {
						canvas.drawLine(old_x, old_y, x_start, y_start, paintLine);
					}
					path.lineTo(x_start, y_start);
					
	                old_y = y_start;
	                old_x = x_start;
				}
				path.lineTo(old_x, Phight - padding);					//可调整
				path.close();
				Paint paintShader = new Paint();
		        int colorStart = res.getColor(R.color.share_bg_color_heart_start);
		        int colorStop = res.getColor(R.color.white_15);
		        Shader shader = new LinearGradient(0, padding, 0, Phight -padding, colorStart, colorStop, Shader.TileMode.MIRROR);
		        paintShader.setShader(shader);      //shader encapsulate color
		        canvas.drawPath(path, paintShader);
			}
		}
	}

	/**
	 * Changes the top of the scale and the labels; readings already queued keep their earlier cap.
	 */
	public void setHeartParameter(int maxHeart){
		MaxHeart = maxHeart;
	}
	
	public void setHeartValue(int pm){
		// Readings above the scale are capped so they plot at the top.
		if(pm > MaxHeart){
			pm = MaxHeart;
		}
		addHeart = pm;
		// addHeart is read only by the translate animation's end listener.
		if(heart.size() == 12){				//可调修
			startAnimation(animationTranslate);
		}else {
			heart.offer(pm);
			startAnimation(animation);
		}
	}
	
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
	
	
	private class HistogramAnimation extends Animation {

        @Override
        protected void applyTransformation(float interpolatedTime, Transformation t) {
            super.applyTransformation(interpolatedTime, t);
            if(heart.size() < 1) return;
            int score_old,score_final;
            Object[] heartValue = heart.toArray();
            // A single reading grows from zero.
            if(heart.size() == 1){
            	score_old = 0 ;	
			}else {
				score_old = Integer.valueOf((heartValue[heart.size()-2].toString()));
			}
			score_final = Integer.valueOf((heartValue[heart.size()-1].toString()));
            
            if(interpolatedTime < 1.0f){
            	aniheart.clear();
            	if(score_final > score_old){
            		// Linear path from the old reading to the new one: 60 to 90 at half time gives
            		// 75.
            		aniheart.offer((score_final - score_old) * interpolatedTime + (float)score_old );
            	} else {
            		aniheart.offer((float)score_old - ((score_old - score_final) * interpolatedTime ));
            	}
            	// The newest point travels one spacing to the right of the previous point.
            	ani_coordinate_X = pointPadding * interpolatedTime;
            } else {
            	aniheart.clear();
            	aniheart.offer((float)score_final * 1);
            	ani_coordinate_X = pointPadding * 1;
            }
            invalidate();
        }
    }
	
	private class AnimationTranslate extends Animation {
		@Override
		protected void applyTransformation(float interpolatedTime, Transformation t) {
			super.applyTransformation(interpolatedTime, t);
            // The final frame does nothing here, so doTranslate is cleared only by the end
            // listener, which also swaps the queue.
            if(interpolatedTime < 1.0f){
            	doTranslate = true;
            	translateDistance = pointPadding * interpolatedTime;		//图表移动距离
            	invalidate();
            }
		}
	}
}
