/*
 * Draws a weight trend: a smooth curve through the WeightItem weights, evenly spaced across the
 * width and filled below with a gradient, plus a dashed line at the maximum with its value and the
 * first and last dates along the bottom. setData replaces the list and goal, recomputes max and
 * min, and invalidates. onDraw reads those values and the view size, and calY maps each weight to
 * a y between padding_top and the date row. With an empty list, onDraw draws a rounded box with a
 * prompt string centered in the view instead.
 */
package me.imid.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Paint.Cap;
import android.graphics.Paint.Style;
import android.graphics.Path;
import android.graphics.PathEffect;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.util.AttributeSet;
import android.view.View;

import com.lanratra.ibraceletplus.smartwristband.R;
import com.lanratra.ibraceletplus.smartwristband.util.SysUtils;

import java.util.ArrayList;
import java.util.List;

public class WeightChartView2 extends View {
    private List<WeightItem> list = new ArrayList<>();
    private float P_width;//控件宽
    private float P_height;//控件高
    private float padding_left = 60f;//左边预留位置
    private float padding_lright = 60f;//右边预留位置
    private float padding_top = 100f;//顶部预留位置
    private float padding_bottom = 0f;//底部预留位置
    private float spacing = 100f;//点与点间隔
    private float goal = 100f;

    /**
     * These defaults stay in use until setData receives a non-empty list; an empty list leaves the
     * previous max and min unchanged.
     */
    private float max = 100f;
    private float min = 50f;
    /**
     * Set in onDraw from paint_text. calY reserves two of these at the bottom for the date row, so
     * calY's results depend on onDraw having run first.
     */
    private float textHeight;
    private Paint paint_line;
    private Paint paint_goal;
    private Paint paint_text;
    private Paint paint_grey;
    private Paint paint_tip;

