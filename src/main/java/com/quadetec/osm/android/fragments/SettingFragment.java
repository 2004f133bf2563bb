/*
 * Settings screen that turns taps on its rows into launches of settings activities, lets the
 * device-facing ones open only while the host MainActivity reports a connection, and drives a
 * firmware update check. A receiver registered in onCreate caches device settings from
 * ACTION_UPDATE_SETTINGS broadcasts, and onClick passes them as extras to the device and algorithm
 * config screens. The OTA path runs in steps: onClick checks the network and calls
 * mAliyun.chkBinaryFile, the receiver compares a searched version with the device firmware and
 * calls downloadBinaryFile, and a downloaded image goes to MainActivity before OtaActivity opens.
 * Each activity launch is guarded by that activity's static sOpen flag.
 */
package com.quadetec.osm.android.fragments;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.quadetec.osm.android.R;
import com.quadetec.osm.android.activities.AboutActivity;
import com.quadetec.osm.android.activities.AlgoCfgActivity;
import com.quadetec.osm.android.activities.CalConfirmActivity;
import com.quadetec.osm.android.activities.DeviceCfgActivity;
import com.quadetec.osm.android.activities.FilterActivity;
import com.quadetec.osm.android.activities.IdentifyConfirmActivity;
import com.quadetec.osm.android.activities.MainActivity;
import com.quadetec.osm.android.activities.OtaActivity;
import com.quadetec.osm.android.activities.PowerOptionActivity;
import com.quadetec.osm.android.activities.ReconnectionActivity;
import com.quadetec.osm.android.bt.LeService;
import com.quadetec.osm.android.constants.Constant;
import com.quadetec.osm.android.utils.Aliyun;

public class SettingFragment extends Fragment implements View.OnClickListener {
	private static final String TAG = SettingFragment.class.getSimpleName();

	// for debugging
	private static final boolean DBG = true;

	private Context mContext;

	/**
	 * Set in onAttach and read for the connection state, sensoring mode, current firmware version
	 * and the OTA updater, so it must be a MainActivity.
	 */
	protected MainActivity ma;

	/**
	 * Cached device settings start at the same defaults the receiver falls back to, and keep them
	 * until the first ACTION_UPDATE_SETTINGS broadcast overwrites them.
	 */
	private int mOdr = LeService.ODR_50;
	private int mSensoring = LeService.SENSORING_MODE_IMU;
	private int mDirection = LeService.DIRECTION_Y_HEADING;
	private int mBaud = LeService.BAUD_RATE_115200;
	private int mDebug = LeService.DEBUG_DISABLE;
	private int mAction = LeService.ACTION_ENABLE_OUTPUT;
	/**
	 * Sent to AlgoCfgActivity under the literal key "mag_field", the same key the receiver reads
	 * it back from.
	 */
	private byte[] mMag = LeService.MAG_FIELD_TAIPEI;

	private Resources mRes;

	private SharedPreferences mGlobalPrefs;
	private RelativeLayout rlReconnection;
	private RelativeLayout rlDevice;
	private RelativeLayout rlAlgorithm;
	private RelativeLayout rlPower;
	private RelativeLayout rlIdentify;
	private RelativeLayout rlCalibrate;
	private RelativeLayout rlOTA;
	private RelativeLayout rlFilter;
	private TextView tvAbout;
	/**
	 * Created in onCreate and shared by the OTA click path and the receiver's search and download
	 * branches.
	 */
	private Aliyun mAliyun;

	@Override
	public void onAttach(Activity activity) {
		if (DBG) Log.i(TAG, "onAttach()");
		super.onAttach(activity);
        // Uses getActivity rather than the parameter; a host that is not a MainActivity makes this
        // cast throw ClassCastException.
        ma = (MainActivity) getActivity();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		if (DBG) Log.i(TAG, "onCreate()");
		super.onCreate(savedInstanceState);
		// The application context is kept so the receiver registration and toasts do not hold the
		// activity itself.
		mContext = getActivity().getApplicationContext();
		mRes = getActivity().getResources();
		mAliyun = new Aliyun(mContext);
		// Initialized right after construction, before any OTA tap can reach chkBinaryFile.
		mAliyun.initOSSClient();
		// Registered once per fragment on the application context with RECEIVER_NOT_EXPORTED, so
		// only broadcasts from this app arrive. onDestroy must unregister on this same context.
		ContextCompat.registerReceiver(mContext, mReceiver, getIntentFilter(),
				ContextCompat.RECEIVER_NOT_EXPORTED);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		if (DBG) Log.i(TAG, "onCreateView()");
		View rootView = inflater.inflate(R.layout.fragment_setting, container, false);
		rootView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		// initPrefs depends on mContext, which onCreate has already set because it runs before
		// onCreateView.
		initPrefs();
		initView(rootView);
		return rootView;
	}

