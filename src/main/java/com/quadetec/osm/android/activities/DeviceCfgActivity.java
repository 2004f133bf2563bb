/*
 * Shows a settings screen where the user picks an output data rate and a baud rate from two
 * spinners, and broadcasts both choices together when Send is tapped. initView fills each spinner
 * from an array resource and attaches a listener that maps the chosen position to an LeService
 * constant stored in mOdr or mBaud. It then preselects the position that matches the values passed
 * in the launching intent, so the fields follow the launch values. Close only finishes the
 * activity, and onDestroy clears sOpen.
 */
package com.quadetec.osm.android.activities;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.quadetec.osm.android.R;
import com.quadetec.osm.android.bt.LeService;
import com.quadetec.osm.android.constants.Constant;

public class DeviceCfgActivity extends AppCompatActivity implements
		View.OnClickListener {

	private static final String TAG = DeviceCfgActivity.class.getSimpleName();
	private static final boolean DBG = true;	// enable/disable debug message

	/**
	 * Class-wide open flag; this class only clears it, in onDestroy.
	 */
	public static boolean sOpen = false;

	// Context
	private Context mContext;
	private Resources mRes;

	// Layout
	private TextView tvSend;		// TextView: send OSM commands to device
	private TextView tvClose;		// TextView: close screen
	private Spinner spOdr;			// Spinner: output data rate (ODR)
	private Spinner spBaud;			// Spinner: baud rate

	/**
	 * Both defaults match the fallbacks read from the launch intent and spinner position 1 in
	 * initView.
	 */
	private int mOdr = LeService.ODR_50;			// Output data rate (ODR)
	private int mBaud = LeService.BAUD_RATE_115200;			// Baud rate (BD)

	//////////
	// Listener
	//////////

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.textView_close:
				finish();
				break;

			case R.id.textView_send:

				// Sends output data rate (ODR) and baud rate command to device
				Intent sendOdr = new Intent(Constant.ACTION_DATA_CONTROL_SEND);
				// The control-type tag identifies this as a device-settings command, and both
				// values travel in the one broadcast.
				sendOdr.putExtra(Constant.KEY_CTRL_TYPE,Constant.KEY_DEVICE);
				sendOdr.putExtra(Constant.KEY_ODR, mOdr);
				sendOdr.putExtra(Constant.KEY_BAUD_RATE, mBaud);
				// The screen stays open after sending, so the user can send again with other
				// values.
				sendBroadcast(sendOdr);
				break;
		}
	}

	//////////
	// Override methods
	//////////

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		if (DBG) Log.i(TAG, "onCreate()");

		super.onCreate(savedInstanceState);
		// AppCompat needs window features to be requested before setContentView installs the
		// content.
		supportRequestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_dev_cfg);

		mContext = getApplicationContext();
		mRes = getResources();

		// initView looks up views, so it must run after setContentView.
		initView();
	}

	@Override
	protected void onDestroy() {
		if (DBG) Log.i(TAG, "onDestroy()");

		super.onDestroy();
		sOpen = false;
	}

	//////////
	// Private methods
	//////////

	private void initView() {
		if (DBG) Log.i(TAG, "initView()");

		tvSend = findViewById(R.id.textView_send);
		tvSend.setOnClickListener(this);

		tvClose = findViewById(R.id.textView_close);
		tvClose.setOnClickListener(this);

		// Output data rate (ODR)
		ArrayAdapter<CharSequence> adapterOdr =
				ArrayAdapter.createFromResource(this, R.array.odr, R.layout.sp_oneline);
		// The same one-line layout is used for both the closed spinner and its dropdown rows.
		adapterOdr.setDropDownViewResource(R.layout.sp_oneline);
		spOdr = findViewById(R.id.spinner_odr);
		spOdr.setAdapter(adapterOdr);

		spOdr.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				// Positions must follow the order of the R.array.odr entries: 0 gives ODR_25 and 1
				// gives ODR_50. Any other position leaves mOdr unchanged.
				switch (position) {
					case 0:
						mOdr = LeService.ODR_25;
						break;

					case 1:
						mOdr = LeService.ODR_50;
						break;
				}
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {

			}
		});

		// Reverse mapping from the launch value to a spinner position. For example, ODR_25 selects
		// position 0, and a missing or unknown value falls back to position 1 (ODR_50). The
		// listener above then stores the matching value.
		switch (getIntent().getIntExtra(Constant.KEY_ODR, LeService.ODR_50)) {
			case LeService.ODR_25:
				spOdr.setSelection(0);
				break;

			case LeService.ODR_50:
				spOdr.setSelection(1);
				break;

			default:
				spOdr.setSelection(1);
				break;
		}

		// Baud rate
		ArrayAdapter<CharSequence> adapterBaud =
				ArrayAdapter.createFromResource(this, R.array.baud_rate, R.layout.sp_oneline);
		adapterBaud.setDropDownViewResource(R.layout.sp_oneline);
		spBaud = findViewById(R.id.spinner_baud_rate);
		spBaud.setAdapter(adapterBaud);

		spBaud.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				// Positions 0, 1 and 2 map to 38400, 115200 and 921600, in the order of
				// R.array.baud_rate.
				switch (position) {
					case 0:
						mBaud = LeService.BAUD_RATE_38400;
						break;

					case 1:
						mBaud = LeService.BAUD_RATE_115200;
						break;

					case 2:
						mBaud = LeService.BAUD_RATE_921600;
						break;
				}
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {

			}
		});

		// For example, a launch value of BAUD_RATE_921600 selects position 2, and any unlisted
		// value selects position 1 (115200).
		switch (getIntent().getIntExtra(Constant.KEY_BAUD_RATE, LeService.BAUD_RATE_115200)) {
			case LeService.BAUD_RATE_115200:
				spBaud.setSelection(1);
				break;

			case LeService.BAUD_RATE_921600:
				spBaud.setSelection(2);
				break;

			case LeService.BAUD_RATE_38400:
				spBaud.setSelection(0);
				break;

			default:
				spBaud.setSelection(1);
				break;
		}
	}
}
