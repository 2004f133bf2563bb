/*
 * Shows a blocking low-accuracy warning that Back and outside touches cannot dismiss. The close
 * button finishes the screen without sending anything. The calibrate button would broadcast a
 * calibration request and close, but initView hides it, so close is the only visible way out.
 * onDestroy clears the class-wide sOpen flag.
 */
package com.quadetec.osm.android.activities;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.quadetec.osm.android.R;
import com.quadetec.osm.android.constants.Constant;

public class LowAccuracyActivity extends AppCompatActivity implements
		View.OnClickListener {

	private static final String TAG = LowAccuracyActivity.class.getSimpleName();
	private static final boolean DBG = true;	// enable/disable debug message

	public static boolean sOpen = false;

	// Context
	private Context mContext;
	private Resources mRes;

	// Layout
	private TextView tvIgnore;
	private TextView tvCalibrate;

	/**
	 * Back is consumed, so the user must use an on-screen button.
	 */
	@Override
	public void onBackPressed() {
		// Back key is ignored
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		if (DBG) Log.i(TAG, "onCreate()");

		super.onCreate(savedInstanceState);
		supportRequestWindowFeature(Window.FEATURE_NO_TITLE);
		// Keeps the window open when the user taps outside it.
		setFinishOnTouchOutside(false);
		setContentView(R.layout.activity_low_accuracy);

		mContext = getApplicationContext();
		mRes = getResources();

		initView();
	}

	@Override
	protected void onDestroy() {
		if (DBG) Log.i(TAG, "onDestroy()");

		super.onDestroy();
		sOpen = false;
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.textView_close:
				finish();
				break;

			case R.id.textView_cal:
				Intent requestCal = new Intent(Constant.ACTION_REQUEST_CALIBRATION);
				mContext.sendBroadcast(requestCal);
				finish();
				break;
		}
	}

	//////////
	// Private methods
	//////////

	private void initView() {
		if (DBG) Log.i(TAG, "initView()");

		// Bound to the close view: ignoring the warning just finishes the screen and sends
		// nothing.
		tvIgnore = findViewById(R.id.textView_close);
		tvIgnore.setOnClickListener(this);

		tvCalibrate = findViewById(R.id.textView_cal);
		tvCalibrate.setOnClickListener(this);
		// Hidden, though its click listener stays attached.
		tvCalibrate.setVisibility(View.GONE);
	}
}