	@Override
	public void onStart() {
		if (DBG) Log.i(TAG, "onStart()");
		super.onStart();
	}

	@Override
	public void onResume() {
		if (DBG) Log.i(TAG, "onResume()");
		super.onResume();
	}

	@Override
	public void onPause() {
		if (DBG) Log.i(TAG, "onPause()");
		super.onPause();
	}

	@Override
	public void onStop() {
		if (DBG) Log.i(TAG, "onStop()");
		super.onStop();
	}

	@Override
	public void onDestroy() {
		if (DBG) Log.i(TAG, "onDestroy()");
		super.onDestroy();
		// mContext is the context the receiver was registered on in onCreate.
		mContext.unregisterReceiver(mReceiver);
	}

	@Override
	public void onClick(View v) {
		Intent intent;
		Bundle bundle;
		int connectionState = 0;
		// Ids not listed here fall through the switch and the tap does nothing.
		switch(v.getId()) {
		case R.id.relativeLayout_reconnection:
			// The flag is set before startActivity; while it stays true, further taps open no
			// second copy of the screen.
			if (!ReconnectionActivity.sOpen) {
				ReconnectionActivity.sOpen = true;
				intent = new Intent(mContext, ReconnectionActivity.class);
				startActivity(intent);
			}
			break;
		case R.id.relativeLayout_device_config:
			connectionState = ma.getConnectionState();
			// Device-facing settings open only while connected. Otherwise the
			// user is asked to connect first.
			if (connectionState != LeService.CONN_STATE_CONNECTED) {
				Toast.makeText(mContext, mRes.getString(R.string.connect_first), Toast.LENGTH_SHORT).show();
			} else {
				if (!DeviceCfgActivity.sOpen) {
					DeviceCfgActivity.sOpen = true;
					intent = new Intent(mContext, DeviceCfgActivity.class);
					bundle = new Bundle();
					// Passes the cached ODR and baud rate, which are the defaults unless a
					// settings broadcast has arrived.
					bundle.putInt(Constant.KEY_ODR, mOdr);
					bundle.putInt(Constant.KEY_BAUD_RATE, mBaud);
					intent.putExtras(bundle);
					startActivity(intent);
				}
			}
			break;
		case R.id.relativeLayout_power:
			connectionState = ma.getConnectionState();
			if (connectionState != LeService.CONN_STATE_CONNECTED) {
				Toast.makeText(mContext, mRes.getString(R.string.connect_first), Toast.LENGTH_SHORT).show();
			} else {
				if (!PowerOptionActivity.sOpen) {
					PowerOptionActivity.sOpen = true;
					intent = new Intent(mContext, PowerOptionActivity.class);
					startActivity(intent);
				}
			}
			break;
		case R.id.relativeLayout_algo_config:
			connectionState = ma.getConnectionState();
			if (connectionState != LeService.CONN_STATE_CONNECTED) {
				Toast.makeText(mContext, mRes.getString(R.string.connect_first), Toast.LENGTH_SHORT).show();
			} else {
				if (!AlgoCfgActivity.sOpen) {
					AlgoCfgActivity.sOpen = true;
					intent = new Intent(mContext, AlgoCfgActivity.class);
					bundle = new Bundle();
					bundle.putInt(Constant.KEY_SENSORING, mSensoring);
					bundle.putInt(Constant.KEY_DIRECTION, mDirection);
					bundle.putByteArray("mag_field", mMag);
					intent.putExtras(bundle);
					startActivity(intent);
				}
			}
			break;
		case R.id.relativeLayout_identify:
			connectionState = ma.getConnectionState();
			if (connectionState != LeService.CONN_STATE_CONNECTED) {
				Toast.makeText(mContext, mRes.getString(R.string.connect_first), Toast.LENGTH_SHORT).show();
			} else {
				if (!IdentifyConfirmActivity.sOpen) {
					IdentifyConfirmActivity.sOpen = true;
					intent = new Intent(mContext, IdentifyConfirmActivity.class);
					startActivity(intent);
				}
			}
			break;
		case R.id.relativeLayout_calibrate:
			connectionState = ma.getConnectionState();
			if (connectionState != LeService.CONN_STATE_CONNECTED) {
				Toast.makeText(mContext, mRes.getString(R.string.connect_first), Toast.LENGTH_SHORT).show();
			} else {
				// Calibration is refused in IMU mode.
				if(ma.getSensoringMode() == LeService.SENSORING_MODE_IMU) {
					Toast.makeText(mContext, mRes.getString(R.string.only_ahrs_mode), Toast.LENGTH_SHORT).show();
				} else {
					if (!CalConfirmActivity.sOpen) {
						CalConfirmActivity.sOpen = true;
						intent = new Intent(mContext, CalConfirmActivity.class);
						startActivity(intent);
					}
				}
			}
			break;
		case R.id.relativeLayout_ota:
			connectionState = ma.getConnectionState();
			if (connectionState != LeService.CONN_STATE_CONNECTED) {
				Toast.makeText(mContext, mRes.getString(R.string.connect_first), Toast.LENGTH_SHORT).show();
			} else {
				// Connecting also counts as online, so the search may start before the network is
				// fully up.
				if (checkNetworkState()) {
					Toast.makeText(mContext, mRes.getString(R.string.searching), Toast.LENGTH_SHORT).show();
					// Nothing is returned here; the receiver's ACTION_OTA_SEARCHED branch acts on
					// the search result.
					mAliyun.chkBinaryFile();
				} else {
					Toast.makeText(mContext, mRes.getString(R.string.require_network_connection), Toast.LENGTH_SHORT).show();
				}
			}
			break;
		case R.id.relativeLayout_filter:
			// Filter, reconnection and about screens open whatever the connection state.
			if (!FilterActivity.sOpen) {
				FilterActivity.sOpen = true;
				intent = new Intent(mContext, FilterActivity.class);
				startActivity(intent);
			}
			break;
		case R.id.textView_about:
			if (!AboutActivity.sOpen) {
				AboutActivity.sOpen = true;
				intent = new Intent(mContext, AboutActivity.class);
				startActivity(intent);
			}
			break;
		}
	}

