/*
 * Draws a horizontal BMI scale as four equal-width colored segments with rounded end caps, puts
 * each boundary value above the bar and each category name below it, and overlays a marker at the
 * current BMI. setData stores the value and invalidates, so onDraw rebuilds all geometry from the
 * canvas size on every pass. calPointStartX maps the BMI onto the same segment layout that onDraw
 * uses. getBmiLvPaint picks the segment paint that outlines the marker, and getTextWidth and
 * getStringheight center the labels.
 */
package me.imid.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Paint.Cap;
import android.graphics.Paint.Style;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import com.lanratra.ibraceletplus.smartwristband.R;

public class WeightBmiView extends View {
    /**
     * Value the marker shows; the default 0 places it at the left end of the first segment.
     */
    private float bmi = 0f;
    private float P_width = 0;//控件宽
    private float P_height = 0;//控件高
    private float padding_left = 50f;//左边预留位置
    private float padding_right = 50f;//右边预留位置
    private float padding_top = 10f;//顶部预留位置
    private float padding_bottom = 0f;//底部预留位置
    /**
     * Thickness of the bar and also the diameter of each end cap, so one barHeight (two half caps)
     * is taken out of the width shared by the segments.
     */
    private float barHeight = 20f;

    /**
     * The marker is taller than the bar, so the label offsets in onDraw add (point_height/2 -
     * barHeight/2) to keep text clear of its overhang.
     */
    private float point_height = 50f;
    private float point_width = 20f;

    //分界线
    private float bmi_lv0 = 0f;
    /**
     * Each consecutive pair of thresholds bounds one segment, and every segment gets the same
     * width whatever its BMI span, so the scale is linear only within a segment.
     */
    private float bmi_lv1 = 18.5f;
    private float bmi_lv2 = 24f;
    private float bmi_lv3 = 28f;
    private float bmi_lv4 = 32f;


    /**
     * paint1 to paint4 fill the four segments in order and are reused for the marker outline.
     */
    private Paint paint1 = new Paint();
    private Paint paint2;
    private Paint paint3;
    private Paint paint4;

    private Paint paint_text;
    private Paint paint_text2;

    private Paint whilepaint;

    /**
     * Resource colors are resolved once here, so onDraw only changes style and stroke on existing
     * paints.
     */
    public WeightBmiView(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint1.setAntiAlias(true); // 消除锯齿
        paint1.setStrokeCap(Cap.ROUND); // 定义线条末端形状
        paint1.setStyle(Style.FILL);
        paint1.setColor(this.getResources().getColor(R.color.bmi_lv1));//设置颜色
        paint2 = new Paint();
        paint2.setAntiAlias(true); // 消除锯齿
        paint2.setStrokeCap(Cap.ROUND); // 定义线条末端形状
        paint2.setStyle(Style.FILL);
        paint2.setColor(this.getResources().getColor(R.color.bmi_lv2));//设置颜色
        paint3 = new Paint();
        paint3.setAntiAlias(true); // 消除锯齿
        paint3.setStrokeCap(Cap.ROUND); // 定义线条末端形状
        paint3.setStyle(Style.FILL);
        paint3.setColor(this.getResources().getColor(R.color.bmi_lv3));//设置颜色
        paint4 = new Paint();
        paint4.setAntiAlias(true); // 消除锯齿
        paint4.setStrokeCap(Cap.ROUND); // 定义线条末端形状
        paint4.setStyle(Style.FILL);
        paint4.setColor(this.getResources().getColor(R.color.bmi_lv4));//设置颜色

        paint_text = new Paint();
        paint_text.setAntiAlias(true); // 消除锯齿
        paint_text.setStrokeCap(Cap.ROUND); // 定义线条末端形状
        paint_text.setStyle(Style.STROKE);
        paint_text.setColor(this.getResources().getColor(R.color.grey));
        paint_text.setTextSize(28);

        paint_text2 = new Paint();
        paint_text2.setAntiAlias(true); // 消除锯齿
        paint_text2.setStrokeCap(Cap.ROUND); // 定义线条末端形状
        paint_text2.setStyle(Style.STROKE);
        paint_text2.setColor(this.getResources().getColor(R.color.black));
        paint_text2.setTextSize(32);

        whilepaint = new Paint();
        whilepaint.setStyle(Style.FILL);
        whilepaint.setAntiAlias(true);//抗锯齿
        whilepaint.setColor(Color.parseColor("#FFFFFF"));//颜色
        whilepaint.setTextSize(14);
        whilepaint.setStrokeWidth(5);
    }

