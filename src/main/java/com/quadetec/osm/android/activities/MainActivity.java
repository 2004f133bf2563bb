/*
 * Hosts the app's main screen: a ViewPager of dashboard, plot, setting and console pages under a
 * three-tab bar, plus a broadcast receiver that turns control requests from other screens into
 * calls on the dashboard fragment. onCreate seeds default preferences, then initView builds the
 * pages, wires the tabs and registers the receiver, which onDestroy unregisters. The dashboard
 * fragment created in initView is the target of every receiver action and every public getter, so
 * those calls need onCreate to have run first. Two static helpers create the app's folders on
 * external storage.
 */
package com.quadetec.osm.android.activities;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.quadetec.osm.android.R;
import com.quadetec.osm.android.adapters.PagerAdapter;
import com.quadetec.osm.android.bt.LeService;
import com.quadetec.osm.android.constants.Configuration;
import com.quadetec.osm.android.constants.Constant;
import com.quadetec.osm.android.fragments.ConsoleFragment;
import com.quadetec.osm.android.fragments.DashboardFragment;
import com.quadetec.osm.android.fragments.PlotFragment;
import com.quadetec.osm.android.fragments.SettingFragment;

import java.io.File;
import java.util.ArrayList;

/**
 * Acts as the click listener for the three tab layouts; see onClick.
 */
public class MainActivity extends AppCompatActivity implements View.OnClickListener {
	private static final String TAG = MainActivity.class.getSimpleName();
	private static final boolean DBG = true;

	/**
	 * Page positions in the adapter, matching the order fragments are added in initView; the
	 * console fragment sits at position 3 with no constant, and PAGE_IDX_CNT also serves as the
	 * offscreen page limit.
	 */
	public static final int PAGE_IDX_DASHBOARD = 0;
	public static final int PAGE_IDX_PLOT = 1;
	public static final int PAGE_IDX_SETTING = 2;
	public static final int PAGE_IDX_CNT = 3;

	private Context mContext;
	private Resources mRes;

	/**
	 * Created once in initView and kept for the activity's life; the receiver and the public
	 * getters all delegate to it. It is already set when the first broadcast can arrive, because
	 * the receiver is registered after it is assigned.
	 */
	private DashboardFragment mDashboardInstance;
	private PlotFragment mPlotFragment;
	private SettingFragment mSettingFragment;

	private LinearLayout llDashboard;
	private LinearLayout llPlot;
	private LinearLayout llSetting;

	private ImageView ivSetting;
	private TextView tvSetting;

	private ImageView ivPlot;
	private TextView tvPlot;

	private ImageView ivDashBoard;
	private TextView tvDashBoard;

	private ViewPager mPager;

	private SharedPreferences mGlobalPrefs;

