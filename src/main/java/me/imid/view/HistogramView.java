/*
 * Draws an animated vertical bar chart with a grey baseline, a text label under each bar and, once
 * a touch position is set, the step count of the nearest bar printed above it. start() stores the
 * fractions, step counts and labels and launches a one-second animation. Each animation frame
 * rewrites aniProgress from progress and requests a redraw, and onDraw reads only aniProgress for
 * bar heights. setTouchPos stores an x coordinate that onDraw maps to a bar index on the next
 * redraw.
 */
package me.imid.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.Transformation;

import com.lanratra.ibraceletplus.smartwristband.R;

public class HistogramView extends View {

	private float padding_x, padding_y_top, padding_y_bottom;// 边距
	private float progress_w, spacing;// 进度条框宽/进度条间距
	private HistogramAnimation ani;
	private float[] progress;
	private int[] progress_step;
	private String[] indexProgress;
	private float[] aniProgress;
	/**
	 * Stored by start() but not read by any drawing code here.
	 */
	private float goal = 100.0f;
	private Paint paint_progress, paint_text,paint_line, paint_value;
	private float textWidth, textHeight,P_height,P_width;
	/**
	 * -1 means no bar is selected, so onDraw returns after drawing the bars; setTouchPos(-1) hides
	 * the value label again.
	 */
	private float touchPos = -1;

	public HistogramView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	private void init() {

		ani = new HistogramAnimation();
		ani.setDuration(1000);
		// Seven zeros let onDraw run before start(), but the indexProgress check below still skips
		// the bars until start() supplies labels.
		aniProgress = new float[7];
		for (int i = 0; i < 7; i++) {
			aniProgress[i] = 0;
		}

		paint_line = new Paint();
		paint_line.setStrokeWidth(dp2px(1));
		paint_line.setAntiAlias(true);
		paint_line.setStrokeCap(Paint.Cap.ROUND);// 直线头样式
		paint_line.setStyle(Paint.Style.FILL);
		paint_line.setColor(getResources().getColor(R.color.main_gray));

		paint_progress = new Paint();
		paint_progress.setStrokeWidth(dp2px(5));
		paint_progress.setAntiAlias(true);
		paint_progress.setStyle(Paint.Style.FILL);
		paint_progress.setColor(getResources().getColor(R.color.StepHistogramView));

		paint_text = new Paint();
		paint_text.setStrokeWidth(dp2px(2));
		paint_text.setAntiAlias(true);
		paint_text.setStyle(Paint.Style.FILL);
		paint_text.setColor(getResources().getColor(R.color.black));
		paint_text.setTextSize(sp2px(10));

		paint_value = new Paint();
		paint_value.setStrokeWidth(dp2px(2));
		paint_value.setAntiAlias(true);
		paint_value.setStyle(Paint.Style.FILL);
		paint_value.setColor(getResources().getColor(R.color.StepHistogramView));
		paint_value.setTextSize(sp2px(15));

		padding_x = dp2px(20);
		padding_y_top = dp2px(30);
		padding_y_bottom = dp2px(20);

		progress_w = dp2px(10);

		Paint.FontMetricsInt fontMetrics = paint_text.getFontMetricsInt();
		textHeight = fontMetrics.descent - fontMetrics.ascent;
		textWidth = getTextWidth(paint_text, "00");
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);		
		
		P_width = getWidth();
		P_height = getHeight();
		canvas.drawLine(padding_x, P_height - padding_y_bottom, P_width 
				- padding_x, P_height - padding_y_bottom, paint_line);//画基线

