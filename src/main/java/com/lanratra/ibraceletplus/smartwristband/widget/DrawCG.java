/*
 * Keeps its own off-screen bitmap, sized by the constructor arguments. The draw methods paint onto
 * it through canv and return it, and onDraw copies it to the view's top-left corner. Nothing
 * clears the bitmap, so each call paints over earlier results. The draw methods do not invalidate
 * the view, so the screen updates only when the view is next redrawn.
 */
package com.lanratra.ibraceletplus.smartwristband.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.view.View;

import com.lanratra.ibraceletplus.smartwristband.R;

public class DrawCG extends View {

    private Paint paint = new Paint();
    private int mWidth;
    private Bitmap dstbmp, bmp, mBitmap;
    private Canvas canv;
    private int mXCenter, mYCenter;
    private Paint mTextPaint;
    private Matrix matrix;

    @SuppressWarnings("deprecation")
	public DrawCG(Context context, int width, int heigth) {
        super(context);

        paint.setColor(getResources().getColor(R.color.battery_full_color));
        paint.setAntiAlias(true);
        paint.setStyle(Paint.Style.FILL);

        mBitmap = Bitmap.createBitmap(width, heigth, Bitmap.Config.ARGB_8888);
        canv = new Canvas(mBitmap);
        mXCenter = width / 2;
        mYCenter = heigth / 2;
        mTextPaint = new Paint();
        mTextPaint.setAntiAlias(true);
        mTextPaint.setStyle(Paint.Style.FILL);
        mTextPaint.setARGB(255, 0, 0, 0);
        // Text height is half the bitmap height.
        mTextPaint.setTextSize(mYCenter);

        bmp = BitmapFactory.decodeResource(getResources(), R.drawable.battery);
        int bmpWidth = bmp.getWidth();

        int bmpHeight = bmp.getHeight();

        matrix = new Matrix();
        // The scale factors fit the battery image to exactly 58 by 40 pixels: a 116 by 80 source
        // gives 0.5 on both axes.
        matrix.postScale((float) 58 / bmpWidth, (float) 40 / bmpHeight);

        dstbmp = Bitmap.createBitmap(bmp, 0, 0, bmp.getWidth(), bmp.getHeight(), matrix, true);


    }

    @Override
    protected void onDraw(Canvas canvas) {

        canvas.drawBitmap(mBitmap, 0, 0, null);
    }


    public Bitmap drawLine() {
        // drawLine and drawTriangle use fixed pixel coordinates that ignore the bitmap size;
        // anything outside the bitmap is clipped.
        canv.drawLine(200, 50, 600, 50, paint);
        return mBitmap;
    }

    public Bitmap drawTriangle() {
        Path path = new Path();
        path.moveTo(300, 600);
        path.lineTo(600, 200);
        path.lineTo(900, 600);
        path.lineTo(300, 600);
        canv.drawPath(path, paint);
        return mBitmap;
    }

    public Bitmap drawRect(double a) {
        canv.drawBitmap(dstbmp, 0, 0, paint);
        // a is the charge as a fraction from 0 to 1: the fill spans x from 6 to 6 + 39a, so a =
        // 0.5 gives a right edge of 25 and a label of 50%.
        canv.drawRect(new Rect(6, 8, (int) (a * 39) + 6, 30), paint);
        String text = (int) (a * 100) + "%";
        float mTxtWidth = mTextPaint.measureText(text, 0, text.length());
        Paint.FontMetrics fm = mTextPaint.getFontMetrics();
        int mTxtHeight = (int) Math.ceil(fm.descent - fm.ascent);
        // The text is centred horizontally on the bitmap, with its baseline a quarter line height
        // below the vertical centre.
        canv.drawText((int) (a * 100) + "%", mXCenter - mTxtWidth / 2, mYCenter + mTxtHeight / 4, mTextPaint);
        return mBitmap;
    }
}
