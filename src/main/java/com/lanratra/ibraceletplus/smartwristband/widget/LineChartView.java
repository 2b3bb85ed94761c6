/*
 * Draws a per-day line chart of activity or sleep values taken from a ChartEntity. The constructor
 * builds the paints and converts the entity's dip layout values to pixels. onDraw runs drawAxis
 * and then drawChart, and each recomputes the column width from the canvas width and wSize.
 * drawAxis draws the baseline, the y labels (chosen by chartActivityType and chartPeriodType) and
 * the x labels parsed from hList. drawChart turns each wList day into a 0–100 value through
 * entity.map or entity.mapSleep, joins those points with lines, and then redraws the highest
 * points in a separate colour; mMaxPointList is rebuilt on every pass.
 */
package com.lanratra.ibraceletplus.smartwristband.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.view.View;

import com.lanratra.ibraceletplus.smartwristband.R;
import com.lanratra.ibraceletplus.smartwristband.bean.ChartEntity;
import com.lanratra.ibraceletplus.smartwristband.bean.DeviceInfo;
import com.lanratra.ibraceletplus.smartwristband.bean.PointX;
import com.lanratra.ibraceletplus.smartwristband.bean.SleepHistoryItem;
import com.lanratra.ibraceletplus.smartwristband.bean.SportHistoryItem;

import java.util.ArrayList;
import java.util.List;

public class LineChartView extends View {
	