	public static SettingFragment newInstance() {
		if (DBG) Log.i(TAG, "newInstance()");
		return new SettingFragment();
	}

	private void initPrefs() {
		mGlobalPrefs = mContext.getSharedPreferences(Constant.PREFS_NAME_GLOBAL, Activity.MODE_PRIVATE);
	}

	private void initView(View v) {
		rlReconnection = v.findViewById(R.id.relativeLayout_reconnection);
		rlReconnection.setOnClickListener(this);
		
		rlDevice = v.findViewById(R.id.relativeLayout_device_config);
		rlDevice.setOnClickListener(this);

		rlAlgorithm = v.findViewById(R.id.relativeLayout_algo_config);
		rlAlgorithm.setOnClickListener(this);

		rlPower = v.findViewById(R.id.relativeLayout_power);
		rlPower.setOnClickListener(this);

		rlIdentify = v.findViewById(R.id.relativeLayout_identify);
		rlIdentify.setOnClickListener(this);

		rlCalibrate = v.findViewById(R.id.relativeLayout_calibrate);
		rlCalibrate.setOnClickListener(this);

		rlOTA = v.findViewById(R.id.relativeLayout_ota);
		rlOTA.setOnClickListener(this);

		rlFilter = v.findViewById(R.id.relativeLayout_filter);
		rlFilter.setOnClickListener(this);

		tvAbout = v.findViewById(R.id.textView_about);
		tvAbout.setOnClickListener(this);
	}