		if (aniProgress != null && aniProgress.length > 0 && indexProgress != null) {
			// Bars take padding_x*2 on each side. At width 400, padding_x 40 and progress_w 20
			// with seven bars, spacing = (400-160-20)/6 ≈ 36.7, so the last bar spans 300..320 and
			// leaves 80 px on the right.
			spacing = (P_width -padding_x * 4- progress_w) / (aniProgress.length - 1);

			for (int i = 0; i < indexProgress.length; i++) {
				canvas.drawText("" + indexProgress[i], padding_x * 2+ spacing * i+ progress_w / 2- textWidth / 2, P_height
								- padding_y_bottom / 2 + textHeight / 3, paint_text);
			}
			for (int i = 0; i < aniProgress.length; i++) {
				float value = aniProgress[i];
				// Fractions at or above 1 are drawn at full height.
				value = (value >= 1) ? 1 : value;
				// The paint is shared across bars, so the normal colour is restored here after a
				// zero bar switched it.
				paint_progress.setColor(getResources().getColor(R.color.StepHistogramView));
				// A zero bar is drawn at full height in the faint colour, so an empty slot still
				// shows a placeholder column.
				if(value == 0){
					paint_progress.setColor(getResources().getColor(R.color.StepHistogramView_1F));
					value = 1;
				}
				RectF rectf = new RectF();		
				rectf.left = padding_x *2 + spacing * i;
				// The top sits (1 - value) of the usable height below padding_y_top. With height
				// 300, top padding 60 and bottom padding 40, value 0.5 gives 60 + 200*0.5 = 160.
				rectf.top = padding_y_top + (P_height - padding_y_top- padding_y_bottom) * (1 - value);
				rectf.right = padding_x *2+ spacing * i + progress_w;
				rectf.bottom = P_height - padding_y_bottom;
				canvas.drawRect(rectf, paint_progress);
			}
		}
		
		if(touchPos == -1){
			return;
		}
		// Keeps the touch x within the horizontal padding before it is turned into an index.
		if(touchPos < padding_x){
			touchPos = padding_x;
		}
		if(touchPos > P_width - padding_x){
			touchPos = P_width - padding_x ;
		}
		// Measuring from the first bar's centre and rounding by spacing gives the nearest bar
		// index. The index is clamped to the last step entry, so progress_step and progress must
		// have at least that many entries.
		int pos = Math.round((touchPos - padding_x * 2 - progress_w / 2) / spacing);
		if(pos < 0){
			pos = 0;
		}
		if(pos > progress_step.length - 1){
			pos = progress_step.length - 1;
		}
		int text = progress_step[pos];
		float value = progress[pos];
		value = (value >= 1) ? 1 : value;
		int text_w = getTextWidth(paint_value, ""+text);
		
		// A zero count pairs with the full-height placeholder bar, so its label goes at the top
		// row; otherwise the label is lowered by the same offset as its bar's top.
		if(text == 0){
			canvas.drawText("" + text, padding_x *2+ spacing * pos+ progress_w / 2- text_w / 2f, 
					padding_y_top / 2 + textHeight / 3, paint_value);
		}else{
		canvas.drawText("" + text, padding_x *2+ spacing * pos+ progress_w / 2- text_w / 2f, 
				padding_y_top /2 + textHeight / 3	+ (P_height - padding_y_top- padding_y_bottom) * (1 - value), paint_value);
		}
		
	}

	public void start(float[] range,float goal,int[] step,String[] week) {
		
		indexProgress = week;
		progress_step = step;
		progress = range;
		this.goal = goal;
		
		// Sized to the new data so the animation and draw loops cover exactly the supplied bars,
		// all starting at zero height.
		aniProgress = new float[range.length];
		for (int i = 0; i < range.length; i++) {
			aniProgress[i] = 0;
		}
		
		startAnimation(ani);
	}

	public void setTouchPos(float x){
		touchPos = x;
	}
	
	/** * 获取文字宽度 *  */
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
		protected void applyTransformation(float interpolatedTime,
				Transformation t) {
			super.applyTransformation(interpolatedTime, t);
			// Scales every bar by the interpolated time, so all bars grow together; the final
			// frame copies the exact values so rounding cannot leave them short.
			if (interpolatedTime < 1.0f) {
				for (int i = 0; i < aniProgress.length; i++) {
					aniProgress[i] = progress[i] * interpolatedTime;
				}
			} else {
				for (int i = 0; i < aniProgress.length; i++) {
					aniProgress[i] = progress[i];
				}
			}
			postInvalidate();
		}
	}
	/**
	 * dip转换px
	 */
	private int dp2px(int dip) {
		// Adding 0.5 before truncating rounds to the nearest pixel: 20 dp at density 2.0 gives
		// 40.5, which becomes 40.
		return (int) (dip * getContext().getResources().getDisplayMetrics().density + 0.5f);
	}
	/**
	 * sp转换px
	 */
	private int sp2px(int sp) {
		return (int) (sp * getContext().getResources().getDisplayMetrics().scaledDensity + 0.5f);
	}
}
