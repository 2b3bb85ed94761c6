/*
 * Draws a sleep timeline as coloured bars. setParams turns per-slot step counts, keyed by
 * "yyyy-MM-dd HH:mm" strings, into runs of one sleep type, and drawChart paints those runs with
 * time labels and half-hour ticks. A run's bar height shows its type, and gaps between samples
 * become runs of type -1 that take up width but get no bar. After setParams, a one-second
 * animation sweeps a cover off the chart from left to right. setTouchPos picks a slot to
 * highlight, and a draw with data reports the touched run, or an empty result, to the
 * OnSlidingListener.
 */
package com.lanratra.ibraceletplus.smartwristband.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.widget.TextView;

import com.lanratra.ibraceletplus.smartwristband.R;
import com.lanratra.ibraceletplus.smartwristband.bean.SportHistoryItem;

import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;

import me.imid.view.UnitConversionUtil;

/**
 * Until setParams runs, piecesOfBy10Minutes is 0 and drawChart takes the no-data path, which never
 * reads scaleList or datablocks while they are still null.
 */
public class SleepBarView extends View {

    /**
     * Fill colours from the SleepBarView styleable attributes; each falls back to white when
     * unset.
     */
    private int mEmptyColor;
    private int mDeepColor;
    private int mLightColor;
    private int mAwakeColor;

    /**
     * Start of the first slot and end of the last slot, in epoch milliseconds; both stay 0 when
     * the map is empty.
     */
    private long startTime;
    private long endTime;

    private SleepAnimation ani;
    private Paint emptyPaint;
    private Paint deepPaint;
    private Paint lightPaint;
    private Paint awakePaint;
    private Paint paintLine;
    /**
     * Fills the not-yet-revealed part of the chart while the reveal animation runs.
     */
    private Paint paint_Cover;
    /**
     * Highlight paint whose colour drawChart sets per sleep type just before drawing the touched
     * run.
     */
    private Paint paint_sleep_cover;
    /**
     * Width of "00:00" in paintText, used as the width of the label column on each side of the
     * plot.
     */
    private float TextWidth;

    private HashMap<String, SportHistoryItem> hmapHistory;
    /**
     * 0-based slot offsets from startTime of each slot that begins on :00 or :30; drawChart draws
     * one tick per entry.
     */
    private ArrayList<Integer> scaleList;

    /**
     * Runs of consecutive slots with one type, in time order; their 1-based slot numbers continue
     * across runs with no gaps.
     */
    private ArrayList<sleepDatablock> datablocks;

    int totalHeight;
    private float canvasHeight;
    private float canvasWideth;
    /**
     * Number of slots between startTime and endTime; zero or less makes drawChart draw the empty
     * chart.
     */
    private long piecesOfBy10Minutes = 0;
    private int minutePiece = 1;
    private float marginLeft;
    private float marginRight;
    private float marginBottom;
    private float marginTop;
    private float paintLineWideth;
    /**
     * Reveal progress from 0 to 1, set by SleepAnimation; at 1 the cover has zero width.
     */
    private float animationProgress;
    private Paint paintText;
    /**
     * HH:mm of endTime from the last draw with data, shown in textView; stays "--" until such a
     * draw.
     */
    private String endSleeptime = "--";
    private TextView textView;
    /**
     * True when the first tick falls on a full hour, making even list positions the long ticks;
     * false moves the long ticks to odd positions.
     */
    private boolean firstDataIsZero = true;


    private float textHeight;
    private OnSlidingListener onSlidingListener;
    /**
     * Horizontal touch position in view pixels, or -1 for no selection.
     */
    private float touchPos = -1;

    /**
     * Colours are read before the paints are built, because each fill paint copies its colour only
     * once, here.
     */
    public SleepBarView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initAttrs(context, attrs);

        ani = new SleepAnimation();
        ani.setDuration(1000);

        emptyPaint = new Paint();
        emptyPaint.setAntiAlias(true);
        emptyPaint.setColor(mEmptyColor);
        emptyPaint.setStyle(Paint.Style.FILL);

        deepPaint = new Paint();
        deepPaint.setAntiAlias(true);
        deepPaint.setColor(mDeepColor);
        deepPaint.setStyle(Paint.Style.FILL);