    /**
     * 设置bmi值并重绘
     *
     * @param bmi
     */
    public void setData(float bmi) {
        this.bmi = bmi;
        // Schedules onDraw; the value is not clamped, and calPointStartX handles out-of-range
        // values.
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        P_width = (float) canvas.getWidth();
        P_height = (float) canvas.getHeight();

        // Width of one segment, e.g. canvas width 1000 gives (1000 - 50 - 50 - 20) / 4 = 220.
        float bar_value = (P_width - padding_left - padding_right - barHeight) / 4f;

        //画笔设置
        paint1.setStyle(Style.FILL);
        // The segment paints go back to FILL because the previous pass switched one of them to
        // STROKE for the marker outline; without this, a segment could be drawn as an outline
        // only.
        paint2.setStyle(Style.FILL);
        paint3.setStyle(Style.FILL);
        paint4.setStyle(Style.FILL);

        //0-18.5部分
        RectF oval=new RectF();
        oval.left = padding_left;    //左上角x
        oval.top =(int) P_height / 2;                   //左上角y
        oval.right = padding_left + barHeight;   //右下角x
        oval.bottom =(int) P_height / 2 + barHeight;         //右下角y
        // A 180° sweep from 90° covers the left half of the circle, and FILL with useCenter false
        // fills that half disk to form the left cap.
        canvas.drawArc(oval, 90, 180, false, paint1);

        RectF rect =new RectF();
        // Starting at the cap's center makes the rectangle cover the cap's flat side; the int
        // casts keep the shared edges of adjacent segments on whole pixels.
        rect.left =(int) oval.left + barHeight/2;    //左上角x
        rect.top =(int) P_height / 2;                   //左上角y
        rect.right = rect.left + (int)(1*bar_value);   //右下角x
        rect.bottom =(int) P_height / 2 + barHeight;         //右下角y
        canvas.drawRect(rect,paint1);
        // The boundary value is centered on the segment's right edge and raised by the text height
        // plus the marker overhang; float concatenation prints 18.5 as "18.5".
        canvas.drawText(bmi_lv1+"",rect.right - getTextWidth(paint_text,bmi_lv1+"")/2,rect.top - getStringheight(paint_text)-(point_height/2- barHeight/2),paint_text);
        // The category name is centered under the middle of the segment, lowered by the text
        // height plus the marker overhang.
        canvas.drawText(this.getResources().getString(R.string.weight_lv1),rect.left + bar_value/2 - getTextWidth(paint_text2,this.getResources().getString(R.string.weight_lv1))/2,rect.bottom + getStringheight(paint_text2)+(point_height/2 - barHeight/2),paint_text2);

        //18.5-24部分
        RectF rect2 =new RectF();
        // Each segment starts at the previous one's right edge, so the four segments form one
        // continuous bar.
        rect2.left = (int) rect.right;    //左上角x
        rect2.top =(int) P_height / 2;                   //左上角y
        rect2.right = rect2.left +(int)(1*bar_value);   //右下角x
        rect2.bottom =(int) P_height / 2 + barHeight;         //右下角y
        canvas.drawRect(rect2,paint2);
        canvas.drawText(bmi_lv2+"",rect2.right - getTextWidth(paint_text,bmi_lv2+"")/2,rect2.top - getStringheight(paint_text)-(point_height/2- barHeight/2),paint_text);
        canvas.drawText(this.getResources().getString(R.string.weight_lv2),rect2.left + bar_value/2 - getTextWidth(paint_text2,this.getResources().getString(R.string.weight_lv2))/2,rect2.bottom + getStringheight(paint_text2)+(point_height/2 - barHeight/2),paint_text2);

        //24-28部分
        RectF rect3 =new RectF();
        rect3.left = (int) rect2.right;    //左上角x
        rect3.top =(int) P_height / 2;                   //左上角y
        rect3.right = rect3.left +(int)(1*bar_value);   //右下角x
        rect3.bottom =(int) P_height / 2 + barHeight;         //右下角y
        canvas.drawRect(rect3,paint3);
        canvas.drawText(bmi_lv3+"",rect3.right - getTextWidth(paint_text,bmi_lv3+"")/2,rect3.top - getStringheight(paint_text)-(point_height/2- barHeight/2),paint_text);
        canvas.drawText(this.getResources().getString(R.string.weight_lv3),rect3.left + bar_value/2 - getTextWidth(paint_text2,this.getResources().getString(R.string.weight_lv3))/2,rect3.bottom + getStringheight(paint_text2)+(point_height/2 - barHeight/2),paint_text2);

        //28以上部分
        RectF rect4 =new RectF();
        rect4.left = (int) rect3.right;    //左上角x
        rect4.top =(int) P_height / 2;                   //左上角y
        rect4.right = rect4.left +(int)(1*bar_value);   //右下角x
        rect4.bottom =(int) P_height / 2 + barHeight;         //右下角y
        canvas.drawRect(rect4,paint4);
        // The last segment gets only its name; its right edge has no boundary value above it.
        canvas.drawText(this.getResources().getString(R.string.weight_lv4),rect4.left + bar_value/2 - getTextWidth(paint_text2,this.getResources().getString(R.string.weight_lv4))/2,rect4.bottom + getStringheight(paint_text2)+(point_height/2 - barHeight/2),paint_text2);
        RectF oval2=new RectF();
        // Centering this circle on rect4.right and sweeping 180° from -90° fills its right half as
        // the right cap.
        oval2.left = rect4.right - barHeight/2;    //左上角x
        oval2.top =(int) P_height / 2;                   //左上角y
        oval2.right = oval2.left + barHeight;   //右下角x
        oval2.bottom =(int) P_height / 2 +barHeight;         //右下角y
        canvas.drawArc(oval2, -90, 180, false, paint4);

        RectF point = new RectF();
        // The white body covers the bar's height at the BMI position and hides the segment color
        // beneath it.
        point.left = calPointStartX(bmi);
        point.top = (int) P_height / 2;
        point.right = point.left + point_width;
        point.bottom =point.top + barHeight;
        canvas.drawRect(point,whilepaint);

        RectF tag =new RectF();
        tag.left = calPointStartX(bmi);
        // Centers the taller outline on the bar: with the defaults the top is P_height/2 - 15 and
        // the bottom is P_height/2 + 35.
        tag.top = (int) P_height / 2+(barHeight/2 - point_height/2);
        tag.right = tag.left + point_width;
        tag.bottom = tag.top + point_height;
        // The returned paint is a shared segment paint; setting it to STROKE here is why onDraw
        // resets every segment paint to FILL at the start.
        Paint tag_paint = getBmiLvPaint(bmi);
        tag_paint.setStyle(Style.STROKE);
        tag_paint.setStrokeWidth(5);
        canvas.drawRoundRect(tag, 10, 10, tag_paint);

    }