	/**
	 * Runs for each action listed in getIntentFilter. Control requests call a dashboard setter and
	 * show send_success (or identifying) when it returns true and send_fail otherwise. The two
	 * notice actions open a dialog activity, and only when that dialog's sOpen flag is clear.
	 */
	private BroadcastReceiver mReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (action.equals(Constant.ACTION_DEVICE_CONTROL_SEND)) {
				// KEY_CTRL_TYPE must be present, since a switch on a null String throws
				// NullPointerException; unknown types fall to default and do nothing.
				String ctrlType = intent.getStringExtra(Constant.KEY_CTRL_TYPE);
				switch (ctrlType) {
				case Constant.KEY_POWER_MODE:
					// Example: PowerOptionActivity sends KEY_CTRL_TYPE = KEY_POWER_MODE with its
					// spinner choice, which lands here; if the extra is missing, POWER_MODE_NON is
					// passed instead.
					int powerMode = intent.getIntExtra(Constant.KEY_POWER_MODE, LeService.POWER_MODE_NON);
					if (mDashboardInstance.setPowerMode(powerMode)) {
						Toast.makeText(mContext, mRes.getString(R.string.send_success), Toast.LENGTH_SHORT).show();
					} else {
						Toast.makeText(mContext, mRes.getString(R.string.send_fail), Toast.LENGTH_SHORT).show();
					}
					break;
				case Constant.KEY_IDENTIFY:
					int identify = intent.getIntExtra(Constant.KEY_IDENTIFY, LeService.IDENTIFY_START);
					if (mDashboardInstance.setIdentify(identify)) {
						Toast.makeText(mContext, mRes.getString(R.string.identifying), Toast.LENGTH_SHORT).show();
					} else {
						Toast.makeText(mContext, mRes.getString(R.string.send_fail), Toast.LENGTH_SHORT).show();
					}
					break;
				default:
					break;
				}
			} else if (action.equals(Constant.ACTION_DATA_CONTROL_SEND)) {
				String ctrlType = intent.getStringExtra(Constant.KEY_CTRL_TYPE);
				switch (ctrlType) {
				case Constant.KEY_DEVICE:
					// Missing extras fall back to ODR_50 and BAUD_RATE_115200, so a partial
					// request still sends both values.
					int odr = intent.getIntExtra(Constant.KEY_ODR, LeService.ODR_50);
					int baudRate = intent.getIntExtra(Constant.KEY_BAUD_RATE, LeService.BAUD_RATE_115200);
					if (mDashboardInstance.setOdrAndBaudRate(odr, baudRate)) {
						Toast.makeText(mContext, mRes.getString(R.string.send_success), Toast.LENGTH_SHORT).show();
					} else {
						Toast.makeText(mContext, mRes.getString(R.string.send_fail), Toast.LENGTH_SHORT).show();
					}
					break;
				case Constant.KEY_ALGORITHM:
					int sensoring = intent.getIntExtra(Constant.KEY_SENSORING, LeService.SENSORING_MODE_IMU);
					int direction = intent.getIntExtra(Constant.KEY_DIRECTION, LeService.DIRECTION_Y_HEADING);
					// The bytes under the literal key "mag_field" are null when the sender omits
					// them and are passed on as they are.
					byte[] magField = intent.getByteArrayExtra("mag_field");
					if (mDashboardInstance.setSensoringAndDirection(sensoring, direction, magField)) {
						Toast.makeText(mContext, mRes.getString(R.string.send_success), Toast.LENGTH_SHORT).show();
					} else {
						Toast.makeText(mContext, mRes.getString(R.string.send_fail), Toast.LENGTH_SHORT).show();
					}
					break;
				default:
					break;
				}
			} else if (action.equals(Constant.ACTION_ACCURACY_LOW)) {
				// The flag is set before startActivity so a second broadcast arriving while it is
				// set does not stack another copy; nothing in this class clears it.
				if (!LowAccuracyActivity.sOpen) {
					LowAccuracyActivity.sOpen = true;
					Intent laIntent = new Intent(MainActivity.this, LowAccuracyActivity.class);
					MainActivity.this.startActivity(laIntent);
				}
			} else if (action.equals(Constant.ACTION_REQUEST_CALIBRATION)) {
				if (mDashboardInstance.startCalibration()) {
					Toast.makeText(mContext, mRes.getString(R.string.send_success), Toast.LENGTH_SHORT).show();
				} else {
					Toast.makeText(mContext, mRes.getString(R.string.send_fail), Toast.LENGTH_SHORT).show();
				}
			} else if (action.equals(Constant.ACTION_CALIBRATION_DONW)) {
				// Same guard as above for the calibration-done dialog, using
				// CalDoneActivity.sOpen.
				if (!CalDoneActivity.sOpen) {
					CalDoneActivity.sOpen = true;
					Intent calDoneIntent = new Intent(MainActivity.this, CalDoneActivity.class);
					MainActivity.this.startActivity(calDoneIntent);
				}
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);
		mContext = this.getApplicationContext();
		mRes = this.getResources();
		// Defaults are written before initView creates the fragments and registers the receiver.
		initPrefs();
		initView();
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onDestroy() {
		if (DBG) Log.i(TAG, "onDestroy()");
		super.onDestroy();

		// Pairs with the registration at the end of initView, so the receiver lives exactly as
		// long as the activity.
		unregisterReceiver(mReceiver);
	}

	@Override
	public void onClick(View v) {
		// Tab taps only move the pager; the highlight then changes through onPageSelected, the
		// same path a swipe takes.
		switch (v.getId()) {
		case R.id.linearLayout_dashboard:
			mPager.setCurrentItem(PAGE_IDX_DASHBOARD);
			break;
		case R.id.linearLayout_plot:
			mPager.setCurrentItem(PAGE_IDX_PLOT);
			break;
		case R.id.linearLayout_setting:
			mPager.setCurrentItem(PAGE_IDX_SETTING);
			break;
		default:
			break;
		}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions,
			int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
	}

