/*
 * Draws a compact progress ring made of three parts: a shared base bitmap, a clockwise arc swept
 * from the top in proportion to progress out of 100, and two centred text lines for a title and a
 * count. The constructor decodes the bitmap and its paint into static fields. It then reads styled
 * attributes into colours and sizes and builds the paints from them, so initAttrs must run before
 * initVariable. Callers pass values through setProgress, which stores them and schedules a redraw.
 * onDraw reads those fields on each frame and builds the gradient shader once the view has a size.
 */
package com.lanratra.ibraceletplus.smartwristband.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.SweepGradient;
import android.util.AttributeSet;
import android.view.View;

import com.lanratra.ibraceletplus.smartwristband.R;

public class PremierSmallSportTasksView extends View {

    private Paint mRingBgPaint;
    private Paint mRingPaint;
    private Paint mOuterRingPaint;

    private Paint mDataTextPaint;
    private Paint mDescTextPaint;

    /**
     * Static, so every instance shares one paint and one bitmap; each constructor call replaces
     * both, and the static getters return whichever was set last.
     */
    private static Paint mRingBmpPaint;
    private static Bitmap small_ring_base_bmp;

    private int mDataTextColor;
    private int mDescTextColor;
    private int mRingBgColor;
    private int mRingColor;
    private int mOuterRingColor;

    private float mRadius;
    private float mOuterRingRadius;
    private float mRingRadius;
    private float mOuterStrokeWidth;
    private float mStrokeWidth;

    private int mXCenter;
    private int mYCenter;

    /**
     * Denominator of the sweep; progress 25 maps to 25/100*360 = 90 degrees.
     */
    private int mTotalProgress = 100;
    private int mProgress;
    private String mCount;
    private String mTitle;
    private float mTxtHeight;
    private float mTxtWidth;
    private SweepGradient mRingShader = null;

    public PremierSmallSportTasksView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mRingBmpPaint = new Paint();
        mRingBmpPaint.setColor(getResources().getColor(R.color.battery_full_color));
        mRingBmpPaint.setAntiAlias(true);
        mRingBmpPaint.setStyle(Paint.Style.FILL);
        small_ring_base_bmp = BitmapFactory.decodeResource(getResources(), R.drawable.running_small);

        initAttrs(context, attrs);
        initVariable();
    }

    public static Paint getRingBmpPaint() {
        return mRingBmpPaint;
    }

    public static Bitmap getSmallRingBmp() {
        return small_ring_base_bmp;
    }

    private void initAttrs(Context context, AttributeSet attrs) {
        TypedArray typedArray = context.getTheme().obtainStyledAttributes(attrs,
                R.styleable.PremierSmallSportTasksView, 0, 0);
        // Reads by position in the styleable array, falling back to the given default when an
        // attribute is not set.
        mRadius = typedArray.getDimension(4, 80);
        mRingColor = typedArray.getColor(6, Color.WHITE);
        mRingBgColor = typedArray.getColor(5, Color.WHITE);
        mStrokeWidth = typedArray.getDimension(7, 5f);
        mOuterRingColor = typedArray.getColor(2, Color.WHITE);
        mOuterStrokeWidth = typedArray.getDimension(3, 20f);
        mDataTextColor = typedArray.getColor(0, Color.WHITE);
        mDescTextColor = typedArray.getColor(1, Color.WHITE);

        // Centres each stroke half its width outside mRadius; radius 80 with stroke 5 gives 82.5.
        mRingRadius = mRadius + mStrokeWidth / 2;
        mOuterRingRadius = mRadius + mOuterStrokeWidth / 2;
    }

    private void initVariable() {

        mRingBgPaint = new Paint();
        mRingBgPaint.setAntiAlias(true);
        mRingBgPaint.setColor(mRingBgColor);
        mRingBgPaint.setStyle(Paint.Style.STROKE);
        mRingBgPaint.setStrokeWidth(mOuterStrokeWidth);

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
        mDataTextPaint.setColor(mDataTextColor);
        // Text size scales with the radius: 80 gives about 34.3 pixels.
        mDataTextPaint.setTextSize(mRadius * 3 / 7);

        mDescTextPaint = new Paint();
        mDescTextPaint.setAntiAlias(true);
        mDescTextPaint.setStyle(Paint.Style.FILL);
        mDescTextPaint.setColor(mDescTextColor);
        mDescTextPaint.setTextSize(mRadius * 3 / 7);

        Paint.FontMetrics fm = mDataTextPaint.getFontMetrics();
        // Full line height rounded up, used to place both text baselines in onDraw.
        mTxtHeight = (int) Math.ceil(fm.descent - fm.ascent);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        try {
            mXCenter = getWidth() / 2;
            mYCenter = getHeight() / 2;
            // Built only on the first frame, because its centre needs the laid-out width and
            // height.
            if (mRingShader == null) {
                int[] gradientColors = new int[]{
                        Color.WHITE,
                        Color.GREEN};
                mRingShader = new SweepGradient(mXCenter, mYCenter, gradientColors, null);
                Matrix matrix = new Matrix();
                // SweepGradient starts at three o'clock; rotating by -90 about the centre moves
                // the white end to twelve o'clock, where the arc begins.
                matrix.setRotate(-90, mXCenter, mYCenter);
                mRingShader.setLocalMatrix(matrix);
                mRingPaint.setShader(mRingShader);
            }
            // Drawn unscaled at the top-left corner before the progress check, so it shows even
            // when nothing else does.
            canvas.drawBitmap(getSmallRingBmp(), 0, 0, getRingBmpPaint());
            // Negative progress leaves only the base bitmap on screen.
            if (mProgress < 0) return;

            RectF rect = new RectF();
            rect.left = mXCenter - mRingRadius;
            rect.top = mYCenter - mRingRadius;
            // Equal to centre plus radius, giving a square that bounds the ring.
            rect.right = mXCenter - mRingRadius + mRingRadius * 2;
            rect.bottom = mYCenter - mRingRadius + mRingRadius * 2;

            // Starts at the top and sweeps clockwise; the float cast avoids integer division,
            // which would turn any progress below 100 into zero.
            canvas.drawArc(rect, -90, (float) mProgress / mTotalProgress * 360, false, mRingPaint);


            mTxtWidth = mDataTextPaint.measureText(mCount, 0, mCount.length());
            // The count's baseline sits one text height below centre, centred horizontally by its
            // measured width.
            canvas.drawText(mCount, mXCenter - (mTxtWidth / 2), mYCenter + mTxtHeight, mDataTextPaint);

            mTxtWidth = mDescTextPaint.measureText(mTitle, 0, mTitle.length());
            // The title's baseline is a third of a text height above centre, so the title sits
            // above the count.
            canvas.drawText(mTitle, mXCenter - (mTxtWidth / 2), mYCenter - (mTxtHeight / 3), mDescTextPaint);

        } catch (Exception e) {
        }
    }

    /**
     * Count and title need to be non-null by the time onDraw measures them; postInvalidate lets
     * this be called off the UI thread.
     */
    public void setProgress(int progress, String title, String count) {
        mProgress = progress;
        mCount = count;
        mTitle = title;
        postInvalidate();
    }
}
