/*
 * Draws a circular progress ring: onDraw squares the view to its smaller side, strokes a faint
 * full-circle track, overlays a white arc for progress over the maximum, then centres the
 * percentage and, if set, a smaller hint above it. One Paint is reconfigured before each step, so
 * setter order matters.
 */
package me.imid.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;

import com.lanratra.ibraceletplus.smartwristband.R;

public class ElectricityView extends View {

    private final Context mContext;
    private final RectF mRectF;
    private final Paint mPaint;

    private final int mCircleLineStrokeWidth = 8;//圆弧宽度
    private final int mTxtStrokeWidth = 2;//提示文字宽度

    private int mMaxProgress = 100;
    private int mProgress = 0;//状态

    private String mTxtHint1 = "电量";//状态描述

    private int xCenter = 0;
    private int yCenter = 0;
    private int radius = 0;//半径

    public ElectricityView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mContext = context;
        mRectF = new RectF();
        mPaint = new Paint();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int width = this.getWidth();
        int height = this.getHeight();
        xCenter = width / 2;
        yCenter = height / 2;
        //以最小宽度为width和height
        if (width != height) {
            // Using the smaller side keeps the ring circular; a 300x200 view gives radius 100
            // centred at (150,100).
            width = Math.min(width, height);
            height = width;
        }
        radius = width / 2;

        mPaint.setAntiAlias(true);
        mPaint.setColor(getResources().getColor(R.color.main_white20));
        mPaint.setStrokeWidth(mCircleLineStrokeWidth);
        mPaint.setStrokeCap(Paint.Cap.ROUND);
        mPaint.setStyle(Paint.Style.STROKE);


        // The 4-pixel inset is half the 8-pixel stroke, keeping the stroke inside the view.
        mRectF.left = xCenter - radius + 4;
        mRectF.top = yCenter - radius + 4;
        mRectF.right = xCenter + radius - 4;
        mRectF.bottom = yCenter + radius - 4;


        canvas.drawArc(mRectF, -90, 360, false, mPaint);

        mPaint.setColor(getResources().getColor(R.color.white));
        // The sweep starts at the top and runs clockwise; the float cast avoids integer division,
        // so 25 of 100 sweeps 90 degrees rather than 0.
        canvas.drawArc(mRectF, -90, ((float) mProgress) / mMaxProgress * 360, false, mPaint);


        mPaint.setStrokeWidth(mTxtStrokeWidth);
        String text = mProgress + "%";
        int textHeight = height / 4;
        mPaint.setTextSize(textHeight);
        int textWidth = (int) mPaint.measureText(text, 0, text.length());
        mPaint.setStyle(Paint.Style.FILL);
        // The y value is the text baseline, so adding half the size roughly centres the digits.
        canvas.drawText(text, xCenter - textWidth / 2, yCenter + textHeight / 2, mPaint);

        if (!TextUtils.isEmpty(mTxtHint1)) {
            mPaint.setStrokeWidth(mTxtStrokeWidth);
            String text1 = mTxtHint1;
            int text1Size = radius / 5;
            mPaint.setTextSize(text1Size);
            mPaint.setColor(getResources().getColor(R.color.white));
            int text1Width = (int) mPaint.measureText(text1, 0, text1.length());
            mPaint.setStyle(Paint.Style.FILL);
            // Placed at half of yCenter, midway between the top and the centre.
            canvas.drawText(text1, xCenter - text1Width / 2, yCenter / 2 + text1Size / 2, mPaint);
        }

    }

    //设置数值
    public void setProgress(int progress, String txt) {
        mProgress = progress;
        // invalidate only schedules onDraw, so the hint assigned next still appears in that draw.
        invalidate();
        mTxtHint1 = txt;
    }
}