	/**
	 * Writes true for each of the five flags only when its key is absent, so values the user has
	 * changed survive later launches; ReconnectionActivity reads the auto-reconnection flag with
	 * the same default of true.
	 */
	private void initPrefs() {
		mGlobalPrefs = this.getSharedPreferences(Constant.PREFS_NAME_GLOBAL,
				Context.MODE_PRIVATE);
		if (!mGlobalPrefs.contains(Constant.PREFS_KEY_FILTER_SENSORS)) {
			mGlobalPrefs.edit().putBoolean(Constant.PREFS_KEY_FILTER_SENSORS,
					true).apply();
		}
		if (!mGlobalPrefs.contains(Constant.PREFS_KEY_FILTER_QUATERNIONS)) {
			mGlobalPrefs.edit().putBoolean(Constant.PREFS_KEY_FILTER_QUATERNIONS,
					true).apply();
		}
		if (!mGlobalPrefs.contains(Constant.PREFS_KEY_FILTER_EULER_ANGLES)) {
			mGlobalPrefs.edit().putBoolean(Constant.PREFS_KEY_FILTER_EULER_ANGLES,
					true).apply();
		}
		if (!mGlobalPrefs.contains(Constant.PREFS_KEY_DISPLAY_EULER_ANGLES)) {
			mGlobalPrefs.edit().putBoolean(Constant.PREFS_KEY_DISPLAY_EULER_ANGLES,
					true).apply();
		}
		if (!mGlobalPrefs.contains(Constant.PREFS_KEY_AUTO_RECONNECTION)) {
			mGlobalPrefs.edit().putBoolean(Constant.PREFS_KEY_AUTO_RECONNECTION,
					true).apply();
		}
	}

