/*
 * Shows the logging state: the current log file name, the elapsed time since logging started, and
 * a switch to start or stop logging. The switch sends start or stop broadcasts, asking for storage
 * permission first on newer platforms. A receiver updates the name and timer when logging starts,
 * freezes the timer when it stops, and closes the screen on disconnect. The timer is a Handler
 * runnable that reposts itself every second and computes the elapsed time from mTime. Launch
 * extras set the name, start time and switch state, and mInit swallows the one switch callback
 * that this setup triggers.
 */
package com.quadetec.osm.android.activities;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.CompoundButton;
import android.widget.Switch;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.quadetec.osm.android.R;
import com.quadetec.osm.android.bt.LeService;
import com.quadetec.osm.android.constants.Constant;

public class LogActivity extends AppCompatActivity implements
		View.OnClickListener, CompoundButton.OnCheckedChangeListener {

	private static final String TAG = LogActivity.class.getSimpleName();
	private static final boolean DBG = true;

	public static boolean sOpen = false;

	// Context
	private Context mContext;
	private Resources mRes;

	// Layout
	private TextView tvClose;
	private TextView tvFilename;
	private Switch swStatus;

	private TextView tvDuration;
	/**
	 * Logging start time in milliseconds, compared against System.currentTimeMillis(). A value of
	 * 0 means no start time is known.
	 */
	private long mTime = 0;
	/**
	 * True only between the setChecked call in initView and the callback it triggers, so restoring
	 * the "on" state does not broadcast a second start.
	 */
	private boolean mInit = false;
	/**
	 * A no-argument Handler binds to the looper of the thread creating it, here the main thread,
	 * so the runnable can touch views.
	 */
	private Handler mTHandler = new Handler();
	private Runnable mTRunnable = new Runnable() {
		@Override
		public void run() {
			tvDuration.setText(getDuration(mTime));
			// Reschedules itself, so it keeps running until removeCallbacks is called.
			mTHandler.postDelayed(mTRunnable, 1000);
		}
	};

	private static final int REQUEST_PERMISSION_STORAGE = 10002;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		if (DBG) Log.i(TAG, "onCreate()");

		super.onCreate(savedInstanceState);
		supportRequestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_log);

		mContext = getApplicationContext();
		mRes = getResources();

		initView();
		// The timer starts only if the launch extras gave a nonzero start time.
		if (mTime != 0) {
			mTHandler.post(mTRunnable);
		}

		// Registered here and unregistered in onDestroy, so the two calls must stay paired.
		registerReceiver(mReceiver, getIntentFilter());
	}

	@Override
	protected void onDestroy() {
		if (DBG) Log.i(TAG, "onDestroy()");

		super.onDestroy();
		sOpen = false;

		unregisterReceiver(mReceiver);
		// Stops the self-reposting timer so it does not outlive the screen.
		mTHandler.removeCallbacks(mTRunnable);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.textView_close:
				finish();
				break;
		}
	}

	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		switch (buttonView.getId()) {
			case R.id.switch_status:
				// The first callback after a restored "on" state only clears the flag.
				if (mInit) {
					mInit = false;
				} else {
					if (isChecked) {
						// From API 23, storage permission must be granted at runtime; on earlier
						// versions it is granted at install.
						if (Build.VERSION.SDK_INT >= 23) {
							boolean storage = (checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE)
									== PackageManager.PERMISSION_GRANTED);

							if (storage) {
								sendBroadcast(new Intent(Constant.ACTION_LOGGING_START));
							} else {
								// Starting is put off until onRequestPermissionsResult reports the
								// outcome.
								requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
										REQUEST_PERMISSION_STORAGE);
							}
						} else {
							sendBroadcast(new Intent(Constant.ACTION_LOGGING_START));
						}
					} else {
						sendBroadcast(new Intent(Constant.ACTION_LOGGING_STOP));
					}
				}
				break;
		}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode,
										   String[] permissions, int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		if (requestCode == REQUEST_PERMISSION_STORAGE) {
			// Each result is matched to its permission by name. A grant sends the start broadcast,
			// and a denial closes the screen.
			for (int i = 0; i < grantResults.length; i++) {
				if (permissions[i].equals(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
					if (grantResults[i] == PackageManager.PERMISSION_GRANTED) {
						sendBroadcast(new Intent(Constant.ACTION_LOGGING_START));
					} else {
						finish();
					}
				}
			}
		}
	}

	private void initView() {
		Log.i(TAG, "initView()");

		tvClose = findViewById(R.id.textView_close);
		tvClose.setOnClickListener(this);

		tvFilename = findViewById(R.id.textView_current_version);
		tvDuration = findViewById(R.id.textView_tv_duration);

		swStatus = findViewById(R.id.switch_status);
		swStatus.setOnCheckedChangeListener(this);

		if (getIntent().getExtras() != null) {
			String filename = getIntent().getStringExtra(Constant.KEY_LOG_FILENAME);
			// An empty file name is shown as the "n/a" string resource.
			tvFilename.setText(
					filename.equals("") ? mRes.getString(R.string.na) : filename);

			mTime = getIntent().getLongExtra(Constant.KEY_LOG_TIME, 0);

			boolean status = getIntent().getBooleanExtra(Constant.KEY_LOG_STATE, false);
			// Only "on" is applied. Since the listener is already attached, setChecked fires
			// onCheckedChanged, which uses up mInit.
			if (status) {
				mInit = true;
				swStatus.setChecked(status);
			}
		}
	}

	private String getDuration(long time) {
		// Example: a start time 3,725,000 ms ago gives 3725 s, so hrs 1, min 2 and sec 5, shown as
		// "01:02:05".
		int duration = (int) ((System.currentTimeMillis() - time) / 1000);
		int hrs = (duration / 60) / 60;
		int min = (duration / 60) % 60;
		int sec = duration % 60;

		return String.format("%02d", hrs) + ":"
				+ String.format("%02d", min) + ":"
				+ String.format("%02d", sec);
	}

	//////////
	// Broadcast receiver
	//////////

	private BroadcastReceiver mReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			Log.i(TAG, "onReceive() - " + action);

			if (action.equals(Constant.ACTION_CONNECTION_CHANGED)) {
				// Any state other than the two below leaves the screen open.
				int state = intent.getIntExtra(Constant.KEY_CONN_STATE, 0);
				// Close the screen for these connection states
				switch (state) {
					// Disconnected and reconnecting close the screen; other states are ignored.
					case LeService.CONN_STATE_DISCONNECTED:
					case LeService.CONN_STATE_RECONNECTING:
						finish();
						break;
				}
			} else if (action.equals(Constant.ACTION_LOGGING_STARTED)) {
				// Logging has started: show the new file name, take the new start time and begin
				// ticking.
				tvFilename.setText(intent.getStringExtra(Constant.KEY_LOG_FILENAME));
				mTime = intent.getLongExtra(Constant.KEY_LOG_TIME, 0);
				mTHandler.post(mTRunnable);
			} else if (action.equals(Constant.ACTION_LOGGING_STOPPED)) {
				// Logging has stopped: the timer freezes on the last value shown.
				mTHandler.removeCallbacks(mTRunnable);
			}
		}
	};

	private IntentFilter getIntentFilter() {
		Log.i(TAG, "getIntentFilter()");

		final IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction(Constant.ACTION_CONNECTION_CHANGED);
		intentFilter.addAction(Constant.ACTION_LOGGING_STARTED);
		intentFilter.addAction(Constant.ACTION_LOGGING_STOPPED);
		return intentFilter;
	}
}
