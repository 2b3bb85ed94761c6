/*
 * Draws blood-pressure readings as one vertical bar per slot on a fixed 0–240 scale, with
 * horizontal grid lines, optional hour labels and a bar highlighted by touch position. setData
 * supplies entries of the form "first,second" and triggers a redraw, and onSizeChanged captures
 * the canvas geometry once. onDraw then draws the grid, the bars and the highlight, and reports
 * the highlighted pair to an OnSlidingListener. setTouchPos only stores the position, which takes
 * effect on the next draw, so callers must invalidate after setting it.
 */
package com.lanratra.ibraceletplus.smartwristband.widget;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Shader;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.WindowManager;

import com.lanratra.ibraceletplus.smartwristband.R;

import java.util.ArrayList;

public class BloodPressureColumnarView extends View {
    private int canvasWidth;
    private int canvasHeight;
    private int marginBottom;
    /**
     * Pixel height of the plotting area and y of the zero baseline; 0 means unset, so
     * onSizeChanged fills it in unless setBheight ran first.
     */
    private int bheight;
    /**
     * Left and right inset in pixels, 30dp once measured; bars and grid lines lie between blwidh
     * and canvasWidth - blwidh.
     */
    private int blwidh = 0;
    private int averageValue;
    private int maxValue;
    private float textHeight;
    private DisplayMetrics dm;
    private Paint paintText;
    private Paint paint_blood;
    private Paint paint_X;
    private Paint mPaint;
    private Paint mpathPaint;
    private Paint mLinePaint;
    private Paint mPointPaint;
    private Paint mLinePaint_touch;
    private Linestyle mStyle = Linestyle.Curve;
    private Resources res;
    private Context mContext;

    private enum Linestyle {
        Line,
        Curve
    }

    private boolean isMeasure = true;
    private final static int CIRCLE_SIZE = 10;

    private ArrayList<String> xRawDatas;
    private ArrayList<String> yRawData;
    /**
     * Number of horizontal grid lines, maxValue / average with integer division, e.g. 240 / 60 =
     * 4.
     */
    private int spacingHeight;
    private boolean showX = false;

    public interface OnSlidingListener {
        public void SlidingDisOver(int high, int low, int day);
    }

    private OnSlidingListener onSlidingListener;
    private ArrayList<Float> xList = new ArrayList<Float>();
    /**
     * Touch x in view pixels; -1 means nothing is selected.
     */
    private float touchPos = -1;

    public BloodPressureColumnarView(Context context) {
        this(context, null);
    }