	private void initView() {
		getSupportActionBar().hide();
		llDashboard = findViewById(R.id.linearLayout_dashboard);
		llDashboard.setOnClickListener(this);

		llPlot = findViewById(R.id.linearLayout_plot);
		llPlot.setOnClickListener(this);

		llSetting = findViewById(R.id.linearLayout_setting);
		llSetting.setOnClickListener(this);

		tvDashBoard = findViewById(R.id.textView_dashboard);
		ivDashBoard = findViewById(R.id.imageView_dashboard);

		tvSetting = findViewById(R.id.textView_setting);
		ivSetting = findViewById(R.id.imageView_setting);

		tvPlot = findViewById(R.id.textView_plot);
		ivPlot = findViewById(R.id.imageView_plot);

		// Insertion order defines page positions and must match the PAGE_IDX_ constants.
		ArrayList<Fragment> fragments = new ArrayList<Fragment>();
		mDashboardInstance = DashboardFragment.newInstance();
		fragments.add(mDashboardInstance);

		mPlotFragment = PlotFragment.newInstance();
		fragments.add(mPlotFragment);

		mSettingFragment = SettingFragment.newInstance();
		fragments.add(mSettingFragment);

		// The console has no tab: it follows the setting page and is reached by swiping.
		fragments.add(ConsoleFragment.newInstance());

		mPager = findViewById(R.id.viewPager);
		mPager.setAdapter(new PagerAdapter(getSupportFragmentManager(), fragments));
		// A limit of 3 keeps every page alive, so moving to another page does not rebuild the
		// dashboard the receiver talks to.
		mPager.setOffscreenPageLimit(PAGE_IDX_CNT);
		// The page-change listener is attached after this call, so setNav does not run for the
		// starting page.
		mPager.setCurrentItem(PAGE_IDX_DASHBOARD);
		mPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			@Override
			public void onPageScrollStateChanged(int state) { }

			@Override
			public void onPageScrolled(int position, float positionOffset,
					int positionOffsetPixels) { }

			@Override
			public void onPageSelected(int position) {
				// Example: swiping from setting (2) to the console (3) reaches setNav's default
				// branch, so the setting tab stays highlighted.
				setNav(position);
			}
		});

		// Registered last, once mDashboardInstance exists; RECEIVER_NOT_EXPORTED keeps broadcasts
		// from other apps out.
		ContextCompat.registerReceiver(this, mReceiver, getIntentFilter(),
				ContextCompat.RECEIVER_NOT_EXPORTED);
	}

	/**
	 * Highlights the tab for idx with white text and its active icon and greys the other two; any
	 * other index leaves the bar as it was.
	 */
	private void setNav(int idx) {
		switch (idx) {
		case PAGE_IDX_DASHBOARD:
			tvDashBoard.setTextColor(Color.parseColor("#FFFFFF"));
			ivDashBoard.setBackgroundResource(R.drawable.ic_dashboard_active);

			tvSetting.setTextColor(Color.parseColor("#A8A8A8"));
			ivSetting.setBackgroundResource(R.drawable.ic_setting_nor);

			tvPlot.setTextColor(Color.parseColor("#A8A8A8"));
			ivPlot.setBackgroundResource(R.drawable.ic_plot_nor);
			break;
		case PAGE_IDX_PLOT:
			tvDashBoard.setTextColor(Color.parseColor("#A8A8A8"));
			ivDashBoard.setBackgroundResource(R.drawable.ic_dashboard_nor);

			tvSetting.setTextColor(Color.parseColor("#A8A8A8"));
			ivSetting.setBackgroundResource(R.drawable.ic_setting_nor);

			tvPlot.setTextColor(Color.parseColor("#FFFFFF"));
			ivPlot.setBackgroundResource(R.drawable.ic_plot_active);

			break;
		case PAGE_IDX_SETTING:
			tvDashBoard.setTextColor(Color.parseColor("#A8A8A8"));
			ivDashBoard.setBackgroundResource(R.drawable.ic_dashboard_nor);

			tvSetting.setTextColor(Color.parseColor("#FFFFFF"));
			ivSetting.setBackgroundResource(R.drawable.ic_setting_active);

			tvPlot.setTextColor(Color.parseColor("#A8A8A8"));
			ivPlot.setBackgroundResource(R.drawable.ic_plot_nor);

			break;
		default:
			break;
		}
	}

	/**
	 * Returns true when the app folder already exists or mkdirs created it, and false when
	 * creation fails; static, so callers need no activity instance.
	 */
	public static boolean mkAppDir() {
		if (DBG) Log.i(TAG, "mkAppDir()");
		File folder = new File(Environment.getExternalStorageDirectory()
				.toString() + "/" + Configuration.APP_DIR + "/");
		boolean success = true;
		if (!folder.exists()) {
			success = folder.mkdirs();
		}
		return success;
	}

	/**
	 * Builds <external storage>/<APP_DIR>/<blackBoxDirName>/; mkdirs also creates APP_DIR when it
	 * is missing, so this does not depend on mkAppDir having run. An existing folder returns true
	 * without being touched.
	 */
	public static boolean mkLogDir(String blackBoxDirName) {
		if (DBG) Log.i(TAG, "mkLogDir() - " + blackBoxDirName);
		File folder = new File(Environment.getExternalStorageDirectory()
				.toString() + "/" + Configuration.APP_DIR + "/" + blackBoxDirName + "/");
		boolean success = true;
		if (!folder.exists()) {
			success = folder.mkdirs();
		}
		return success;
	}

	/**
	 * These four pass straight through to the dashboard fragment and work only after onCreate has
	 * built it.
	 */
	public int getConnectionState() {
		return mDashboardInstance.getConnectionState();
	}

	public String getCurrentFwVersion() {
		return mDashboardInstance.getCurrentFwVersion();
	}

	public int getSensoringMode() {
		return mDashboardInstance.getSensoringMode();
	}

	public void initUpdater(byte[] updatableImage) {
		mDashboardInstance.initUpdater(updatableImage);
	}

	/**
	 * Must list every action onReceive branches on; an action missing here is never delivered.
	 */
	private IntentFilter getIntentFilter() {
		if (DBG) Log.i(TAG, "getIntentFilter()");
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction(Constant.ACTION_DEVICE_CONTROL_SEND);
		intentFilter.addAction(Constant.ACTION_DATA_CONTROL_SEND);
		intentFilter.addAction(Constant.ACTION_ACCURACY_LOW);
		intentFilter.addAction(Constant.ACTION_REQUEST_CALIBRATION);
		intentFilter.addAction(Constant.ACTION_CALIBRATION_DONW);
		return intentFilter;
	}
}