	private boolean checkNetworkState() {
		ConnectivityManager connMgr = (ConnectivityManager)
				mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
		// getActiveNetworkInfo returns null when there is no active network, which yields false.
		NetworkInfo networkInfo = connMgr.getActiveNetworkInfo();
		if (networkInfo != null && networkInfo.isConnectedOrConnecting()) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Registered without a handler, so onReceive runs on the main thread and can show toasts and
	 * start activities directly.
	 */
	private BroadcastReceiver mReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (DBG) Log.i(TAG, "onReceive() - " + action);
			// Only the three actions from getIntentFilter reach here; any other action would fall
			// through every branch.
			if (action.equals(Constant.ACTION_UPDATE_SETTINGS)) {
				mOdr = intent.getIntExtra(Constant.KEY_ODR, LeService.ODR_50);
				mSensoring = intent.getIntExtra(Constant.KEY_SENSORING, LeService.SENSORING_MODE_IMU);
				mDirection = intent.getIntExtra(Constant.KEY_DIRECTION, LeService.DIRECTION_Y_HEADING);
				mBaud = intent.getIntExtra(Constant.KEY_BAUD_RATE, LeService.BAUD_RATE_115200);
				mDebug = intent.getIntExtra(Constant.KEY_DEBUG, LeService.DEBUG_DISABLE);
				mAction = intent.getIntExtra(Constant.KEY_ACTION, LeService.ACTION_ENABLE_OUTPUT);
				// If the broadcast has no "mag_field" extra, mMag becomes null and that null is
				// what AlgoCfgActivity later receives.
				mMag = intent.getByteArrayExtra("mag_field");
			} else if (action.equals(Constant.ACTION_OTA_SEARCHED)) {
				// A missing result extra defaults to 1 and shows the not-available toast; values
				// other than 0 and 1 show nothing.
				int searchResult = intent.getIntExtra(Constant.KEY_OTA_SEARCH_RESULT, 1);
				if (searchResult == 0) {
					String newVersion = intent.getStringExtra(Constant.KEY_NEW_VERSION);
					// Upgrade only when the searched version is strictly newer than the device
					// firmware; an equal or older one shows the latest-version toast.
					boolean upgradeRequired = chkUpgrade(ma.getCurrentFwVersion(), newVersion);
					if (upgradeRequired) {
						mAliyun.downloadBinaryFile();
					} else {
						Toast.makeText(mContext, mRes.getString(R.string.latest_version), Toast.LENGTH_SHORT).show();
					}
				} else if (searchResult == 1){
					Toast.makeText(mContext, mRes.getString(R.string.ota_not_available), Toast.LENGTH_SHORT).show();
				}
			} else if (action.equals(Constant.ACTION_OTA_DOWNLOADED)) {
				int downloadResult = intent.getIntExtra(Constant.KEY_OTA_DOWNLOAD_RESULT, 1);
				if (downloadResult == 0) {
					byte[] bytes = intent.getByteArrayExtra(Constant.KEY_OTA_DOWNLOAD_CONTENT);
					// The image is handed to MainActivity even when OtaActivity is already open
					// and no new screen is launched.
					ma.initUpdater(bytes);
					if (!OtaActivity.sOpen) {
						OtaActivity.sOpen = true;
						Intent ota = new Intent(mContext, OtaActivity.class);
						Bundle bundle = new Bundle();
						bundle.putString(Constant.KEY_CURRENT_VERSION, ma.getCurrentFwVersion());
						// The new version comes from mAliyun.getVersion, not from the search
						// broadcast's extra.
						bundle.putString(Constant.KEY_NEW_VERSION, mAliyun.getVersion());
						ota.putExtras(bundle);
						startActivity(ota);
					}
				} else if (downloadResult == 1) {
					Toast.makeText(mContext, mRes.getString(R.string.ota_not_available), Toast.LENGTH_SHORT).show();
				}
			}
		}
	};

	/**
	 * Returns true only when newVers is strictly newer, comparing parts 3 to 5 of six-part
	 * versions. Example: old "1.0.0.2.5.7" and new "2.6.0" padded to "0.0.0.2.6.0" give majors 2
	 * and 2, then minors 5 < 6, so true. A null on either side gives false.
	 */
	private boolean chkUpgrade(String oldVers, String newVers) {
		if (oldVers == null || newVers == null) {
			return false;
		}
		// The dot is escaped because split takes a regular expression.
		String[] oldNums = oldVers.split("\\.");
		String[] newNums = newVers.split("\\.");
		// a three-part version is padded to the six-part form
		if (newNums.length == 3) {
			String temp = "0.0.0."+newVers;
			newNums = temp.split("\\.");
		}
		// Only newVers is padded, so an old version without six parts always yields false.
		if (oldNums.length == 6 && newNums.length == 6) {
			// The first three parts are never compared; parseInt throws NumberFormatException on a
			// non-numeric part, and this method does not catch it.
			int oldMajor = Integer.parseInt(oldNums[3]);
			int newMajor = Integer.parseInt(newNums[3]);
			int oldMinor = Integer.parseInt(oldNums[4]);
			int newMinor = Integer.parseInt(newNums[4]);
			int oldBuild = Integer.parseInt(oldNums[5]);
			int newBuild = Integer.parseInt(newNums[5]);
			// Major decides first, then minor, then build; a larger earlier part returns false at
			// once, so "2.9.9" is not newer than "3.0.0".
			if (oldMajor < newMajor) {
				return true;
			} else if (oldMajor == newMajor) {
				if (oldMinor < newMinor) {
					return true;
				} else if (oldMinor == newMinor) {
					if (oldBuild < newBuild) {
						return true;
					} else {
						return false;
					}
				} else {
					return false;
				}
			} else {
				return false;
			}
		} else {
			return false;
		}
	}

	/**
	 * Every action added here needs a matching branch in mReceiver, or its broadcasts are received
	 * and ignored.
	 */
	private IntentFilter getIntentFilter(){
		if (DBG) Log.i(TAG, "getIntentFilter()");
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction(Constant.ACTION_UPDATE_SETTINGS);
		intentFilter.addAction(Constant.ACTION_OTA_SEARCHED);
		intentFilter.addAction(Constant.ACTION_OTA_DOWNLOADED);
		return intentFilter;
	}

}
