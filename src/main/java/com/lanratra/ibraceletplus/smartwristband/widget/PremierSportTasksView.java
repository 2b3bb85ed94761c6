/*
 * Draws a round dashboard. The dashboard has a ring background bitmap, four tiles at the top,
 * left, bottom and right edges with one tile highlighted, an icon centred in each tile, a progress
 * arc and a block of centred text. The constructor decodes every bitmap into static fields shared
 * by all instances, reads the styled attributes and then builds the paints from them. Callers
 * choose the highlighted tile with setmSelectMode and feed text through setProgress (mode 1) or
 * setModeInfo (modes 2 to 4). onDraw reads all of this state on each pass, and only setProgress
 * requests a redraw.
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

public class PremierSportTasksView extends View
{
	/**
	 * Progress value shared by both setters. A negative value makes onDraw stop after the tiles
	 * and icons, so neither the arc nor any text is drawn.
	 */
	private int mProgress;

	/**
	 * Denominator for the arc sweep. No shown code changes it, so progress 50 sweeps 180 degrees.
	 */
	private int mTotalProgress = 100;

	/** View圆环最大半径 **/
	private float mRadius;

	/** 外圆环圆环最大半径 **/
	private float mOuterRingRadius;

	private Paint mOuterRingPaint;

	/**
	 * Text sizes come from attribute indices 9, 10 and 11, each defaulting to 20 px. They feed the
	 * large, middle and small paints in initVariable.
	 */
	private float mTextLargeSize;

	private float mTextMiddleSize;

	private float mTextSmallSize;

	private Paint mLargeTextPaint;

	private Paint mMiddleTextPaint;

	private Paint mSmallTextPaint;

	/**
	 * Mode 1 strings set by setProgress. A null string is skipped when drawing rather than drawn
	 * empty.
	 */
	private String mTitle;

	private String mCount;

	private String mCaloriesTitle;

	private String mCalories;

	private String mSubTitle;

	private String mPurposeCount;

	/** 进度圆环半径 **/
	private float mRingRadius;

	/** 进度圆环厚度 **/
	private float mStrokeWidth;

	/**
	 * Used as the stroke width of both the background paint and the outer paint, and to derive
	 * mOuterRingRadius.
	 */
	private float mOuterStrokeWidth;

	/** 进度圆环画笔 **/
	private Paint mRingPaint;

	/** 进度圆环背景画笔 **/
	private Paint mRingBgPaint;

	/** 进度圆环颜色 **/
	private int mRingColor;

	/** 进度圆环背景颜色 **/
	private int mRingBgColor;

	private int mOuterRingColor;

	/** 数据文本颜色 **/
	private int mDataTextColor;

	/** 描述文本颜色 **/
	private int mDescTextColor;

	private float mMargin;

	/**
	 * Built lazily on the first onDraw from the view centre at that moment and then kept. A later
	 * size change does not re-centre it.
	 */
	private SweepGradient mRingShader = null;

	private int mXCenter;// view的X中心

	private int mYCenter;// view的Y中心

	/**
	 * Line height of the large text, descent minus ascent rounded up. Every text row in every mode
	 * is offset from the centre or from the background by multiples of this value, even rows drawn
	 * with the smaller paints.
	 */
	private float mTxtHeight;

	/**
	 * Scratch width of the last measured string. Subtracting half of it from mXCenter centres each
	 * row horizontally.
	 */
	private float mTxtWidth;

	/**
	 * Paint used for every bitmap draw. Because it is static, each new instance replaces it for
	 * all instances.
	 */
	private static Paint mRingBmpPaint;

	/**
	 * The bitmaps are static, so every constructed view decodes them again and overwrites the
	 * copies every other instance draws with.
	 */
	private static Bitmap ring_base_bmp;
	
	private static Bitmap ring_sleep_base_bmp;

	private static Bitmap small_ring_base_bmp;
	
	private static Bitmap main_item_normal_bmp;

	private static Bitmap main_item_selected_bmp;
	
	private static Bitmap main_item_running_bmp;
	
	private static Bitmap main_item_sleep_bmp;
	
	private static Bitmap main_item_friend_bmp;
	
	private static Bitmap main_item_health_bmp;
	

	private static Bitmap ring_edit_goal_bmp;
	
	private static Bitmap ring_sleep_action_bmp;
	
	private static Bitmap ring_sleep_action_sleeping_bmp;
	
	private static Bitmap ring_sleep_mode_bmp;

	/**
	 * The static getters expose the shared paint and bitmaps. onDraw itself reads through them, so
	 * whatever a setter stores is what the next draw uses.
	 */
	public static Paint getRingBmpPaint()
	{
		return mRingBmpPaint;
	}

	public static Bitmap getRingBmp()
	{
		return ring_base_bmp;
	}
	
	public static Bitmap getRingSleepBmp()
	{
		return ring_sleep_base_bmp;
	}

	public static Bitmap getSmallRingBmp()
	{
		return small_ring_base_bmp;
	}

	public static Bitmap getMainItemNormalBmp()
	{
		return main_item_normal_bmp;
	}

	public static Bitmap getMainItemSelectedBmp()
	{
		return main_item_selected_bmp;
	}

	public static Bitmap getMain_item_running_bmp()
	{
		return main_item_running_bmp;
	}

	/**
	 * Replaces the icon for every instance, taking effect on their next draw. It must not be null,
	 * because onDraw calls getWidth on the icon bitmaps without checking.
	 */
	public static void setMain_item_running_bmp(Bitmap main_item_running_bmp)
	{
		PremierSportTasksView.main_item_running_bmp = main_item_running_bmp;
	}

	public static Bitmap getMain_item_sleep_bmp()
	{
		return main_item_sleep_bmp;
	}

	public static void setMain_item_sleep_bmp(Bitmap main_item_sleep_bmp)
	{
		PremierSportTasksView.main_item_sleep_bmp = main_item_sleep_bmp;
	}

	public static Bitmap getMain_item_friend_bmp()
	{
		return main_item_friend_bmp;
	}

	public static void setMain_item_friend_bmp(Bitmap main_item_friend_bmp)
	{
		PremierSportTasksView.main_item_friend_bmp = main_item_friend_bmp;
	}

	public static Bitmap getMain_item_health_bmp()
	{
		return main_item_health_bmp;
	}

	public static void setMain_item_health_bmp(Bitmap main_item_health_bmp)
	{
		PremierSportTasksView.main_item_health_bmp = main_item_health_bmp;
	}

	public static Bitmap getRing_sleep_action_bmp()
	{
		return ring_sleep_action_bmp;
	}

	public static void setRing_sleep_action_bmp(Bitmap ring_sleep_action_bmp)
	{
		PremierSportTasksView.ring_sleep_action_bmp = ring_sleep_action_bmp;
	}

	public static Bitmap getRing_sleep_mode_bmp()
	{
		return ring_sleep_mode_bmp;
	}

	public static void setRing_sleep_mode_bmp(Bitmap ring_sleep_mode_bmp)
	{
		PremierSportTasksView.ring_sleep_mode_bmp = ring_sleep_mode_bmp;
	}

	public static Bitmap getRing_edit_goal_bmp()
	{
		return ring_edit_goal_bmp;
	}

	public static void setRing_edit_goal_bmp(Bitmap ring_edit_goal_bmp)
	{
		PremierSportTasksView.ring_edit_goal_bmp = ring_edit_goal_bmp;
	}

	public static Bitmap getRing_sleep_action_sleeping_bmp()
	{
		return ring_sleep_action_sleeping_bmp;
	}

	public static void setRing_sleep_action_sleeping_bmp(
			Bitmap ring_sleep_action_sleeping_bmp)
	{
		PremierSportTasksView.ring_sleep_action_sleeping_bmp = ring_sleep_action_sleeping_bmp;
	}

	/**
	 * Texts and flag for modes 2 to 4, set only through setModeInfo. mModeIsSleep also picks the
	 * sleep background and the sleep action bitmap.
	 */
	private String mModeTitle;
	private String mModeData;
	private String mModeState;
	private String mModeAction;
	private boolean mModeIsSleep;

	/**
	 * Only stores the values and does not invalidate, so the caller must trigger a redraw to see
	 * them. The progress argument overwrites the same field that setProgress uses.
	 */
	public void setModeInfo(int mProgress,String mModeTitle, String mModeData,
			String mModeState, String mModeAction,boolean mModeIsSleep)
	{
		this.mProgress = mProgress;
		this.mModeTitle = mModeTitle;
		this.mModeData = mModeData;
		this.mModeState = mModeState;
		this.mModeAction = mModeAction;
		this.mModeIsSleep = mModeIsSleep;
	}

	/**
	 * Values 1 to 4 pick the highlighted tile and the text layout. With any other value no tiles
	 * and no text are drawn, but the background, icons and arc still are.
	 */
	private int mSelectMode = 1;


	public int getmSelectMode()
	{
		return mSelectMode;
	}

	/**
	 * Does not redraw by itself.
	 */
	public void setmSelectMode(int mSelectMode)
	{
		this.mSelectMode = mSelectMode;
	}

	private Matrix matrix = new Matrix();

	/**
	 * The steps run in this order because initVariable builds its paints from the colours and
	 * sizes initAttrs reads. The bitmaps and the bitmap paint must exist before any onDraw, which
	 * uses them unchecked.
	 */
	public PremierSportTasksView(Context context, AttributeSet attrs)
	{
		super(context, attrs);

		matrix.postScale(0.42f, 0.42f);
		
		ring_base_bmp = BitmapFactory.decodeResource(
				getResources(),R.drawable.running_bg);
		
		ring_sleep_base_bmp = BitmapFactory.decodeResource(
				getResources(),R.drawable.sleep_bg);

		ring_sleep_action_bmp = BitmapFactory.decodeResource(
				getResources(),R.drawable.sleep_action);

		ring_sleep_action_sleeping_bmp = BitmapFactory.decodeResource(
				getResources(),R.drawable.sleep_action_sleeping);

		ring_sleep_mode_bmp = BitmapFactory.decodeResource(
				getResources(),R.drawable.sleep_mode);
		
		ring_edit_goal_bmp = BitmapFactory.decodeResource(
				getResources(), R.drawable.edit_goal);

		small_ring_base_bmp = BitmapFactory.decodeResource(
				getResources(), R.drawable.running_small);

		main_item_normal_bmp = BitmapFactory.decodeResource(
				getResources(), R.drawable.main_item_normal);

		main_item_selected_bmp = BitmapFactory.decodeResource(
				getResources(), R.drawable.main_item_selected);
		
		main_item_running_bmp = BitmapFactory.decodeResource(
				getResources(), R.drawable.main_item_running);
		
		main_item_sleep_bmp = BitmapFactory.decodeResource(
				getResources(), R.drawable.main_item_sleep);
		
		main_item_friend_bmp = BitmapFactory.decodeResource(
				getResources(), R.drawable.main_item_friend);
		
		main_item_health_bmp = BitmapFactory.decodeResource(
				getResources(), R.drawable.main_item_health);

		mRingBmpPaint = new Paint();
		mRingBmpPaint.setColor(getResources().getColor(
				R.color.battery_full_color));
		mRingBmpPaint.setAntiAlias(true);
		mRingBmpPaint.setStyle(Paint.Style.FILL);

		initAttrs(context, attrs);
		initVariable();
	}

	/**
	 * Reads attributes by numeric index into the PremierSportTasksView styleable array. The
	 * fallback values are raw pixels.
	 */
	private void initAttrs(Context context, AttributeSet attrs)
	{
		TypedArray typedArray = context.getTheme().obtainStyledAttributes(
				attrs, R.styleable.PremierSportTasksView, 0, 0);

		mRadius = typedArray.getDimension(5, 80);
		mRingColor = typedArray.getColor(7, Color.WHITE);
		mRingBgColor = typedArray.getColor(6, Color.WHITE);
		mStrokeWidth = typedArray.getDimension(8, 5);

		mOuterRingColor = typedArray.getColor(3, Color.WHITE);
		mOuterStrokeWidth = typedArray.getDimension(4, 20);

		mDataTextColor = typedArray.getColor(0, Color.WHITE);
		mDescTextColor = typedArray.getColor(1, Color.WHITE);

		mMargin = typedArray.getDimension(2, 20);

		mTextLargeSize = typedArray.getDimension(9, 20);
		mTextMiddleSize = typedArray.getDimension(10, 20);
		mTextSmallSize = typedArray.getDimension(11, 20);

		// A stroke is centred on its path, so adding half the width keeps the ring's inner edge at
		// mRadius. With the defaults of 80 and 5 the ring radius is 82.5, and the outer radius
		// with 20 is 90.
		mRingRadius = mRadius + mStrokeWidth / 2;
		mOuterRingRadius = mRadius + mOuterStrokeWidth / 2;
	}

	/**
	 * Builds one paint per role. The progress paint later receives the sweep shader in onDraw, and
	 * the background ring paint takes the outer stroke width rather than the progress width.
	 */
	private void initVariable()
	{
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

		mLargeTextPaint = new Paint();
		mLargeTextPaint.setAntiAlias(true);
		mLargeTextPaint.setStyle(Paint.Style.FILL);
		mLargeTextPaint.setColor(mDataTextColor);
		mLargeTextPaint.setTextSize(mTextLargeSize);

		mMiddleTextPaint = new Paint();
		mMiddleTextPaint.setAntiAlias(true);
		mMiddleTextPaint.setStyle(Paint.Style.FILL);
		mMiddleTextPaint.setColor(mDescTextColor);
		mMiddleTextPaint.setTextSize(mTextMiddleSize);

		mSmallTextPaint = new Paint();
		mSmallTextPaint.setAntiAlias(true);
		mSmallTextPaint.setStyle(Paint.Style.FILL);
		mSmallTextPaint.setColor(mDescTextColor);
		mSmallTextPaint.setTextSize(mTextSmallSize);

		Paint.FontMetrics fm = mLargeTextPaint.getFontMetrics();
		// Measured only from the large paint, so changing mTextLargeSize moves every row in every
		// layout.
		mTxtHeight = (int) Math.ceil(fm.descent - fm.ascent);
	}

	@Override
	protected void onDraw(Canvas canvas)
	{
		// Centre values are recomputed on each draw from the current size. Every position below is
		// derived from them or from the edges.
		int width = getWidth();
		int height = getHeight();

		mXCenter = width / 2;
		mYCenter = height / 2;

		// The gradient only needs building once, so the null check keeps it from being reallocated
		// every frame.
		if (mRingShader == null)
		{
			mRingShader = new SweepGradient(mXCenter, mYCenter, new int[] {
					Color.WHITE, Color.GREEN }, null);
			// SweepGradient starts at the positive x axis (3 o'clock). Rotating it by -90 degrees
			// about the centre makes white start at 12 o'clock, where the arc also starts.
			Matrix matrix = new Matrix();
			matrix.setRotate(-90, mXCenter, mYCenter);

			mRingShader.setLocalMatrix(matrix);
			mRingPaint.setShader(mRingShader);
		}

		// Every tile is placed using the selected tile bitmap's size, which assumes the normal
		// tile has the same size. If that bitmap is absent the size is 0.
		int selectedWidth = 0;
		int selectedHeight = 0;
		Bitmap bmp = getMainItemSelectedBmp();
		if (bmp != null)
		{
			selectedWidth = getMainItemSelectedBmp().getWidth();
			selectedHeight = getMainItemSelectedBmp().getHeight();
		}
		// The ring background is drawn inset by half a tile. For a 100 by 100 tile it is drawn at
		// (50, 50), so its top edge lines up with the centre of the top tile.
		int mHalfSelectedWidth = selectedWidth / 2;
		float mRightSelectedWidth = (float) mHalfSelectedWidth;
		
		int mHalfSelectedHeight = selectedHeight / 2;
		float mRightSelectedHeight = (float) mHalfSelectedHeight;

		// Height of the running background, which is also used for the mode 2 to 4 text layout
		// even when the sleep background is drawn.
		int bgHeight = 0;
		Bitmap bmpbg = getRingBmp();
		if (bmpbg != null)
		{
			bgHeight = getRingBmp().getHeight();
		}

		float left, top, right, bottom;
		RectF oval = new RectF();

		
		
		// The sleep flag from setModeInfo chooses which background is shown in every mode.
		if(!mModeIsSleep)
		{

			if (bmpbg != null)
				canvas.drawBitmap(bmpbg, mRightSelectedWidth, mRightSelectedHeight, getRingBmpPaint());	
		}
		else
		{
			
			Bitmap sleepbmpbg = getRingSleepBmp();
			if (sleepbmpbg != null)
				canvas.drawBitmap(sleepbmpbg, mRightSelectedWidth, mRightSelectedHeight, getRingBmpPaint());		
		}

		// Tiles sit at top centre, left middle, bottom centre and right middle, and the mode
		// number picks the one drawn selected. For a width of 600 and a tile width of 100, the top
		// tile is drawn at x 250 and the right tile at x 500.
		if(mSelectMode == 1)
		{
			canvas.drawBitmap(getMainItemSelectedBmp(), mXCenter - mHalfSelectedWidth, 0, getRingBmpPaint());
			canvas.drawBitmap(getMainItemNormalBmp(), 0 ,mYCenter - mHalfSelectedHeight, getRingBmpPaint());
			canvas.drawBitmap(getMainItemNormalBmp(), mXCenter - mHalfSelectedWidth, height - selectedHeight, getRingBmpPaint());
			canvas.drawBitmap(getMainItemNormalBmp(), width - selectedWidth, mYCenter - mHalfSelectedHeight, getRingBmpPaint());
		}
		else if(mSelectMode == 2)
		{
			canvas.drawBitmap(getMainItemNormalBmp(), mXCenter - mHalfSelectedWidth, 0, getRingBmpPaint());
			canvas.drawBitmap(getMainItemSelectedBmp(), 0 ,mYCenter - mHalfSelectedHeight, getRingBmpPaint());
			canvas.drawBitmap(getMainItemNormalBmp(), mXCenter - mHalfSelectedWidth, height - selectedHeight, getRingBmpPaint());
			canvas.drawBitmap(getMainItemNormalBmp(), width - selectedWidth, mYCenter - mHalfSelectedHeight, getRingBmpPaint());
		}
		else if(mSelectMode == 3)
		{
			canvas.drawBitmap(getMainItemNormalBmp(), mXCenter - mHalfSelectedWidth, 0, getRingBmpPaint());
			canvas.drawBitmap(getMainItemNormalBmp(), 0 ,mYCenter - mHalfSelectedHeight, getRingBmpPaint());
			canvas.drawBitmap(getMainItemSelectedBmp(), mXCenter - mHalfSelectedWidth, height - selectedHeight, getRingBmpPaint());
			canvas.drawBitmap(getMainItemNormalBmp(), width - selectedWidth, mYCenter - mHalfSelectedHeight, getRingBmpPaint());
		}
		else if(mSelectMode == 4)
		{
			canvas.drawBitmap(getMainItemNormalBmp(), mXCenter - mHalfSelectedWidth, 0 , getRingBmpPaint());
			canvas.drawBitmap(getMainItemNormalBmp(), 0 ,mYCenter - mHalfSelectedHeight, getRingBmpPaint());
			canvas.drawBitmap(getMainItemNormalBmp(), mXCenter - mHalfSelectedWidth, height - selectedHeight, getRingBmpPaint());
			canvas.drawBitmap(getMainItemSelectedBmp(), width - selectedWidth, mYCenter - mHalfSelectedHeight, getRingBmpPaint());
		}

		// The icons are drawn in all modes and have no null check, so all four icon bitmaps must
		// be set.
		int mainListItemRunningWidth = getMain_item_running_bmp().getWidth();
		int mainListItemRunningHeight = getMain_item_running_bmp().getHeight();
		
		int mainListItemFriendWidth = getMain_item_friend_bmp().getWidth();
		int mainListItemFriendHeight = getMain_item_friend_bmp().getHeight();
		
		int mainListItemHealthWidth = getMain_item_health_bmp().getWidth();
		int mainListItemHealthHeight = getMain_item_health_bmp().getHeight();
		
		int mainListItemSleepWidth = getMain_item_sleep_bmp().getWidth();
		int mainListItemSleepHeight = getMain_item_sleep_bmp().getHeight();
		
		// Each icon is centred on its tile's centre. For a 40 by 40 running icon and a 100 pixel
		// tile, the centre is (mXCenter, 50) and the icon is drawn at (mXCenter - 20, 30).
		canvas.drawBitmap(getMain_item_running_bmp(), mXCenter -mainListItemRunningWidth/2,(0 + mHalfSelectedHeight) -mainListItemRunningHeight/2, getRingBmpPaint());
		canvas.drawBitmap(getMain_item_friend_bmp(), (0 + mHalfSelectedWidth)-mainListItemFriendWidth/2, mYCenter -mainListItemFriendHeight/2, getRingBmpPaint());
		canvas.drawBitmap(getMain_item_health_bmp(), mXCenter -mainListItemHealthWidth/2,(height - mHalfSelectedHeight)-mainListItemHealthHeight/2, getRingBmpPaint());
		canvas.drawBitmap(getMain_item_sleep_bmp(), (width - mHalfSelectedWidth) -mainListItemSleepWidth/2, mYCenter -mainListItemSleepHeight/2, getRingBmpPaint());
		
		
		
		// 当前进度比例
		if (mProgress < 0)
		{
			return;
		}

		// 进度圆环
		left = mXCenter - mRingRadius;
		top = mYCenter - mRingRadius;
		// The right and bottom edges are written as left plus the diameter, which equals the
		// centre plus the radius.
		right = mXCenter - mRingRadius + 2 * mRingRadius;
		bottom = mYCenter - mRingRadius + 2 * mRingRadius;
		oval.left = left;
		oval.top = top;
		oval.right = right;
		oval.bottom = bottom;

		// Sweeps clockwise from 12 o'clock. Progress 75 out of 100 gives 270 degrees, and progress
		// 0 gives a zero-length arc.
		canvas.drawArc(oval, -90, ((float) mProgress / mTotalProgress) * 360,
				false, mRingPaint);

		// Each case draws only the text and bitmap that belong to the highlighted tile.
		switch(mSelectMode)
		{
		case 1:
			
			// Mode 1 stacks six rows around the centre. With mTxtHeight 24 and mYCenter 300, the
			// baselines fall at 258, 282, 300, 316, 336 and about 353.5.
			if (mTitle != null)
			{
				mTxtWidth = mMiddleTextPaint.measureText(mTitle, 0, mTitle.length());
				canvas.drawText(mTitle, mXCenter - mTxtWidth / 2, (float) ((float) mYCenter - mTxtHeight * 1.75),
								mMiddleTextPaint);
			}
	
			if (mCount != null)
			{
				mTxtWidth = mLargeTextPaint.measureText(mCount, 0, mCount.length());
				canvas.drawText(mCount, mXCenter - mTxtWidth / 2, (float) ((float) mYCenter - mTxtHeight * 0.75),
								mLargeTextPaint);
			}
	
			if (mCaloriesTitle != null)
			{
				mTxtWidth = mSmallTextPaint.measureText(mCaloriesTitle, 0, mCaloriesTitle.length());
				canvas.drawText(mCaloriesTitle, mXCenter - mTxtWidth / 2, (float)(mYCenter),
								mSmallTextPaint);
			}
	
			if (mCalories != null)
			{
				mTxtWidth = mSmallTextPaint.measureText(mCalories, 0, mCalories.length());
				canvas.drawText(mCalories, mXCenter - mTxtWidth / 2, (float)(mYCenter + 2.0f * mTxtHeight / 3.0f),
								mSmallTextPaint);
			}
	
			if (mSubTitle != null)
			{
				mTxtWidth = mSmallTextPaint.measureText(mSubTitle, 0, mSubTitle.length());
				canvas.drawText(mSubTitle, mXCenter - mTxtWidth / 2, (float)(mYCenter + mTxtHeight * 1.50),
								mSmallTextPaint);
			}
	
			if (mPurposeCount != null)
			{
				mTxtWidth = mSmallTextPaint.measureText(mPurposeCount, 0, mPurposeCount.length());
				canvas.drawText(mPurposeCount, mXCenter - mTxtWidth / 2, (float)(mYCenter + mTxtHeight * 2.23),
								mSmallTextPaint);
			}
	
			// Drawn at 1.58 times the centre y, for example 474 when mYCenter is 300. This bitmap
			// has no null check.
			int editGoalWidth = getRing_edit_goal_bmp().getWidth();

			canvas.drawBitmap(getRing_edit_goal_bmp(),
					(float) (mXCenter - editGoalWidth / 2), (float) (mYCenter * 1.58), getRingBmpPaint());
			
			break;
				
			// Modes 2 and 3 share one layout, with rows placed from the background's top edge by
			// fractions of its height. The divisions are integer. With a half tile of 50, bgHeight
			// 500 and mTxtHeight 24, the rows fall at 208, 288, 312 and 407, where bgHeight*2/3
			// truncates 333.3 to 333.
			case 2:
			case 3:
				
				if (mModeTitle != null)
				{
					mTxtWidth = mMiddleTextPaint.measureText(mModeTitle, 0, mModeTitle.length());
					canvas.drawText(mModeTitle, mXCenter - mTxtWidth / 2, (float)(mRightSelectedHeight + bgHeight/3 - mTxtHeight/3.0f ),
									mMiddleTextPaint);
				}
	
				if (mModeData != null)
				{
					mTxtWidth = mLargeTextPaint.measureText(mModeData, 0, mModeData.length());
					canvas.drawText(mModeData, mXCenter - mTxtWidth / 2, (float)(mRightSelectedHeight + bgHeight/2 - mTxtHeight/2.0f ),
									mLargeTextPaint);
				}
	
				if (mModeState != null)
				{
					mTxtWidth = mSmallTextPaint.measureText(mModeState, 0, mModeState.length());
					canvas.drawText(mModeState, mXCenter - mTxtWidth / 2, (float)(mRightSelectedHeight + bgHeight/2 + mTxtHeight/2.0f) ,
									mSmallTextPaint);
				}
	
				if (mModeAction != null)
				{
					mTxtWidth = mSmallTextPaint.measureText(mModeAction, 0, mModeAction.length());
					canvas.drawText(mModeAction, mXCenter - mTxtWidth / 2, (float)(mRightSelectedHeight + bgHeight * 2/3 + mTxtHeight),
									mSmallTextPaint);
				}
				
				break;
			// Mode 4 repeats the mode 2 and 3 rows, but the action row sits at 3/5 of the
			// background height. It also adds an action button below the text.
			case 4:
				
				if (mModeTitle != null)
				{
					mTxtWidth = mMiddleTextPaint.measureText(mModeTitle, 0, mModeTitle.length());
					canvas.drawText(mModeTitle, mXCenter - mTxtWidth / 2, (float)(mRightSelectedHeight + bgHeight/3 - mTxtHeight/3.0f  ),
									mMiddleTextPaint);
				}
	
				if (mModeData != null)
				{
					mTxtWidth = mLargeTextPaint.measureText(mModeData, 0, mModeData.length());
					canvas.drawText(mModeData, mXCenter - mTxtWidth / 2, (float)(mRightSelectedHeight + bgHeight/2 - mTxtHeight/2.0f  ),
									mLargeTextPaint);
				}
	
				if (mModeState != null)
				{
					mTxtWidth = mSmallTextPaint.measureText(mModeState, 0, mModeState.length());
					canvas.drawText(mModeState, mXCenter - mTxtWidth / 2, (float)(mRightSelectedHeight + bgHeight/2 + mTxtHeight/2.0f),
									mSmallTextPaint);
				}
	
				if (mModeAction != null)
				{
					mTxtWidth = mSmallTextPaint.measureText(mModeAction, 0, mModeAction.length());
					canvas.drawText(mModeAction, mXCenter - mTxtWidth / 2, (float)(mRightSelectedHeight + bgHeight*3/5 + mTxtHeight),
									mSmallTextPaint);
				}
				
				// The button image follows mModeIsSleep. Its y is integer arithmetic, so mYCenter
				// 301 gives 451.
				if(mModeIsSleep){
					
					int sleepActionWidth = getRing_sleep_action_sleeping_bmp().getWidth();
					canvas.drawBitmap(getRing_sleep_action_sleeping_bmp(), mXCenter - sleepActionWidth/2  , mYCenter*3/2, getRingBmpPaint());	
				}
				else{
					
					int sleepActionWidth = getRing_sleep_action_bmp().getWidth();
					canvas.drawBitmap(getRing_sleep_action_bmp(), mXCenter - sleepActionWidth/2  , mYCenter*3/2, getRingBmpPaint());	
				}
				
				break;
		}
	}

	/**
	 * Stores the mode 1 texts, with realTime shown as the subtitle and goal as the last row.
	 * postInvalidate can be called from a non-UI thread, unlike invalidate.
	 */
	public void setProgress(int progress, String title, String count,
			String caloriesTitle, String calories, String realTime, String goal)
	{
		this.mProgress = progress;
		this.mCount = count;
		this.mTitle = title;
		this.mCalories = calories;
		this.mCaloriesTitle = caloriesTitle;
		this.mSubTitle = realTime;
		this.mPurposeCount = goal;
		postInvalidate();
	}

}
