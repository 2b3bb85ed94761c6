/*
 * Plots a heart-rate series as a polyline or a smoothed curve over a horizontal grid, with
 * optional hour labels and a boxed value at a touched position. setData supplies the values,
 * labels and scale, and derives the number of grid rows from them. The first onSizeChanged fixes
 * the plot height and side margins. onDraw draws the grid, fills xList with each point's x, turns
 * the values into pixel points and strokes them. setTouchPos needs setData to have run first,
 * because the touch code reads the value list.
 */
package com.lanratra.ibraceletplus.smartwristband.widget;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.WindowManager;

import com.lanratra.ibraceletplus.smartwristband.R;

import java.util.ArrayList;

public class HeartCurveView extends View {
    private Context mContext;
    private Paint mPaint;
    private Linestyle mStyle = Linestyle.Curve;
    /**
     * Plot height in pixels, which is also the y of the zero line; 0 means it is taken from the
     * view height on the first sizing.
     */
    private int bheight = 0;// 轴坐标高
    private int canvasHeight;// 画布高
    private int canvasWidth;// 画布宽
    /**
     * Only the first onSizeChanged captures the canvas size; later size changes keep it.
     */
    private boolean isMeasure = true;// 是否是第一次测量
    /**
     * onSizeChanged overwrites this with the label height plus 5, so a value from setMarginb only
     * lasts until the next size change.
     */
    private int marginBottom = 4;// 底部边距
    private boolean showX = false;// 是否显示X坐标轴文字
    private ArrayList<String> xRawDatas;
    private ArrayList<Double> yRawData;

    /**
     * X of each point. drawAllYLine rebuilds it on every draw and getPoints reads it, so the two
     * must run in that order.
     */
    private ArrayList<Float> xList = new ArrayList<Float>();

    /**
     * Value that maps to the top of the plot, at y 0.
     */
    private int maxValue;// 分配的总值
    /**
     * Left and right margin in pixels, set to 30dp on the first sizing.
     */
    private int blwidh;
    private int averageValue;// 每格占有的值
    private Resources res;

    /**
     * -1 means no touch label; any other value is an x in pixels, clamped into the plot in onDraw.
     */
    private float touchPos = -1;
    private DisplayMetrics dm;
    private float textHeight;
    private float textHeight_touch;
    private Paint paint_X;
    private Paint paint_text_touch;
    private Paint paint_touch;
    private Paint paint_touchBg;
    private Point[] mPoints;


    private Paint paintText;

    private static final int CIRCLE_SIZE = 10;// 圆点的大小
    /**
     * Number of grid rows, maxValue / averageValue in integer arithmetic; it also divides the plot
     * height into rows.
     */
    private int spacingHeight;// 间隔

    public HeartCurveView(Context context) {
        this(context, null);
    }