    /**
     * Thresholds are tested from the highest down. Values at or above bmi_lv3 get paint4, at or
     * above bmi_lv2 paint3, and at or above bmi_lv1 paint2; e.g. 26 gets paint3, the 24–28
     * segment's color.
     */
    private Paint getBmiLvPaint(float bmi){
        if(bmi >= bmi_lv4){
            return paint4;
        }else if (bmi >= bmi_lv3){
            return paint4;
        }else if (bmi >= bmi_lv2){
            return paint3;
        }else if (bmi >= bmi_lv1){
            return paint2;
        }else{
            return paint1;
        }
    }

    /**
     * Starts at the left cap's center, adds one full segment for each category passed, then the
     * fraction of a segment covered inside the current range. For example, width 1000 and BMI
     * 21.25 give 60 + 220 + (2.75 / 5.5) * 220 = 390. Values at or above bmi_lv4 stay at 60 + 4 *
     * 220 = 940.
     */
    private float calPointStartX(float bmi){
        // Reads the P_width that onDraw stores, so this is valid only after onDraw has set it for
        // the current size.
        float bar_value = (P_width - padding_left - padding_right - barHeight) / 4f;
        float x = padding_left + barHeight/2 ;
        if(bmi >= bmi_lv4){
            x += bar_value*3;
            x +=1*bar_value;
        }else if (bmi >= bmi_lv3){
            x += bar_value*3;
            x +=(bmi-bmi_lv3) / (bmi_lv4 - bmi_lv3) * bar_value;
        }else if (bmi >= bmi_lv2){
            x += bar_value*2;
            x +=(bmi-bmi_lv2) / (bmi_lv3 - bmi_lv2) * bar_value;
        }else if (bmi >= bmi_lv1){
            x += bar_value*1;
            x +=(bmi-bmi_lv1) / (bmi_lv2 - bmi_lv1) * bar_value;
        }else{
            x += 0*bar_value;
            x +=(bmi-bmi_lv0) / (bmi_lv1 - bmi_lv0) * bar_value;
        }
        return x;
    }

    /**
     * 返回字符串的高度
     * */
    public float getStringheight(Paint p) {
        Paint.FontMetrics fm = p.getFontMetrics();
        // Ascent is negative, so descent minus ascent is the full line height, rounded up.
        return (float) Math.ceil((fm.descent - fm.ascent));
    }

    /**
     * 返回字符串宽度
     * */
    public int getTextWidth(Paint p1,String str) {
        int iRet = 0;
        // Null or empty text measures 0.
        if (str != null && str.length() > 0) {
            int len = str.length();
            float[] widths = new float[len];
            p1.getTextWidths(str, widths);
            for (int j = 0; j < len; j++) {
                // Each glyph advance is rounded up before summing, so the total can exceed the
                // unrounded width by up to one pixel per character.
                iRet += (int) Math.ceil(widths[j]);
            }
        }
        return iRet;
    }

    /**
     * 根据手机的分辨率从 dp 的单位 转成为 px
     * */
    private int dp2px(int dp) {
        final float scale = this.getContext().getResources().getDisplayMetrics().density;
        // Adding 0.5 before the int cast rounds to the nearest pixel, e.g. 1 dp at density 2.75
        // gives 3.
        return (int) (dp * scale + 0.5f);
    }

    /**
     * 根据手机的分辨率从 sp 的单位 转成为 px
     * */
    private int sp2px(int sp) {
        final float scale = this.getContext().getResources().getDisplayMetrics().scaledDensity;
        return (int) (sp * scale + 0.5f);
    }
}