        lightPaint = new Paint();
        lightPaint.setAntiAlias(true);
        lightPaint.setColor(mLightColor);
        lightPaint.setStyle(Paint.Style.FILL);

        awakePaint = new Paint();
        awakePaint.setAntiAlias(true);
        awakePaint.setColor(mAwakeColor);
        awakePaint.setStyle(Paint.Style.FILL);

        paintText = new Paint();
        paintText.setStrokeWidth(UnitConversionUtil.dp2px(2, getContext()));
        paintText.setAntiAlias(true);
        paintText.setStyle(Paint.Style.FILL);
        paintText.setColor(this.getResources().getColor(R.color.main_text_color));
        paintText.setTextSize(UnitConversionUtil.sp2px(10, getContext()));

        // Axis and tick stroke width; ticks are shifted right by half of it.
        paintLineWideth = UnitConversionUtil.dp2px(1, getContext());

        paintLine = new Paint();
        paintLine.setStrokeWidth(paintLineWideth);
        paintLine.setAntiAlias(true);
        paintLine.setStrokeCap(Paint.Cap.ROUND);
        paintLine.setStyle(Paint.Style.FILL);


        paint_Cover = new Paint();
        paint_Cover.setStrokeWidth(UnitConversionUtil.dp2px(1, getContext()));
        paint_Cover.setAntiAlias(true);
        paint_Cover.setColor(this.getResources().getColor(R.color.white));
        paint_Cover.setStyle(Paint.Style.FILL);


        paint_sleep_cover = new Paint();

        paint_sleep_cover.setStrokeWidth(UnitConversionUtil.dp2px(1, getContext()));
        paint_sleep_cover.setAntiAlias(true);
        paint_sleep_cover.setColor(this.getResources().getColor(R.color.red));
        paint_sleep_cover.setStyle(Paint.Style.FILL);


        marginLeft = UnitConversionUtil.dp2px(20, getContext());
        marginRight = UnitConversionUtil.dp2px(20, getContext());
        marginBottom = UnitConversionUtil.dp2px(20, getContext());
        marginTop = UnitConversionUtil.dp2px(20, getContext());


        // The label column width is measured once, from the text size set above.
        TextWidth = UnitConversionUtil.getTextWidth(paintText, "00:00");

