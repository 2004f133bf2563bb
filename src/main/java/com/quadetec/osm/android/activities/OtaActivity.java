/*
 * Runs a firmware update dialog: it shows the current and new version strings passed in the launch
 * intent, and the start button broadcasts ACTION_OTA_START and locks the dialog. A receiver
 * registered in onCreate then moves the progress bar from progress broadcasts and closes the
 * dialog on a result, a connection change or a close request, toasting success or failure for a
 * result. onDestroy clears the static sOpen flag and unregisters the receiver.
 */
package com.quadetec.osm.android.activities;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import com.quadetec.osm.android.R;
import com.quadetec.osm.android.bt.LeService;
import com.quadetec.osm.android.constants.Constant;

public class OtaActivity extends AppCompatActivity implements View.OnClickListener {
	private static final String TAG = OtaActivity.class.getSimpleName();
	private static final boolean DBG = true;

	/**
	 * Public and static so other code can check whether this screen is up; this class only resets
	 * it, in onDestroy.
	 */
	public static boolean sOpen = false;

	private Context mContext;
	private Resources mRes;

	private TextView tvStart;
	private TextView tvClose;

	private TextView tvCurrent;
	private TextView tvNew;

	private ProgressBar pbOta;

	/**
	 * Set once start is tapped and never cleared here, so from then on back presses are ignored.
	 */
	private boolean mUpdating = false;

	private BroadcastReceiver mReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			Log.i(TAG, "onReceive() - " + action);
			if (action.equals(Constant.ACTION_OTA_RESULT)) {
				// A missing extra counts as a failure, so only an explicit success counts.
				int result = intent.getIntExtra(Constant.KEY_OTA_RESULT, LeService.OTA_RESULT_FAIL);
				if (result == LeService.OTA_RESULT_SUCCESS) {
					Toast.makeText(mContext, mRes.getString(R.string.ota_success), Toast.LENGTH_LONG).show();
				} else {
					Toast.makeText(mContext, mRes.getString(R.string.ota_fail), Toast.LENGTH_LONG).show();
				}
				finish();
			} else if (action.equals(Constant.ACTION_OTA_PROGRESS)) {
					// Defaults of 100 and 0 leave the bar empty when the extras are missing; the
					// max is reset from each broadcast, so the sender's units are used as they
					// are.
					int total = intent.getIntExtra(Constant.KEY_OTA_TOTAL_SIZE, 100);
					int current = intent.getIntExtra(Constant.KEY_OTA_CURRENT_SIZE, 0);
					OtaActivity.this.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							pbOta.setMax(total);
							pbOta.setProgress(current);
						}
					});

			} else if (action.equals(Constant.ACTION_CONNECTION_CHANGED)
					|| action.equals(Constant.ACTION_OTA_WINDOW_CLOSE)) {
				finish();
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		if (DBG) Log.i(TAG, "onCreate()");
		super.onCreate(savedInstanceState);
		supportRequestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_ota);
		mContext = this.getApplicationContext();
		mRes = this.getResources();
		initView();
		ContextCompat.registerReceiver(this, mReceiver, getIntentFilter(),
				ContextCompat.RECEIVER_NOT_EXPORTED);
	}

	@Override
	protected void onDestroy() {
		if (DBG) Log.i(TAG, "onDestroy()");
		super.onDestroy();
		sOpen = false;
		unregisterReceiver(mReceiver);
	}

	@Override
	public void onBackPressed() {
		// While updating, back is swallowed and the close button is disabled, so the dialog closes
		// through the receiver's finish() calls.
		if (!mUpdating) {
			super.onBackPressed();
		}
	}

	@Override
	public void onClick(View view) {
		int viewId = view.getId();
		switch (viewId) {
		case R.id.textView_start:
			// Both buttons are disabled and dimmed, and outside touches no longer dismiss the
			// dialog, so the update cannot be abandoned from this screen once it starts.
			tvStart.setEnabled(false);
			tvStart.setTextColor(Color.parseColor("#1A1A1A"));
			tvClose.setEnabled(false);
			tvClose.setTextColor(Color.parseColor("#1A1A1A"));
			mUpdating = true;
			OtaActivity.this.setFinishOnTouchOutside(false);
			sendBroadcast(new Intent(Constant.ACTION_OTA_START));
			break;
		case R.id.textView_close:
			finish();
			break;
		default:
			break;
		}
	}

	private void initView() {
		if (DBG) Log.i(TAG, "initView()");

		tvStart = findViewById(R.id.textView_start);
		tvStart.setOnClickListener(this);

		tvClose = findViewById(R.id.textView_close);
		tvClose.setOnClickListener(this);

		tvCurrent = findViewById(R.id.textView_current_version);
		tvNew = findViewById(R.id.textView_tv_duration);
		pbOta = findViewById(R.id.progressBar_ota);

		// Both versions come from the launch intent; a missing extra gives null, which TextView
		// shows as empty text.
		String curFwVersion = getIntent().getStringExtra(Constant.KEY_CURRENT_VERSION);
		tvCurrent.setText(curFwVersion);

		String newFwVersion = getIntent().getStringExtra(Constant.KEY_NEW_VERSION);
		tvNew.setText(newFwVersion);
	}

	/**
	 * Covers all four actions onReceive handles.
	 */
	private IntentFilter getIntentFilter() {
		if (DBG) Log.i(TAG, "getIntentFilter()");
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction(Constant.ACTION_OTA_RESULT);
		intentFilter.addAction(Constant.ACTION_OTA_PROGRESS);
		intentFilter.addAction(Constant.ACTION_CONNECTION_CHANGED);
		intentFilter.addAction(Constant.ACTION_OTA_WINDOW_CLOSE);
		return intentFilter;
	}
}
