/*
 * Draws a horizontal target bar. A background rectangle is drawn first, then a filled portion
 * proportional to a 0–100 progress value, then a text value right-aligned and vertically centred
 * inside the bar. Colours, text and text size come from styled attributes. Setting either colour
 * rebuilds all the paints through initVariable, which reads the colour fields.
 */
package me.imid.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import com.lanratra.ibraceletplus.smartwristband.R;

/**
 * 目标线
 */

public class RunningTargetProgressBar extends View {
	
    private RectF bgRect;
    private Paint mStateWeakPaint;
    private Paint mBgPaint;
    private Paint mValueTextPaint;
    private int mProgress;
    private int mBarColor;
    private int mBarBgColor;
    private int mTextColor;
    private String mValueText = "00:00";
    private int mLeftPadding;
    private int mTopPadding;
    private int mTextRightPadding;
    private int mBorder;
    private float textsize;

    public RunningTargetProgressBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        initAttrs(context, attrs);
        initVariable();
    }

    private void initAttrs(Context context, AttributeSet attrs) {
        TypedArray typedArray = context.getTheme().obtainStyledAttributes(attrs, R.styleable.RunningTargetView, 0, 0);
        // The indexes follow the declared order of the RunningTargetView styleable. The defaults
        // are a white background, a black bar and light grey text.
        mBarBgColor = typedArray.getColor(0, Color.WHITE);
        mBarColor = typedArray.getColor(1, Color.BLACK);
        mTextColor = typedArray.getColor(2, 0xFFC1C1C1);
        String valueText = typedArray.getString(3);
        if(null != valueText){
        	mValueText = valueText;
        }
        // The default size of 30 is in pixels, used when the attribute is absent.
        textsize = typedArray.getDimension(4, 30);
    }

    private void initVariable() {
        mBgPaint = new Paint();
        mBgPaint.setAntiAlias(true);
        mBgPaint.setColor(mBarBgColor);
        mBgPaint.setStyle(Paint.Style.FILL);

        mStateWeakPaint = new Paint();
        mStateWeakPaint.setAntiAlias(true);
        mStateWeakPaint.setColor(mBarColor);
        mStateWeakPaint.setStyle(Paint.Style.FILL);

        mValueTextPaint = new Paint();
        mValueTextPaint.setAntiAlias(true);
        mValueTextPaint.setColor(mTextColor);
        mValueTextPaint.setStyle(Paint.Style.FILL);
        mValueTextPaint.setTextSize(textsize);

        bgRect = new RectF();
        mLeftPadding = 0;			//左边距
        mTopPadding = 15;			//顶上边距
        mTextRightPadding = 20;		//时间显示右侧边距
        mBorder = 5;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        bgRect.left = mLeftPadding;
        // The background reaches mBorder beyond the bar vertically. With padding 15 and border 5
        // it spans from 10 to height - 10, while the fill spans from 15 to height - 15.
        bgRect.top = mTopPadding - mBorder;
        bgRect.right = getWidth() - mLeftPadding;
        bgRect.bottom = getHeight() - mTopPadding + mBorder;

        canvas.drawRect(bgRect, mBgPaint);  // bg

        bgRect.left = mLeftPadding + mBorder;
        bgRect.top = mTopPadding;
        bgRect.right = getWidth() - mLeftPadding - mBorder;
        bgRect.bottom = getHeight() - mTopPadding;

        int progress = mProgress > 100 ? 100 : mProgress;
        // Integer arithmetic sets the fill's right edge as a share of the full width. Width 300 at
        // progress 37 gives 11100 / 100 = 111.
        bgRect.right = getWidth() * progress / 100;
        canvas.drawRect(bgRect, mStateWeakPaint);  // state weak bar

        // The right edge is restored so the text aligns with the bar's inner end whatever the
        // progress is.
        bgRect.right = getWidth() - mLeftPadding - mBorder;

        // draw value text
        float valueTextX = bgRect.right - mValueTextPaint.measureText(mValueText) - mTextRightPadding
        		;
        Paint.FontMetricsInt valueTextfontMetrics = mValueTextPaint.getFontMetricsInt();
        // Centres the box from the font's top to its bottom within the bar. For a 60 px view (bar
        // from 15 to 45), top -28 and bottom 8 give 15 + (30 - 36)/2 + 28 = 40.
        int valueBaseline = (int) (bgRect.top + (bgRect.bottom - bgRect.top - valueTextfontMetrics.bottom + valueTextfontMetrics.top) / 2f - valueTextfontMetrics.top);
        canvas.drawText(mValueText, valueTextX
        		, valueBaseline
        		, mValueTextPaint);
    }

    /**
     * 设置参数
     * @param progress
     */
    public void setProgress(int progress,String progressText) {
        mProgress = progress;
        mValueText = progressText;
        // invalidate() must run on the UI thread, unlike postInvalidate().
        invalidate();
    }

    public void setBarBgColor(int barBgColor){
        mBarBgColor = barBgColor;
        // All three paints are rebuilt with the current colours, and the paddings are reset. No
        // redraw is requested here, so the new colour shows at the next draw.
        initVariable();
    }

    public void setBarColor(int barColor){
        mBarColor = barColor;
        initVariable();
    }
    
}