        // Full line height from ascent to descent; labels under the axis use it as their baseline
        // offset.
        Paint.FontMetricsInt fm = paintText.getFontMetricsInt();
        textHeight = fm.descent - fm.ascent;


    }

    private void initAttrs(Context context, AttributeSet attrs) {
        final TypedArray a = context.getTheme().obtainStyledAttributes(
                attrs, R.styleable.SleepBarView, 0, 0);

        mEmptyColor = a.getColor(R.styleable.SleepBarView_sleepEmptyColor,
                Color.WHITE);
        mDeepColor = a.getColor(R.styleable.SleepBarView_deepColor,
                Color.WHITE);
        mLightColor = a.getColor(R.styleable.SleepBarView_lightColor,
                Color.WHITE);
        mAwakeColor = a.getColor(R.styleable.SleepBarView_awakeColor,
                Color.WHITE);


    }

    /**
     * Draws either the empty chart or, when slots exist, the labels, ticks, runs, axes, reveal
     * cover and touch highlight. This order lets later layers paint over earlier ones. The plot
     * spans x from marginLeft + TextWidth to canvasWideth - marginRight - TextWidth and y from
     * marginTop to canvasHeight - marginBottom.
     */
    public void drawChart(Canvas canvas) {


        canvasWideth = canvas.getWidth();
        canvasHeight = canvas.getHeight();


        RectF r = new RectF();

        // Left edge of the plot; the left label column lies between marginLeft and this edge.
        float marginX = marginLeft + TextWidth;
        float marginY = canvasHeight - marginBottom;

        r.left = marginX;
        r.top = marginTop;
        r.right = r.left + (canvasWideth);
        r.bottom = marginY;

        canvas.drawRect(r, emptyPaint);


        // With no slots, draws the axes, an even grid, a message and 00:00 labels, then returns
        // before any list is read.
        if (piecesOfBy10Minutes <= 0) {

            paintLine.setColor(this.getResources().getColor(R.color.StepHistogramViewLineColor2));
            canvas.drawLine(marginLeft, canvasHeight - marginBottom, canvasWideth - marginRight, canvasHeight - marginBottom, paintLine);
            canvas.drawLine(marginLeft + TextWidth, (float) marginTop, marginLeft + TextWidth, (canvasHeight - marginBottom), paintLine);

            canvas.drawLine(canvasWideth - marginRight - TextWidth, (float) marginTop, canvasWideth - marginRight - TextWidth, (canvasHeight - marginBottom), paintLine);


            paintLine.setColor(this.getResources().getColor(R.color.StepHistogramViewLineColor1));
            // Splits the plot width into nine equal columns; the loop draws the eight inner
            // dividers, stepping left by temp from canvasWideth - marginLeft - TextWidth.
            float temp = (canvasWideth - marginLeft - marginRight - (2 * TextWidth)) / 9;

            for (int i = 0; i < 8; i++) {

                canvas.drawLine(canvasWideth - marginLeft - TextWidth - (temp * (i + 1)), (float) marginTop, canvasWideth - marginLeft - TextWidth - (temp * (i + 1)), (canvasHeight - marginBottom), paintLine);
            }


            // Centres the no-data message horizontally, with canvasHeight / 2 as its baseline.
            int widthofNoDatasleep = UnitConversionUtil.getTextWidth(paintText, this.getResources().getString(R.string.noDatasleep));
            canvas.drawText(this.getResources().getString(R.string.noDatasleep), (canvasWideth - widthofNoDatasleep) / 2, canvasHeight / 2, paintText);

            canvas.drawText("00:00", marginLeft, (canvasHeight - marginBottom) + textHeight, paintText);
            canvas.drawText("00:00", canvasWideth - marginRight - TextWidth, (canvasHeight - marginBottom) + textHeight, paintText);

            // textView is optional; when it is set, it shows the last known end time, or "--" if
            // there is none.
            if (textView != null) {
                textView.setText(this.getResources().getString(R.string.setting_auto_sleep_endtime) + ":" + endSleeptime);

            }

            return;
        }


        // With this pattern, split(" ")[1] gives HH:mm and substring(5, 10) gives MM-dd.
        SimpleDateFormat _simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm");


        String start = _simpleDateFormat.format(startTime);

        // Start time goes under the axis at the left, with its month and day just above the axis
        // line.
        canvas.drawText(start.split(" ")[1], marginLeft, (canvasHeight - marginBottom) + textHeight, paintText);
        canvas.drawText(start.substring(5, 10), marginLeft, (canvasHeight - marginBottom) - (textHeight / 3), paintText);

        String end = _simpleDateFormat.format(endTime);

        // End labels start at the right border's x, so they sit inside the right label column.
        canvas.drawText(end.split(" ")[1], canvasWideth - marginRight - TextWidth, (canvasHeight - marginBottom) + textHeight, paintText);
        canvas.drawText(end.substring(5, 10), canvasWideth - marginRight - TextWidth, (canvasHeight - marginBottom) - (textHeight / 3), paintText);
        endSleeptime = end.split(" ")[1];
        if (textView != null) {
            textView.setText(this.getResources().getString(R.string.setting_auto_sleep_endtime) + ":" + endSleeptime);

        }

        // Back to the plot's left edge; the run loop below reuses marginX as each run's left edge.
        marginX = marginLeft + TextWidth;
        // width of one time piece on the x axis
        marginY = (canvasWideth - marginLeft - marginRight - (2 * TextWidth)) / piecesOfBy10Minutes;


        // Tick j lies j slot widths right of this edge, at the left of slot j + 1.
        float xbegin = marginLeft + TextWidth;
        // half-hour ticks: the longer ones fall on the full hour
        if (firstDataIsZero) {

            // When every half hour falls on a slot boundary, entries alternate :00 and :30, so
            // even positions get the longer tick of a quarter of marginBottom and odd positions a
            // sixth.
            for (int i = 0; i < scaleList.size(); i++) {
                float posX = scaleList.get(i) * marginY;
                if (i % 2 == 0) {


                    paintLine.setColor(this.getResources().getColor(R.color.StepHistogramViewLineColor2));
                    canvas.drawLine(xbegin + posX + (float) paintLineWideth / 2, canvasHeight - marginBottom, xbegin + posX + (float) paintLineWideth / 2, canvasHeight - marginBottom + (float) marginBottom / 4, paintLine);

                } else {
                    canvas.drawLine(xbegin + posX + (float) paintLineWideth / 2, canvasHeight - marginBottom, xbegin + posX + (float) paintLineWideth / 2, canvasHeight - marginBottom + (float) marginBottom / 6, paintLine);
                }


            }
        } else {
            // The first tick is at :30, so odd positions carry the long full-hour ticks.
            for (int i = 0; i < scaleList.size(); i++) {
                float posX = scaleList.get(i) * marginY;
                if (i % 2 == 0) {


                    paintLine.setColor(this.getResources().getColor(R.color.StepHistogramViewLineColor2));
                    canvas.drawLine(xbegin + posX + (float) paintLineWideth / 2, canvasHeight - marginBottom, xbegin + posX + (float) paintLineWideth / 2, canvasHeight - marginBottom + (float) marginBottom / 6, paintLine);
                } else {
                    canvas.drawLine(xbegin + posX + (float) paintLineWideth / 2, canvasHeight - marginBottom, xbegin + posX + (float) paintLineWideth / 2, canvasHeight - marginBottom + (float) marginBottom / 4, paintLine);
                }


            }
        }


        // x of the last phase label; it starts at the plot edge, so the first label must also
        // clear the start-time label.
        float lastTime = marginX;
        // lastType is the type that last started a phase; typetemp is the type of the latest drawn
        // run, which a -1 gap leaves unchanged.
        int lastType = -1;
        int typetemp = -1;
        for (int j = 0, len = datablocks.size(); j < len; j++) {
            ArrayList<Integer> block = datablocks.get(j).sleepblock;
            long blockstart = datablocks.get(j).startTime;
            long blockend = datablocks.get(j).endTime;
            int type = datablocks.get(j).type;
            r = new RectF();

            // Left edge from the run's first 1-based slot number, so slot 1 starts at the plot
            // edge. For example, a slot width of 4 px and first slot 5 give an offset of 16 px.
            marginX = (block.get(0) - 1) * marginY + marginLeft + TextWidth;
            float top = marginTop;
            float chartHeight = canvasHeight - marginBottom - marginTop;

            // Type 0 fills the full plot height, 10 the lower two thirds and 30 the lowest third.
            // A -1 gap run keeps full height but matches no branch below, so only the background
            // shows.
            if (type == 30) {
                top += chartHeight * 2 / 3;
            } else if (type == 10) {
                top += chartHeight / 3;
            }

            r.left = marginX;
            r.top = top;
            r.right = r.left + (block.size() * marginY);
            r.bottom = canvasHeight - marginBottom;


            if (type == 30) {
                canvas.drawRect(r, awakePaint);
                typetemp = type;
            } else if (type == 10) {
                canvas.drawRect(r, lightPaint);
                typetemp = type;
            } else if (type == 0) {
                canvas.drawRect(r, deepPaint);
                typetemp = type;

            }


                // label the start of a new sleep phase if there is room for it
                if (lastType != -1 && lastType != typetemp) {
                    // A label needs more than two label widths from the previous label, and more
                    // than one label width before the right end label.
                    if (marginX - lastTime > (2 * TextWidth) && canvasWideth - marginRight - TextWidth - marginX > TextWidth) {
                        // Centres the run's start HH:mm under its left edge.
                        canvas.drawText(_simpleDateFormat.format(blockstart).split(" ")[1], marginX - (TextWidth / 2), (canvasHeight - marginBottom) + textHeight, paintText);
                        lastTime = marginX;
                    }
                    // lastType updates even when the label is skipped for lack of room, so the
                    // next change is measured against this run.
                    lastType = typetemp;
                }
                // The first run only sets the starting type; no phase label is drawn at the chart
                // start.
                if (j == 0)
                    lastType = typetemp;

        }


        // Axes are drawn after the runs so no bar covers them; these vertical borders start at the
        // view's top.
        paintLine.setColor(this.getResources().getColor(R.color.StepHistogramViewLineColor2));
        canvas.drawLine(marginLeft, canvasHeight - marginBottom, canvasWideth - marginRight, canvasHeight - marginBottom, paintLine);
        canvas.drawLine(marginLeft + TextWidth, (float) 0, marginLeft + TextWidth, (canvasHeight - marginBottom), paintLine);

        canvas.drawLine(canvasWideth - marginRight - TextWidth, (float) 0, canvasWideth - marginRight - TextWidth, (canvasHeight - marginBottom), paintLine);


        r = new RectF();


        // The cover begins at the revealed width. For example, progress 0.25 on a 400 px plot
        // starts it 100 px right of the plot edge, and it runs to the right border.
        float x =
                (marginLeft + TextWidth) + ((canvasWideth - 2 * TextWidth - marginLeft - marginRight) * animationProgress);
        r.left = x;
        r.top = marginTop;
        r.right = canvasWideth - marginRight - TextWidth;
        r.bottom = canvasHeight - marginBottom;

        canvas.drawRect(r, paint_Cover);


        // 1-based slot number under the touch.
        int timeDistance = 0;

        // With no touch or no runs, the listener gets empty times and type -1, and the highlight
        // pass is skipped.
        if (touchPos != -1 && datablocks.size() != 0) {
            // A touch 2.5 slot widths right of the plot edge gives (int) 2.5 + 1 = slot 3. The
            // cast truncates toward zero, so a touch under one slot width left of the edge still
            // gives slot 1.
            timeDistance = (int) ((touchPos - (marginLeft + TextWidth)) / marginY) + 1;
        } else {
            if (onSlidingListener != null) {
                onSlidingListener.SlidingDisOver("", "", -1);
            }
            return;
        }


        // Slot numbers are unique across runs, so at most one run matches. With no match, for
        // example past the last slot, the listener is not called.
        for (int j = 0, len = datablocks.size(); j < len; j++) {
            ArrayList<Integer> block = datablocks.get(j).sleepblock;

            if (!block.contains(timeDistance)) {
                continue;
            } else {
                long blockstart = datablocks.get(j).startTime;
                long blockend = datablocks.get(j).endTime;
                int type = datablocks.get(j).type;

                r = new RectF();


                // Same geometry as the drawing loop, so the highlight lies exactly over the run's
                // bar.
                marginX = (block.get(0) - 1) * marginY + marginLeft + TextWidth;
                float top = marginTop;
                float chartHeight = canvasHeight - marginBottom - marginTop;

                if (type == 30) {
                    top += chartHeight * 2 / 3;
                } else if (type == 10) {
                    top += chartHeight / 3;
                }

                r.left = marginX;
                r.top = top;
                r.right = r.left + (block.size() * marginY);
                r.bottom = canvasHeight - marginBottom;

                // A -1 gap run gets no highlight, but it is still reported below.
                if (type == 30) {
                    paint_sleep_cover.setColor(this.getResources().getColor(R.color.sleep_cover_awake));
                    canvas.drawRect(r, paint_sleep_cover);

                } else if (type == 10) {
                    paint_sleep_cover.setColor(this.getResources().getColor(R.color.sleep_cover_light));
                    canvas.drawRect(r, paint_sleep_cover);
                } else if (type == 0) {


                    paint_sleep_cover.setColor(this.getResources().getColor(R.color.sleep_cover_deep));
                    canvas.drawRect(r, paint_sleep_cover);


                }


                String start_time = _simpleDateFormat.format(blockstart);
                String end_time = _simpleDateFormat.format(blockend);

                // Reports the run's start and end as HH:mm, along with its type.
                if (onSlidingListener != null) {
                    onSlidingListener.SlidingDisOver(start_time.split(" ")[1], end_time.split(" ")[1], type);
                }

                return;
            }
        }


    }


    /**
     * All drawing goes through drawChart on the view's canvas.
     */
    @Override
    public void onDraw(Canvas canvas) {


        drawChart(canvas);


    }

    /**
     * Keeps the TextView, which every later draw fills with the end-time text.
     */
    public void SetEndSleeptime(TextView textView) {

        this.textView = textView;
    }

    /**
     * Rebuilds all chart state from one map and restarts the reveal. Each key must parse as
     * "yyyy-MM-dd HH:mm", because the parsed Date goes straight into Calendar.setTime. minutePiece
     * must be above zero, since it divides the time spans.
     */
    public void setParams(HashMap<String, SportHistoryItem> hmapHistory, int minutePiece) {
        if (scaleList == null) {
            scaleList = new ArrayList<Integer>();
        }
        scaleList.clear();
        // Resets the tick phase so a new map doesn't inherit the previous one.
        firstDataIsZero = true;

        if (datablocks == null) {

            datablocks = new ArrayList<sleepDatablock>();
        }
        datablocks.clear();

        this.minutePiece = minutePiece;

        startTime = 0;
        endTime = 0;
        this.hmapHistory = hmapHistory;
        // Sorting the key strings gives time order, because the format is zero-padded from year to
        // minute.
        Object[] keys = hmapHistory.keySet().toArray();
        Arrays.sort(keys);

        SimpleDateFormat simpleDateFormat = new SimpleDateFormat(
                "yyyy-MM-dd HH:mm");

        for (int i = 0; i < keys.length; i++) {
            // The first key sets startTime, and the last key plus one slot sets endTime, so the
            // range covers the final slot in full; a single key does both.
            if (i == 0) {
                ParsePosition pos = new ParsePosition(0);
                Date dateTemp = simpleDateFormat.parse((String) keys[i], pos);
                Calendar cale = Calendar.getInstance();
                cale.setTime(dateTemp);
                startTime = cale.getTimeInMillis();
            }

            if (i == keys.length - 1) {
                ParsePosition pos = new ParsePosition(0);
                Date dateTemp = simpleDateFormat.parse((String) keys[i], pos);
                Calendar cale = Calendar.getInstance();
                cale.setTime(dateTemp);
                cale.add(Calendar.MINUTE, minutePiece);
                endTime = cale.getTimeInMillis();
            }
            int type = 10;

            int currentStepCount = hmapHistory.get(keys[i]).getStep();

            ParsePosition pos = new ParsePosition(0);
            Date dateTemp = simpleDateFormat.parse((String) keys[i], pos);
            Calendar cale = Calendar.getInstance();
            cale.setTime(dateTemp);
            long time = cale.getTimeInMillis();
            // Classifies a slot by its step count: above 30 is type 30, 11 to 30 is type 10, and
            // 10 or fewer is type 0.
            if (currentStepCount > 30) {
                type = 30;
            } else if (currentStepCount > 10) {
                type = 10;
            } else
                type = 0;

            // The first slot opens run number 1, spanning one slot from startTime.
            if (i == 0) {
                ArrayList<Integer> sleepBlock = new ArrayList<Integer>();
                sleepBlock.add(1);
                sleepDatablock sleepBlockData = new sleepDatablock(sleepBlock, startTime, startTime + (minutePiece * 60 * 1000), type);
                datablocks.add(sleepBlockData);
            } else if (i > 0) {
                // The latest run's end time shows whether this slot follows on directly.
                sleepDatablock sleepBlockData_m = datablocks.get(datablocks.size() - 1);
                long lastTempTime = sleepBlockData_m.endTime;
                int lastDatablocksType = sleepBlockData_m.type;

                ArrayList<Integer> sleepBlock = sleepBlockData_m.sleepblock;


                if (time == lastTempTime) {// 时间连续
                    if (type == lastDatablocksType) {

                        // Same type and no gap: appends the next slot number and replaces the run
                        // with one ending a slot later. The slot list object is shared, so it
                        // grows in place.
                        sleepBlock.add(sleepBlock.get(sleepBlock.size() - 1) + 1);
                        datablocks.set(datablocks.size() - 1, new sleepDatablock(sleepBlock, sleepBlockData_m.startTime, lastTempTime + (minutePiece * 60 * 1000), lastDatablocksType));
                    } else {


                        // No gap but a new type: opens a run at the next slot number.
                        ArrayList<Integer> sleepBlocklist = new ArrayList<Integer>();
                        sleepBlocklist.add(sleepBlock.get(sleepBlock.size() - 1) + 1);
                        sleepDatablock sleepBlockData = new sleepDatablock(sleepBlocklist, time, time + (minutePiece * 60 * 1000), type);
                        datablocks.add(sleepBlockData);

                    }
                } else {// 时间不连续

                    // the gap is filled with a block of unknown type (-1)
                    ArrayList<Integer> sleepBlock0 = new ArrayList<Integer>();
                    // Gap length in whole slots. For example, if the last run ends at 22:20 and
                    // this slot is 22:40 with 10-minute slots, len is 2.
                    int len = (int) ((time - lastTempTime) / (minutePiece * 60 * 1000));
                    sleepBlock0.add(sleepBlock.get(sleepBlock.size() - 1) + 1);


                    // Adds len - 1 more numbers, so the gap run holds len slots; with len 2 after
                    // slot 2, it holds 3 and 4.
                    for (int j = 0; j < len - 1; j++) {
                        sleepBlock0.add(sleepBlock0.get(sleepBlock0.size() - 1) + 1);
                    }

                    // The gap run spans exactly from the previous run's end to this slot's time,
                    // so the following slot keeps the numbering continuous.
                    sleepDatablock sleepBlockData0 = new sleepDatablock(sleepBlock0, lastTempTime, time, -1);
                    datablocks.add(sleepBlockData0);

                    ArrayList<Integer> sleepBlocklist = new ArrayList<Integer>();
                    sleepBlocklist.add(sleepBlock0.get(sleepBlock0.size() - 1) + 1);
                    sleepDatablock sleepBlockData = new sleepDatablock(sleepBlocklist, time, time + (minutePiece * 60 * 1000), type);
                    datablocks.add(sleepBlockData);


                }


            }
        }


        // Keys 22:00, 22:10 and 22:40 with 10-minute slots give runs [1,2], gap [3,4] and [5]. 50
        // minutes / 10 gives 5 slots, matching the last slot number.
        piecesOfBy10Minutes = (endTime - startTime) / (60 * 1000 * minutePiece);

        // The cover returns to full width before the animation reveals the chart again.
        animationProgress = 0f;


        // An empty map leaves both times 0; the tick scan is skipped, but the animation still runs
        // and redraws the empty chart.
        if (startTime == 0 || endTime == 0) {
            startAnimation(ani);
            return;

        }

        Calendar cale = Calendar.getInstance();
        cale.setTimeInMillis(startTime);

        // Walks each slot start, where j is its 0-based offset; only slots starting exactly on :00
        // or :30 get a tick.
        for (int j = 0; cale.getTimeInMillis() < endTime; j++) {

            String start_time = simpleDateFormat.format(cale.getTimeInMillis());

            // Minutes field of the HH:mm part.
            int tempMinutes = Integer.parseInt(start_time.split(" ")[1].split(":")[1]);
            if (tempMinutes == 0 || tempMinutes == 30) {

                scaleList.add(j);
                // If the first tick found is at :30, the long and short tick pattern flips.
                if (scaleList.size() == 1&&tempMinutes==30) {
                    firstDataIsZero = false;
                }

            }


            cale.add(Calendar.MINUTE, minutePiece);
        }

        // Each animation frame calls back into applyTransformation, which redraws the view.
        startAnimation(ani);


    }

    /**
     * Doesn't redraw; the new position takes effect on the next draw, such as an animation frame
     * or a caller's invalidate.
     */
    public void setTouchPos(float touchPos) {

        this.touchPos = touchPos;
    }

    /**
     * Called from drawChart during a draw with data.
     */
    public interface OnSlidingListener {


        /**
         * sleepType is 0, 10, 30 or -1 for a gap; nothing touched gives empty times and -1.
         */
        public void SlidingDisOver(String startTime, String endTime, int sleepType);
    }

    public void setOnSlidingListener(OnSlidingListener onSlidingListener) {

        this.onSlidingListener = onSlidingListener;
    }

    /**
     * One run of consecutive slots of one type; startTime and endTime are epoch milliseconds, and
     * endTime is where the next slot begins.
     */
    private class sleepDatablock {

        /**
         * Consecutive 1-based slot numbers covered by the run.
         */
        private ArrayList<Integer> sleepblock;
        private long startTime;
        private long endTime;
        private int type;

        private sleepDatablock(ArrayList<Integer> data, long start, long end, int type) {

            sleepblock = data;
            startTime = start;
            endTime = end;
            this.type = type;


        }
    }

    /**
     * Drives the reveal; Android calls applyTransformation each frame with the interpolated time.
     */
    private class SleepAnimation extends Animation {
        @Override
        protected void applyTransformation(float interpolatedTime, Transformation t) {
            super.applyTransformation(interpolatedTime, t);
            // Times at or above 1 are clamped to 1, so the cover finishes at zero width.
            if (interpolatedTime < 1.0f) {
                animationProgress = interpolatedTime;
            } else {
                animationProgress = 1.0f;
            }
            // Schedules onDraw, which redraws the chart with the new progress.
            postInvalidate();
        }

    }
}