    public WeightChartView2(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    /**
     * 设置数据，计算最大最小值并重绘
     */
    public void setData(List<WeightItem> list,float goal) {
        this.list = list;
        this.goal = goal;
        // The scan is seeded with the first weight, so a single item gives max == min, which calY
        // centers.
        if(list.size() > 0){
            this.max = this.list.get(0).getWeight();
            this.min = this.list.get(0).getWeight();
            for (WeightItem item : list){
                if(item.getWeight() > max){
                    max = item.getWeight();
                }
                if(item.getWeight() < min){
                    min = item.getWeight();
                }
            }
        }

        invalidate();
    }

    private void init() {
        list = new ArrayList<>();

        paint_line = new Paint();
        paint_line.setStrokeWidth(dp2px(1));
        paint_line.setAntiAlias(true);//抗锯齿
        paint_line.setStrokeCap(Cap.ROUND);//转角的类型为平滑的圈
        paint_line.setStyle(Style.STROKE);//仅描绘轮廓
        paint_line.setColor(this.getResources().getColor(R.color.deep_green));//颜色

        paint_goal = new Paint();
        paint_goal.setStrokeWidth(dp2px(1));
        paint_goal.setAntiAlias(true);//抗锯齿
        paint_goal.setStrokeCap(Cap.ROUND);//转角的类型为平滑的圈
        paint_goal.setStyle(Style.STROKE);//仅描绘轮廓
        paint_goal.setColor(this.getResources().getColor(R.color.grey));//颜色

        paint_text = new Paint();
        paint_text.setStrokeWidth(dp2px(2));
        paint_text.setAntiAlias(true);//抗锯齿
        paint_text.setStyle(Style.FILL);//充满
        paint_text.setColor(this.getResources().getColor(R.color.white));//颜色
        paint_text.setTextSize(sp2px(7));

        paint_grey = new Paint();
        paint_grey.setStrokeWidth(dp2px(2));
        paint_grey.setAntiAlias(true);//抗锯齿
        paint_grey.setStyle(Style.FILL);//充满
        paint_grey.setColor(this.getResources().getColor(R.color.grey));//颜色
        paint_grey.setTextSize(sp2px(7));

        paint_tip = new Paint();
        paint_tip.setStrokeWidth(dp2px(2));
        paint_tip.setAntiAlias(true);//抗锯齿
        paint_tip.setStyle(Style.STROKE);//仅描绘图形轮廓
        paint_tip.setColor(this.getResources().getColor(R.color.weight_green));//颜色
        paint_tip.setTextSize(sp2px(10));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        P_width = this.getWidth();
        P_height = this.getHeight();
        Paint.FontMetricsInt fontMetrics = paint_text.getFontMetricsInt();
        // Ascent is negative, so this is the full line height in pixels.
        textHeight = fontMetrics.descent - fontMetrics.ascent;

        //横轴
        if(this.list.size() >=1){
            // Drops the first five characters of the date string and places the first label just
            // right of the left padding.
            canvas.drawText(this.list.get(0).getDate().substring(5), padding_left + 5, P_height - textHeight / 2, paint_text);
        }
        if(this.list.size() >=2){
            // The last date is right-aligned using the width of the first item's label, so it
            // lines up exactly only when both labels are the same width.
            canvas.drawText(this.list.get(this.list.size()-1).getDate().substring(5), P_width - padding_lright - getTextWidth(paint_text, this.list.get(0).getDate().substring(5))-5, P_height - textHeight / 2, paint_text);
        }


        //最大值虚线
        PathEffect effects = new DashPathEffect(new float[]{7, 7}, 0); // 画虚线的PathEffect
        // Dashes are 7 px on and 7 px off, drawn horizontally at the maximum weight's height.
        paint_goal.setPathEffect(effects);
        Path path = new Path();
        path.moveTo(padding_left, calY(max));
        path.lineTo(P_width - padding_left, calY(max));
        canvas.drawPath(path, paint_goal);
        //纵轴
        canvas.drawText(SysUtils.changeUnitValue(max) + "", padding_left, calY(max) + getTextHeight(paint_grey, max + "")+10, paint_grey);

        // Splits the plot width into size - 1 gaps, so the first point is at padding_left and the
        // last at P_width - padding_lright, e.g. (720 - 120) / 4 = 150 for five items.
        spacing = (P_width - padding_left -padding_lright) / (this.list.size()-1);
        Path line = new Path();
        Path toline = new Path();
        Path fill = new Path();

        if(this.list.size()>0){
            for (int i = 0; i < this.list.size(); i++) {
                // Each pass adds the curve from point i to point i + 1; the last index has no
                // successor, so it adds nothing.
                if(i < this.list.size()-1){
                    float weight = this.list.get(i).getWeight();//获取当天的体重
                    Point start = new Point((int) (padding_left + i * spacing), (int) calY(weight));

                    float weight_next = this.list.get(i+1).getWeight();//获取下一天的体重
                    Point end = new Point((int) (padding_left + (i+1) * spacing), (int) calY(weight_next));
                    // The first pass starts each path. The fill path begins at the baseline above
                    // the date row and rises to the first point.
                    if(i==0){
                        line.moveTo(start.x,start.y);
                        fill.moveTo(start.x, P_height - padding_bottom - textHeight * 2);
                        fill.lineTo(start.x,start.y);
                        toline.moveTo(start.x, start.y);
                    }
                    // Both control points sit at the horizontal midpoint, one at each end's
                    // height, so every segment leaves and enters its points level and consecutive
                    // segments join without a corner.
                    line.cubicTo((start.x + end.x) / 2, start.y, (start.x + end.x) / 2, end.y, end.x, end.y);
                    toline.cubicTo((start.x + end.x) / 2, start.y, (start.x + end.x) / 2, end.y, end.x, end.y);
                    fill.cubicTo((start.x + end.x) / 2, start.y, (start.x + end.x) / 2, end.y, end.x, end.y);

                }
            }
            // Drops the fill path back to the baseline on the right; filling a path closes it back
            // to its start.
            fill.lineTo(P_width - padding_left , P_height - padding_bottom - textHeight * 2);
            paint_tip.setColor(this.getResources().getColor(R.color.weight_green));//颜色
            canvas.drawPath(line, paint_tip);

            Paint paintBitmap = new Paint();
            // Vertical gradient from padding_top to the baseline; CLAMP holds the end colors
            // outside that range.
            paintBitmap.setShader(new LinearGradient(0, padding_top, 0, getHeight()-padding_bottom - textHeight * 2,  Color.parseColor("#66cc33"), Color.parseColor("#00ffffff"), Shader.TileMode.CLAMP));
            // Under SRC_ATOP the fill is composited only where the canvas already has alpha.
            paintBitmap.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_ATOP));
            paintBitmap.setStyle(Style.FILL);
            // With a shader set, only this color's alpha, which is opaque, affects the gradient.
            paintBitmap.setColor(Color.parseColor("#000000"));
            canvas.drawPath(fill  , paintBitmap);
        }else{
            //文字绘制到正中间
            String string1 = this.getResources().getString(R.string.weight_add);
            // Empty list: the outline box is 50 px wider than the text on each side and 60 px
            // tall, centered in the area below padding_top.
            paint_tip.setColor(this.getResources().getColor(R.color.weight_green));//颜色
            RectF rect =new RectF();
            rect.left = P_width/2 - getTextWidth(paint_tip ,string1)/2 -50;    //左上角x
            rect.top =padding_top + (P_height - padding_top - padding_bottom)/2 -30;                   //左上角y
            rect.right = P_width/2 + getTextWidth(paint_tip ,string1)/2 +50;   //右下角x
            rect.bottom = padding_top + (P_height - padding_top - padding_bottom)/2+30;         //右下角y
            canvas.drawRoundRect(rect, 20, 20, paint_tip);
            // The text is drawn white; both branches reset paint_tip to green before drawing, so
            // the next pass does not start with this color.
            paint_tip.setColor(this.getResources().getColor(R.color.white));//颜色
            canvas.drawText(string1, P_width /2 -getTextWidth(paint_tip, string1)/2, padding_top + (P_height - padding_top - padding_bottom)/2 + getTextHeight(paint_tip,string1)/2-5, paint_tip);

        }

    }

    /**
     * Linear map: max lands at padding_top and min at the plot bottom (height - padding_bottom - 2
     * * textHeight). For example, height 400 and textHeight 20 give a 260 px plot, so a weight
     * halfway between min and max lands at 230. Equal max and min return the middle, which avoids
     * dividing by zero.
     */
    private float calY(float weight) {
        if(this.max == this.min){
            return ((P_height - padding_top - padding_bottom - textHeight * 2) * 0.5f) + padding_top;
        }else{
            return ((P_height - padding_top - padding_bottom - textHeight * 2) * (1 - (weight-this.min)/(this.max - this.min)) + padding_top);
        }

    }


    /**
     * 根据手机的分辨率从 dp 的单位 转成为 px
     * */
    private int dp2px(int dp) {
        final float scale = this.getContext().getResources().getDisplayMetrics().density;
        return (int) (dp * scale + 0.5f);
    }

    /**
     * 根据手机的分辨率从 sp 的单位 转成为 px
     * */
    private int sp2px(int sp) {
        final float scale = this.getContext().getResources().getDisplayMetrics().scaledDensity;
        return (int) (sp * scale + 0.5f);
    }

    /**
     * 返回字符串宽度
     */
    private int getTextWidth(Paint p1, String str) {
        // Measures the tight glyph bounds, not the advance widths, so surrounding space is not
        // counted.
        Rect rect = new Rect();
        p1.getTextBounds(str, 0, str.length(), rect);
        return rect.width();
    }

    /**
     * 返回字符串的高度
     */
    private int getTextHeight(Paint p1, String str) {
        Rect rect = new Rect();
        p1.getTextBounds(str, 0, str.length(), rect);
        return rect.height();
    }

}
