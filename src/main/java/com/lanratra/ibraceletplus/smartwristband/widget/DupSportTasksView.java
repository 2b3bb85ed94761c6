/*
 * Draws a circular progress gauge: a faint full ring, a thin guide circle inside it, an arc
 * sweeping clockwise from the top in proportion to a progress value, a large centred count, and a
 * line below it with a subtitle and a target split by " | ". Sizes and colours come from the
 * GZSportTasksView styled attributes when the view is constructed, and the paints are built once
 * from them. onDraw repaints from whatever setProgress last stored, and setProgress redraws
 * through postInvalidate, so it can be called off the UI thread.
 */
package com.lanratra.ibraceletplus.smartwristband.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.SweepGradient;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.View;

import com.lanratra.ibraceletplus.smartwristband.R;

public class DupSportTasksView extends View {
    private Paint mRingPaint;
    private Paint mDataTextPaint;
    private Paint mClockLightPaint;
    private Paint mRingBgPaint;
    private Paint mOuterRingPaint;
    private Paint mDescTextPaint;
    private Paint mClockGreyPaint;
    private Paint paintLine;
    private Context mcontext;
    /**
     * Created on the first draw and centred on the view at that moment; later size changes keep
     * that first centre.
     */
    private SweepGradient mRingShader = null;

    private int mXCenter;
    private int mYCenter;

    /**
     * Radius of the outer band's centre line: the base radius plus half the band's stroke. With
     * the defaults 80 and 20 it is 90.
     */
    private float mOuterRingRadius;

    private float mStrokeWidth;
    private float mOuterStrokeWidth;
    private float mTxtHeight;
    private float mTxtWidth;

    private int mRingColor;
    private int mRingBgColor;
    private int mOuterRingColor;

    private int mDataTextColor;
    private int mDescTextColor;

    private int mTotalProgress = 100;
    /**
     * A negative value hides the arc and all text, and zero shows the text with no arc. Each unit
     * sweeps 3.6 degrees, so 100 is a full circle.
     */
    private int mProgress;

    private float mRadius;
    private float mRingRadius;

    /**
     * Count drawn large at the centre; null leaves the centre blank.
     */
    private String mCount;
    private String mTitle;
    /**
     * Subtitle and target are drawn only when both are non-null.
     */
    private String mSubTitle;
    private String mPurposeCount;

