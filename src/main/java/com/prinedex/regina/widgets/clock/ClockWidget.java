/*
 * Draws a launcher widget in a 3D world. It shows the time as four rolling digit strips, the
 * current weather with the date, and, when unfolded, a four-day forecast; its back face lists
 * per-widget settings. The constructor reads the widget's saved city, time zone, temperature unit
 * and hour mode, stacks several place holders into one widget holder, and registers a receiver for
 * minute ticks, connectivity and weather-server broadcasts. Panel images are drawn on demand by
 * JitImageProvider callbacks, which also rebuild the Gadget hit lists that the touch listener
 * searches. Folding, unfolding and face turns are chains of fade and morph effects whose finish
 * listeners read a shared effect-type field to choose the next step, with the world locked until
 * the chain ends.
 */
package com.prinedex.regina.widgets.clock;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Paint.Align;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.text.format.DateUtils;
import android.text.format.Time;
import android.view.MotionEvent;
import android.view.animation.OvershootInterpolator;
import android.widget.Toast;

import com.prinedex.regina.ElementReginaWidget;
import com.prinedex.regina.R;
import com.prinedex.regina.RGWorkspace;
import com.prinedex.regina.RLog;
import com.prinedex.regina.RUtils;
import com.prinedex.regina.ReginaLauncher;
import com.prinedex.regina.ResourceCare;
import com.prinedex.tiffany.world.MatrixStack;
import com.prinedex.tiffany.world.TFAnimation;
import com.prinedex.tiffany.world.TFAnimation.AnimationEventListener;
import com.prinedex.tiffany.world.TFCustomPanel;
import com.prinedex.tiffany.world.TFEffect;
import com.prinedex.tiffany.world.TFHolder;
import com.prinedex.tiffany.world.TFHolder.ImageProvider;
import com.prinedex.tiffany.world.TFHolder.OnUpdateHolderListener;
import com.prinedex.tiffany.world.TFModel;
import com.prinedex.tiffany.world.TFModel.JitImageProvider;
import com.prinedex.tiffany.world.TFModel.OnTouchListener;
import com.prinedex.tiffany.world.TFObject;
import com.prinedex.tiffany.world.TFPanel;
import com.prinedex.tiffany.world.TFPanel.OnPanelMorphListener;
import com.prinedex.tiffany.world.TFPlaceHolder;
import com.prinedex.tiffany.world.TFResourceProvider;
import com.prinedex.tiffany.world.TFTwistEffect;
import com.prinedex.tiffany.world.TFWorld;
import com.prinedex.tiffany.world.TFWorld.OnEffectFinishListener;
import com.prinedex.tiffany.world.TFWorld.OnSelectListener;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;
import java.util.Timer;

/**
 * A widget whose panels live in a TFWorld. All state is per instance and keyed in preferences by
 * the element id, so several clock widgets can exist at once.
 */
public class ClockWidget extends ElementReginaWidget {
	
	private String TAG = "ClockWidget";
	private static final boolean LOG_FLAG = false;
	static final boolean DEBUG_EFFECT = false;
	// minimum version code of the weather app
	private static final int NEW_REGINA_VERSION = 700;
	// minimum version code of the weather server supporting the update period setting
	private static final int NEW_WEATHER_SERVER_VERSION = 508;
	static final boolean DEBUG_CLOCK_SNAPSHOT = false;

	/**
	 * Steps of the fade and morph chains. They are stored in mWeatherEffectType or
	 * mMiddlePanelEffectType before an effect starts, and the matching finish listener switches on
	 * them to start the next step. For example, EFFECT_FORECAST_FADE_OUT leads to a morph tagged
	 * EFFECT_FORECAST_FOLD.
	 */
	static final int EFFECT_NONE = 0;
	static final int EFFECT_FORECAST_FOLD = 1;
	static final int EFFECT_FORECAST_UNFOLD = 2;
	static final int EFFECT_FORECAST_FADE_IN = 3;
	static final int EFFECT_FORECAST_FADE_OUT = 4;
	static final int EFFECT_WEATHER_FADE_IN = 5;
	static final int EFFECT_WEATHER_FADE_OUT = 6;
	static final int EFFECT_BACKITEM_FOLD = 7;
	static final int EFFECT_BACKITEM_UNFOLD = 8;
	static final int EFFECT_BACKITEM_FADE_OUT = 9;
	static final int EFFECT_BACKITEM_FADE_IN = 10;

	/**
	 * Parallel to UPDATE_PREIOD_STRINGS by index, so getIndexOfPeriodValue can turn a stored
	 * period back into its label: two hours is index 2, shown as "2 Hour". The trailing 0 means no
	 * automatic refresh, which onResume checks before sending a request.
	 */
	public static final long UPDATE_PERIOD_VALUES[] = { DateUtils.MINUTE_IN_MILLIS * 30, DateUtils.HOUR_IN_MILLIS,
			DateUtils.HOUR_IN_MILLIS * 2, DateUtils.HOUR_IN_MILLIS * 4, 0L };

	public static final String UPDATE_PREIOD_STRINGS[] = { "30 Min", "1 Hour", "2 Hour", "4 Hour", "Never" };

	/**
	 * Grace time added to the update period in onResume. With a one-hour period a refresh is
	 * requested only once more than 70 minutes have passed since the last update.
	 */
	static final long UPDATE_PERIOD_SPARE = 10 * DateUtils.MINUTE_IN_MILLIS;

	public static final String FAHRENHEIT_STRING = "Fahrenheit";
	public static final String CELCIUS_STRING = "Celsius";
	/**
	 * Codes saved to preferences and accepted by setTempUnit. Weather data temperatures are used
	 * as Fahrenheit and converted only when CELCIUS is chosen.
	 */
	private static final int FAHRENHEIT = 0;
	private static final int CELCIUS = 1;
	/**
	 * Indexed by digit value 0 to 9. Every DigitHolder gets a provider over this array, so a head
	 * item index equal to a digit shows that digit's image.
	 */
	private static final int[] IMAGE_RESOURCE = { R.drawable.clock_num0_84x132, R.drawable.clock_num1_84x132,
			R.drawable.clock_num2_84x132, R.drawable.clock_num3_84x132, R.drawable.clock_num4_84x132,
			R.drawable.clock_num5_84x132, R.drawable.clock_num6_84x132, R.drawable.clock_num7_84x132,
			R.drawable.clock_num8_84x132, R.drawable.clock_num9_84x132 };

	static final int ITEM_COUNT = IMAGE_RESOURCE.length;
	/**
	 * Stays -1 until updateWeather stores the data's last update time. While it is -1, onResume
	 * never requests a refresh.
	 */
	private long mLastUpdateTime = -1;
	private WeatherData mWeatherData;

	// -1 means no weather condition is shown
	private int mCurrentWeather = -1;
	/**
	 * Condition waiting to be shown. The weather fade-out finish step copies it into
	 * mCurrentWeather before fading the panel back in.
	 */
	private int mNextWeather;
	private int mTempUnit = FAHRENHEIT;
	/**
	 * Whether createMiddlePanelBitmap paints the forecast columns into the middle panel. It
	 * becomes true only when the forecast fade-in finishes or forceExtend runs, and shrink clears
	 * it first so the fold can start.
	 */
	private boolean mShowForecast = false;
	public static final String TWENTY_FOUR_HOUR_MODE_STRING = "24 Hour mode";
	public static final String TWELVE_HOUR_MODE_STRING = "12 Hour mode";
	public static final boolean TWENTY_FOUR_HOUR_MODE = true;
	public static final boolean TWELVE_HOUR_MODE = false;

	private TFPlaceHolder mDigitsHolder;
	private TFPlaceHolder mTopBackgroundPanelHolder;
	private DigitHolder mHourTens;
	private DigitHolder mHourOnes;
	private DigitHolder mMinuteTens;
	private DigitHolder mMinuteOnes;
	private TFPanel mFrontItemPanel;
	private TFPanel mTopBackgroundPanel;
	private TFPanel mBottomBackgroundPanel;
	private TFPanel mMiddleBackgroundPanel;
	private TFPanel mRefreshPanel;
	private TFPlaceHolder mBottomBackgroundHolder;
	private TFPlaceHolder mMorphingBackgroundHolder;
	private TFPlaceHolder mDigitBackgroundHolder;
	private TFPlaceHolder mForecastHolder;
	private TFPanel mWeatherPanel;
	private Context mContext;
	private Resources mResources;
	/**
	 * Set when a manual refresh request is sent and cleared by WEATHERDATA_CHANGED for this city.
	 * While it is set, the refresh button does not send another request.
	 */
	private boolean mIsRefreshing;
	/**
	 * Set only by the "Network is unavailable" error. The next connectivity broadcast that finds a
	 * network clears it and resends the request. The constructor checks it before forcing the
	 * unfolded layout.
	 */
	private boolean mIsRequestFailByNetwork;
	/**
	 * Hit areas, cleared and refilled each time the matching bitmap is drawn. Their rectangles are
	 * in 2D widget pixels from the widget's top-left corner, the space onTouchDown converts
	 * touches into.
	 */
	private List<Gadget> mBackTitleGadgetList = new ArrayList<Gadget>();
	private List<Gadget> mBackCenterGadgetList = new ArrayList<Gadget>();
	private List<Gadget> mFrontGadgetList = new ArrayList<Gadget>();

	/**
	 * Heights in 3D units. The folded one is read from the middle panel when it is created; the
	 * unfolded one is converted from mMiddleBackPanelUnfoldedHeightInPixels. Morphs and setSize
	 * snap between the two.
	 */
	private float mMiddleBackgroundPanelFoldedHeight;
	private float mMiddleBackgroundPanelUnfoldedHeight;
	private Date mDate;
	private String mCityName;
	private String mCityCode;
	private String mGmt;
	private String mTextString;
	private String mDateStr;
	private int mHour;
	private int mMinute;
	private int mAmPm;
	private boolean mIsShowWeather;
	/**
	 * FORECAST_FOLDED or FORECAST_UNFOLDED. createForecastHolder sets it to folded, and only the
	 * end of a morph or forceExtend changes it.
	 */
	private int mForecastDisplayState;
	static final int FORECAST_FOLDED = 1;
	static final int FORECAST_UNFOLDED = 2;
	static final int FORECAST_AREA_FADE_TIME = 500;
	static final int FORECAST_AREA_MORPH_TIME = 200;
	static final int WHEATHER_AREA_FADE_TIME = 1000;
	private int mWeatherEffectType;
	/**
	 * Shared by three finish listeners: middle panel, back center item panel and forecast holder.
	 * Each acts only on the values it expects and logs anything else, so the field must be set
	 * right after the effect it describes is started.
	 */
	private int mMiddlePanelEffectType;
	private float mWidgetYPosBeforeMorph;
	private int mCounter;
	/**
	 * Set by getCurrentTime when the AM/PM field changes. Timer_Tick clears it and redraws the
	 * front text so the AM/PM label follows.
	 */
	private boolean mAmPmChanged;
	/**
	 * Whether the back settings list shows four rows (unfolded, with the update period row) or
	 * three. It follows the forecast state: unfolding the forecast also marks it unfolded.
	 */
	private int mBackItemDisplayState;
	static final int BACKITEM_FOLDED = 1;
	static final int BACKITEM_UNFOLDED = 2;
	static final int BACKITEM_AREA_FADE_TIME = 200;
	private boolean mTwentyFourHourMode;
	private int mSideEndMarginInPixels;
	private int mBackPanelWidthInPixels;
	private int mBackPanelHeightInPixels;
	private int mFrontItemPanelWidthInPixels;
	private int mFrontItemPanelHeightInPixels;
	private int mTopBackgroundPanelTopMargin;
	private int mBottomBackPanelHeightInPixels;
	private int mMiddleBackPanelFoldedHeightInPixels;
	private int mMiddleBackPanelUnfoldedHeightInPixels;
	private int mWeatherPanelWidthInPixels;
	private int mWeatherPanelHeightInPixels;
	private int mBackTitlePanelHeightInPixels;
	private int mTextPanelXOffsetInPixels;
	private IntentFilter mIntentFilter;
	/**
	 * Keeps registerReceiver and unRegisterReceiver paired, so the receiver is never registered
	 * twice and unregistering is skipped when nothing is registered.
	 */
	private boolean mIsReceiverRegisterd;
	Timer mTimer;

	@Override
	protected boolean onUpdate() {
		return false;
	}

	@Override
	protected void onCreate() {
	}

	/**
	 * The remove request is sent while mCityCode is still set. Then every per-widget preference is
	 * deleted, the launcher's clock count is decreased to balance the constructor's increase, and
	 * the receiver is unregistered so no broadcast reaches a destroyed widget.
	 */
	@Override
	protected void onDestroy() {
		if (mContext != null && mCityCode != null) {
			WeatherDBManager.sendRequestRemove(mContext, mCityCode);
		}

		removeCityData();
		removeCityDatas();
		removeTempUnit();
		removeHourMode();
		((ReginaLauncher) mContext).decreaseClockWidgetCount();
		unRegisterReceiver();
		RLog.d(TAG, "clockWidget is destroyed", LOG_FLAG);
	}

	@Override
	protected boolean onUpdateTitle() {
		return false;
	}

	@Override
	protected boolean hasBack() {
		return true;
	}

	/**
	 * The base class drawing hooks are left empty because every face is drawn by this widget's own
	 * panels and JitImageProviders.
	 */
	protected void onDrawTitle(Bitmap bmp, Rect area) {
	}

	protected void onDrawRow(Bitmap bmp, Rect area, int row) {
	}

	@Override
	protected void onDrawBackTitle(Bitmap bmp, Rect area) {
	}

	@Override
	protected void onDrawFrontTitle(Bitmap bmp, Rect area) {
	}

	@Override
	protected void onDrawBackItem(Bitmap bmp, Rect area, int row) {
	}

	@Override
	protected void onDrawFrontItem(Bitmap bmp, Rect area, int row) {
	}

	public int convertPixelByDensity(int pixel) {
		return RUtils.convertPixelByDensity(mContext, pixel);
	}

	private JitImageProvider mBackTitleJit = new JitImageProvider() {

		@Override
		public Bitmap getImage(int faceIndex) {
			return createBackTitleBitmap(faceIndex);
		}
	};