	/**
	 * Adds up the per-character widths, rounding each one up, so the total can exceed a single
	 * measureText call. For example, two glyphs of 5.2 px give 6 + 6 = 12. A null or empty string
	 * gives 0.
	 */
	public static int getTextWidth(Paint paint, String str) {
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
	
	private float zWith = 0;// 单位行宽
	/**
	 * Subtracted from totalHeight together with startY to get the height of the plot area.
	 */
	private float zPadding = 0;// 内外边距

	/**
	 * Pixel x of the first column and of the baseline start; the y labels sit to its left, and the
	 * right edge leaves startX / 2 free.
	 */
	private float startX = 0;// x轴的开始位置
	private float startY = 0;// y轴的开始位置

	/**
	 * Converted from entity.row_height alone; it sets the measured height and, after zPadding and
	 * startY are removed, the plot height.
	 */
	private float totalHeight = 0;// 总高度
	private float lineHeight = 0;// 线条总高度
	private float zHeight = 0; // 单位行高

	private int nUnitType = 0;
	private int mGoal;
	/**
	 * Number of wList days, i.e. chart columns; 0 when the list is null or empty.
	 */
	private int wSize = 0; // 数据行数量
	private int hSize = 0; // 条形数量
	private float touchPos = -1;
	private String unitType = "";
	private float circle_width = 3;

	/**
	 * Holds the points currently drawn as maxima; it is cleared at the start of every drawChart.
	 */
	private List<PointX> mMaxPointList = new ArrayList<PointX>();
	
	private Paint paint, paint2;// 坐标系画笔
	private Paint xLinePaint;// 数据线画笔
	private Paint axisTextPaint; // 底部时间，左侧百分比（轴值）文本画笔
	private Paint xPointPaint, xPointInnerPaint, runningActivityPaint, runningStepPaint, runningDistancePaint, runningCaloriePaint;
	private Paint sleepTotalPaint, sleepDeepPaint, sleepLightPaint, sleepExtremelyLightPaint, sleepAwakePaint;
	private Paint mPointPaint; // 节点画笔
	private Paint touchPaint; // 竖线画笔
	private Paint touchTextPaint; // 触摸信息文本画笔
	private Paint mRedPointPaint;
	private Paint mWhitePointPaint;
	private Paint mNormalPointPaint;
	private Paint mMaxPointPaint;
	private ChartEntity entity;

	// 构造函数
	public LineChartView(Context context, ChartEntity entity) {
		// entity must be non-null and its hList non-null, because the geometry lines below
		// dereference them before the null-guarded wSize and hSize assignments.
		super(context);
		// 第一条线实例化
		paint = new Paint();
		paint.setAntiAlias(true);
		// Draws the baseline and the vertical grid lines for columns after the first; paint2 draws
		// only the first column's line.
		paint.setColor(getResources().getColor(R.color.sport_second_axis_x_data_chart_bg_light)); // 坐标系浅色背景
		paint.setStrokeWidth(2);
		paint.setStyle(Paint.Style.FILL);
		// The 14dp size is what drawAxis uses to measure label height ("a") and digit width ("0"),
		// even though the labels themselves are drawn with the 10dp axisTextPaint.
		paint.setTextSize(DeviceInfo.DipToPixels(getContext(), 14));

		// 第二条线实例化
		paint2 = new Paint();
		paint2.setAntiAlias(true);
		paint2.setColor(getResources().getColor(R.color.sport_second_axis_x_data_chart_bg_dark)); // 坐标系深色背景
		paint2.setStrokeWidth(2);
		paint2.setStyle(Paint.Style.FILL);
		paint2.setTextSize(DeviceInfo.DipToPixels(getContext(), 14));

		// 数据线画笔实例化
		xLinePaint = new Paint();
		xLinePaint.setAntiAlias(true);
		xLinePaint.setColor(getResources().getColor(R.color.sport_second_axis_x_data_chart_goal_line));
		xLinePaint.setStrokeWidth(2);
		xLinePaint.setStyle(Paint.Style.FILL);

		axisTextPaint = new Paint();
		axisTextPaint.setAntiAlias(true);
		axisTextPaint.setColor(getResources().getColor(R.color.sport_second_axis_x_data_chart_goal_line));
		axisTextPaint.setStrokeWidth(2);
		axisTextPaint.setStyle(Paint.Style.FILL);
		axisTextPaint.setTextSize(DeviceInfo.DipToPixels(getContext(), 10));

		//圆点画笔
		xPointPaint = new Paint();
		xPointPaint.setAntiAlias(true);
		xPointPaint.setColor(context.getResources().getColor(R.color.sport_second_axis_x_data_chart_point_green)); // 绿色填充色
		xPointPaint.setStyle(Paint.Style.FILL);

		//圆点内画笔
		xPointInnerPaint = new Paint();
		xPointInnerPaint.setAntiAlias(true);
		xPointInnerPaint.setColor(context.getResources().getColor(R.color.sport_second_axis_x_data_chart_point_white)); // 白色填充色
		xPointInnerPaint.setStyle(Paint.Style.FILL);

		//跑步活动画笔
		runningActivityPaint = new Paint();
		runningActivityPaint.setAntiAlias(true);
		runningActivityPaint.setColor(context.getResources().getColor(R.color.sport_second_axis_x_data_chart_running_activity));
		runningActivityPaint.setStrokeWidth(circle_width);
		runningActivityPaint.setStyle(Paint.Style.FILL);

		//跑步步数画笔
		runningStepPaint = new Paint();
		runningStepPaint.setAntiAlias(true);
		runningStepPaint.setColor(context.getResources().getColor(R.color.sport_second_axis_x_data_chart_running_step));
		runningStepPaint.setStrokeWidth(circle_width);
		runningStepPaint.setStyle(Paint.Style.FILL);

		//跑步距离画笔
		runningDistancePaint = new Paint();
		runningDistancePaint.setAntiAlias(true);
		runningDistancePaint.setColor(context.getResources().getColor(R.color.sport_second_axis_x_data_chart_running_distance));
		runningDistancePaint.setStrokeWidth(circle_width);
		runningDistancePaint.setStyle(Paint.Style.FILL);

		//跑步卡路里画笔
		runningCaloriePaint = new Paint();
		runningCaloriePaint.setAntiAlias(true);
		runningCaloriePaint.setColor(context.getResources().getColor(R.color.sport_second_axis_x_data_chart_running_calorie));
		runningCaloriePaint.setStrokeWidth(circle_width);
		runningCaloriePaint.setStyle(Paint.Style.FILL);

		//睡眠总时长画笔
		sleepTotalPaint = new Paint();
		sleepTotalPaint.setAntiAlias(true);
		sleepTotalPaint.setColor(context.getResources().getColor(R.color.sport_second_axis_x_data_chart_sleep_total));
		sleepTotalPaint.setStrokeWidth(circle_width);
		sleepTotalPaint.setStyle(Paint.Style.FILL);

		//睡眠深睡画笔
		sleepDeepPaint = new Paint();
		sleepDeepPaint.setAntiAlias(true);
		sleepDeepPaint.setColor(context.getResources().getColor(R.color.sport_second_axis_x_data_chart_sleep_deep));
		sleepDeepPaint.setStrokeWidth(circle_width);
		sleepDeepPaint.setStyle(Paint.Style.FILL);

		//睡眠浅睡画笔
		sleepLightPaint = new Paint();
		sleepLightPaint.setAntiAlias(true);
		sleepLightPaint.setColor(context.getResources().getColor(R.color.sport_second_axis_x_data_chart_sleep_light));
		sleepLightPaint.setStrokeWidth(circle_width);
		sleepLightPaint.setStyle(Paint.Style.FILL);

		//睡眠浅睡画笔2
		sleepExtremelyLightPaint = new Paint();
		sleepExtremelyLightPaint.setAntiAlias(true);
		sleepExtremelyLightPaint.setColor(context.getResources().getColor(R.color.sport_second_axis_x_data_chart_sleep_extremelylight));
		sleepExtremelyLightPaint.setStrokeWidth(circle_width);
		sleepExtremelyLightPaint.setStyle(Paint.Style.FILL);

		//清醒画笔
		sleepAwakePaint = new Paint();
		sleepAwakePaint.setAntiAlias(true);
		sleepAwakePaint.setColor(context.getResources().getColor(R.color.sport_second_axis_x_data_chart_sleep_awake));
		sleepAwakePaint.setStrokeWidth(circle_width);
		sleepAwakePaint.setStyle(Paint.Style.FILL);

		// 节点实例化
		mPointPaint = new Paint();
		mPointPaint.setAntiAlias(true);
		mPointPaint.setColor(context.getResources().getColor(R.color.sport_chart_line_gz));
		mPointPaint.setStyle(Paint.Style.FILL);

		// 竖线画笔实例化
		touchPaint = new Paint();
		touchPaint.setAntiAlias(true);
		touchPaint.setColor(getResources().getColor(R.color.red)); // 红色数据线
		touchPaint.setStrokeWidth(5);
		touchPaint.setStyle(Paint.Style.FILL);
		touchPaint.setTextSize(DeviceInfo.DipToPixels(getContext(), 14));

		touchTextPaint = new Paint();
		touchTextPaint.setAntiAlias(true);
		touchTextPaint.setColor(getResources().getColor(R.color.white)); // 白色文本
		touchTextPaint.setStrokeWidth(3);
		touchTextPaint.setStyle(Paint.Style.FILL);
		touchTextPaint.setTextSize(DeviceInfo.DipToPixels(getContext(), 14));

		//圆点画笔
		mRedPointPaint = new Paint();
		mRedPointPaint.setAntiAlias(true);
		mRedPointPaint.setColor(context.getResources().getColor(R.color.red)); // 红色填充色
		mRedPointPaint.setStyle(Paint.Style.FILL);

		//圆点画笔
		mWhitePointPaint = new Paint();
		mWhitePointPaint.setAntiAlias(true);
		mWhitePointPaint.setColor(context.getResources().getColor(R.color.white)); // 白色填充色
		mWhitePointPaint.setStyle(Paint.Style.FILL);

		//圆点画笔
		mNormalPointPaint = new Paint();
		mNormalPointPaint.setAntiAlias(true);
		// Used for both the dots and the connecting lines; no stroke width is set, so the lines
		// are drawn at Paint's default hairline width.
		mNormalPointPaint.setColor(context.getResources().getColor(R.color.line_chart_normal_point));
		mNormalPointPaint.setStyle(Paint.Style.FILL);

		//圆点画笔
		mMaxPointPaint = new Paint();
		mMaxPointPaint.setAntiAlias(true);
		mMaxPointPaint.setColor(context.getResources().getColor(R.color.line_chart_max_point));
		mMaxPointPaint.setStyle(Paint.Style.FILL);

		this.entity = entity;

		// 列宽
		zWith = DeviceInfo.DipToPixels(getContext(), entity.row_weight);
		// 内外边距
		zPadding = DeviceInfo.DipToPixels(getContext(), entity.padding_weight);
		// 开始X、Y坐标位置
		startX = DeviceInfo.DipToPixels(getContext(), entity.startX);
		startY = DeviceInfo.DipToPixels(getContext(), entity.startY);
		// 单位高度
		zHeight = DeviceInfo.DipToPixels(getContext(), entity.row_height);
		// 总高度
		totalHeight = DeviceInfo.DipToPixels(getContext(), entity.row_height);//height
		lineHeight = DeviceInfo.DipToPixels(getContext(), entity.row_height * (entity.hList.size() - 1) + entity.row_weight);//height
		//总行数
		wSize = entity != null && entity.wList != null && entity.wList.size() > 0 ? entity.wList.size() : 0;
		//总列数
		hSize = entity != null && entity.hList != null && entity.hList.size() > 0 ? entity.hList.size() : 0;
	}

	@Override
	public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// The height ignores heightMeasureSpec: getSize on a plain pixel count removes no real
		// bits, leaving totalHeight truncated to an int, e.g. 300.7 becomes 300.
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);