    /**
     * The only constructor takes an AttributeSet. Attributes are read before the paints are built
     * because the paints take their colours and widths from them.
     */
    public DupSportTasksView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initAttrs(context, attrs);
        initVariable();
    }

    /**
     * Each attribute has a default: pixels for dimensions and opaque white for colours. Both ring
     * radii are derived once the widths are known.
     */
    private void initAttrs(Context context, AttributeSet attrs) {
        mcontext = context;
        TypedArray typedArray = context.getTheme().obtainStyledAttributes(
                attrs, R.styleable.GZSportTasksView, 0, 0);
        mRadius = typedArray.getDimension(R.styleable.GZSportTasksView_radius, 80);
        mRingColor = typedArray.getColor(R.styleable.GZSportTasksView_ringColor, 0xFFFFFFFF);
        mRingBgColor = typedArray.getColor(R.styleable.GZSportTasksView_ringBgColor, 0xFFFFFFFF);

        mStrokeWidth = typedArray.getDimension(R.styleable.GZSportTasksView_strokeWidth, 5);

        mOuterRingColor = typedArray.getColor(R.styleable.GZSportTasksView_outerRingColor, 0xFFFFFFFF);
        mOuterStrokeWidth = typedArray.getDimension(R.styleable.GZSportTasksView_outerRingWidth, 20);

        mDataTextColor = typedArray.getColor(R.styleable.GZSportTasksView_dataTextColor, 0xFFFFFFFF);
        mDescTextColor = typedArray.getColor(R.styleable.GZSportTasksView_descTextColor, 0xFFFFFFFF);

        mRingRadius = mRadius + mStrokeWidth / 2;
        mOuterRingRadius = mRadius + mOuterStrokeWidth / 2;
    }

    private void initVariable() {
        mRingBgPaint = new Paint();
        mRingBgPaint.setAntiAlias(true);
        mRingBgPaint.setColor(mRingBgColor);
        mRingBgPaint.setStyle(Paint.Style.STROKE);
        mRingBgPaint.setStrokeWidth(mOuterStrokeWidth);
        // setAlpha must follow setColor, since setting the colour also replaces the alpha; 30 of
        // 255 keeps this ring faint.
        mRingBgPaint.setAlpha(30);


        mRingPaint = new Paint();
        mRingPaint.setAntiAlias(true);
        mRingPaint.setColor(mRingColor);
        mRingPaint.setStyle(Paint.Style.STROKE);
        mRingPaint.setStrokeWidth(mStrokeWidth);

        mOuterRingPaint = new Paint();
        mOuterRingPaint.setAntiAlias(true);
        mOuterRingPaint.setColor(mOuterRingColor);
        mOuterRingPaint.setStyle(Paint.Style.STROKE);
        mOuterRingPaint.setStrokeWidth(mOuterStrokeWidth);


        mDataTextPaint = new Paint();
        mDataTextPaint.setAntiAlias(true);
        mDataTextPaint.setStyle(Paint.Style.FILL);
        mDataTextPaint.setColor(getResources().getColor(R.color.white));
        // Text sizes scale with the radius: with radius 80 the count is 40 px and the captions
        // about 13.3 px.
        mDataTextPaint.setTextSize(mRadius / 2);
        mDataTextPaint.setTypeface(Typeface.createFromAsset(mcontext.getAssets(), "fonts/din_cond_bold.otf"));


        mDescTextPaint = new Paint();
        mDescTextPaint.setAntiAlias(true);
        mDescTextPaint.setStyle(Paint.Style.FILL);
        mDescTextPaint.setColor(getResources().getColor(R.color.white));
        mDescTextPaint.setTextSize(mRadius / 6);

        mClockGreyPaint = new Paint();
        mClockGreyPaint.setAntiAlias(true);
        mClockGreyPaint.setStyle(Paint.Style.STROKE);
        mClockGreyPaint.setStrokeCap(Paint.Cap.ROUND);
        // The same paint draws both the background ring and the progress arc, so onDraw sets its
        // colour before each use; round caps give the arc rounded ends.
        mClockGreyPaint.setStrokeWidth(mOuterStrokeWidth / 2);

        mClockLightPaint = new Paint();
        mClockLightPaint.setAntiAlias(true);
        mClockLightPaint.setColor(getResources().getColor(R.color.white));
        mClockLightPaint.setStyle(Paint.Style.STROKE);
        mClockLightPaint.setStrokeWidth(mOuterStrokeWidth * 3 / 4);
        //细线
        paintLine = new Paint();
        paintLine.setStrokeWidth(2);
        paintLine.setAntiAlias(true);
        paintLine.setStrokeCap(Paint.Cap.ROUND);
        paintLine.setColor(getResources().getColor(R.color.white_60));
        paintLine.setStyle(Paint.Style.STROKE);
        //获得文字的高度
        Paint.FontMetrics metrics = mDataTextPaint.getFontMetrics();
        // Ascent is negative, so descent minus ascent is the full line height, rounded up. onDraw
        // lowers the count's baseline by a quarter of it to centre the digits vertically.
        mTxtHeight = (int) Math.ceil(metrics.descent - metrics.ascent);


    }

    @Override
    protected void onDraw(Canvas canvas) {
        // The centre is recomputed on every draw from the current size.
        mXCenter = getWidth() / 2;
        mYCenter = getHeight() / 2;

        // The shader is put on mRingPaint only once. Its five stops start and end with the same
        // colour, so the sweep closes without a seam.
        if (mRingShader == null) {
            mRingShader = new SweepGradient(mXCenter, mYCenter, new int[]{0xffffff00,0xff0000ff,0xff00ff00,0xffff0000,0xffffff00}, null);
            mRingPaint.setShader(mRingShader);

        }

        /*背景圆环*/
        RectF mRectCircle ;
        mRectCircle=new RectF();
        // Square bounds centred on the view with half-side mOuterRingRadius, which is the path the
        // stroke's centre follows.
        mRectCircle.left = mXCenter - mOuterRingRadius; // 左上角x
        mRectCircle.top = mYCenter - mOuterRingRadius; // 左上角y
        mRectCircle.right =mXCenter + mOuterRingRadius; // 右下角x
        mRectCircle.bottom = mYCenter + mOuterRingRadius; // 右下角y

        mClockGreyPaint.setColor(getResources().getColor(R.color.white_15));
        // A start angle of -90 degrees puts the zero point at twelve o'clock. The guide circle
        // after it is inset by half the outer stroke, so its radius is mRadius: 90 - 10 = 80 with
        // the defaults.
        canvas.drawArc(mRectCircle, -90, 360,false,mClockGreyPaint);
        /*线*/
        canvas.drawArc(new RectF(mXCenter - mOuterRingRadius + mOuterStrokeWidth / 2,
                        mYCenter - mOuterRingRadius + mOuterStrokeWidth / 2,
                        mXCenter + mOuterRingRadius - mOuterStrokeWidth / 2,
                        mYCenter + mOuterRingRadius - mOuterStrokeWidth / 2)
                , -90, 360, false, paintLine);
        // A negative progress skips everything below, leaving only the two rings.
        if (mProgress>=0){
            RectF mRectCircle2 ;
            mRectCircle2=new RectF();
            mRectCircle2.left=mXCenter-mOuterRingRadius; // 左上角x
            mRectCircle2.top=mYCenter-mOuterRingRadius; // 左上角y
            mRectCircle2.right = mXCenter - mOuterRingRadius + mOuterRingRadius * 2; // 右下角x
            mRectCircle2.bottom = mYCenter - mOuterRingRadius + mOuterRingRadius * 2; // 右下角y

            // The sweep is progress times 3.6 degrees clockwise: 25 gives 90 degrees and ends at
            // three o'clock.
            if (mProgress>0){
                mClockGreyPaint.setColor(getResources().getColor(R.color.white));
                //根据进度画圆弧
                canvas.drawArc(mRectCircle, -90, mProgress * 3.6f, false,mClockGreyPaint);
            }
            if (null!=mCount){
                mTxtWidth = mDataTextPaint.measureText(mCount, 0, mCount.length());
                        // Centred horizontally by subtracting half the measured width.
                        canvas.drawText(mCount, mXCenter - mTxtWidth / 2, mYCenter + mTxtHeight / 4, mDataTextPaint);

            }


            float txtDescHeight;
            if (null!=mTitle){
                mTxtWidth = mDescTextPaint.measureText(mTitle, 0, mTitle.length());
                Paint.FontMetrics fontMetrics = mDescTextPaint.getFontMetrics();
                txtDescHeight = (int) Math.ceil(fontMetrics.descent - fontMetrics.ascent);

            }
            // The separator is centred on the view. The subtitle ends, and the target starts, half
            // a separator width clear of it on each side. All three share a baseline three caption
            // line heights below the centre.
            if (null!=mSubTitle&&null!=mPurposeCount){
                //目的 和分隔符
                float txtHeafWidth = mDescTextPaint.measureText(" | ", 0, 3);
                Paint.FontMetrics fontMetrics = mDescTextPaint.getFontMetrics();
                int txtHeight = (int) Math.ceil(fontMetrics.descent - fontMetrics.ascent);
                canvas.drawText(" | ", mXCenter - txtHeafWidth / 2, mYCenter + txtHeight * 3, mDescTextPaint);
                mTxtWidth= mDescTextPaint.measureText(mSubTitle, 0, mSubTitle.length());
                canvas.drawText(mSubTitle, mXCenter - mTxtWidth - txtHeafWidth, mYCenter + txtHeight * 3, mDescTextPaint);
                mTxtWidth= mDescTextPaint.measureText(mPurposeCount, 0, mPurposeCount.length());
                canvas.drawText(mPurposeCount, mXCenter +txtHeafWidth, mYCenter + txtHeight * 3, mDescTextPaint);
            }

        }


    }

    /**
     * Replaces all five values at once, null included, then schedules a redraw.
     */
    public void setProgress(int progress,String count,String title,String subTitle,String purposeCount) {
        mProgress = progress;
        mCount = count;
        mTitle = title;
        mSubTitle = subTitle;
        mPurposeCount = purposeCount;
        postInvalidate();
    }
}