    public HeartCurveView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mContext = context;
        initView();
    }

    /**
     * Display metrics are read once here for dip2px. After this, only mPaint changes, and onDraw
     * resets its colour and style before each use.
     */
    private void initView() {
        res = mContext.getResources();
        //心率曲线画笔
        mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        dm = new DisplayMetrics();
        WindowManager wm1 = (WindowManager) mContext.getSystemService(Context.WINDOW_SERVICE);
        wm1.getDefaultDisplay().getMetrics(dm);

        //无数据图形画笔
        paintText = new Paint();
        paintText.setStrokeWidth(2);
        paintText.setAntiAlias(true);
        paintText.setStrokeCap(Paint.Cap.ROUND);
        paintText.setColor(getResources().getColor(R.color.main_text_color));
        paintText.setStyle(Paint.Style.FILL);
        paintText.setTextSize(sp2px(10));

        //X轴数据文字画笔
        paint_X = new Paint();
        paint_X.setStrokeWidth(dp2px(2));
        paint_X.setAntiAlias(true);
        paint_X.setStyle(Paint.Style.FILL);
        paint_X.setColor(getResources().getColor(R.color.main_text_color));
        paint_X.setTextSize(sp2px(10));

        //X轴touch下文字画笔
        paint_text_touch = new Paint();
        paint_text_touch.setStrokeWidth(dp2px(2));
        paint_text_touch.setAntiAlias(true);
        paint_text_touch.setStyle(Paint.Style.FILL);
        paint_text_touch.setTextSize(sp2px(10));
        paint_text_touch.setColor(getResources().getColor(R.color.StepHistogramView_touch));

        //X轴touch下线画笔
        paint_touch = new Paint();
        paint_touch.setStrokeWidth(dp2px(1));
        paint_touch.setAntiAlias(true);
        paint_touch.setStyle(Paint.Style.FILL);
        paint_touch.setColor(getResources().getColor(R.color.StepHistogramView_touch));

        //X轴touch下背景
        paint_touchBg = new Paint();
        paint_touchBg.setStrokeWidth(dp2px(2));
        paint_touchBg.setAntiAlias(true);
        paint_touchBg.setStyle(Paint.Style.FILL);
        paint_touchBg.setColor(getResources().getColor(R.color.white));

    }

    /**
     * Rounds to the nearest pixel: 2 dp at density 2.75 is 5.5, plus 0.5, giving 6.
     */
    private int dp2px(int dp) {
        float scale = getContext().getResources().getDisplayMetrics().density;
        return (int) (dp * scale + 0.5f);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        // Text heights are refreshed on every size change, and the bottom margin becomes one label
        // height plus 5 so the x labels fit under the plot.
        Paint.FontMetricsInt fm = paint_X.getFontMetricsInt();
        textHeight = (fm.descent - fm.ascent);

        fm = paint_text_touch.getFontMetricsInt();
        textHeight_touch = (fm.descent - fm.ascent);
        marginBottom = (int) (textHeight + 5);
        // Only the first pass sets the canvas size, the plot height (unless setBheight already set
        // it) and the 30dp side margins.
        if (isMeasure) {
            canvasHeight = getHeight();
            canvasWidth = getWidth();
            if (bheight == 0)
                bheight = canvasHeight - marginBottom;
            blwidh = dip2px(30);
            isMeasure = false;
        }
    }

    public enum Linestyle {
        Line, Curve
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // The grid is drawn and xList filled before getPoints, which reads one x per value from
        // it.
        mPaint.setColor(res.getColor(R.color.StepHistogramViewLineColor1));
        drawAllXLine(canvas);
        drawAllYLine(canvas);
        mPoints = getPoints();
        mPaint.setColor(res.getColor(R.color.main_heart_color));
        mPaint.setStyle(Paint.Style.STROKE);
        // Curve mode strokes Bézier segments with breaks at zeros; Line mode joins every point
        // with straight segments.
        if (mStyle == Linestyle.Curve) {
            mPaint.setStrokeWidth(dip2px(1.5f));
            drawScrollLine(canvas);// 直接调用此方法绘出平滑曲线
        } else {
            drawLine(canvas);
        }
        mPaint.setStrokeWidth(dip2px( 1));
        mPaint.setStyle(Paint.Style.FILL);
        // Without data, the x labels and the touch label are skipped.
        if(mPoints==null)
            return;
        //画 X轴 数据
        float item_w = (canvasWidth - blwidh * 2) / (49.0f);
        int fontlen = getTextWidth(paint_X,"00");//得到时间字符串的宽度
        if (showX) {
            // Labels every fourth hour, plus hour 23.
            for (int i = 0; i < 24; i++) {
                if (i % 4 == 0) {
                    canvas.drawText(( i + ""), item_w+blwidh + item_w*2 * i- fontlen / 2+item_w/2, (bheight + textHeight), paint_X);
                }

                if (i == 23) {
                    canvas.drawText((i + ""), item_w+blwidh+ item_w*2 * i - fontlen / 2+item_w/2, (bheight + textHeight), paint_X);
                }
            }
        }

        //画 X轴 touch线
        if (touchPos == -1 || yRawData.isEmpty())
            return;
        // Clamping to the plot's edges keeps the index below inside the list: at the right edge it
        // equals the last index.
        if (touchPos > canvasWidth - blwidh) {
            touchPos = canvasWidth - blwidh;
        }
        if (touchPos < blwidh) {
            touchPos = blwidh;
        }
        // Width is the step between points, and the index is the point at or left of the touch.
        // With a 600 px span and 25 values the step is 25, so a touch at blwidh + 130 gives 5.2,
        // which is index 5.
        float width = (canvasWidth - blwidh * 2) / (yRawData.size() * 1.0f - 1);
        int item = (int) ((touchPos - blwidh) / width);

        Double valueTouch = yRawData.get(item);
        Double hValue = new Double(valueTouch);
        // The value is truncated to an int; zero is shown as "--" instead.
        int value = hValue.intValue();

        // The marker runs from the zero line up to 5 px below the fourth row's line, using the
        // integer row height bheight / spacingHeight.
        canvas.drawLine(touchPos, (bheight), touchPos, (bheight - bheight / spacingHeight * 4+5), paint_touch);

        //画 X轴 touch数据 背景
        int length = getTextWidth(paint_text_touch,"00");
        int fontLen_value = getTextWidth(paint_text_touch,String.valueOf(value));//得到数字的字符串的宽度
        RectF rectF = new RectF();
        rectF.left = (touchPos - length);
        rectF.top = (bheight - bheight / spacingHeight * 4+5);
        rectF.right = (touchPos + length);
        rectF.bottom = (bheight - bheight / spacingHeight * 4 + textHeight_touch+5);
        // A rounded fill, then four lines outline it; the value text is centred on the touch x
        // inside.
        canvas.drawRoundRect(rectF, 3, 3, paint_touchBg);
        canvas.drawLine(rectF.left, rectF.top, rectF.right, rectF.top, paint_touch);
        canvas.drawLine(rectF.left, rectF.top, rectF.left, rectF.bottom, paint_touch);
        canvas.drawLine(rectF.right, rectF.bottom, rectF.left, rectF.bottom, paint_touch);
        canvas.drawLine(rectF.right, rectF.bottom, rectF.right, rectF.top, paint_touch);

        //画 X轴 touch文字
        if (value == 0)
            canvas.drawText(("--"), touchPos - fontLen_value / 2.0f, rectF.top + textHeight_touch-5, paint_text_touch);
        else
            canvas.drawText(String.valueOf(value), touchPos - fontLen_value / 2.0f, rectF.top + textHeight_touch-5, paint_text_touch);

    }

    /**
     * Only stores the position; the caller must request a redraw for it to show.
     */
    public void setTouchPos(float touchPos) {
        this.touchPos = touchPos;
    }

    /**
     * 画X轴线
     */
    private void drawAllXLine(Canvas canvas) {
        // Draws spacingHeight lines from the zero line upward, each one integer row height higher.
        // The labels are fixed: 0, 60, 120, then 180 for every later row, whatever the scale. For
        // example, 240 and 60 give four rows.
        for (int i = 0; i < spacingHeight; i++) {
            canvas.drawLine(blwidh, (bheight - bheight / spacingHeight * i), canvasWidth - blwidh, (bheight - bheight / spacingHeight * i), mPaint);
            String yTxt;
            if (i == 0)
                yTxt = "0";
            else if (i == 1)
                yTxt = "60";
            else if (i == 2)
                yTxt = "120";
            else
                yTxt = "180";
            drawText(yTxt, blwidh / 4, (bheight - bheight / spacingHeight * i), canvas);
        }
    }

    /**
     * 计算各点X坐标并画X轴文字
     */
    private void drawAllYLine(Canvas canvas) {
        // Nothing is drawn until data is set. xRawDatas must hold at least as many entries as
        // yRawData.
        if(yRawData==null){
            return;
        }
        boolean isNoData = true;
        xList.clear();
        for (int i = 0; i < yRawData.size(); i ++) {
            // Points are spread evenly from blwidh to canvasWidth - blwidh, with the last one on
            // the right edge.
            xList.add(blwidh + (canvasWidth - blwidh * 2) / (yRawData.size() * 1.0f - 1) * i);
            // A label whose text is "0" is skipped. The others sit 10dp below the zero line, at an
            // x computed with integer division, which can fall slightly left of the point.
            if (!xRawDatas.get(i).equals("0")) {
                drawText(xRawDatas.get(i), blwidh + (canvasWidth - blwidh * 2) / Math.max(yRawData.size()-1, 1) * i, (bheight + dip2px( 10)), canvas);
            }
            // The no-data message appears only when every value is exactly 0.0, and also when the
            // list is empty.
            if (yRawData.get(i)!=0.0){
                isNoData = false;
            }
        }
        int width = getTextWidth(paintText,res.getString(R.string.noDataheart));
        if (isNoData) {
            canvas.drawText(res.getString(R.string.noDataheart), (canvasWidth - width) / 2, canvasHeight / 2, paintText);
        }
    }

    /**
     * 画曲线（路径画）
     */
    private void drawScrollLine(Canvas canvas) {
        // Points whose y lands on the zero line break the curve. Each pair of non-zero neighbours
        // gets a cubic Bézier whose control points both sit at the pair's midpoint x, one at each
        // end's y, giving flat tangents at both ends. A non-zero point followed by a zero one
        // becomes a lone dot if no segment was open; otherwise the path so far is stroked.
        Point startp = new Point();
        Point endp = new Point();
        if (mPoints == null)
            return;
        Path path = new Path();
        int lastY = -1;
        for (int i = 0; i < mPoints.length - 1; i++) {
            startp = mPoints[i];
            endp = mPoints[i + 1];

            if (startp.y != bheight) {
                if (endp.y != bheight) {
                    int wt = (startp.x + endp.x) / 2;
                    Point p3 = new Point();
                    Point p4 = new Point();
                    p3.y = startp.y;
                    p3.x = wt;
                    p4.y = endp.y;
                    p4.x = wt;
                    path.moveTo(startp.x, startp.y);
                    path.cubicTo(p3.x, p3.y, p4.x, p4.y, endp.x, endp.y);
                    lastY = 1;
                } else {
                    if (lastY == -1)
                        canvas.drawPoint(startp.x, startp.y, mPaint);
                    else if (lastY == 1) {
                        canvas.drawPath(path, mPaint);
                        lastY = -1;
                    }
                }
            }
        }
        // Strokes whatever the path holds at the end.
        canvas.drawPath(path, mPaint);
    }

    /**
     * 画线
     */
    private void drawLine(Canvas canvas) {
        // Joins every consecutive pair with a straight segment, zero values included.
        Point startp = new Point();
        Point endp = new Point();
        if (mPoints == null)
            return;
        for (int i = 0; i < mPoints.length - 1; i++) {
            startp = mPoints[i];
            endp = mPoints[i + 1];
            int startX = (int) startp.x;
            int startY = (int) startp.y;
            int stopX = (int) endp.x;
            int stopY = (int) endp.y;
            canvas.drawLine(startX, startY, stopX, stopY, mPaint);
        }
    }

    /**
     * 画文字
     */
    private void drawText(String text, int x, int y, Canvas canvas) {
        // Builds a fresh 8dp grey paint on each call; x and y are the left end of the baseline.
        Paint pText = new Paint(Paint.ANTI_ALIAS_FLAG);
        pText.setTextSize(dip2px(8));
        pText.setColor(res.getColor(R.color.color_999999));
        pText.setTextAlign(Paint.Align.LEFT);
        canvas.drawText(text, x, y, pText);
    }

    /**
     * 得到点的时候先转换下，转为像素的
     *
     */
    private Point[] getPoints() {
        // Y scales linearly: with bheight 200 and maxValue 240, a value of 72 sits 60 px above the
        // zero line, at y 140. xList must already hold an x for every value.
        if (yRawData == null) {
            return null;
        }
        Point[] points = new Point[yRawData.size()];
        for (int i = 0; i < yRawData.size(); i++) {
            // 计算点的坐标
            int y = (int) (bheight * (yRawData.get(i) / maxValue));
            int x = xList.get(i).intValue();
            points[i] = new Point(x, bheight - y);
        }
        return points;
    }

    /**
     * Takes effect on the next draw.
     */
    public void ShowX(boolean visible) {
        showX = visible;
    }

    /**
     * 设置数据
     *
     */
    public void setData(ArrayList<Double> yRawData, ArrayList<String> xRawDatas,int totalvalue, int pjvalue) {
        // Keeps the passed lists themselves, so later changes to them show on the next draw.
        // pjvalue must be non-zero, or the division below throws ArithmeticException.
        maxValue = totalvalue;
        averageValue = pjvalue;
        mPoints = new Point[yRawData.size()];
        this.xRawDatas = xRawDatas;
        this.yRawData = yRawData;
        spacingHeight = maxValue/averageValue;
        postInvalidate();
    }

    /**
     * Changes the scale without recomputing spacingHeight or redrawing.
     */
    public void setTotalvalue(int value) {
        this.maxValue = value;
    }

    /**
     * spacingHeight keeps the value setData computed.
     */
    public void setPjvalue(int value) {
        this.averageValue = value;
    }

    public void setMarginb(int value) {
        this.marginBottom = value;
    }

    public void setMstyle(Linestyle mstyle) {
        this.mStyle = mstyle;
    }

    /**
     * If set before the first sizing, onSizeChanged keeps this height instead of deriving one.
     */
    public void setBheight(int bheight) {
        this.bheight = bheight;
    }

    /**
     * Uses the metrics captured in initView.
     */
    private int dip2px(float dpValue) {
        return (int) (dpValue * dm.density + 0.5f);
    }

    /**
     * Sums each character's width rounded up, so the result can be slightly above measureText;
     * null or empty text gives 0.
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

    /**
     * Uses scaledDensity, so text follows the user's font size: 10 sp at 3.0 gives 30.
     */
    private int sp2px(int sp){
        float scale = getContext().getResources().getDisplayMetrics().scaledDensity;
        return (int) (sp*scale+0.5f);
    }
}