		int widthMode = MeasureSpec.getMode(widthMeasureSpec);
		int widthSize = MeasureSpec.getSize(widthMeasureSpec);
		int heightMode = MeasureSpec.getMode(heightMeasureSpec);
		int heightSize = MeasureSpec.getSize((int) totalHeight);

		setMeasuredDimension(widthSize, heightSize);
	}

	/**
	 * 该函数是在组件UI初始化之后自动调用，也就是执行完onMeasure函数之后调用
	 */
	@Override
	public void onDraw(Canvas canvas) {
		//绘制左侧轴和底部时间文字
		drawAxis(canvas);
		//绘制圆点和连线
		drawChart(canvas);
	}

	/**
	 * The plot area runs from startY down to startY + (totalHeight - zPadding - startY), and the
	 * baseline is drawn at that bottom edge.
	 */
	public void drawAxis(Canvas canvas) {
		// 总计高度
		float zTotolHeight = totalHeight - zPadding - startY;
		// 阀值
		int maxStep = 0;

		//求最大值
		if (entity != null && entity.wList.size() > 0) {
			// Types 1–3 read sport fields and 4–8 read sleep seconds; type 0 and unknown types
			// leave step at 0, as do days missing from the maps.
			for (int i = 0; i < wSize; i++) {
				String ymd = this.entity.wList.get(i);
				SportHistoryItem item = this.entity.map.get(ymd);
				SleepHistoryItem sleepItem = this.entity.mapSleep.get(ymd);

				int step = 0;
				switch (this.entity.chartActivityType) {
					case 1: step = item != null ? item.getStep() : 0; break;
					case 2: step = item != null ? item.getCalorie() : 0; break;
					case 3: step = item != null ? item.getDistance() : 0; break;
					case 4: step = sleepItem != null ? (sleepItem.getmAwake() + sleepItem.getmLight() + sleepItem.getmDeep()) : 0; break;
					case 5: step = sleepItem != null ? sleepItem.getmDeep() : 0; break;
					case 6: step = sleepItem != null ? sleepItem.getmLight() : 0; break;
					case 7: step = sleepItem != null ? sleepItem.getmExtremelyLight() : 0; break;
					case 8: step = sleepItem != null ? sleepItem.getmAwake() : 0; break;
				}

				if (maxStep < step)
					maxStep = step;
			}
		}
		// Spreads wSize points so the first sits at startX and the last ends at width - startX /
		// 2. Example: width 1000, startX 40, wSize 7 gives (1000 - 60) / 6 ≈ 156.7 px.
		float columnWidth = (canvas.getWidth() - (startX * 3 / 2)) / (wSize - 1);

		canvas.drawLine(startX, startY + zTotolHeight, canvas.getWidth() - startX / 2.0f, startY + zTotolHeight, paint);

		Rect bounds = new Rect();
		// textHeight is used to centre the y labels on their tick and to drop the x labels 3 ×
		// textHeight below the baseline.
		paint.getTextBounds("a", 0, 1, bounds);// 求出字体高度
		int textHeight = bounds.height();
		int blockCount = 0;

		//计算Y轴坐标个数
		if (entity != null) {
			// Sport types 0–3 get 10 blocks (percent steps). Sleep types get 12 blocks for period
			// types 2 or 3 and 6 blocks for period type 1.
			switch (entity.chartActivityType) {
				case 0:
				case 1:
				case 2:
				case 3: blockCount = 10; break;
				case 4:
				case 5:
				case 6:
				case 7:
				case 8:
					switch (this.entity.chartPeriodType) {
						case 2:
						case 3: blockCount = 12; break;
						case 1: blockCount = 6; break;
					}
					break;
			}
		}

		// 画Y轴刻度
		for (int i = 0; i <= blockCount; i++) {
			// The spacing is totalHeight / (2 × blockCount), so the labels span only the top half
			// of totalHeight. For example, totalHeight 400 with 10 blocks places a label every 20
			// px from startY to startY + 200.
			float y = totalHeight / (blockCount * 2) * i;
			String valueStr = "";
			// If blockCount is still 0 (an unknown type, or a sleep type with an unhandled
			// chartPeriodType), this divides by zero as an int and throws. With 12 blocks, 100/12
			// truncates to 8, so the bottom label reads 4% rather than 0%.
			String indexStr = String.valueOf(100 - (100 / blockCount) * i) + "%";

			switch (this.entity.chartActivityType) {
				case 0:
				case 1:
				case 2:
				case 3: valueStr = indexStr; break;
				case 4:
				case 5:
				case 6:
				case 7:
				case 8:
					switch (this.entity.chartPeriodType) {
						// With period type 1 the labels run 60, 50, … 0 across 7 ticks; period
						// types 2 and 3 count down from 12 to 0.
						case 1: valueStr = String.valueOf(10 * (6 - i)); break; //1小时间隔10分钟
						case 2: valueStr = String.valueOf(12 - i); break;
						case 3: valueStr = String.valueOf(12 - i); break;
					}
					break;
			}

			int valueWidth = getTextWidth(this.paint, "0");
			// Roughly right-aligns the label against startX by shifting it left one "0" width per
			// character plus one. For example, "100%" with a 8 px digit starts 40 px left of
			// startX.
			float valueX = startX - valueWidth * (valueStr.length() + 1);

			canvas.drawText(valueStr, valueX, startY + y + textHeight / 2, this.axisTextPaint);
		}

		//画竖着线条
		if (entity != null && entity.wList.size() > 0) {
			// Each hList entry must have at least three comma-separated fields, with an integer
			// third field, and hList must hold at least wSize entries. Only entries whose third
			// field is 1 get their second field as a label centred in the column, plus a vertical
			// grid line.
			for (int i = 0; i < wSize; i++) {
				float x = startX + i * columnWidth;
				if (entity != null && entity.hList != null) {
					String item = this.entity.hList.get(i);
					String[] arr = item.split(",");
					String nickname = arr[1];
					int s = Integer.valueOf(arr[2]);

					if (s == 1) {
						if (i == 0) {
							canvas.drawText(nickname, columnWidth / 2 + x - getTextWidth(this.axisTextPaint, nickname) / 2, startY + zTotolHeight + textHeight * 3, this.axisTextPaint);
							canvas.drawLine(x, startY - 2, x, startY + zTotolHeight, this.paint2);
						} else {
							canvas.drawText(nickname, columnWidth / 2 + x - getTextWidth(this.axisTextPaint, nickname) / 2, startY + zTotolHeight + textHeight * 3, this.axisTextPaint);
							canvas.drawLine(x, startY - 2, x, startY + zTotolHeight, this.paint);
						}
					}
				}
			}
		}
	}

	public void drawChart(Canvas canvas) {
		// 总计高度
		float zTotolHeight = totalHeight - zPadding - startY;
		float columnWidth = (canvas.getWidth() - (startX * 3 / 2)) / (wSize - 1);
		// Clearing here keeps max markers from piling up across repeated onDraw calls.
		mMaxPointList.clear();
		//求最大比率
		if (entity != null && entity.wList.size() > 0) {
			// The first pass takes a maximum over all wSize days, including days beyond inUseCnt.
			// For sport types it uses the goal-rate getters, while the plotting pass below uses
			// the plain rate getters.
			int maxStep = 0;
			for (int i = 0; i < wSize; i++) {
				String ymd = this.entity.wList.get(i);
				SportHistoryItem item = this.entity.map.get(ymd);
				SleepHistoryItem sleepItem = this.entity.mapSleep.get(ymd);

				int step = 0;
				// Converts sleep seconds into a percent of 1 hour (period type 1) or 12 hours.
				// Example: 5400 s of deep sleep with period type 2 gives 5400 × 100 / 43200 = 12.
				int totalSeconds = this.entity.chartPeriodType == 1 ? 60 * 60 : 60 * 60 * 12;
				switch (this.entity.chartActivityType) {
					case 0: step = item != null ? (item.getStepGoalRate() + item.getDistanceGoalRate() + item.getCalorieGoalRate()) / 3 : 0; break;
					case 1: step = item != null ? item.getStepGoalRate() : 0; break;
					case 2: step = item != null ? item.getCalorieGoalRate() : 0; break;
					case 3: step = item != null ? item.getDistanceGoalRate() : 0; break;
					case 4: step = sleepItem != null ? (sleepItem.getmExtremelyLight() + sleepItem.getmLight() + sleepItem.getmDeep()) * 100 / totalSeconds : 0; break;
					case 5: step = sleepItem != null ? sleepItem.getmDeep() * 100 / totalSeconds : 0; break;
					case 6: step = sleepItem != null ? sleepItem.getmLight() * 100 / totalSeconds : 0; break;
					case 7: step = sleepItem != null ? sleepItem.getmExtremelyLight() * 100 / totalSeconds : 0; break;
					case 8: step = sleepItem != null ? sleepItem.getmAwake() * 100 / totalSeconds : 0; break;

				}

				// Clamping to 100 keeps points inside the plot area, since 100 maps to startY.
				if (step > 100)
					step = 100;

				if (maxStep < step)
					maxStep = step;
			}

			//点的坐标，把点连起来，画成单线图
			float curLastPointX = -1;
			float curLastPointY = -1;

			for (int i = 0; i < wSize; i++) {
				// Only the first inUseCnt days are plotted; the later columns still take up width
				// but stay empty.
				if (i < this.entity.inUseCnt) {
					String ymd = this.entity.wList.get(i);
					SportHistoryItem item = this.entity.map.get(ymd);
					SleepHistoryItem sleepItem = this.entity.mapSleep.get(ymd);

					//取rect
					int step = 0;
					RectF rect = new RectF();
					int totalSeconds = this.entity.chartPeriodType == 1 ? 60 * 60 : 60 * 60 * 12;
					switch (this.entity.chartActivityType) {
						// Type 0 averages three rates with integer division, e.g. (80 + 60 + 70) /
						// 3 = 70.
						case 0: step = item != null ? (item.getStepRate() + item.getDistanceRate() + item.getCalorieRate()) / 3 : 0; break;
						case 1: step = item != null ? item.getStepRate() : 0; break;
						case 2: step = item != null ? item.getCalorieRate() : 0; break;
						case 3: step = item != null ? item.getDistanceRate() : 0; break;
						case 4: step = sleepItem != null ? (sleepItem.getmExtremelyLight() + sleepItem.getmLight() + sleepItem.getmDeep()) * 100 / totalSeconds : 0; break;
						case 5: step = sleepItem != null ? sleepItem.getmDeep() * 100 / totalSeconds : 0; break;
						case 6: step = sleepItem != null ? sleepItem.getmLight() * 100 / totalSeconds : 0; break;
						case 7: step = sleepItem != null ? sleepItem.getmExtremelyLight() * 100 / totalSeconds : 0; break;
						case 8: step = sleepItem != null ? sleepItem.getmAwake() * 100 / totalSeconds : 0; break;

					}

					//矩形Rect赋值
					float left = startX + columnWidth * i;
					if (step > 100)
						step = 100;
					// h is the distance from the plot top: 100 lands at startY and 0 at the
					// baseline. Example: zTotolHeight 300 and step 25 give h = 225.
					double h = zTotolHeight - zTotolHeight * step / 100.0;
					rect.left = left + 1;
					rect.top = (float) h + startY;
					rect.right = rect.left + columnWidth - 1;
					rect.bottom = startY + zTotolHeight;

					// 该柱状图的横向中间点
					float curX = (rect.right + rect.left) / 2;
					float curY = rect.top;

					// 记录最高点，去掉比它低的旧点
					if (step >= maxStep && step > 0) {
						PointX point = new PointX();
						point.x = curX;
						point.y = curY;
						for (int j = mMaxPointList.size() - 1; j >= 0; j--) {
							if (mMaxPointList.get(j).y > curY) {
								mMaxPointList.remove(j);
							}
						}
						mMaxPointList.add(point);
						maxStep = step;
					}

					canvas.drawCircle(curX, curY, columnWidth / 4f, mNormalPointPaint);

					//先传入上点坐标，再划线连起来，实现画单线图
					if (i > 0) {
						canvas.drawLine(curLastPointX, curLastPointY, curX, curY, mNormalPointPaint);
					}
					curLastPointX = curX;
					curLastPointY = curY;

				}
			}

			// Drawn after all lines and normal dots, so the max colour covers those points.
			for (int i = 0; i < mMaxPointList.size(); i++) {
				PointX point = mMaxPointList.get(i);
				canvas.drawCircle(point.x, point.y, columnWidth / 4f, mMaxPointPaint);
			}
		}

	}

	public void setTouchPos(float pos) {
		this.touchPos = pos;
	}

	public String getUnitType() {
		return unitType;
	}

	public void setUnitType(String unitType) {
		this.unitType = unitType;
	}

	public void setGoal(int mGoal) {
		this.mGoal = mGoal;
	}

}