	/**
	 * Paints a fresh transparent 1x1 bitmap with DST_ATOP. Since the destination is empty, the
	 * result is an opaque gray pixel, used as the texture of the front highlight panel.
	 */
	private JitImageProvider mFrontHighLightJit = new JitImageProvider() {

		@Override
		public Bitmap getImage(int faceIndex) {
			Bitmap clickedPanelBitmap = Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888);
			Canvas clickedPanelCanvas = new Canvas(clickedPanelBitmap);
			clickedPanelCanvas.drawColor(Color.GRAY, PorterDuff.Mode.DST_ATOP);
			return clickedPanelBitmap;
		}
	};

	private JitImageProvider mBackHighLightJit = new JitImageProvider() {

		@Override
		public Bitmap getImage(int faceIndex) {
			Bitmap clickedPanelBitmap = Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888);
			Canvas clickedPanelCanvas = new Canvas(clickedPanelBitmap);
			clickedPanelCanvas.drawColor(Color.GRAY, PorterDuff.Mode.DST_ATOP);
			return clickedPanelBitmap;
		}
	};

	private JitImageProvider mBackItemJit = new JitImageProvider() {

		@Override
		public Bitmap getImage(int faceIndex) {
			return createBackItemBitmap(faceIndex);
		}
	};
	/**
	 * Gadget found under the finger at touch-down. onTouchUp hides its highlight and onSelected
	 * runs its actor; it is null when touch-down hit nothing.
	 */
	private Gadget mSelectedGadget;

	/**
	 * Tiny hidden panel that Gadget.showClickedHighLightArea places over a pressed front gadget.
	 */
	private TFPanel createFrontHighLightPanel() {
		TFPanel panel = new TFPanel(0.1f, 0.1f);
		panel.mDescription = "Back Select Panel";
		panel.setVisibility(false);
		panel.setBackFaceVisibility(false);
		panel.setJitImageProvider(mFrontHighLightJit);
		panel.setImageResource(PANEL_FACE_FRONT, null, null);
		return panel;
	}

	/**
	 * Builds the back face: highlight panel, settings title strip and settings list, all inside
	 * mBackMainHolder. The holder starts hidden and only shows during and after a turn to the
	 * back. The list starts folded, with three rows.
	 */
	private void createBackHolder(TFHolder holder) {

		mBackHighLightPanel = createBackCenterHighLightPanel();
		mBackHighLightPanel.attachTo(mBackMainHolder);

		mBackTitleItemPanel = createBackTitleItemPanel();
		mBackTitleItemPanel.attachTo(mBackMainHolder);
		// Raises the title strip so its top edge sits 7 dp below the back panel's top. For a
		// 239-pixel-high back and a 72-pixel title, if convertPixelByDensity returns its input:
		// 119 - 36 + 7 = 90 pixels above the centre.
		mBackTitleItemPanel.locate(
				1,
				RUtils.convertTo3DSize(
						mContext,
						((mBackPanelHeightInPixels / 2) - (mBackTitlePanelHeightInPixels / 2) + convertPixelByDensity(7))),
				true);

		mBackCenterItemPanel = createBackItemPanel();
		mBackCenterItemPanel.attachTo(mBackMainHolder);
		// Puts the list panel's top edge under the title. The same example gives 119 - 72 - 11 - 7
		// = 29 pixels above the centre for the top edge, and the panel's half height is subtracted
		// to get its centre.
		mBackCenterItemPanel.locate(
				1,
				-(mBackCenterItemPanel.getHeight() / 2f)
						+ RUtils.convertTo3DSize(
								mContext,
								(mBackPanelHeightInPixels / 2)
										- mBackTitlePanelHeightInPixels - mTopBackgroundPanelTopMargin / 2
										- convertPixelByDensity(7)), false);

		mBackMainHolder.attachTo(holder);
		mBackMainHolder.setVisibility(false);
		mBackItemDisplayState = BACKITEM_FOLDED;
	}

	/**
	 * Full-size back list panel. It is not touchable; touches land on the top background panel,
	 * whose back face searches mBackCenterGadgetList. Its effect listener drives the back fold
	 * chain.
	 */
	private TFPanel createBackItemPanel() {

		int width = mBackPanelWidthInPixels;
		int height = mBackPanelHeightInPixels;

		TFPanel panel = new TFPanel(RUtils.convertTo3DSize(mContext, width), RUtils.convertTo3DSize(mContext, height));
		panel.setTouchable(false);
		panel.setVisibility(true);
		panel.setBackFaceVisibility(false);
		panel.setJitImageProvider(mBackItemJit);
		panel.setEffectFinishListener(mBackCenterItemPanelEffectFinish);
		panel.setImageResource(PANEL_FACE_FRONT, null, null);
		return panel;
	}

	private TFPanel createBackTitleItemPanel() {

		int width = mBackPanelWidthInPixels;
		int height = mBackTitlePanelHeightInPixels;

		TFPanel panel = new TFPanel(RUtils.convertTo3DSize(mContext, width), RUtils.convertTo3DSize(mContext, height));
		panel.setTouchable(false);
		panel.setVisibility(true);
		panel.setBackFaceVisibility(false);
		panel.setJitImageProvider(mBackTitleJit);
		panel.setImageResource(PANEL_FACE_FRONT, null, null);
		return panel;
	}

	private TFPanel createBackCenterHighLightPanel() {
		TFPanel panel = new TFPanel(0.1f, 0.1f);
		panel.mDescription = "Back Select Panel";
		panel.setVisibility(false);
		panel.setBackFaceVisibility(false);
		panel.setJitImageProvider(mBackHighLightJit);
		panel.setImageResource(PANEL_FACE_FRONT, null, null);
		return panel;
	}

	/**
	 * Draws the back heading and the settings icon, and rebuilds mBackTitleGadgetList. This
	 * method, the other bitmap builders and the snapshot overrides all synchronize on the same
	 * class object, so only one runs at a time.
	 */
	private Bitmap createBackTitleBitmap(int face) {
		synchronized (Object.class) {
			int width = mBackPanelWidthInPixels;
			int height = mBackTitlePanelHeightInPixels;
			Bitmap bmp = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
			Canvas clickedPanelCanvas = new Canvas(bmp);
			clickedPanelCanvas.drawARGB(0, 255, 255, 255);

			Canvas canvas = new Canvas(bmp);
			Paint paint = new Paint();
			Rect bounds = new Rect();

			paint.setAntiAlias(true);
			paint.setTextAlign(Align.LEFT);

			paint.setTextSize(mRC.getDimensionI(R.dimen.widget_title_font_size));
			paint.setColor(mRC.getColor(R.color.widget_title_color));
			paint.setShadowLayer(0.5f, 1, 1, Color.BLACK);
			String temp = RUtils.getEllipsisString("Clock Widget Settings", paint, width);

			paint.getTextBounds(temp, 0, temp.length(), bounds);

			// Centres the text vertically in the title area: half the spare height plus the ascent
			// puts the baseline so the glyphs sit in the middle, shifted down by the top margin.
			float y = (mBackTitlePanelHeightInPixels - bounds.height()) / 2;
			final int offset = (int) Math.ceil(-paint.ascent());
			int x = convertPixelByDensity(22);
			canvas.drawText(temp, x, mTopBackgroundPanelTopMargin + y + offset, paint);
			if (mBackTitleGadgetList != null) {
				mBackTitleGadgetList.clear();
			}

			// Icon 35 dp from the right edge; it is drawn with its top at yPos plus half its
			// height. For a 30x30 icon, if convertPixelByDensity returns its input, the hit
			// rectangle is width-50..width-20 by 45..75, grown by 10 on each side to
			// width-60..width-10 by 35..85.
			int xPos = width - convertPixelByDensity(35);
			int yPos = convertPixelByDensity(30);
			Bitmap bm = RUtils.decodeResource(mContext.getResources(), R.drawable.icon_settings04_30x30);

			if (null != bm) {
				canvas.drawBitmap(bm, xPos - bm.getWidth() / 2, yPos + (bm.getHeight() / 2), null);
				Rect button = new Rect(xPos - bm.getWidth() / 2, yPos + bm.getHeight() / 2, xPos + bm.getWidth() / 2,
						bm.getHeight() * 3 / 2 + yPos);
				button.inset(-convertPixelByDensity(10), -convertPixelByDensity(10));

				Gadget gadget = new Gadget(button, button);
				gadget.setGadgetType(Gadget.GADGET_TYPE_USER_DEF);

				// Pressing the icon on the back turns the widget to the front.
				Runnable actor = new Runnable() {

					@Override
					public void run() {
						ClockWidget.this.showTwistEffect(1);
					}
				};

				gadget.setActor(actor);
				mBackTitleGadgetList.add(gadget);
			}

			return bmp;
		}
	}

	/**
	 * Draws the settings rows on the back and rebuilds mBackCenterGadgetList, so the list always
	 * matches what is drawn. The last-update line is added only when the list is unfolded.
	 */
	private Bitmap createBackItemBitmap(int face) {
		synchronized (Object.class) {
			int width = mBackPanelWidthInPixels;
			int height = mBackPanelHeightInPixels;
			Bitmap bmp = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
			Canvas clickedPanelCanvas = new Canvas(bmp);
			clickedPanelCanvas.drawARGB(0, 255, 255, 255);
			Canvas canvas = new Canvas(bmp);
			int x = convertPixelByDensity(22);
			final Bitmap bm1 = RUtils.decodeResource(mResources, R.drawable.icon_settings01_30x30);

			if (null != bm1) {
				// top margin(top panel top margin + top panel height + margin )
				int y = mTopBackgroundPanelTopMargin + mBackTitlePanelHeightInPixels + convertPixelByDensity(7);
				int lineHeight = convertPixelByDensity(55);
				int lineMargin = convertPixelByDensity(15);
				int dx = convertPixelByDensity(10);

				Paint infoPaint = new Paint();

				infoPaint.setAntiAlias(true);
				infoPaint.setTextAlign(Align.LEFT);
				infoPaint.setTextSize(mRC.getDimensionI(R.dimen.rg_row_setting_font_size));
				infoPaint.setColor(mRC.getColor(R.color.widget_title_color));
				infoPaint.setShadowLayer(0.5f, 1, 1, Color.BLACK);

				Rect bounds = new Rect();
				final String str = mResources.getString(R.string.rg_widget_clock_app_setting);
				infoPaint.getTextBounds(str, 0, str.length(), bounds);

				if (mBackCenterGadgetList != null) {
					mBackCenterGadgetList.clear();
				}

				// Row 3, the update period row, is skipped while folded, so the folded list has
				// three gadgets and the unfolded one four, at 55 dp steps.
				int maxCount = 4;
				
				for (int i = 0; i < maxCount; i++) {
					if (i == 3 && mBackItemDisplayState == BACKITEM_FOLDED) {
						// the update period row is only shown while unfolded
					} else {
						canvas.drawBitmap(bm1, x, lineHeight * i, null);
						canvas.drawText(getStringInSettingsRow(i), bm1.getWidth() + x + lineMargin, bounds.height()
								+ (lineHeight * i), infoPaint);

						// Each row's hit area spans the full width at icon height; inset(dx, -dx)
						// narrows it by 10 dp on each side and makes it 10 dp taller above and
						// below.
						Rect button = new Rect(0, y + (lineHeight * i), width, y + (lineHeight * i) + bm1.getHeight());
						button.inset(dx, -dx);
						Gadget gadget = new Gadget(button, button);
						gadget.setGadgetType(Gadget.GADGET_TYPE_USER_DEF);
						gadget.setActor(getRunnableInSettingsRow(i));
						mBackCenterGadgetList.add(gadget);

					}
				}
			}

			// The app-setting string is measured only to get a text height for the baseline near
			// the bottom. The time is the data's last update time in the default locale's
			// date-time format, after the row 4 prefix.
			if (mWeatherData != null && mBackItemDisplayState == BACKITEM_UNFOLDED) {
				Paint paint = new Paint();

				paint.setAntiAlias(true);
				paint.setTextAlign(Align.LEFT);
				paint.setTextSize(mRC.getDimensionI(R.dimen.clock_last_update_time_font_size));
				paint.setColor(mRC.getColor(R.color.widget_title_color));
				paint.setShadowLayer(0.5f, 1, 1, Color.BLACK);

				Rect bounds = new Rect();
				final String str = mResources.getString(R.string.rg_widget_clock_app_setting);
				paint.getTextBounds(str, 0, str.length(), bounds);

				long lastUpdateTime = mWeatherData.getLastUpdateTime();
				Calendar c = Calendar.getInstance();
				c.setTimeInMillis(lastUpdateTime);
				Date date = c.getTime();
				String lastUpdate = DateFormat.getDateTimeInstance().format(date);
				canvas.drawText(getStringInSettingsRow(4) + lastUpdate, x, height - bounds.height(), paint);
			}
			return bmp;
		}

	}

	/**
	 * Opens the clock app chosen in preferences. With no choice stored, a toast is shown on the UI
	 * thread and the app picker is opened instead.
	 */
	private void startClockApp() {
		final ComponentName componentName = ((ReginaLauncher) mContext).getReginaPref().getClockWidgetApp();
		Intent intent = getIntent(componentName);
		if (intent != null) {
			((ReginaLauncher) mContext).startActivitySafely(intent);
		} else {
			((Activity) mContext).runOnUiThread(new Runnable() {

				@Override
				public void run() {
					String message = ResourceCare.getResourceCare(mContext).getString(
							R.string.clock_widget_clock_app_select_text);
					RUtils.showToast(mContext, message);
				}
			});
			mActorShowAppSelDialog.run();
		}
	}

	/**
	 * Returns null when no component is given; otherwise an explicit launcher intent that starts a
	 * new task or brings an existing one forward.
	 */
	private Intent getIntent(ComponentName componentName) {
		Intent intent = null;
		if (componentName != null) {
			intent = new Intent();
			intent.addCategory(Intent.CATEGORY_LAUNCHER);
			intent.setComponent(componentName);
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
		}
		return intent;
	}

	// rows: 0 temperature unit, 1 clock app, 2 hour mode, 3 update period, 4 last update
	private String getStringInSettingsRow(int row) {
		String tempUnitStr = "Temperature Unit : ";
		String hourModeStr = "Hour Mode : ";
		String updatePeriodStr = "Weather Update Period : ";
		String lastUpdateStr = "Last Update : ";
		String returnStr = "";

		// Row 3 shows the launcher's current period. A value not in UPDATE_PERIOD_VALUES, such as
		// three hours, gives index -1 and the "1 Hour" label. Row 4 returns only the prefix;
		// createBackItemBitmap appends the time.
		switch (row) {
		case 0:
			tempUnitStr = tempUnitStr.concat(mTempUnit == FAHRENHEIT ? FAHRENHEIT_STRING : CELCIUS_STRING);
			returnStr = tempUnitStr;
			break;

		case 1:
			returnStr = "Change Clock Application";
			break;

		case 2:
			hourModeStr = hourModeStr.concat(mTwentyFourHourMode ? TWENTY_FOUR_HOUR_MODE_STRING
					: TWELVE_HOUR_MODE_STRING);

			returnStr = hourModeStr;
			break;

		case 3:
			final ReginaLauncher launcher = (ReginaLauncher) mContext;
			long period = launcher.getWeatherUpdatePeriod();
			int index = getIndexOfPeriodValue(period);
			if (index >= 0 && index < UPDATE_PREIOD_STRINGS.length) {
				updatePeriodStr = updatePeriodStr.concat(UPDATE_PREIOD_STRINGS[index]);
			} else {
				updatePeriodStr = updatePeriodStr.concat(UPDATE_PREIOD_STRINGS[1]); // 1hour
			}
			returnStr = updatePeriodStr;
			break;

		case 4:
			returnStr = lastUpdateStr;
			break;

		default:
			break;
		}

		return returnStr;
	}

	/**
	 * Row numbers match getStringInSettingsRow. Any other row, including 4, gets null, and
	 * createBackItemBitmap only asks for rows 0 to 3.
	 */
	private Runnable getRunnableInSettingsRow(int row) {
		Runnable run = null;
		switch (row) {
		case 0:
			run = mActorShowTempUnitSelDialog;
			break;
		case 1:
			run = mActorShowAppSelDialog;
			break;
		case 2:
			run = mActorShowHourModeSelDialog;
			break;
		case 3:
			run = mActorShowUpdatePeriod;
			break;

		default:

			break;
		}

		return run;
	}

	/**
	 * Order matters here: the element id is set before the preferences keyed by it are read, the
	 * pixel sizes before any panel is built, and the holders in the order their positions depend
	 * on each other. The receiver is registered only after mWidget exists.
	 */
	public ClockWidget(Context context, long elementId, int forecastDisplayState) {
		super(context, false);
		mContext = context;
		((ReginaLauncher) mContext).increaseClockWidgetCount();
		mResources = mContext.getResources();

		// -1 keeps the id the base class already holds, so the preference lookups below use that
		// id.
		if (elementId != -1) {
			setElementId(elementId);
		}

		mCityName = ((ReginaLauncher) mContext).getReginaPref().getClockWidgetCityName(String.valueOf(getElementId()));
		mCityCode = ((ReginaLauncher) mContext).getReginaPref().getClockWidgetCityCode(String.valueOf(getElementId()));
		mGmt = ((ReginaLauncher) mContext).getReginaPref().getClockWidgetGmt(String.valueOf(getElementId()));
		mTempUnit = ((ReginaLauncher) mContext).getReginaPref().getClockWidgetTempUnit(String.valueOf(getElementId()));
		mTwentyFourHourMode = ((ReginaLauncher) mContext).getReginaPref().getClockWidgetHourMode(
				String.valueOf(getElementId()));

		mSideEndMarginInPixels = convertPixelByDensity(25);
		// Sizes come from the background drawable's intrinsic size, so back and front panels match
		// the background's width.
		mBackPanelWidthInPixels = mResources.getDrawable(R.drawable.clock_bg_418x239).getIntrinsicWidth();
		mBackPanelHeightInPixels = mResources.getDrawable(R.drawable.clock_bg_418x239).getIntrinsicHeight();
		mFrontItemPanelWidthInPixels = mResources.getDrawable(R.drawable.clock_bg_418x239).getIntrinsicWidth();
		mFrontItemPanelHeightInPixels = convertPixelByDensity(80);
		mTopBackgroundPanelTopMargin = convertPixelByDensity(22);
		mBottomBackPanelHeightInPixels = convertPixelByDensity(15);
		mMiddleBackPanelFoldedHeightInPixels = convertPixelByDensity(3);
		mMiddleBackPanelUnfoldedHeightInPixels = convertPixelByDensity(105);
		mWeatherPanelWidthInPixels = convertPixelByDensity(132);
		mWeatherPanelHeightInPixels = convertPixelByDensity(123);
		mBackTitlePanelHeightInPixels = convertPixelByDensity(72);
		mWidgetCaption = "Clock & Weather Widget";
		mDate = new Date();
		getCurrentTime();
		getCurrentDate();
		mIntentFilter = new IntentFilter();
		mIntentFilter.addAction(Intent.ACTION_TIME_TICK);
		mIntentFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
		mIntentFilter.addAction("com.prinedex.regina.weatherserver.WEATHERDATA_CHANGED");
		mIntentFilter.addAction("com.prinedex.regina.weatherserver.WEATHERDATA_ERROR");
		mIntentFilter.addAction("com.prinedex.regina.apps.weather.CITY_CHANGED");
		mIntentFilter.addAction("com.prinedex.regina.weatherserver.WEATHERDATA_EXIST");

		if (mCityCode != null) {
			mWeatherData = WeatherDBManager.getWeatherData(mContext, mCityCode);
		}

		setWidth2D(mBackPanelWidthInPixels);

		mWorld = ((ReginaLauncher) mContext).getWorld();

		final TFPlaceHolder widget = new TFPlaceHolder(false);
		widget.mDescription = "Clock Widget Holder";
		mDigitsHolder = createDigitsHolder();
		// createDigitBackgroundHolder creates mTopBackgroundPanel, and
		// createMorphingBackgroundPanelHolder reads its location. The bottom holder reads the
		// middle panel's height, so these three calls must stay in this order.
		mTopBackgroundPanelHolder = createTopBackgroundPanelHolder();
		mDigitBackgroundHolder = createDigitBackgroundHolder();
		mMorphingBackgroundHolder = createMorphingBackgroundPanelHolder();
		mBottomBackgroundHolder = createBottomBackgroundPanelHolder();
		mForecastHolder = createForecastHolder();

		// The forecast stays hidden and fully transparent until an unfold's morph finishes and
		// fades it in.
		mForecastHolder.setVisibility(false);
		mForecastHolder.setOpacity(0f);

		mForecastHolder.setEffectFinishListener(mForecastHolderOnEffectFinish);
		mWeatherPanel.setEffectFinishListener(mWeatherPanelOnEffectFinish);
		mMiddleBackgroundPanel.setEffectFinishListener(mMiddleBackgroundPanelOnEffectFinish);

		mDigitBackgroundHolder.attachTo(widget);
		mDigitsHolder.attachTo(widget);
		mTopBackgroundPanelHolder.attachTo(widget);
		mMorphingBackgroundHolder.attachTo(widget);
		mBottomBackgroundHolder.attachTo(widget);
		mForecastHolder.attachTo(widget);

		// The forecast row sits 115 dp below the widget centre, over the area the middle panel
		// grows into.
		mForecastHolder.locate(1, RUtils.convertTo3DSize(mContext, convertPixelByDensity(-115)), true);

		createBackHolder(widget);

		updateHeight2D();

		// updateClock and forceExtend need mWidget and the digit holders. The receiver is
		// registered after them, so a broadcast never finds them missing.
		mWidget = widget;
		updateClock();

		registerReceiver();

		if (mCityCode != null) {
			WeatherDBManager.sendRequest(mContext, mCityCode);
		}

		// A caller passing FORECAST_UNFOLDED gets the unfolded layout at once, with no animation,
		// unless a network failure has been recorded.
		if (forecastDisplayState == FORECAST_UNFOLDED) {

			if (!mIsRequestFailByNetwork) {
				forceExtend();
			}
		}
	}

	/**
	 * Sets the end state of an unfold without effects. Every part moves by half the height growth.
	 * For a folded strip of 3 dp and an unfolded one of 105 dp, the widget drops 51 dp while the
	 * top parts rise 51 dp within it, so they stay put and the bottom panel ends 102 dp lower.
	 */
	private void forceExtend() {
		float morphedMovement = (mMiddleBackgroundPanelUnfoldedHeight - mMiddleBackgroundPanel.getHeight()) / 2;

		mWidget.locate(1, -morphedMovement, true);
		mTopBackgroundPanelHolder.locate(1, morphedMovement, true);
		mBackMainHolder.locate(1, morphedMovement, true);
		mDigitBackgroundHolder.locate(1, morphedMovement, true);
		mDigitsHolder.locate(1, morphedMovement, true);
		mMiddleBackgroundPanel.setSize(RUtils.convertTo3DSize(mContext, mBackPanelWidthInPixels),
				mMiddleBackgroundPanelUnfoldedHeight);
		mBottomBackgroundHolder.locate(1, -morphedMovement, true);

		mForecastDisplayState = FORECAST_UNFOLDED;
		mBackItemDisplayState = BACKITEM_UNFOLDED;
		mMiddlePanelEffectType = EFFECT_NONE;
		mShowForecast = true;
		mMiddleBackgroundPanel.setImageResource(PANEL_FACE_FRONT, null, null);
		updateHeight2D();

		if (mWeatherData != null) {
			updateForecast();
		}
	}

	/**
	 * Same movement as forceExtend, applied step by step. The middle panel's morph listener calls
	 * it with half of each height change, so the top stays fixed while the bottom follows the
	 * growing strip.
	 */
	private void morphShift(float shift) {

		mWidget.locate(1, -shift, true);
		mTopBackgroundPanelHolder.locate(1, shift, true);
		mBackMainHolder.locate(1, shift, true);
		mDigitBackgroundHolder.locate(1, shift, true);
		mDigitsHolder.locate(1, shift, true);
		mBottomBackgroundHolder.locate(1, -shift, true);

	}

	/**
	 * Middle strip taken from the background just above the bottom band. For a 239-pixel
	 * background with a 15-pixel bottom and a 3-pixel strip it covers rows 221 to 224. Its image
	 * comes from createMiddlePanelBitmap, and it shares the top panel's touch listener.
	 */
	private TFPanel createMorphingBackgroundPanel() {

		int morphOffsetY = mBottomBackPanelHeightInPixels + mMiddleBackPanelFoldedHeightInPixels;

		Rect rectSrc = new Rect(0, mBackPanelHeightInPixels - morphOffsetY, mBackPanelWidthInPixels,
				mBackPanelHeightInPixels - morphOffsetY + mMiddleBackPanelFoldedHeightInPixels);

		TFPanel panel = new TFPanel(RUtils.convertTo3DSize(mContext, rectSrc.width()),
				RUtils.convertTo3DSize(mContext, rectSrc.height()));

		panel.setJitImageProvider(mMiddlePanelJitImageProvider);
		panel.setImageResource(PANEL_FACE_FRONT, null, null);
		panel.setImageResource(PANEL_FACE_BACK, null, null);
		panel.setOnTouchListener(mTopbackPanelOnTouchListener);
		return panel;
	}

	/**
	 * Crops (x0, y0)-(x1, y1) from bm into a new bitmap used on both faces. When bm is null the
	 * panel is left transparent. The copy is recycled when the back-face call returns true, the
	 * same convention updateForecast follows.
	 */
	private TFPanel createBottomBackgroundPanel(Bitmap bm, int x0, int y0, int x1, int y1) {

		TFPanel p = new TFPanel(RUtils.convertTo3DSize(mContext, x1 - x0), RUtils.convertTo3DSize(mContext, y1 - y0));
		boolean reset = false;

		Bitmap newBmp = Bitmap.createBitmap(x1 - x0, y1 - y0, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(newBmp);

		if (bm != null) {
			canvas.drawBitmap(bm, new Rect(x0, y0, x1, y1), new Rect(0, 0, x1 - x0, y1 - y0), null);
		}

		p.setImageResource(PANEL_FACE_FRONT, newBmp);

		if (p.setImageResource(PANEL_FACE_BACK, newBmp)) {
			reset = true;
		}

		if (reset)
			newBmp.recycle();

		return p;
	}

	/**
	 * Any code other than the two known units gets the Fahrenheit sign.
	 */
	private String getTempUnitString(int tempUnit) {
		String ts = null;

		switch (tempUnit) {
		case FAHRENHEIT:
			ts = "\u2109"; // degree Fahrenheit sign
			break;

		case CELCIUS:
			ts = "\u2103"; // degree Celsius sign
			break;

		default:
			ts = "\u2109"; // degree Fahrenheit sign
			break;
		}
		return ts;
	}

	public int getTempUnit() {
		return mTempUnit;
	}

	/**
	 * Unknown codes and the current unit are ignored. A real change redraws the back list, the
	 * front text and the forecast, then saves the unit for this widget.
	 */
	public void setTempUnit(int tempUnit) {

		if (tempUnit == FAHRENHEIT || tempUnit == CELCIUS) {
			if (tempUnit != mTempUnit) {
				mTempUnit = tempUnit;
				refreshBackCenterItemPanel();
				updateTextPanel();
				updateForecast();
				saveTempUnit();
			}
		}
	}

	/**
	 * The period is stored by the weather server, not here. The back list reads it from the
	 * launcher, so it is redrawn to show the new label.
	 */
	public void setUpdatePeriod(long period) {
		WeatherDBManager.sendChangePeriod(mContext, period);
		refreshBackCenterItemPanel();
	}

	/**
	 * Returns the first index whose value equals the argument, or -1. For example, 1800000 ms
	 * gives 0 and 3 hours gives -1.
	 */
	public static int getIndexOfPeriodValue(long value) {
		int index = -1;

		for (int i = 0; i < UPDATE_PERIOD_VALUES.length; i++) {
			if (UPDATE_PERIOD_VALUES[i] == value) {
				index = i;
				break;
			}
		}

		return index;
	}

	/**
	 * getCurrentVersion returns -1 when the weather server is not installed, so that case also
	 * gets the update toast instead of the dialog.
	 */
	Runnable mActorShowUpdatePeriod = new Runnable() {

		@Override
		public void run() {
			String weatherServerPackageName = "com.prinedex.regina.weatherserver";

			if (getCurrentVersion(mContext, weatherServerPackageName) < NEW_WEATHER_SERVER_VERSION) {
				String alertMsg = "This Feature is available in Regina WeatherServer later 0.5.8 version, Please update your Regina WeatherServer";
				RUtils.showToast(mContext, alertMsg);
			} else {
				((ReginaLauncher) mContext).showWeatherUpdatePeriodSettingDialog(ClockWidget.this);
			}
		}
	};

	Runnable mActorShowTempUnitSelDialog = new Runnable() {

		@Override
		public void run() {
			((ReginaLauncher) mContext).showClockWidgetTempUnitSettingDialog(ClockWidget.this);
		}
	};

	Runnable mActorShowAppSelDialog = new Runnable() {

		@Override
		public void run() {
			((ReginaLauncher) mContext).executePickClockApps();
		}
	};

	Runnable mActorShowHourModeSelDialog = new Runnable() {

		@Override
		public void run() {
			((ReginaLauncher) mContext).showClockWidgetHourModeSettingDialog(ClockWidget.this);
		}
	};

	Runnable mActorTwistToBack = new Runnable() {

		@Override
		public void run() {
			showTwistEffect(0);
		}
	};

	Runnable mActorTwistToFront = new Runnable() {

		@Override
		public void run() {
			showTwistEffect(1);
		}
	};

	/**
	 * Without a city a toast asks for one. With a network and no refresh in progress, a request is
	 * sent; otherwise the network error toast is shown.
	 */
	Runnable mActorRefreshWeather = new Runnable() {

		@Override
		public void run() {

			if (mContext == null || mCityCode == null) {
				String message = ResourceCare.getResourceCare(mContext).getString(
						R.string.clock_widget_error_city_not_selected);
				RUtils.showToast(mContext, message);
			} else {
				boolean isNetwork = isConnected();

				if (isNetwork && !mIsRefreshing) {
					// The status text replaces the temperature on the front until
					// WEATHERDATA_CHANGED runs updateWeather, whose updateTextPanel sets
					// mTextString back to null.
					mTextString = ResourceCare.getResourceCare(mContext).getString(
							R.string.clock_widget_refresh_text);
					mFrontItemPanel.setImageResource(PANEL_FACE_FRONT, null, null);
					mIsRefreshing = true;
					WeatherDBManager.sendRequest(mContext, mCityCode);
				} else {
					String errorText = ResourceCare.getResourceCare(mContext).getString(
							R.string.clock_widget_error_network);
					RUtils.showToast(mContext, errorText);
				}
			}
		}
	};

	Runnable mActorRunWeatherApp = new Runnable() {

		@Override
		public void run() {
			startWeatherApp();
		}
	};

	Runnable mActorRunClockApp = new Runnable() {

		@Override
		public void run() {
			startWeatherApp();
		}
	};

	private JitImageProvider mTopBackPanelJitImageProvider = new JitImageProvider() {

		@Override
		public Bitmap getImage(int face) {
			return createTopBackgroundPanelBitmap(face);
		}
	};

	/**
	 * Shared by the top background panel and the middle panel. Touch-down picks and highlights a
	 * gadget, touch-up hides the highlight, and selection runs the picked gadget's actor.
	 */
	private OnTouchListener mTopbackPanelOnTouchListener = new OnTouchListener() {

		@Override
		public boolean onTouchUp(TFModel model, int faceIndex, float x, float y) {

			if (faceIndex == PANEL_FACE_FRONT) {
				if (mSelectedGadget != null) {
					mSelectedGadget.hideClickedHighLightArea(mFrontHighLightPanel);
				}
			} else {
				if (mSelectedGadget != null) {
					mSelectedGadget.hideClickedHighLightArea(mBackHighLightPanel);
				}
			}

			return true;
		}

		@Override
		public boolean onTouchDrag(TFModel model, int faceIndex, float sx, float sy, float ex, float ey,
				int tickPassed) {
			return false;
		}

		// Converts the touch to widget pixels by subtracting the widget's 2D left and top. The
		// front face searches mFrontGadgetList; the back face searches the title gadgets, then the
		// list rows. The first rectangle containing the point wins; with no hit, false is returned
		// and mSelectedGadget stays null.
		@Override
		public boolean onTouchDown(TFModel model, int faceIndex, float x, float y) {

			// determine direction.
			if (faceIndex == PANEL_FACE_FRONT) {

				x = x - getLeft2D();
				y = y - getTop2D();

				int count = mFrontGadgetList.size();

				Gadget gadget = null;
				mSelectedGadget = null;

				for (int idx = 0; idx < count; idx++) {

					gadget = mFrontGadgetList.get(idx);

					if (gadget.contains((int) x, (int) y)) {
						mSelectedGadget = gadget;
						mSelectedGadget.showClickedHighLightArea(mTopBackgroundPanel, mFrontHighLightPanel,
								gadget.getTouchedArea());
						return true;
					}
				}

				return false;

			} else {
				// back

				x = x - getLeft2D();
				y = y - getTop2D();

				// search for gadget
				int count = mBackTitleGadgetList.size();

				Gadget gadget = null;
				mSelectedGadget = null;

				for (int idx = 0; idx < count; idx++) {

					gadget = mBackTitleGadgetList.get(idx);

					if (gadget.contains((int) x, (int) y)) {
						mSelectedGadget = gadget;
						mSelectedGadget.showClickedHighLightArea(mTopBackgroundPanel, mBackHighLightPanel,
								gadget.getTouchedArea());
						return true;
					}
				}

				count = mBackCenterGadgetList.size();

				for (int idx = 0; idx < count; idx++) {

					gadget = mBackCenterGadgetList.get(idx);

					if (gadget.contains((int) x, (int) y)) {
						mSelectedGadget = gadget;
						mSelectedGadget.showClickedHighLightArea(mTopBackgroundPanel, mBackHighLightPanel,
								gadget.getTouchedArea());
						return true;
					}
				}

				return false;
			}
		}

		// Runs only the gadget chosen at touch-down, so a selection that began outside every
		// gadget does nothing but still reports true.
		@Override
		public boolean onSelected(TFModel model, int faceIndex, float x, float y) {
			if (mSelectedGadget != null) {
				mSelectedGadget.runActorByGadget();
			}

			return true;
		}

		@Override
		public boolean onLongPressdown(TFModel model, int faceIndex, float x, float y) {
			return false;
		}
	};

	static final String SPLIT_SYMBOL = ":";

	/**
	 * Tapping any digit strip opens the chosen clock app.
	 */
	private DigitHolder.OnModelSelectListner mDigitHolModelSelectListner = new DigitHolder.OnModelSelectListner() {

		@Override
		public void OnModelSelectListener(TFModel currentModel, int faceIndex) {
			startClockApp();
		}
	};

	/**
	 * Clears itself after one use. Touch-down installs it again, so only a release that follows a
	 * press stamps mModifiedTime.
	 */
	private DigitHolder.OnHandleUpListener mDigitHolderHandleUpListener = new DigitHolder.OnHandleUpListener() {

		@Override
		public void onHandleUp(DigitHolder holder) {
			mModifiedTime = SystemClock.uptimeMillis();
			holder.setOnHandleUpListener(null);
		}
	};

	private boolean mModifiedTimeFlag;
	private long mModifiedTime;

	/**
	 * While a digit is held, mModifiedTime is -1, which stops mClockCorrection from resetting the
	 * digits under the finger.
	 */
	private DigitHolder.OnHandleDownListener mDigitHolderHandleDownListener = new DigitHolder.OnHandleDownListener() {

		@Override
		public void onHandleDown(DigitHolder holder) {
			mModifiedTime = -1;
			holder.setOnHandleUpListener(mDigitHolderHandleUpListener);
		}
	};

	/**
	 * Runs on holder updates. Once more than a second has passed since release, the digits are set
	 * back to the real time; until then a render is requested so updates keep coming. For a
	 * release at 5000 ms, an update at 5600 only renders and one at 6100 resets.
	 */
	private TFHolder.OnUpdateHolderListener mClockCorrection = new OnUpdateHolderListener() {

		@Override
		public void onUpdateHolder(boolean updated) {

			if (mModifiedTime > 0) {
				if (SystemClock.uptimeMillis() - mModifiedTime > 1000) {
					mModifiedTime = -1;
					updateClock();
				} else {
					TFWorld.requestRender();
				}
			}
		}
	};

	/**
	 * Creates mTopBackgroundPanel inside its own holder and raises it by 7 dp plus half a pixel.
	 * The middle and bottom holders are positioned from this location.
	 */
	private TFPlaceHolder createDigitBackgroundHolder() {
		mTopBackgroundPanel = createTopBackPanel();
		TFPlaceHolder p = new TFPlaceHolder();
		p.mDescription = "DigitBackground Holder";
		mTopBackgroundPanel.attachTo(p);
		mTopBackgroundPanel.locate(1,
				RUtils.convertTo3DSize(mContext, convertPixelByDensity(7) + 0.5f), true);
		mEventConsumerList.add(p);

		return p;
	}

	/**
	 * Height is the background minus the middle strip and bottom band plus the top margin. For a
	 * 239-pixel background, 3, 15 and 22 pixels give 239 - 18 + 22 = 243.
	 */
	private TFPanel createTopBackPanel() {
		final int w = mBackPanelWidthInPixels;
		final int h = mBackPanelHeightInPixels
				- (mMiddleBackPanelFoldedHeightInPixels + mBottomBackPanelHeightInPixels)
				+ mTopBackgroundPanelTopMargin;

		TFPanel p = new TFPanel(RUtils.convertTo3DSize(mContext, w), RUtils.convertTo3DSize(mContext, h));

		p.setJitImageProvider(mTopBackPanelJitImageProvider);
		p.setImageResource(PANEL_FACE_FRONT, null, null);
		p.setBackFaceVisibility(false);
		p.setImageResource(PANEL_FACE_BACK, null, null);
		p.setOnTouchListener(mTopbackPanelOnTouchListener);
		return p;
	}

	/**
	 * The back face gets the title-strip image under the top margin and the rest of the background
	 * below it. The front face gets the background, black boxes behind the digit pairs, the colon
	 * and, once a weather fade-in has finished, the weather icon.
	 */
	private Bitmap createTopBackgroundPanelBitmap(int frontOrBack) {
		synchronized (Object.class) {
		final int w = mBackPanelWidthInPixels;
		final int h = mBackPanelHeightInPixels
				- (mMiddleBackPanelFoldedHeightInPixels + mBottomBackPanelHeightInPixels)
				+ mTopBackgroundPanelTopMargin;

		Bitmap newBmp = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(newBmp);
		canvas.drawARGB(0, 255, 255, 255);

		Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

		if (frontOrBack == PANEL_FACE_BACK) {

			Bitmap bmp1 = RUtils.decodeResource(mContext.getResources(), R.drawable.clock_bg_418x239);
			Bitmap bmp2 = RUtils.decodeResource(mContext.getResources(), R.drawable.nine_patch_top2_418x72);

			if (bmp1 != null && bmp2 != null) {
				canvas.drawBitmap(bmp2, new Rect(0, 0, bmp2.getWidth(), bmp2.getHeight()), new Rect(
						convertPixelByDensity(1), mTopBackgroundPanelTopMargin, w - convertPixelByDensity(1),
						mTopBackgroundPanelTopMargin + bmp2.getHeight()), null);
				canvas.drawBitmap(bmp1, new Rect(0, mTopBackgroundPanelTopMargin + bmp2.getHeight(), bmp1.getWidth(),
						bmp1.getHeight()
								- (mMiddleBackPanelFoldedHeightInPixels + mBottomBackPanelHeightInPixels)),
						new Rect(0, mTopBackgroundPanelTopMargin + bmp2.getHeight(), w, h), null);

				bmp1.recycle();
				bmp2.recycle();
			}

		} else {

			Bitmap bmp = RUtils.decodeResource(mContext.getResources(), R.drawable.clock_bg_418x239);

			if (bmp != null) {

				canvas.drawBitmap(bmp, new Rect(0, 0, bmp.getWidth(), bmp.getHeight()
						- (mMiddleBackPanelFoldedHeightInPixels + mBottomBackPanelHeightInPixels)), new Rect(0,
						mTopBackgroundPanelTopMargin, w, h), null);

				bmp.recycle();
			}

			int dw = mResources.getDrawable(R.drawable.clock_num0_84x132).getIntrinsicWidth();
			int dh = mResources.getDrawable(R.drawable.clock_num0_84x132).getIntrinsicHeight();

			paint.setColor(Color.BLACK);
			// Boxes start at the left edge of the tens digits and cover two digit widths plus one.
			// For w 418 and digits 84 wide, the hour box spans 25..194 and the minute box
			// 223..392, matching the strips placed at -142, -57, 56 and 141 in createDigitsHolder.
			final int startX0 = w / 2 - convertPixelByDensity(142) - dw / 2;
			final int startX1 = w / 2 + convertPixelByDensity(56) - dw / 2;
			canvas.drawRect(startX0, h - dh, startX0 + dw * 2 + convertPixelByDensity(1), h, paint);
			canvas.drawRect(startX1, h - dh, startX1 + dw * 2 + convertPixelByDensity(1), h, paint);

			bmp = RUtils.decodeResource(mContext.getResources(), R.drawable.clock_colon_8x49);

			if (bmp != null) {
				canvas.drawBitmap(
						bmp,
						new Rect(0, 0, bmp.getWidth(), bmp.getHeight()),
						new Rect(w / 2 - bmp.getWidth() / 2, h - dh / 2 - bmp.getHeight() / 2, w / 2 + bmp.getWidth()
								/ 2, h - dh / 2 + bmp.getHeight() / 2), null);

				bmp.recycle();
			}

			// The icon is part of this bitmap only after the weather panel's fade-in finishes.
			// That step also sets the weather panel's opacity to 0, so the static copy takes its
			// place.
			if (mIsShowWeather && mCurrentWeather != -1) {
				bmp = createWeatherPanelBitmap(mCurrentWeather);

				if (bmp != null) {
					canvas.drawBitmap(bmp,
							w / 2 + convertPixelByDensity(95) - bmp.getWidth() / 2, convertPixelByDensity(-20), null);
					bmp.recycle();
				}
			}
		}

		return newBmp;
		}
	}

	/**
	 * Four DigitHolders of one digit-image size, each fed by IMAGE_RESOURCE. Every strip reports
	 * handle down and selection here, and every strip's move animation reports to
	 * mDigitAnimationListener.
	 */
	private TFPlaceHolder createDigitsHolder() {
		int dw = mResources.getDrawable(R.drawable.clock_num0_84x132).getIntrinsicWidth();
		int dh = mResources.getDrawable(R.drawable.clock_num0_84x132).getIntrinsicHeight();

		TFPlaceHolder holder = new TFPlaceHolder(false);
		holder.mDescription = "Digits holder";

		mHourTens = new DigitHolder(RUtils.convertTo3DSize(mContext, dw), RUtils.convertTo3DSize(mContext, dh));
		mHourOnes = new DigitHolder(RUtils.convertTo3DSize(mContext, dw), RUtils.convertTo3DSize(mContext, dh));
		mMinuteTens = new DigitHolder(RUtils.convertTo3DSize(mContext, dw), RUtils.convertTo3DSize(mContext, dh));
		mMinuteOnes = new DigitHolder(RUtils.convertTo3DSize(mContext, dw), RUtils.convertTo3DSize(mContext, dh));

		mHourTens.mDescription = "HourTens";
		mHourOnes.mDescription = "HourOnes";
		mMinuteTens.mDescription = "MinuteTens";
		mMinuteOnes.mDescription = "MinuteOnes";

		mHourTens.setItemProvider(new TFResourceProvider(mResources, IMAGE_RESOURCE));
		mHourOnes.setItemProvider(new TFResourceProvider(mResources, IMAGE_RESOURCE));
		mMinuteTens.setItemProvider(new TFResourceProvider(mResources, IMAGE_RESOURCE));
		mMinuteOnes.setItemProvider(new TFResourceProvider(mResources, IMAGE_RESOURCE));

		mHourTens.setEndlessMode(true);
		mHourOnes.setEndlessMode(true);
		mMinuteTens.setEndlessMode(true);
		mMinuteOnes.setEndlessMode(true);

		mHourTens.getMoveAnimation().setAutoRepositionMode(true);
		mHourOnes.getMoveAnimation().setAutoRepositionMode(true);
		mMinuteTens.getMoveAnimation().setAutoRepositionMode(true);
		mMinuteOnes.getMoveAnimation().setAutoRepositionMode(true);

		mHourTens.setFadingEffect(false);
		mHourOnes.setFadingEffect(false);
		mMinuteTens.setFadingEffect(false);
		mMinuteOnes.setFadingEffect(false);

		// Horizontal offsets from the widget centre: -142 and -57 dp for the hours, 56 and 141 dp
		// for the minutes, all 48 dp below the centre so they line up with the black boxes.
		mHourTens.locate(RUtils.convertTo3DSize(mContext, -convertPixelByDensity(142)),
				RUtils.convertTo3DSize(mContext, -convertPixelByDensity(48)), 0.0f);
		mHourOnes.locate(RUtils.convertTo3DSize(mContext, -convertPixelByDensity(57)),
				RUtils.convertTo3DSize(mContext, -convertPixelByDensity(48)), 0.0f);
		mMinuteTens.locate(RUtils.convertTo3DSize(mContext, convertPixelByDensity(56)),
				RUtils.convertTo3DSize(mContext, -convertPixelByDensity(48)), 0.0f);
		mMinuteOnes.locate(RUtils.convertTo3DSize(mContext, convertPixelByDensity(141)),
				RUtils.convertTo3DSize(mContext, -convertPixelByDensity(48)), 0.0f);

		mHourTens.attachTo(holder);
		mHourOnes.attachTo(holder);
		mMinuteOnes.attachTo(holder);
		mMinuteTens.attachTo(holder);

		mHourTens.setOnHandleDownListener(mDigitHolderHandleDownListener);
		mHourOnes.setOnHandleDownListener(mDigitHolderHandleDownListener);
		mMinuteOnes.setOnHandleDownListener(mDigitHolderHandleDownListener);
		mMinuteTens.setOnHandleDownListener(mDigitHolderHandleDownListener);

		mHourTens.setOnModelSelectListener(mDigitHolModelSelectListner);
		mHourOnes.setOnModelSelectListener(mDigitHolModelSelectListner);
		mMinuteOnes.setOnModelSelectListener(mDigitHolModelSelectListner);
		mMinuteTens.setOnModelSelectListener(mDigitHolModelSelectListner);

		// One holder is enough for the correction listener because it only checks the shared
		// mModifiedTime.
		mHourTens.setUpdateHolderListener(mClockCorrection);
		mEventConsumerList.add(mHourTens);
		mEventConsumerList.add(mHourOnes);
		mEventConsumerList.add(mMinuteOnes);
		mEventConsumerList.add(mMinuteTens);

		mHourTens.getMoveAnimation().setAnimationEventListener(mDigitAnimationListener);
		mHourOnes.getMoveAnimation().setAnimationEventListener(mDigitAnimationListener);
		mMinuteTens.getMoveAnimation().setAnimationEventListener(mDigitAnimationListener);
		mMinuteOnes.getMoveAnimation().setAnimationEventListener(mDigitAnimationListener);
		return holder;
	}

	/**
	 * When the four strips' deviations add up to 0 at the end of an animation, the workspace
	 * thumbnail is refreshed.
	 */
	TFAnimation.AnimationEventListener mDigitAnimationListener = new AnimationEventListener() {

		@Override
		public void onAnimationStart(TFAnimation animation) {
		}

		@Override
		public void onAnimationEnd(TFAnimation animation) {

			if (mHourTens.getDeviation() + mHourOnes.getDeviation() + mMinuteTens.getDeviation()
					+ mMinuteOnes.getDeviation() == 0) {
				if (mWorld != null && getWorkspace() != null)
					getWorkspace().updateThumb(0.5f);
			}
		}
	};

	/**
	 * Holds the front highlight, the text panel for date, temperature and city, and the weather
	 * icon panel. The weather panel stays hidden until data exists.
	 */
	private TFPlaceHolder createTopBackgroundPanelHolder() {
		TFPlaceHolder holder = new TFPlaceHolder();
		holder.mDescription = "TopBackgroundPanel holder";

		mFrontHighLightPanel = createFrontHighLightPanel();
		mFrontHighLightPanel.attachTo(holder);

		mFrontItemPanel = new TFPanel(RUtils.convertTo3DSize(mContext, mFrontItemPanelWidthInPixels),
				RUtils.convertTo3DSize(mContext, mFrontItemPanelHeightInPixels));
		mFrontItemPanel.setBackFaceVisibility(false);
		mFrontItemPanel.setTouchable(false);
		mFrontItemPanel.setJitImageProvider(mFrontItemPanelJitImageProvider);

		String message = ResourceCare.getResourceCare(mContext).getString(R.string.clock_widget_initial_text);
		// A null mTextString means the text panel draws weather; any other value is drawn as a
		// status message instead.
		mTextString = mCityName == null ? message : null;
		mFrontItemPanel.setImageResource(PANEL_FACE_FRONT, null, null);

		final int w = mWeatherPanelWidthInPixels;
		final int h = mWeatherPanelHeightInPixels;

		mWeatherPanel = new TFPanel(RUtils.convertTo3DSize(mContext, w), RUtils.convertTo3DSize(mContext, h));
		mWeatherPanel.setBackFaceVisibility(false);
		mWeatherPanel.setSelectListener(mOnSelect);

		mWeatherPanel.setJitImageProvider(mWeatherPanelJitImageProvider);
		mWeatherPanel.setVisibility(false);

		if (mWeatherData != null) {
			mCurrentWeather = mWeatherData.getCurrentCondition().getWeather();
			mWeatherPanel.setImageResource(PANEL_FACE_FRONT, null, null);
			mWeatherPanel.setVisibility(true);
		}

		mWeatherPanel.attachTo(holder);
		mFrontItemPanel.attachTo(holder);
		mEventConsumerList.add(holder);

		// The weather panel sits 95 dp right of centre; its centre is moved down by half its own
		// height from a point 17 dp above the middle of the background plus margin.
		mWeatherPanel.locate(RUtils.convertTo3DSize(mContext, convertPixelByDensity(95)), RUtils.convertTo3DSize(
				mContext, ((mBackPanelHeightInPixels + mTopBackgroundPanelTopMargin) / 2)
						+ convertPixelByDensity(17))
				- mWeatherPanel.getHeight() / 2f, 0.0f);
		mFrontItemPanel.locate(
				1,
				RUtils.convertTo3DSize(mContext, mTopBackgroundPanelTopMargin + (mFrontItemPanelHeightInPixels / 2)),
				false);
		return holder;
	}

	private TFPlaceHolder createMorphingBackgroundPanelHolder() {
		Bitmap bmp2 = RUtils.decodeResource(mContext.getResources(), R.drawable.clock_bg_418x239);

		TFPlaceHolder holder = new TFPlaceHolder();
		holder.mDescription = "MorphingBackPanel holder";
		mMiddleBackgroundPanel = createMorphingBackgroundPanel();

		mMiddleBackgroundPanelFoldedHeight = mMiddleBackgroundPanel.getHeight();
		mMiddleBackgroundPanelUnfoldedHeight = RUtils.convertTo3DSize(mContext,
				mMiddleBackPanelUnfoldedHeightInPixels);

		mMiddleBackgroundPanel.attachTo(holder);
		// Puts the middle strip directly under the top panel: the top panel's world position minus
		// half its height gives its lower edge, and half the strip's height centres the strip
		// below it.
		float height = mDigitBackgroundHolder.getLocation(1)
				+ mTopBackgroundPanel.getLocation(1) - mTopBackgroundPanel.getHeight() / 2f
				- mMiddleBackgroundPanel.getHeight() / 2f;
		mMiddleBackgroundPanel.locate(1, (height), true);
		// Each morph step moves the neighbouring parts by half the height change, keeping the top
		// edge still while the strip grows or shrinks.
		mMiddleBackgroundPanel.setOnPanelMorphListener(new OnPanelMorphListener() {

			@Override
			public void onPanelMorph(float widthDiff, float heightDiff) {
				morphShift(heightDiff / 2f);
			}
		});
		mEventConsumerList.add(holder);
		if (bmp2 != null)
			bmp2.recycle();
		return holder;
	}

	/**
	 * Crops the bottom band of the background and places it under the middle strip, using the top
	 * panel's lower edge minus the strip's full height.
	 */
	private TFPlaceHolder createBottomBackgroundPanelHolder() {
		Bitmap bmp = RUtils.decodeResource(mContext.getResources(), R.drawable.clock_bg_418x239);

		TFPlaceHolder holder = new TFPlaceHolder();
		holder.mDescription = "BottomBackPanel holder";

		mBottomBackgroundPanel = createBottomBackgroundPanel(bmp, 0, mBackPanelHeightInPixels
				- mBottomBackPanelHeightInPixels, mBackPanelWidthInPixels, mBackPanelHeightInPixels);
		mBottomBackgroundPanel.attachTo(holder);

		float height = mDigitBackgroundHolder.getLocation(1)
				+ mTopBackgroundPanel.getLocation(1) - mTopBackgroundPanel.getHeight() / 2f
				- mMiddleBackgroundPanel.getHeight() - mBottomBackgroundPanel.getHeight() / 2f;

		mBottomBackgroundPanel.locate(1, height, true);
		bmp.recycle();
		return holder;
	}

	/**
	 * The launcher's 2D height is the sum of the three background panels. It is called after every
	 * size change so it matches the folded or unfolded layout.
	 */
	private void updateHeight2D() {
		final int h2d = RUtils.convertTo2DSize(mContext, mTopBackgroundPanel.getHeight()
				+ mMiddleBackgroundPanel.getHeight() + mBottomBackgroundPanel.getHeight());
		setHeight2D(h2d);
	}

	/**
	 * The int cast truncates toward zero: 212 gives 100, 50 gives 10, 33 gives 0 (0.55 truncated)
	 * and 20 gives -6 (-6.67 truncated).
	 */
	private int convertFahrenheitToCelsius(int fahrenheit) {
		int celcius = 0;
		if (fahrenheit == 32) {
			celcius = 0;
		} else {
			celcius = (int) ((fahrenheit - 32) / 1.8);
		}
		return celcius;
	}

	private JitImageProvider mFrontItemPanelJitImageProvider = new JitImageProvider() {

		@Override
		public Bitmap getImage(int face) {
			return createFrontItemPanelBitmap(mTextString);
		}
	};

	/**
	 * Draws the AM/PM box, the date and the settings icon, then either temperature, city and
	 * refresh icon (text null) or the status text. mFrontGadgetList is rebuilt at the same time,
	 * so hit areas always match the drawn layout.
	 */
	private Bitmap createFrontItemPanelBitmap(String textString) {
		synchronized (Object.class) {
		int w = mFrontItemPanelWidthInPixels;
		int h = mFrontItemPanelHeightInPixels;

		Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmap);
		canvas.drawARGB(0, 255, 255, 255);
		ResourceCare rc = ResourceCare.getResourceCare(mContext);

		Paint paint = new Paint();

		paint.setAntiAlias(true);

		final int timeTextStartX = mSideEndMarginInPixels + convertPixelByDensity(3);
		final int timeTextStartY = convertPixelByDensity(75);
		Rect ampmBounds = new Rect(0, 0, 0, 0);

		// In 24-hour mode ampmBounds stays empty, so its width of 0 puts the date at the side
		// margin.
		if (!mTwentyFourHourMode) {
			String ampmString = mAmPm == 0 ? "AM" : "PM";

			paint.setTextSize(rc.getDimensionI(R.dimen.clock_date_font_size));
			paint.getTextBounds(ampmString, 0, ampmString.length(), ampmBounds);
			int timeTextWidth = ampmBounds.width();
			int timeTextHeight = ampmBounds.height();
			int padding = convertPixelByDensity(3);
			ampmBounds.left = timeTextStartX - padding;
			ampmBounds.top = timeTextStartY - timeTextHeight - padding;
			ampmBounds.right = timeTextStartX + timeTextWidth + padding + convertPixelByDensity(2);
			ampmBounds.bottom = timeTextStartY + padding;
			paint.setColor(rc.getColor(R.color.clock_ampm_background_color));
			canvas.drawRect(ampmBounds, paint);

			paint.setColor(Color.WHITE);
			paint.setTextSize(rc.getDimensionI(R.dimen.clock_date_font_size));
			paint.setShadowLayer(0.5f, 2, 2, Color.BLACK);
			canvas.drawText(ampmString, timeTextStartX, timeTextStartY, paint);
			// The box is widened by 5 dp after drawing so the date, placed after its width, starts
			// with a gap.
			ampmBounds.right += convertPixelByDensity(5);
		}

		final int dateTextStartX = mSideEndMarginInPixels + ampmBounds.width();
		final int dateTextStartY = convertPixelByDensity(75);
		paint.setFakeBoldText(true);

		paint.setShadowLayer(0.5f, 1, 1, Color.BLACK);
		paint.setColor(rc.getColor(R.color.clock_text_color));
		paint.setTextSize(rc.getDimensionI(R.dimen.clock_date_font_size));
		canvas.drawText(mDateStr, dateTextStartX, dateTextStartY, paint);

		if (mFrontGadgetList != null) {
			mFrontGadgetList.clear();
		}

		int dx = convertPixelByDensity(10);
		int dy = convertPixelByDensity(10);

		Bitmap bm = RUtils.decodeResource(mContext.getResources(), R.drawable.icon_settings03_30x30);

		if (null != bm) {

			// The icon sits 15 dp from the right edge and 10 dp from the top of the bitmap. The
			// hit rectangle is then moved down by the top margin plus 5 dp into widget coordinates
			// and grown 5 dp on each side.
			Rect settingButton = new Rect(mFrontItemPanelWidthInPixels - (int) (dx * 1.5f) - bm.getWidth(), dy,
					mFrontItemPanelWidthInPixels - (int) (dx * 1.5f), bm.getHeight() + dy);

			canvas.drawBitmap(bm, new Rect(0, 0, bm.getWidth(), bm.getHeight()), settingButton, null);
			settingButton.offset(0, mTopBackgroundPanelTopMargin + dy / 2);
			settingButton.inset(-dx / 2, -dy / 2);

			Gadget gadget = new Gadget(settingButton, settingButton);
			gadget.setActor(mActorTwistToBack);
			mFrontGadgetList.add(gadget);
		}

		// Temperature is drawn only when data exists, in the chosen unit; city and refresh appear
		// only when a city name is known.
		if (textString == null) {
			// temperature
			int tempTextStartX = mSideEndMarginInPixels;
			int tempTextStartY = convertPixelByDensity(50);

			paint.setColor(rc.getColor(R.color.clock_text_color));
			paint.setTextSize(rc.getDimensionI(R.dimen.clock_temperature_font_size));
			int temperature = 0;

			if (mWeatherData != null) {
				temperature = mTempUnit == FAHRENHEIT ? mWeatherData.getCurrentCondition().getTemp()
						: convertFahrenheitToCelsius(mWeatherData.getCurrentCondition().getTemp());

				String strTemperature = String.format("%d" + getTempUnitString(mTempUnit), temperature);

				canvas.drawText(strTemperature, tempTextStartX, tempTextStartY, paint);
			}

			// name and refresh icon
			final int cityTextStartX = mSideEndMarginInPixels + convertPixelByDensity(100);
			final int cityTextStartY = convertPixelByDensity(48);
			int cityTextMaxWidth = convertPixelByDensity(200);

			paint.setColor(rc.getColor(R.color.clock_city_text_color));
			paint.setTextSize(rc.getDimensionI(R.dimen.clock_city_font_size));
			paint.setTextAlign(Align.LEFT);

			// The name is cut at the first comma and ellipsized to 200 dp. Its text bounds become
			// a gadget that opens the weather app, and the refresh icon 45 dp down sends a new
			// request.
			if (mCityName != null) {
				String onlyCityName = getOnlyCityName(mCityName);
				final String tmpCityText = RUtils.getEllipsisString(onlyCityName, paint, cityTextMaxWidth);
				canvas.drawText(tmpCityText, cityTextStartX, cityTextStartY, paint);
				Rect textW = new Rect();
				paint.getTextBounds(tmpCityText, 0, tmpCityText.length(), textW);
				final int offset = (int) Math.ceil(-paint.ascent());

				Rect keyW = new Rect(cityTextStartX - dx, mTopBackgroundPanelTopMargin + dy, textW.width()
						+ cityTextStartX + dx, mTopBackgroundPanelTopMargin + cityTextStartY + offset / 2);

				Gadget gadget = new Gadget(keyW, keyW);
				gadget.setActor(mActorRunWeatherApp);
				mFrontGadgetList.add(gadget);

				bm = RUtils.decodeResource(mContext.getResources(), R.drawable.icon_refresh_30x30);

				if (null != bm) {
					int dhy = convertPixelByDensity(45);
					Rect refreshButton = new Rect(mFrontItemPanelWidthInPixels - (int) (dx * 1.5f) - bm.getWidth(),
							dhy, mFrontItemPanelWidthInPixels - (int) (dx * 1.5f), bm.getHeight() + dhy);
					canvas.drawBitmap(bm, new Rect(0, 0, bm.getWidth(), bm.getHeight()), refreshButton, null);
					refreshButton.offset(0, mTopBackgroundPanelTopMargin + dy / 2);
					refreshButton.inset(-dx / 2, -dy / 2);

					Gadget gadgetR = new Gadget(refreshButton, refreshButton);
					gadgetR.setActor(mActorRefreshWeather);

					mFrontGadgetList.add(gadgetR);
				}
			}

		} else {
			// status message instead of the weather

			final int contentTextStartX = mSideEndMarginInPixels + convertPixelByDensity(5);
			final int contentTextStartY = convertPixelByDensity(48);

			paint.setColor(rc.getColor(R.color.clock_city_text_color));
			paint.setTextSize(rc.getDimensionI(R.dimen.clock_date_font_size));
			paint.setTextAlign(Align.LEFT);
			// The status message gets its own gadget sized to the text, padded 10 dp on each side.
			canvas.drawText(textString, contentTextStartX, contentTextStartY, paint);

			final int offset = (int) Math.ceil(-paint.ascent());
			Rect textW = new Rect();
			paint.getTextBounds(textString, 0, textString.length(), textW);
			Rect keyW = new Rect(contentTextStartX - dx, mTopBackgroundPanelTopMargin + dy, textW.width()
					+ contentTextStartX + dx, mTopBackgroundPanelTopMargin + contentTextStartY + offset / 2);
			Gadget gadget = new Gadget(keyW, keyW);
			gadget.setActor(mActorRunClockApp);
			mFrontGadgetList.add(gadget);
		}

		return bitmap;
		}
	}

	private JitImageProvider mWeatherPanelJitImageProvider = new JitImageProvider() {

		@Override
		public Bitmap getImage(int face) {
			return createWeatherPanelBitmap(mCurrentWeather);
		}
	};

	private JitImageProvider mMiddlePanelJitImageProvider = new JitImageProvider() {

		@Override
		public Bitmap getImage(int face) {
			return createMiddlePanelBitmap(face);
		}
	};

	/**
	 * Maps any item index onto the ten digit images by remainder, so index 23 shows digit 3.
	 */
	TFHolder.ImageProvider mImageProvider = new ImageProvider() {

		@Override
		public void setImage(TFModel model, int itemIndex) {
			int index = itemIndex % ITEM_COUNT;
			model.setImageResource(PANEL_FACE_FRONT, mContext.getResources(), IMAGE_RESOURCE[index]);
		}

		@Override
		public void cancelImage(int itemIndex) {
		}

		@Override
		public int getTotalImageCount() {
			return 0;
		}
	};

	/**
	 * Selecting the front face of the text panel opens the weather app; any other model is left
	 * for other listeners.
	 */
	TFWorld.OnSelectListener mCitySelect = new OnSelectListener() {

		@Override
		public boolean onSelected(TFModel selectedModel, int face) {

			if (selectedModel == mFrontItemPanel && face == PANEL_FACE_FRONT) {
				startWeatherApp();
				return true;
			}

			return false;
		}

	};

	/**
	 * Set on the weather panel. With data loaded, the world is locked and the forecast toggled;
	 * the last step of the fold or fade-in chain unlocks it. Without data, the tap is consumed and
	 * nothing happens.
	 */
	TFWorld.OnSelectListener mOnSelect = new OnSelectListener() {

		@Override
		public boolean onSelected(TFModel selectedModel, int face) {

			RLog.d(TAG, "onSelected() - lock !!!", LOG_FLAG);

			if (selectedModel == mWeatherPanel && face == PANEL_FACE_FRONT) {
				if (mWeatherData != null) {
					mWorld.lock();

					if (mForecastDisplayState == FORECAST_UNFOLDED) {
						shrink();
					} else {
						extend();
					}
				}

				return true;
			}

			return false;
		}
	};

	/**
	 * Weather change chain: the fade-out step swaps in mNextWeather and fades back in; the fade-in
	 * step bakes the icon into the top panel and makes the weather panel invisible by opacity.
	 */
	TFWorld.OnEffectFinishListener mWeatherPanelOnEffectFinish = new OnEffectFinishListener() {

		@Override
		public void onEffectFinish(TFObject effectedObject) {

			if (effectedObject == mWeatherPanel) {
				switch (mWeatherEffectType) {
				case EFFECT_WEATHER_FADE_IN:

					RLog.d(TAG, "onEffectFinish() - EFFECT_WEATHER_FADE_IN", LOG_FLAG);
					mWeatherEffectType = EFFECT_NONE;
					mIsShowWeather = true;

					mTopBackgroundPanel.setImageResource(PANEL_FACE_FRONT, null, null);
					mWeatherPanel.setOpacity(0f);
					getWorkspace().updateThumb(0.5f);

					break;

				case EFFECT_WEATHER_FADE_OUT:

					RLog.d(TAG, "onEffectFinish() - EFFECT_WEATHER_FADE_OUT", LOG_FLAG);
					mCurrentWeather = mNextWeather;
					mWeatherPanel.setImageResource(PANEL_FACE_FRONT, null, null);
					mWeatherPanel.fade(1.0f, WHEATHER_AREA_FADE_TIME);
					mWeatherEffectType = EFFECT_WEATHER_FADE_IN;
					break;

				default:
					break;
				}
			} else {
				RLog.d(TAG, "effect finish " + effectedObject, LOG_FLAG);
			}
		}
	};

	/**
	 * The morph always runs for FORECAST_AREA_MORPH_TIME, and the middle panel's effect finish
	 * listener continues the chain.
	 */
	private void morphPanel(float width, float height, float eyeX, float eyeY, long duration) {
		mWidgetYPosBeforeMorph = mWidget.getLocation(1);
		mMiddleBackgroundPanel.morph(width, height, FORECAST_AREA_MORPH_TIME);
	}

	/**
	 * Ends each middle panel morph: the unfold starts the forecast fade-in, the fold snaps the
	 * size and unlocks, and the back list fold or unfold redraws the list and fades it in.
	 */
	TFWorld.OnEffectFinishListener mMiddleBackgroundPanelOnEffectFinish = new OnEffectFinishListener() {

		@Override
		public void onEffectFinish(TFObject effectedObject) {

			if (effectedObject == mMiddleBackgroundPanel) {
				switch (mMiddlePanelEffectType) {
				case EFFECT_FORECAST_UNFOLD:

					RLog.d(TAG, "onEffectFinish() - EFFECT_FORECAST_UNFOLD", LOG_FLAG);
					RLog.d(TAG, "forecast holder fade 1", LOG_FLAG);
					mForecastHolder.setVisibility(true);
					mForecastHolder.fade(1.0f, FORECAST_AREA_FADE_TIME);

					mForecastDisplayState = FORECAST_UNFOLDED;
					mMiddlePanelEffectType = EFFECT_FORECAST_FADE_IN;
					mBackItemDisplayState = BACKITEM_UNFOLDED;
					break;

				case EFFECT_FORECAST_FOLD:

					RLog.d(TAG, "onEffectFinish() - EFFECT_FORECAST_FOLD" + " - unlock !!!", LOG_FLAG);

					mForecastDisplayState = FORECAST_FOLDED;
					mBackItemDisplayState = BACKITEM_FOLDED;
					mMiddlePanelEffectType = EFFECT_NONE;
					// Snaps the panel to the exact folded height after the morph, before the 2D
					// height is recomputed from it.
					mMiddleBackgroundPanel.setSize(RUtils.convertTo3DSize(mContext, mBackPanelWidthInPixels),
							mMiddleBackgroundPanelFoldedHeight);

					updateHeight2D();
					getWorkspace().updateThumb(0.5f);
					// saving...
					saveRowNum(1);
					((ReginaLauncher) mContext).updateItemDatabase(ClockWidget.this);

					mWorld.unlock();
					break;

				case EFFECT_BACKITEM_FOLD:

					RLog.d(TAG, "onEffectFinish() - EFFECT_BACKITEM_FOLD", LOG_FLAG);
					mBackItemDisplayState = BACKITEM_FOLDED;
					mMiddlePanelEffectType = EFFECT_BACKITEM_FADE_IN;
					mBackCenterItemPanel.setImageResource(PANEL_FACE_FRONT, null, null);
					mMiddleBackgroundPanel.setSize(RUtils.convertTo3DSize(mContext, mBackPanelWidthInPixels),
							mMiddleBackgroundPanelFoldedHeight);
					mBackCenterItemPanel.fade(1f, BACKITEM_AREA_FADE_TIME);

					break;

				case EFFECT_BACKITEM_UNFOLD:

					RLog.d(TAG, "onEffectFinish() - EFFECT_BACKITEM_UNFOLD", LOG_FLAG);

					mBackItemDisplayState = BACKITEM_UNFOLDED;
					mMiddlePanelEffectType = EFFECT_BACKITEM_FADE_IN;
					mBackCenterItemPanel.setImageResource(PANEL_FACE_FRONT, null, null);
					mBackCenterItemPanel.fade(1f, BACKITEM_AREA_FADE_TIME);
					break;

				default:
					RLog.e(TAG, "onEffectFinish() object - " + effectedObject, LOG_FLAG);
					break;
				}
			} else {
				RLog.d(TAG, "effect finish " + effectedObject, LOG_FLAG);
			}
		}
	};

	/**
	 * Back list chain: after the list fades out, the middle panel morphs to the other height;
	 * after it fades in, the world is unlocked and a folded list sends the widget to the front.
	 */
	TFWorld.OnEffectFinishListener mBackCenterItemPanelEffectFinish = new OnEffectFinishListener() {

		@Override
		public void onEffectFinish(TFObject effectedObject) {

			if (effectedObject == mBackCenterItemPanel) {

				switch (mMiddlePanelEffectType) {

				case EFFECT_BACKITEM_FADE_OUT:
					RLog.d(TAG, "onEffectFinish() - EFFECT_FORECAST_FADE_OUT", LOG_FLAG);

					float height;

					// The target is the opposite of the current state: a folded list morphs to the
					// unfolded height and is tagged EFFECT_BACKITEM_UNFOLD, and the reverse.
					if (mBackItemDisplayState == BACKITEM_FOLDED) {
						height = mMiddleBackgroundPanelUnfoldedHeight;
					} else {
						height = mMiddleBackgroundPanelFoldedHeight;
					}

					morphPanel(RUtils.convertTo3DSize(mContext, mBackPanelWidthInPixels), height, 0, 0,
							FORECAST_AREA_MORPH_TIME);
					mMiddlePanelEffectType = mBackItemDisplayState == BACKITEM_FOLDED ? EFFECT_BACKITEM_UNFOLD
							: EFFECT_BACKITEM_FOLD;

					break;

				case EFFECT_BACKITEM_FADE_IN:

					RLog.d(TAG, "onEffectFinish() - EFFECT_BACKITEM_FADE_IN" + " - unlock !!!", LOG_FLAG);

					mMiddlePanelEffectType = EFFECT_NONE;
					updateHeight2D();
					getWorkspace().updateThumb(0.5f);
					mWorld.unlock();

					// This is how showTwistEffect(1) continues after shrinkInBack: once the list
					// is folded again, the actual turn to the front starts.
					if (mBackItemDisplayState != BACKITEM_UNFOLDED) {
						showTwistEffect(1);
					}

					break;

				default:

					RLog.e(TAG, "onEffectFinish() object - " + effectedObject, LOG_FLAG);
					break;
				}
			} else {
				RLog.d(TAG, "effect finish " + effectedObject, LOG_FLAG);
			}
		}
	};

	/**
	 * Forecast holder chain: after a fade-out it starts the folding morph, and after a fade-in it
	 * hands the forecast over to the middle panel bitmap and saves the unfolded layout.
	 */
	TFWorld.OnEffectFinishListener mForecastHolderOnEffectFinish = new OnEffectFinishListener() {

		@Override
		public void onEffectFinish(TFObject effectedObject) {

			if (effectedObject == mForecastHolder) {

				switch (mMiddlePanelEffectType) {
				case EFFECT_FORECAST_FADE_OUT:

					RLog.d(TAG, "onEffectFinish() - EFFECT_FORECAST_FADE_OUT", LOG_FLAG);
					morphPanel(RUtils.convertTo3DSize(mContext, mBackPanelWidthInPixels),
							mMiddleBackgroundPanelFoldedHeight, 0, 0, FORECAST_AREA_MORPH_TIME);
					mMiddlePanelEffectType = EFFECT_FORECAST_FOLD;
					break;

				case EFFECT_FORECAST_FADE_IN:

					RLog.d(TAG, "onEffectFinish() - EFFECT_FORECAST_FADE_IN" + " - unlock !!!", LOG_FLAG);
					mMiddlePanelEffectType = EFFECT_NONE;

					// The forecast is painted into the middle panel's bitmap and the holder is
					// hidden, so only one copy is visible while folded effects are idle.
					mShowForecast = true;
					mMiddleBackgroundPanel.setImageResource(PANEL_FACE_FRONT, null, null);
					mForecastHolder.setVisibility(false);

					updateHeight2D();
					getWorkspace().updateThumb(0.5f);
					// saving...
					saveRowNum(2);
					((ReginaLauncher) mContext).updateItemDatabase(ClockWidget.this);

					mWorld.unlock();
					break;

				default:

					RLog.e(TAG, "onEffectFinish() object - " + effectedObject, LOG_FLAG);
					break;
				}

			} else {
				RLog.d(TAG, "effect finish " + effectedObject, LOG_FLAG);
			}
		}
	};

	TFWorld mWorld;

	/**
	 * Reads hour and minute from the widget's time zone. mAmPm starts at 0, so the first call in
	 * the afternoon also sets mAmPmChanged.
	 */
	public void getCurrentTime() {

		Calendar c = getCalendarTimeZoneApplied();

		// 0 ~ 23
		mHour = c.get(Calendar.HOUR_OF_DAY);
		// 0 ~ 59
		mMinute = c.get(Calendar.MINUTE);

		// Only a change sets the flag, so repeated calls in the same half of the day leave the
		// AM/PM label alone.
		if (mAmPm != c.get(Calendar.AM_PM)) {
			mAmPmChanged = true;
			mAmPm = c.get(Calendar.AM_PM);
		}
	}

	/**
	 * Copies the zone-adjusted date into mDate and builds mDateStr as the short weekday, a comma
	 * and RUtils.formatDate's text.
	 */
	public void getCurrentDate() {
		Calendar c = getCalendarTimeZoneApplied();

		// Day 1 first, so that no old day of the month rolls the new year or month over.
		mDate.setDate(1);
		mDate.setYear(c.get(Calendar.YEAR) - 1900);
		mDate.setMonth(c.get(Calendar.MONTH));
		mDate.setDate(c.get(Calendar.DAY_OF_MONTH));

		String dayOfWeek = (String) android.text.format.DateFormat.format("E", c);
		String dateString = RUtils.formatDate(mDate, 2);
		mDateStr = String.format("%s, %s", dayOfWeek, dateString);
	}

	/**
	 * Compares only the day of the month and refreshes mDate and mDateStr as a side effect; 31
	 * January to 1 February compares 31 with 1 and returns true.
	 */
	public boolean isDateChanged() {

		int oldDate = mDate.getDate();
		getCurrentDate();
		RLog.d(TAG, "oldDate = " + oldDate + ", newDate = " + mDate.getDate(), LOG_FLAG);
		return oldDate != mDate.getDate();
	}

	/**
	 * mGmt may be empty, "Default", a signed offset such as "+05:30", or a time zone id. For
	 * offsets, UTC is taken as now minus the local offset and the target offset is added, so a
	 * local-zone calendar reads the target wall clock: 12:00 at UTC+9 becomes 03:00 UTC and then
	 * 08:30.
	 */
	private Calendar getCalendarTimeZoneApplied() {
		Calendar c = null;

		if (mGmt != null && mGmt.length() > 0) {
			String sign = mGmt.substring(0, 1);

			if (!sign.equals("+") && !sign.equals("-")) {
				if (mGmt.equals("Default")) {
					c = Calendar.getInstance();
					c.setTimeInMillis(System.currentTimeMillis());
				} else {
					TimeZone timeZone = TimeZone.getTimeZone(mGmt);

					if (timeZone != null) {
						c = Calendar.getInstance(timeZone);
					} else {
						c = Calendar.getInstance();
						c.setTimeInMillis(System.currentTimeMillis());
					}
				}
			} else {
				// An unparsable offset returns Long.MAX_VALUE, which falls back to local time
				// below.
				long offset = getTimeZoneOffset(mGmt);

				if (offset < Long.MAX_VALUE) {
					Time timeDesVal = new Time();
					long currentTime = System.currentTimeMillis();
					timeDesVal.set(currentTime);

					final TimeZone timeZone = TimeZone.getTimeZone(timeDesVal.timezone);

					long gmtTime = currentTime - timeZone.getOffset(currentTime);
					long desTime = gmtTime + offset;
					c = Calendar.getInstance();
					c.setTimeInMillis(desTime);
				} else {
					c = Calendar.getInstance();
					c.setTimeInMillis(System.currentTimeMillis());
				}

			}
		} else {
			c = Calendar.getInstance();
			c.setTimeInMillis(System.currentTimeMillis());
		}

		return c;
	}

	/**
	 * Expects a sign, two hour digits, one separator and two minute digits. "+05:30" gives
	 * 19800000 ms and "-03:00" gives -10800000. Strings of 5 characters or fewer, or with
	 * non-digits, give Long.MAX_VALUE, which callers treat as no offset.
	 */
	private long getTimeZoneOffset(String gmt) {
		long offset = 0l;

		if (gmt.length() > 5) {
			String sign = gmt.substring(0, 1);
			try {
				int hour = Integer.parseInt(gmt.substring(1, 3));
				int minute = Integer.parseInt(gmt.substring(4, 6));

				offset = (((long) hour) * 60 * 60 * 1000) + (((long) minute) * 60 * 1000);

				if (sign.equals("-")) {
					offset *= -1;
				}
			} catch (NumberFormatException e) {
				offset = Long.MAX_VALUE;
			}
		} else {
			offset = Long.MAX_VALUE;
		}

		return offset;
	}

	/**
	 * Shows the initial prompt while no city is known; otherwise clears the status text so the
	 * panel draws weather.
	 */
	private void updateTextPanel() {
		String message = ResourceCare.getResourceCare(mContext).getString(R.string.clock_widget_initial_text);
		mTextString = mCityName != null ? null : message;
		mFrontItemPanel.setImageResource(PANEL_FACE_FRONT, null, null);
	}

	/**
	 * The first condition fades the panel in from 0 opacity. Later changes first stop showing the
	 * baked icon, redraw the top panel and fade the weather panel out; the finish listener then
	 * swaps in mNextWeather.
	 */
	private void updateWeatherPanel(int newWeather) {
		mNextWeather = newWeather;

		if (mCurrentWeather == -1) {
			mCurrentWeather = mNextWeather;
			mWeatherPanel.setImageResource(PANEL_FACE_FRONT, null, null);
			mWeatherPanel.setOpacity(0f);
			mWeatherPanel.setVisibility(true);
			mWeatherPanel.fade(1.0f, WHEATHER_AREA_FADE_TIME);
			mWeatherEffectType = EFFECT_WEATHER_FADE_IN;
		} else {
			mIsShowWeather = false;
			mTopBackgroundPanel.setImageResource(PANEL_FACE_FRONT, null, null);
			mWeatherPanel.setVisibility(true);
			mWeatherPanel.fade(0f, WHEATHER_AREA_FADE_TIME);
			mWeatherEffectType = EFFECT_WEATHER_FADE_OUT;
		}
	}

	/**
	 * Off screen, the update is queued on the workspace under this element id instead of running
	 * at once. Without a workspace it runs immediately.
	 */
	private void postUpdateWeather() {
		RGWorkspace ws = getWorkspace();

		if (ws == null) {
			if (mCityCode != null) {
				updateWeather(mCityCode);
			}
		} else {
			getWorkspace().addPendingEvent(new Long(mElementId), new Runnable() {

				@Override
				public void run() {
					RLog.d(TAG, "postUpdateWeather running!!", LOG_FLAG);
					if (mCityCode != null) {
						updateWeather(mCityCode);
					}
				}
			});
		}
	}

	/**
	 * Reads the stored data for the city. A missing city name is taken from the data and saved
	 * once code and offset are also known. Text, icon and forecast are then redrawn from the new
	 * data.
	 */
	private void updateWeather(String cityCode) {
		RLog.d(TAG, "in ClockWidget - updateWeather() called!! CityCode = " + cityCode, LOG_FLAG);
		WeatherData weatherData = WeatherDBManager.getWeatherData(mContext, cityCode);

		if (weatherData != null) {

			if (mCityName == null) {
				mCityName = weatherData.getLocation();
				if (mCityCode != null && mCityName != null && mGmt != null) {
					saveCityDatas(mCityName, mCityCode, mGmt);
				}
			}

			mWeatherData = weatherData;
			mLastUpdateTime = weatherData.getLastUpdateTime();
			int newWeather = weatherData.getCurrentCondition().getWeather();

			updateTextPanel();
			updateWeatherPanel(newWeather);
			updateForecast();
		} else {
			RLog.d(TAG, "in ClockWidget - updateWeather() called!! CityCode = " + cityCode + "weather data is null",
					LOG_FLAG);
		}
	}

	/**
	 * The icon's source rectangle is the cloudy drawable's intrinsic size, scaled to a w by w
	 * square at the top. The label lines are centred at the bottom.
	 */
	private Bitmap createWeatherPanelBitmap(int weather) {

		synchronized (Object.class) {
		final int w = mWeatherPanelWidthInPixels;
		final int h = mWeatherPanelHeightInPixels;

		Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmap);
		ResourceCare rc = ResourceCare.getResourceCare(mContext);
		Rect bounds1 = new Rect(0, 0, mResources.getDrawable(R.drawable.clock_weather_cloudy_300x280)
				.getIntrinsicWidth(), mResources.getDrawable(R.drawable.clock_weather_cloudy_300x280)
				.getIntrinsicHeight());

		Rect bounds2 = new Rect(0, 0, w, w);

		int resourceId = Weather.getResourceId(Weather.getCode(weather));

		if (resourceId != 0) {
			Bitmap bmp = RUtils.decodeResource(mResources, resourceId);

			if (bmp != null) {
				canvas.drawBitmap(bmp, bounds1, bounds2, null);
			}
		}

		Paint paint = new Paint();
		paint.setAntiAlias(true);
		float textSize = rc.getDimensionF(R.dimen.clock_weather_text_font_size);
		paint.setColor(Color.WHITE);
		paint.setTextSize(textSize);
		paint.setTextAlign(Align.CENTER);
		paint.setShadowLayer(1, 1, 1, Color.BLACK);
		String[] content = Weather.getString(weather);

		// One line sits 5 dp above the bottom. With two lines the first starts 1.1 text heights
		// higher: startY = h - 1.1 * size - 5 dp, and the second lands at h - 5 dp.
		float separateHeight = textSize * 1.1f;
		int maskHeight = convertPixelByDensity(5);
		if (content.length > 1) {
			float startY = h - separateHeight - maskHeight;
			for (int i = 0; i < content.length; i++) {
				canvas.drawText(content[i], w / 2, startY + (separateHeight * i), paint);
			}
		} else {
			float y = h - maskHeight;
			canvas.drawText(content[0], w / 2, y, paint);
		}
		return bitmap;
		}
	}

	public static final int MIN = 60 * 1000;

	/**
	 * Only a folded forecast can unfold; the morph's finish step, tagged EFFECT_FORECAST_UNFOLD,
	 * fades the forecast in.
	 */
	private void extend() {
		if (mForecastDisplayState == FORECAST_FOLDED) {
			morphPanel(RUtils.convertTo3DSize(mContext, mBackPanelWidthInPixels),
					mMiddleBackgroundPanelUnfoldedHeight, 0, 0, FORECAST_AREA_MORPH_TIME);
			mMiddlePanelEffectType = EFFECT_FORECAST_UNFOLD;
		}
	}

	/**
	 * Locks the world and fades the list out; mBackCenterItemPanelEffectFinish morphs to the
	 * unfolded height and fades the four-row list back in.
	 */
	private void extendInBack() {
		if (mBackItemDisplayState == BACKITEM_FOLDED) {
			mWorld.lock();
			mBackCenterItemPanel.fade(0f, BACKITEM_AREA_FADE_TIME);
			mMiddlePanelEffectType = EFFECT_BACKITEM_FADE_OUT;
		}
	}

	/**
	 * Stops painting the forecast into the middle panel and shows the holder at full opacity in
	 * its place, then fades it out. The EFFECT_FORECAST_FADE_OUT step starts the folding morph.
	 */
	private void shrink() {
		if (mForecastDisplayState == FORECAST_UNFOLDED) {
			mShowForecast = false;
			mMiddleBackgroundPanel.setImageResource(PANEL_FACE_FRONT, null, null);
			mForecastHolder.setOpacity(1f);
			mForecastHolder.setVisibility(true);
			mForecastHolder.fade(0f, FORECAST_AREA_FADE_TIME);
			mMiddlePanelEffectType = EFFECT_FORECAST_FADE_OUT;
		}
	}

	/**
	 * Mirror of extendInBack: it fades the list out, and the chain ends in the fold step that
	 * sends the widget to the front.
	 */
	private void shrinkInBack() {
		if (mBackItemDisplayState == BACKITEM_UNFOLDED) {
			mWorld.lock();
			mBackCenterItemPanel.fade(0f, BACKITEM_AREA_FADE_TIME);
			mMiddlePanelEffectType = EFFECT_BACKITEM_FADE_OUT;
		}
	}

	// faceIndex 0 turns the widget to its back face, any other value turns it to the front
	private void showTwistEffect(final int faceIndex) {
		// Turning to the back redraws the list, enables back faces, shows the back holder, hides
		// the digit strips and runs a twist on a custom panel from switchToAnimationObject. When
		// it finishes, the element is restored and a folded forecast makes the back list unfold to
		// four rows.
		if (faceIndex == 0) {
			mWidget.lock();
			mBackCenterItemPanel.setImageResource(PANEL_FACE_FRONT, null, null);

			mTopBackgroundPanel.setBackFaceVisibility(true);
			mMiddleBackgroundPanel.setBackFaceVisibility(true);
			mBottomBackgroundPanel.setBackFaceVisibility(true);

			mBackMainHolder.setVisibility(true);
			mWidget.look(180, 0);
			final TFCustomPanel cusPanel = switchToAnimationObject(PANEL_FACE_FRONT, PANEL_FACE_BACK);

			mDigitsHolder.setVisibility(false);

			TFTwistEffect tw = new TFTwistEffect(cusPanel);
			TFEffect.TwistParam twParam = new TFEffect.TwistParam(1000, 900, 0, -180, new OvershootInterpolator());
			twParam.setParam(tw);
			cusPanel.lock();
			cusPanel.startBlender(tw);

			cusPanel.setEffectFinishListener(new TFWorld.OnEffectFinishListener() {

				@Override
				public void onEffectFinish(TFObject object) {
					switchToElementObject();
					mWidget.setVisibility(true);
					mWidget.unlock();
					if (mForecastDisplayState == FORECAST_FOLDED) {
						extendInBack();
					}
				}
			});

		} else {
			// A back list unfolded while the forecast is folded is folded first. Its chain ends by
			// calling showTwistEffect(1) again, which then takes the branch below and turns the
			// widget.
			if (mForecastDisplayState == FORECAST_FOLDED && mBackItemDisplayState == BACKITEM_UNFOLDED) {
				shrinkInBack();
			} else {
				mWidget.lock();
				mWidget.setVisibility(true);
				mWidget.look(0, 0);
				mDigitsHolder.setVisibility(true);
				final TFCustomPanel cusPanel = switchToAnimationObject(PANEL_FACE_BACK, PANEL_FACE_FRONT);

				TFTwistEffect tw = new TFTwistEffect(cusPanel);
				TFEffect.TwistParam twParam = new TFEffect.TwistParam(1000, 900, 0, -180, new OvershootInterpolator());
				twParam.setParam(tw);
				cusPanel.lock();
				cusPanel.startBlender(tw);

				cusPanel.setEffectFinishListener(new TFWorld.OnEffectFinishListener() {

					@Override
					public void onEffectFinish(TFObject object) {
						switchToElementObject();
						mTopBackgroundPanel.setBackFaceVisibility(false);
						mMiddleBackgroundPanel.setBackFaceVisibility(false);
						mBottomBackgroundPanel.setBackFaceVisibility(false);

						mBackMainHolder.setVisibility(false);
						mWidget.unlock();
					}
				});
			}

		}

	}

	/**
	 * For the four days after today in the widget's zone, builds a forecast bitmap into holder
	 * slot i from forecast entries 1 to 4. The bitmap is recycled when setImageResource returns
	 * true. The middle panel is then redrawn too.
	 */
	private void updateForecast() {
		if (mWeatherData != null) {

			Calendar c = getCalendarTimeZoneApplied();

			for (int i = 0; i < 4; i++) {

				c.add(Calendar.DATE, 1);
				Bitmap bmp = createForecastBitmap(c.get(Calendar.MONTH) + 1, c.get(Calendar.DAY_OF_MONTH),
						(String) android.text.format.DateFormat.format("E", c), mWeatherData.getForeCast(i + 1)
								.getWeather(), mWeatherData.getForeCast(i + 1).getTempHigh(),
						mWeatherData.getForeCast(i + 1).getTempLow());

				TFModel model = mForecastHolder.getModelInSlot(i);

				if (model.setImageResource(PANEL_FACE_FRONT, bmp)) {
					bmp.recycle();
				}
			}

			mMiddleBackgroundPanel.setImageResource(PANEL_FACE_FRONT, null, null);
		}
	}

	/**
	 * Height follows the forecast state. The background is always stretched from the folded strip.
	 * Forecast columns are drawn on the front face only while mShowForecast is set and data
	 * exists.
	 */
	private Bitmap createMiddlePanelBitmap(int face) {
		synchronized (Object.class) {
		final int currentHeight;

		if (mForecastDisplayState == FORECAST_FOLDED) {
			currentHeight = mMiddleBackPanelFoldedHeightInPixels;
		} else {
			currentHeight = mMiddleBackPanelUnfoldedHeightInPixels;
		}

		final int morphOffsetY = mBottomBackPanelHeightInPixels + currentHeight;

		// The source rectangle is used only for its size, which sets the bitmap's width and
		// height.
		Rect rectSrc = new Rect(0, mBackPanelHeightInPixels - morphOffsetY, mBackPanelWidthInPixels,
				mBackPanelHeightInPixels - morphOffsetY + currentHeight);
		// the background is always stretched from the folded strip
		Rect rectClip = new Rect(0, mBackPanelHeightInPixels
				- (mBottomBackPanelHeightInPixels + mMiddleBackPanelFoldedHeightInPixels), mBackPanelWidthInPixels,
				mBackPanelHeightInPixels - mBottomBackPanelHeightInPixels);

		Bitmap bmp = RUtils.decodeResource(mContext.getResources(), R.drawable.clock_bg_418x239);

		Bitmap newBmp = Bitmap.createBitmap(rectSrc.width(), rectSrc.height(), Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(newBmp);
		canvas.drawARGB(0, 255, 255, 255);

		if (bmp != null) {
			canvas.drawBitmap(bmp, rectClip, new Rect(0, 0, rectSrc.width(), rectSrc.height()), null);
			bmp.recycle();
		}

		if (face != PANEL_FACE_BACK && mShowForecast && mWeatherData != null) {
			Calendar c = getCalendarTimeZoneApplied();
			final int w = convertPixelByDensity(76);
			final int h = convertPixelByDensity(90);
			final int startY = convertPixelByDensity(6);
			final int sidePadding = convertPixelByDensity(20);
			ResourceCare rc = ResourceCare.getResourceCare(mContext);
			Paint paint = new Paint();
			paint.setAntiAlias(true);
			paint.setShadowLayer(0.5f, 1, 1, Color.BLACK);

			for (int i = 0; i < 4; i++) {
				c.add(Calendar.DATE, 1);

				// Columns are 96 dp apart and nudge left by half a pixel per column. At a scale of
				// 1, column 2 starts at 28 - 1 = 27 and left = 96 * 2 + 27 = 219.
				int startX = convertPixelByDensity(28) - convertPixelByDensity((int) (0.5f * i));
				int left = (w + sidePadding) * i + startX;
				int month = c.get(Calendar.MONTH) + 1;
				int date = c.get(Calendar.DAY_OF_MONTH);
				String day = (String) android.text.format.DateFormat.format("E", c);
				int weather = mWeatherData.getForeCast(i + 1).getWeather();
				int tempHigh = mWeatherData.getForeCast(i + 1).getTempHigh();
				int tempLow = mWeatherData.getForeCast(i + 1).getTempLow();

				Bitmap icon = RUtils.decodeResource(mResources, Weather.getForecastResourceId(Weather.getCode(weather)));

				if (icon != null) {
					Rect bounds1 = new Rect(0, 0, icon.getWidth(), icon.getHeight());
					Rect bounds2 = new Rect(left, convertPixelByDensity(10) + startY, left + w, startY + h
							- convertPixelByDensity(10));

					icon = RUtils.decodeResource(mResources, Weather.getForecastResourceId(Weather.getCode(weather)));

					if (icon != null) {
						canvas.drawBitmap(icon, bounds1, bounds2, null);
						icon.recycle();
					}
				}

				paint.setTextScaleX(1.0f);
				paint.setColor(rc.getColor(R.color.clock_text_color));
				paint.setTextSize(rc.getDimensionF(R.dimen.clock_forecast_date_font_size));
				paint.setTextAlign(Align.CENTER);

				// Day names are cut to two letters, so "Mon" becomes "Mo", giving a label such as
				// "3/7 Mo".
				if (day.length() > 2) {
					day = day.substring(0, 2);
				}

				String date_ = String.format("%d/%d " + day, month, date);
				canvas.drawText(date_, left + w / 2, convertPixelByDensity(18) + startY, paint);

				int m = convertPixelByDensity(3);
				paint.setTextScaleX(0.8f);
				paint.setTextSize(rc.getDimensionF(R.dimen.clock_forecast_temperature_font_size));
				paint.setTextAlign(Align.RIGHT);
				paint.setColor(rc.getColor(R.color.clock_text_temperature_low_color));

				// The low temperature is right-aligned just left of centre, the slash centred and
				// the high left-aligned just right, each converted when Celsius is chosen.
				int low = mTempUnit == FAHRENHEIT ? tempLow : convertFahrenheitToCelsius(tempLow);
				String lowStr = String.format("%d" + getTempUnitString(mTempUnit), low);
				canvas.drawText(lowStr, left + w / 2 - m, startY + h, paint);
				paint.setTextAlign(Align.CENTER);
				paint.setColor(rc.getColor(R.color.clock_text_color));
				canvas.drawText("/", left + w / 2, startY + h, paint);
				paint.setTextAlign(Align.LEFT);
				paint.setColor(rc.getColor(R.color.clock_text_temperature_high_color));
				int high = mTempUnit == FAHRENHEIT ? tempHigh : convertFahrenheitToCelsius(tempHigh);
				String highStr = String.format("%d" + getTempUnitString(mTempUnit), high);
				canvas.drawText(highStr, left + w / 2 + m, startY + h, paint);
			}
		}

		return newBmp;
		}
	}

	/**
	 * After a digit strip is released, Timer_Tick runs 1.5 s later to re-read the time and roll
	 * every strip back to it.
	 */
	@Override
	public boolean onTouchEvent(MotionEvent event, TFObject object) {

		super.onTouchEvent(event, object);

		if (object instanceof DigitHolder) {
			if (event.getAction() == MotionEvent.ACTION_UP) {
				mHandler.postDelayed(Timer_Tick, 1500);
			}
			return true;
		} else {
			return false;
		}
	}

	private Handler mHandler = new Handler(Looper.getMainLooper());

	/**
	 * Four 76 by 90 dp panels spaced 96 dp apart around the centre, at -144, -48, 48 and 144 dp.
	 * The holder starts transparent with the forecast folded.
	 */
	private TFPlaceHolder createForecastHolder() {
		TFPlaceHolder holder = new TFPlaceHolder(true);
		holder.mDescription = "weather forecast holder";

		for (int i = 0; i < 4; i++) {
			TFPanel p = new TFPanel(holder, RUtils.convertTo3DSize(mContext, convertPixelByDensity(76)),
					RUtils.convertTo3DSize(mContext, convertPixelByDensity(90)));
			p.locate(0,
					RUtils.convertTo3DSize(mContext, convertPixelByDensity((int) (i * (76 + 20) - (76 + 20) * 1.5f))),
					true);
			p.setBackFaceVisibility(false);
			p.setTouchable(false);
		}
		holder.setOpacity(0f);
		mForecastDisplayState = FORECAST_FOLDED;
		return holder;
	}

	/**
	 * Draws one forecast column with the same layout as a column of createMiddlePanelBitmap, for
	 * the holder slot used while fading.
	 */
	private Bitmap createForecastBitmap(int month, int date, String day, int weather, int tempHigh, int tempLow) {
		synchronized (Object.class) {
		final int w = convertPixelByDensity(76);
		final int h = convertPixelByDensity(90);

		Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmap);
		canvas.drawARGB(0, 255, 255, 255);
		ResourceCare rc = ResourceCare.getResourceCare(mContext);
		Paint paint = new Paint();
		paint.setAntiAlias(true);
		paint.setShadowLayer(0.5f, 1, 1, Color.BLACK);
		Bitmap bmp = RUtils.decodeResource(mResources, Weather.getForecastResourceId(Weather.getCode(weather)));

		if (bmp != null) {
			Rect bounds1 = new Rect(0, 0, bmp.getWidth(), bmp.getHeight());
			Rect bounds2 = new Rect(0, convertPixelByDensity(10), w, h - convertPixelByDensity(10));

			bmp = RUtils.decodeResource(mResources, Weather.getForecastResourceId(Weather.getCode(weather)));

			if (bmp != null) {
				canvas.drawBitmap(bmp, bounds1, bounds2, null);
				bmp.recycle();
			}
		}

		paint.setColor(rc.getColor(R.color.clock_text_color));
		paint.setTextSize(rc.getDimensionF(R.dimen.clock_forecast_date_font_size));
		paint.setTextAlign(Align.CENTER);

		if (day.length() > 2) {
			day = day.substring(0, 2);
		}

		String date_ = String.format("%d/%d " + day, month, date);
		canvas.drawText(date_, w / 2, convertPixelByDensity(18), paint);

		int m = convertPixelByDensity(3);
		paint.setTextScaleX(0.8f);
		paint.setTextSize(rc.getDimensionF(R.dimen.clock_forecast_temperature_font_size));
		paint.setTextAlign(Align.RIGHT);
		paint.setColor(rc.getColor(R.color.clock_text_temperature_low_color));

		int low = mTempUnit == FAHRENHEIT ? tempLow : convertFahrenheitToCelsius(tempLow);
		String lowStr = String.format("%d" + getTempUnitString(mTempUnit), low);
		canvas.drawText(lowStr, w / 2 - m, h, paint);
		paint.setTextAlign(Align.CENTER);
		paint.setColor(rc.getColor(R.color.clock_text_color));
		canvas.drawText("/", w / 2, h, paint);
		paint.setTextAlign(Align.LEFT);
		paint.setColor(rc.getColor(R.color.clock_text_temperature_high_color));
		int high = mTempUnit == FAHRENHEIT ? tempHigh : convertFahrenheitToCelsius(tempHigh);
		String highStr = String.format("%d" + getTempUnitString(mTempUnit), high);
		canvas.drawText(highStr, w / 2 + m, h, paint);

		return bitmap;
		}
	}

	/**
	 * Re-reads the time, rolls the digits, and redraws the front text when AM/PM flips or the day
	 * of the month changes.
	 */
	private Runnable Timer_Tick = new Runnable() {

		@Override
		public void run() {

			getCurrentTime();
			updateClock();

			if (mAmPmChanged) {
				mAmPmChanged = false;
				updateTextPanel();
			}

			if (isDateChanged()) {
				updateTextPanel();
			}
		}
	};

	/**
	 * 12-hour mode maps 0 to 12 and 13..23 to 1..11, while 12 stays 12. For 15:07: value 3, so
	 * hour tens 0 and ones 3, minute tens 0 and ones 7.
	 */
	private void updateClock() {
		int value = 0;

		if (mTwentyFourHourMode) {
			value = mHour;
		} else {
			if (mHour > 12) {
				value = mHour % 12;
			} else if (mHour == 0) {
				value = 12;
			} else {
				value = mHour;
			}
		}
		mHourTens.setHeadItemIndex(value / 10, 1000);
		mHourOnes.setHeadItemIndex(value % 10, 1000);
		mMinuteTens.setHeadItemIndex(mMinute / 10, 1000);
		mMinuteOnes.setHeadItemIndex(mMinute % 10, 1000);
	}

	public void refreshBackItemPanel() {
		if (mBackCenterItemPanel != null)
			mBackCenterItemPanel.setImageResource(PANEL_FACE_FRONT, null, null);
	}

	/**
	 * Starts the weather service, then opens the weather app with this widget's id and city. The
	 * zone is passed only when it is an id, not a signed offset. An installed app below
	 * NEW_REGINA_VERSION still starts, after a toast; a missing app only gets a toast.
	 */
	private void startWeatherApp() {

		((ReginaLauncher) mContext).startWeatherService();

		final ComponentName compName = new ComponentName("com.prinedex.regina.apps.weather",
				"com.prinedex.regina.apps.weather.WeatherApp");
		final Intent i = new Intent(Intent.ACTION_MAIN);
		i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
		i.setComponent(compName);
		i.putExtra("widgetId", getElementId());

		if (mCityName != null) {
			i.putExtra("cityName", mCityName);
		}

		if (mCityCode != null) {
			i.putExtra("cityCode", mCityCode);
		}

		// Signed offsets such as "+05:30" are not passed; only zone ids and "Default" are sent as
		// gmtValue.
		if (mGmt != null && mGmt.length() > 1) {
			String sign = mGmt.substring(0, 1);

			if (!sign.equals("+") && !sign.equals("-")) {
				i.putExtra("gmtValue", mGmt);
			}
		}

		List<ResolveInfo> apps = mContext.getPackageManager().queryIntentActivities(
				new Intent().setComponent(compName), 0);

		// queryIntentActivities finds no activity when the weather app is absent.
		if (apps.size() > 0) {
			if (getCurrentVersion(mContext, compName.getPackageName()) < NEW_REGINA_VERSION) {
				String msg = ResourceCare.getResourceCare(mContext).getString(
						R.string.clock_widget_request_weather_app_update_text);
				RUtils.showToast(mContext, msg);
			}
			((ReginaLauncher) mContext).startActivity(i);
		} else {
			String msg = mResources.getString(R.string.weather_app_not_found);
			RUtils.showToast(mContext, msg);
		}
	}

	/**
	 * Returns -1 when the package is not installed, which every version check here treats as too
	 * old.
	 */
	public int getCurrentVersion(Context context, String packageName) {
		int version = -1;
		try {
			version = context.getPackageManager().getPackageInfo(packageName, 0).versionCode;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		return version;
	}

	/**
	 * Requests fresh data only when a period is set, weather has loaded once, the data is older
	 * than period plus spare, a city is known and a network is up. With a one-hour period and data
	 * from 10:00, a request goes out after 11:10. The clock is then resynchronized on the UI
	 * thread.
	 */
	@Override
	protected void onResume() {
		RLog.d(TAG, "in clock - onResume", LOG_FLAG);

		final Date current = new Date(System.currentTimeMillis());
		long currentTime = current.getTime();

		final ReginaLauncher launcher = (ReginaLauncher) mContext;
		// Sum of the stored period and the grace time.
		long updatePeriod = launcher.getWeatherUpdatePeriod() + UPDATE_PERIOD_SPARE;

		// A period of 0 (Never) sends no request.
		if (launcher.getWeatherUpdatePeriod() != 0 && mLastUpdateTime != -1 && (mLastUpdateTime + updatePeriod) < currentTime) {
			if (mContext != null && mCityCode != null && isConnected()) {
				WeatherDBManager.sendRequest(mContext, mCityCode);
			}
		}

		((Activity) mContext).runOnUiThread(Timer_Tick);
	}

	@Override
	protected void onPause() {
		RLog.d(TAG, "in clock - onPause", LOG_FLAG);
	}

	/**
	 * True when this widget's workspace is the one currently shown.
	 */
	private boolean isInScreen() {
		int parentIndex = getWorkspaceUID();
		int currentWsIndex = ((ReginaLauncher) mContext).getElementLocator().getCurrentWorkspaceUID();

		return parentIndex == currentWsIndex;
	}

	/**
	 * Keeps the text before the first comma, so "Paris, France" becomes "Paris"; a comma in the
	 * first position keeps the whole string.
	 */
	private String getOnlyCityName(String fullCityName) {
		int endOfCityName = fullCityName.indexOf(",");

		if (endOfCityName > 0 && endOfCityName < fullCityName.length()) {
			return fullCityName.substring(0, endOfCityName);
		}

		return fullCityName;
	}

	/**
	 * Registered on the application context with mIntentFilter. Every branch checks the city code
	 * or widget id, so broadcasts for other clock widgets are ignored.
	 */
	private final BroadcastReceiver mIntentReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();

			// Counts the minute locally when not paused. 23:59 becomes 24:00, which wraps to 0:00
			// and reloads the date. Timer_Tick then re-reads the real time anyway.
			if (action.equals(Intent.ACTION_TIME_TICK)) {

				if (!isPaused()) {
					mMinute++;

					RLog.d(TAG, "ACTION_TIME_TICK!! - mHour : mMinute = " + mHour + " : " + mMinute, LOG_FLAG);

					if (mMinute == 60) {
						mMinute = 0;
						mHour++;

						if (mHour == 24) {
							mHour = 0;
							getCurrentDate();
							updateTextPanel();
						}
					}

					((Activity) mContext).runOnUiThread(Timer_Tick);
				}

			} else if (action.equals("com.prinedex.regina.weatherserver.WEATHERDATA_PULL")) {

				if (mContext != null && mCityCode != null) {
					WeatherDBManager.sendRequest(mContext, mCityCode);
				}

			} else if (action.equals("com.prinedex.regina.weatherserver.WEATHERDATA_CHANGED")) {
				final String cityCode = intent.getStringExtra("cityCode");

				// City codes are compared ignoring case. A changed city ends any manual refresh,
				// and the update runs now on the visible workspace or waits otherwise.
				if (cityCode != null && cityCode.equalsIgnoreCase(mCityCode)) {
					if (mIsRefreshing) {
						mIsRefreshing = false;
					}

					if (isInScreen()) {
						updateWeather(mCityCode);
						RLog.d(TAG, "update!!", LOG_FLAG);
					} else {
						postUpdateWeather();
						RLog.d(TAG, "pending - update!!", LOG_FLAG);
					}
				}
			} else if (action.equals("com.prinedex.regina.weatherserver.WEATHERDATA_EXIST")) {
				final String cityCode = intent.getStringExtra("cityCode");

				if (cityCode != null && cityCode.equalsIgnoreCase(mCityCode)) {
					if (isInScreen()) {
						updateWeather(mCityCode);
						RLog.d(TAG, "update!!", LOG_FLAG);
					} else {
						postUpdateWeather();
						RLog.d(TAG, "pending - update!!", LOG_FLAG);
					}
				}

			} else if (action.equals("com.prinedex.regina.apps.weather.CITY_CHANGED")) {
				// Only the widget whose id is in the broadcast reacts, and only for a non-empty
				// code once the service starts. It shows the loading text, drops the old city's
				// request, takes the new name, code and offset, saves them when all three are
				// present and requests data.
				final long widgetId = intent.getLongExtra("widgetId", -1);

				if (widgetId == getElementId()) {
					final String cityCode = intent.getStringExtra("cityCode");

					if (cityCode != null && cityCode.equalsIgnoreCase("") == false) {
						ReginaLauncher launcher = (ReginaLauncher) mContext;

						if (launcher.startWeatherService()) {
							mTextString = ResourceCare.getResourceCare(mContext).getString(
									R.string.clock_widget_loading_text);
							mFrontItemPanel.setImageResource(PANEL_FACE_FRONT, null, null);

							if (mContext != null && mCityCode != null) {
								WeatherDBManager.sendRequestRemove(mContext, mCityCode);
							}

							String cityName = intent.getStringExtra("cityName");
							String code = intent.getStringExtra("cityCode");
							String gmtValue = intent.getStringExtra("gmtValue");
							RLog.d(TAG, "received from weatherApp - name : " + cityName + ", code : " + code + ", gmt : "
									+ gmtValue, LOG_FLAG);
							mCityCode = code;
							mCityName = cityName;
							mGmt = gmtValue;

							if (code != null && cityName != null && gmtValue != null) {
								saveCityDatas(cityName, code, gmtValue);
							}

							WeatherDBManager.sendRequest(mContext, cityCode);
							getCurrentDate();
							((Activity) mContext).runOnUiThread(Timer_Tick);
						}
					}
				}
			} else if (action.equals("com.prinedex.regina.weatherserver.WEATHERDATA_ERROR")) {
				String cityCode = intent.getStringExtra("cityCode");

				if (cityCode != null && cityCode.equalsIgnoreCase(mCityCode)) {
					String message = intent.getStringExtra("errorMsg");

					// An invalid region clears the offset, the data and the icon, restarts the
					// clock in local time and removes this widget's stored data.
					if ("Invalid Region Code".equals(message)) {
						String errorText = ResourceCare.getResourceCare(mContext).getString(
								R.string.clock_widget_error_region_code);
						RUtils.showToast(mContext, errorText, Toast.LENGTH_LONG);
						mTextString = null;
						mFrontItemPanel.setImageResource(PANEL_FACE_FRONT, null, null);
						mGmt = null;
						mWeatherData = null;
						mCurrentWeather = -1;
						mWeatherPanel.setVisibility(false);
						((Activity) mContext).runOnUiThread(Timer_Tick);
						removeCityData();
					} else if ("Network is unavailable".equals(message)) {
						String errorText = ResourceCare.getResourceCare(mContext).getString(
								R.string.clock_widget_error_network);
						RUtils.showToast(mContext, errorText, Toast.LENGTH_LONG);
						mTextString = null;
						mFrontItemPanel.setImageResource(PANEL_FACE_FRONT, null, null);
						mCurrentWeather = -1;
						mWeatherPanel.setVisibility(false);
						mIsRequestFailByNetwork = true;
						shrink();
						((Activity) mContext).runOnUiThread(Timer_Tick);
					} else if ("Failed to get weather data".equals(message)) {

					}
				}
			} else if (action.equals(ConnectivityManager.CONNECTIVITY_ACTION)) {
				// Retries only after a recorded network failure, once a network is available
				// again.
				if (mIsRequestFailByNetwork && isConnected()) {
					mIsRequestFailByNetwork = false;
					WeatherDBManager.sendRequest(mContext, mCityCode);
				}
				RLog.d(TAG, "connectivity changed!!!", LOG_FLAG);
			}
		}
	};

	/**
	 * Writes only the non-null values, then commits once.
	 */
	private void saveCityDatas(String cityName, String cityCode, String gmtValue) {

		if (cityName != null) {
			((ReginaLauncher) mContext).getReginaPref().setClockWidgetCityName(String.valueOf(getElementId()), cityName);
		}
		if (cityCode != null) {
			((ReginaLauncher) mContext).getReginaPref().setClockWidgetCityCode(String.valueOf(getElementId()), cityCode);
		}

		if (gmtValue != null) {
			((ReginaLauncher) mContext).getReginaPref().setClockWidgetGmt(String.valueOf(getElementId()), gmtValue);
		}
		((ReginaLauncher) mContext).getReginaPref().commitPref();
	}

	/**
	 * Removes name, code and offset for this element id and commits.
	 */
	private void removeCityDatas() {
		((ReginaLauncher) mContext).getReginaPref().removeClockWidgetCityName(String.valueOf(getElementId()));
		((ReginaLauncher) mContext).getReginaPref().removeClockWidgetCityCode(String.valueOf(getElementId()));
		((ReginaLauncher) mContext).getReginaPref().removeClockWidgetGmt(String.valueOf(getElementId()));
		((ReginaLauncher) mContext).getReginaPref().commitPref();
	}

	private void removeCityData() {
		((ReginaLauncher) mContext).getReginaPref().removeClockWidgetData(String.valueOf(getElementId()));
		((ReginaLauncher) mContext).getReginaPref().commitPref();
	}

	public void saveTempUnit() {
		if (mTempUnit == FAHRENHEIT || mTempUnit == CELCIUS) {
			((ReginaLauncher) mContext).getReginaPref()
					.setClockWidgetTempUnit(String.valueOf(getElementId()), mTempUnit);
			((ReginaLauncher) mContext).getReginaPref().commitPref();
		}
	}

	public void removeTempUnit() {
		((ReginaLauncher) mContext).getReginaPref().removeClockWidgetTempUnit(String.valueOf(getElementId()));
		((ReginaLauncher) mContext).getReginaPref().commitPref();
	}

	public void saveHourMode() {
		((ReginaLauncher) mContext).getReginaPref().setClockWidgetHourMode(String.valueOf(getElementId()),
				mTwentyFourHourMode);
		((ReginaLauncher) mContext).getReginaPref().commitPref();
	}

	public void removeHourMode() {
		((ReginaLauncher) mContext).getReginaPref().removeClockWidgetHourMode(String.valueOf(getElementId()));
		((ReginaLauncher) mContext).getReginaPref().commitPref();
	}

	/**
	 * A real change redraws the back list, runs Timer_Tick directly to roll the digits to the new
	 * mode, redraws the front text and saves the mode.
	 */
	public void setHourMode(boolean hourMode) {
		if (hourMode != mTwentyFourHourMode) {
			mTwentyFourHourMode = hourMode;
			refreshBackItemPanel();
			Timer_Tick.run();
			updateTextPanel();
			saveHourMode();
		}
	}

	public boolean getHourMode() {
		return mTwentyFourHourMode;
	}

	private void registerReceiver() {
		if (!mIsReceiverRegisterd) {
			mContext.getApplicationContext().registerReceiver(mIntentReceiver, mIntentFilter);
			mIsReceiverRegisterd = true;
		}
	}

	/**
	 * The flag is cleared in finally, so even an unregister that throws leaves the widget marked
	 * unregistered.
	 */
	private void unRegisterReceiver() {
		if (mIsReceiverRegisterd) {
			try {
				mContext.getApplicationContext().unregisterReceiver(mIntentReceiver);
			} catch (IllegalArgumentException e) {
				e.printStackTrace();
			} finally {
				mIsReceiverRegisterd = false;
			}
		}
	}

	public void digitHolderBanChiselFringe(boolean ban) {
		mDigitsHolder.banChiselFringe(ban);
	}

	/**
	 * True when either the mobile or the Wi-Fi network reports connected.
	 */
	private boolean isConnected() {
		ConnectivityManager cm = (ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo mobile = cm.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
		NetworkInfo wifi = cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
		return ((mobile != null && mobile.isConnected()) || (wifi != null && wifi.isConnected()));
	}

	@Override
	public Bitmap getSnapShot() {
		// Takes the same lock as the bitmap builders, so a snapshot never overlaps a panel redraw.
		synchronized (Object.class) {
			return super.getSnapShot();
		}
	}

	@Override
	public Bitmap getSnapShot(int faceIndex) {
		synchronized (Object.class) {
			return super.getSnapShot(faceIndex);
		}
	}

	/**
	 * Walks a holder's slots, skipping hidden or fully transparent objects. It recurses into
	 * nested holders, flipping the face inside mBackMainHolder, and draws a DigitHolder's head
	 * model. Other models have their current face image drawn at the matching 2D rectangle.
	 */
	@Override
	protected void getSnapShot(int face, TFHolder holder, Canvas canvas, MatrixStack matrixStack) {
		synchronized (Object.class) {
		TFObject object = null;
		final int itemCount = holder.getSlotCount();
		for (int idx = 0; idx < itemCount; idx++) {
			object = holder.getObjectInSlot(idx);

			// it is not visible object.
			if (object.isVisible() == false || object.getOpacity() == 0) {
				continue;
			}

			matrixStack.glPushMatrix();
			// On the back face the x offset is mirrored, because the widget is seen from behind.
			matrixStack.glTranslatef((face == WIDGET_FACE_FRONT ? 1 : -1) * object.getLocation(0),
					object.getLocation(1), object.getLocation(2));

			// it is a physical holder .
			if (object instanceof TFHolder && !(object instanceof DigitHolder)) {

				if (object.isVisible()) {
					// The back holder's content faces the other way, so its children are drawn
					// with the opposite face.
					if (object.equals(mBackMainHolder)) {
						face = (face == WIDGET_FACE_FRONT ? WIDGET_FACE_BACK : WIDGET_FACE_FRONT);
					}
					getSnapShot(face, (TFHolder) object, canvas, matrixStack);
				}
			} else {

				TFModel model = null;

				if (object instanceof DigitHolder) {
					model = ((DigitHolder) object).getHeadModel();
				} else {
					model = (TFModel) object;
				}

				int faceIndex = face;

				// A negative face uses the model's touched face, or 0 when none is recorded.
				if (faceIndex < 0) {
					faceIndex = model.getTouchedFace() >= 0 ? model.getTouchedFace() : 0;
				}

				float[] m = new float[16];
				float[] loc = new float[3];

				matrixStack.getMatrix(m, 0);
				System.arraycopy(m, 12, loc, 0, 3);

				int width2D = (int) (model.getWidth() * RUtils.getScreenWidthAvailable(mContext));
				int height2D = (int) (model.getHeight() * RUtils.getScreenWidthAvailable(mContext));

				Bitmap modelBitmap = model.getFaceImage(faceIndex);

				Bitmap newBmp = null;

				if (modelBitmap != null) {
					newBmp = Bitmap.createBitmap(modelBitmap);
				}

				if (newBmp != null) {
					int newWidth = newBmp.getWidth();
					int newHeigth = newBmp.getHeight();
					// Maps the matrix position to widget pixels. With x 0.1, screen width 720,
					// widget width 418 and a model 84 pixels wide: left = 72 + 209 - 42 = 239.
					int left = (int) (RUtils.getScreenWidthAvailable(mContext) * loc[0] + (mWidth / 2f) - (width2D / 2f));
					int top = (int) (-RUtils.getScreenWidthAvailable(mContext) * loc[1] + (mHeight / 2f) - (height2D / 2f));
					Rect rectBitmap = new Rect(0, 0, newWidth, newHeigth);
					Rect rectFinal = new Rect(left, top, left + width2D, top + height2D);
					canvas.drawBitmap(newBmp, rectBitmap, rectFinal, null);
				}
			}

			matrixStack.glPopMatrix();
		}
		}
	}
}