    public BloodPressureColumnarView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.mContext = context;
        bheight = 0;
        marginBottom = 50;
        initView();
    }

    private void initView() {
        this.res = this.mContext.getResources();
        this.mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        dm = new DisplayMetrics();
        ((WindowManager) this.mContext.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getMetrics(dm);
        paintText = new Paint();
        paintText.setStrokeWidth(2);
        paintText.setAntiAlias(true);
        paintText.setStrokeCap(Paint.Cap.ROUND);
        paintText.setColor(getResources().getColor(R.color.main_text_color));
        paintText.setStyle(Paint.Style.FILL);
        paintText.setTextSize(sp2px(10));
        paint_blood = new Paint();
        paint_blood.setStrokeWidth(dp2px(5));
        paint_blood.setAntiAlias(true);
        paint_blood.setColor(getResources().getColor(R.color.bloodPressure_view));
        paint_blood.setStyle(Paint.Style.FILL);
        paint_X = new Paint();
        paint_X.setStrokeWidth(dp2px(2));
        paint_X.setAntiAlias(true);
        paint_X.setStyle(Paint.Style.FILL);
        paint_X.setColor(getResources().getColor(R.color.main_text_color));
        paint_X.setTextSize(sp2px(10));
        mPointPaint = new Paint();
        mPointPaint.setAntiAlias(true);
        mPointPaint.setColor(getResources().getColor(R.color.StepHistogramView));
        mPointPaint.setStrokeWidth(1.0f);
        mPointPaint.setStyle(Paint.Style.FILL);
        mpathPaint = new Paint();
        mpathPaint.setAntiAlias(true);
        mpathPaint.setColor(getResources().getColor(R.color.bloodPressure_view));
        mpathPaint.setStrokeWidth(1.0f);
        mpathPaint.setStyle(Paint.Style.FILL);
        mLinePaint = new Paint();
        mLinePaint.setAntiAlias(true);
        mLinePaint.setColor(getResources().getColor(R.color.StepHistogramView));
        mLinePaint.setStrokeWidth(4.0f);
        mLinePaint.setStyle(Paint.Style.STROKE);

        mLinePaint_touch = new Paint();
        mLinePaint_touch.setAntiAlias(true);
        mLinePaint_touch.setColor(getResources().getColor(R.color.StepHistogramView_touch));
        mLinePaint_touch.setStrokeWidth(4.0f);
        mLinePaint_touch.setStyle(Paint.Style.STROKE);
    }

    private int dp2px(int dp) {
        float scale = getContext().getResources().getDisplayMetrics().density;
        return (int) (dp * scale + 0.5f);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        Paint.FontMetricsInt fm = paint_X.getFontMetricsInt();
        textHeight = fm.descent - fm.ascent;
        // Recomputed on every size change as label text height plus 5 px.
        marginBottom = (int) (textHeight + 5);
        // Geometry is captured only on the first size change; later resizes keep the original
        // canvas size and bheight.
        if (isMeasure) {
            this.canvasHeight = getHeight();
            this.canvasWidth = getWidth();
            if (bheight == 0) {
                bheight = canvasHeight - marginBottom;
            }
            blwidh = dip2px(30);
            isMeasure = false;
        }
    }

    @Override
    protected void onDraw(final Canvas canvas) {
        this.mPaint.setColor(res.getColor(R.color.StepHistogramViewLineColor1));
        drawAllXLine(canvas);
        drawAllYLine(canvas);

        if (this.yRawData == null) {
            return;
        }

        // The drawable width is split into 49 equal units: 24 bars one unit wide, with a one-unit
        // gap before each bar and after the last (24 + 25 = 49). With canvasWidth 1080 and blwidh
        // 90, startX = 900 / 49 ≈ 18.37 px.
        float startX = (canvasWidth - blwidh * 2) / 49.0f;
        int x = getTextWidth(paint_X, "00");
        if (showX) {
            for (int i = 0; i < 24; i++) {
                if (i % 4 == 0) {
                    // Centres the label under bar i: bar left edge blwidh + startX + 2·startX·i,
                    // plus half a bar, minus half the width of a two-digit label.
                    canvas.drawText(i + "", startX + blwidh + (startX * 2) * i - x / 2 + startX / 2, bheight + textHeight, paint_X);
                }
                // Hour 23 is labelled as well, since the i % 4 rule stops at 20.
                if (i == 23) {
                    canvas.drawText(i + "", startX + blwidh + (startX * 2) * i - x / 2 + startX / 2, bheight + textHeight, paint_X);
                }
            }
        }

        for (int i = 0; i < this.yRawData.size(); i++) {
            int a = Integer.valueOf(yRawData.get(i).split(",")[0]);
            int b = Integer.valueOf(yRawData.get(i).split(",")[1]);
            // An entry with either value 0 counts as no reading and leaves its slot empty.
            if (a == 0 || b == 0) {
                continue;
            }

            // Only the first value is clamped to the top of the 240 scale; the second is scaled as
            // parsed.
            a = a <= 240 ? a : 240;
            float height = a / 240f;
            float height1 = b / 240f;

            // Half a bar width; x1 and x2 both come out at the bar's centre.
            float scaleHeight1 = startX / 2;
            float x1 = blwidh + startX + (startX * 2) * i + scaleHeight1;
            // A value's level is (1 - v/240)·bheight; y1 sits half a bar below the first value's
            // level and y2 half a bar above the second's. With bheight 500, first 120 and second
            // 80: level 250 gives y1 ≈ 259.2, level ≈ 333.3 gives y2 ≈ 324.2.
            float y1 = (1 - height) * bheight + scaleHeight1;
            float x2 = blwidh + startX + (startX * 2) * i + startX - scaleHeight1;
            float y2 = (1 - height1) * bheight - scaleHeight1;

            // The outer corners land exactly on the two value levels, while (x1, y1) and (x2, y2)
            // are inner points, giving a bar one unit wide with a V notch cut into each end.
            Path path = new Path();
            path.moveTo(x1, y1);
            path.lineTo(x1 + scaleHeight1, y1 - scaleHeight1);
            path.lineTo(x2 + scaleHeight1, y2 + scaleHeight1);
            path.lineTo(x2, y2);
            path.lineTo(x2 - scaleHeight1, y2 + scaleHeight1);
            path.lineTo(x1 - scaleHeight1, y1 - scaleHeight1);
            path.close();
            Paint p = new Paint();
            int startColor = getResources().getColor(R.color.bloodPressure_view);
            int endColor = getResources().getColor(R.color.bloodPressure_view);
            // Start and end colours are the same, so the gradient fills the bar with one solid
            // colour.
            Shader shader = new LinearGradient(x1, y1, x2, y2, startColor, endColor, Shader.TileMode.MIRROR);
            p.setShader(shader);
            canvas.drawPath(path, p);
            // Strokes the edges of both V notches.
            canvas.drawLine(x1, y1, x1 + scaleHeight1, y1 - scaleHeight1, mLinePaint);
            canvas.drawLine(x1, y1, x1 - scaleHeight1, y1 - scaleHeight1, mLinePaint);
            canvas.drawLine(x2, y2, x2 + scaleHeight1, y2 + scaleHeight1, mLinePaint);
            canvas.drawLine(x2, y2, x2 - scaleHeight1, y2 + scaleHeight1, mLinePaint);
        }

        // With no selection, the listener receives (-1, -1, 0) on every draw.
        if (this.touchPos == -1 || this.yRawData.isEmpty()) {
            if (this.onSlidingListener != null) {
                this.onSlidingListener.SlidingDisOver(-1, -1, 0);
            }
            return;
        }

        // Clamps the touch to the right inset; the slot index is clamped to the data range below.
        if (this.touchPos > canvasWidth - blwidh) {
            this.touchPos = canvasWidth - blwidh;
        }

        float scaleHeight1 = startX / 2;
        // startX + 2·scaleHeight1 is one slot (gap plus bar), so this maps x to a slot index: with
        // blwidh 90 and startX ≈ 18.37, touchPos 200 gives 110 / 36.73 ≈ 2.99, which is slot 2.
        int position = (int) ((this.touchPos - blwidh) / (startX + (scaleHeight1) * 2));
        if (position > this.yRawData.size() - 1) {
            position = this.yRawData.size() - 1;
        }
        if (position < 0) {
            position = 0;
        }
        int a = Integer.valueOf(this.yRawData.get(position).split(",")[0]);
        int b = Integer.valueOf(this.yRawData.get(position).split(",")[1]);
        // A selected empty slot is still reported, with its raw values, but nothing is
        // highlighted.
        if (a == 0 || b == 0) {
            if (this.onSlidingListener != null) {
                this.onSlidingListener.SlidingDisOver(a, b, position);
            }
            return;
        }

        a = a <= 240 ? a : 240;
        float height = (float) a / 240f;
        float height1 = (float) b / 240f;

        float x1 = blwidh + startX + (startX * 2) * position + scaleHeight1;
        float y1 = (1 - height) * bheight + scaleHeight1;
        float x2 = blwidh + startX + (startX * 2) * position + startX - scaleHeight1;
        float y2 = (1 - height1) * bheight - scaleHeight1;

        // Redraws the selected bar over the normal one in the touch colours, using the same
        // geometry as the loop above.
        Path path = new Path();
        path.moveTo(x1, y1);
        path.lineTo(x1 + scaleHeight1, y1 - scaleHeight1);
        path.lineTo(x2 + scaleHeight1, y2 + scaleHeight1);
        path.lineTo(x2, y2);
        path.lineTo(x2 - scaleHeight1, y2 + scaleHeight1);
        path.lineTo(x1 - scaleHeight1, y1 - scaleHeight1);
        path.close();
        Paint p = new Paint();
        int startColor = getResources().getColor(R.color.StepHistogramView_touch);
        int endColor = getResources().getColor(R.color.StepHistogramView_touch);
        Shader shader = new LinearGradient(x1, y1, x2, y2, startColor, endColor, Shader.TileMode.MIRROR);
        p.setShader(shader);
        canvas.drawPath(path, p);
        canvas.drawLine(x1, y1, x1 + scaleHeight1, y1 - scaleHeight1, mLinePaint_touch);
        canvas.drawLine(x1, y1, x1 - scaleHeight1, y1 - scaleHeight1, mLinePaint_touch);
        canvas.drawLine(x2, y2, x2 + scaleHeight1, y2 + scaleHeight1, mLinePaint_touch);
        canvas.drawLine(x2, y2, x2 - scaleHeight1, y2 + scaleHeight1, mLinePaint_touch);

        // Reports the first value after clamping to 240, the second as parsed, and the slot index.
        if (this.onSlidingListener != null) {
            this.onSlidingListener.SlidingDisOver(a, b, position);
        }
    }

    public void setTouchPos(float pos) {
        touchPos = pos;
    }

    public void setOnSlidingListener(final OnSlidingListener listener) {
        this.onSlidingListener = listener;
    }

    public void ShowX(boolean show) {
        this.showX = show;
    }

    /**
     * Each yRawData entry must hold two comma-separated integers, or parsing in onDraw throws.
     * average must be non-zero because spacingHeight divides by it. postInvalidate allows calls
     * from a non-UI thread.
     */
    public void setData(ArrayList<String> yRawData, ArrayList<String> xRawDatas, int maxValue, int average) {
        this.averageValue = average;
        this.maxValue = maxValue;
        this.xRawDatas = xRawDatas;
        this.yRawData = yRawData;
        this.spacingHeight = maxValue / average;
        postInvalidate();
    }

    /**
     * 画横向分界线及Y轴刻度
     */
    private void drawAllXLine(Canvas canvas) {
        // With spacingHeight 4 and bheight 500, lines fall at y 500, 375, 250 and 125, using
        // integer division for bheight / spacingHeight. Before setData, spacingHeight is 0 and
        // nothing is drawn.
        for (int i = 0; i < this.spacingHeight; i++) {
            canvas.drawLine(blwidh, bheight - bheight / spacingHeight * i, canvasWidth - blwidh, bheight - bheight
                    / spacingHeight * i, mPaint);
            String num = null;
            // Labels go in fixed 60-unit steps; every line from index 3 upward is labelled 180.
            if (i == 0) {
                num = "0";
            }
            else if (i == 1) {
                num = "60";
            }
            else if (i == 2) {
                num = "120";
            }
            else {
                num = "180";
            }
            // The label sits a quarter of the way into the left inset, with its baseline on the
            // grid line.
            drawText(num, blwidh / 4, bheight - bheight / spacingHeight * i, canvas);
        }
    }

    /**
     * 计算各数据点的X坐标，无数据时绘制提示文字
     */
    private void drawAllYLine(Canvas canvas) {
        if (this.yRawData == null) {
            return;
        }

        // count stays 1 only when the list is empty or every first value is 0; the no-data message
        // is then centred in the view.
        int count = 1;
        for (int i = 0; i < this.yRawData.size(); i++) {
            // Spreads the points evenly from blwidh to canvasWidth - blwidh.
            this.xList.add(blwidh + (canvasWidth - blwidh * 2) / (this.yRawData.size() * 1.0f - 1) * i);
            if (Integer.valueOf(this.yRawData.get(i).split(",")[0]) != 0) {
                count = 0;
            }
        }

        int leng = getTextWidth(paintText, res.getString(R.string.noDatablood));
        if (count == 1) {
            canvas.drawText(res.getString(R.string.noDatablood), (canvasWidth - leng) / 2, canvasHeight / 2, paintText);
        }
    }

    /**
     * 绘制Y轴数据
     */
    private void drawText(String text, int x, int y, Canvas canvas) {
        // A new 8dp grey paint is built for each label.
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setTextSize(dip2px(8));
        paint.setColor(res.getColor(R.color.color_999999));
        paint.setTextAlign(Paint.Align.LEFT);
        canvas.drawText(text, x, y, paint);
    }

    public void setTotalvalue(int value) {
        this.maxValue = value;

    }

    public void setPjvalue(int value) {
        this.averageValue = value;
    }

    public void setMarginb(int value) {
        this.marginBottom = value;
    }

    public void setMstyle(Linestyle style) {
        this.mStyle = style;
    }

    public void setBheight(int value) {
        this.bheight = value;
    }

    /**
     * Uses the display metrics captured in initView, while dp2px and sp2px read the resources'
     * metrics; all of them round half up, e.g. 30dp at density 3 gives 90 px.
     */
    private int dip2px(float dpValue) {
        return (int) (dpValue * dm.density + 0.5f);
    }

    // Sum of the rounded-up widths of each character
    private int getTextWidth(Paint paint, String str) {
        int iRet = 0;
        // Returns 0 for null or empty text.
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

    private int sp2px(int sp) {
        // scaledDensity includes the user's font-size setting, so text sizes follow it.
        float scale = getContext().getResources().getDisplayMetrics().scaledDensity;
        return (int) (sp * scale + 0.5f);
    }
}
