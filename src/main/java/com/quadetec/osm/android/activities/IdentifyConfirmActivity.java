/*
 * Asks the user to confirm before device identification starts. Start broadcasts an identify-start
 * control command and closes the screen, while Cancel or Back closes it without sending anything.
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
import com.quadetec.osm.android.bt.LeService;
import com.quadetec.osm.android.constants.Constant;

public class IdentifyConfirmActivity extends AppCompatActivity implements
		View.OnClickListener {

	private static final String TAG = IdentifyConfirmActivity.class.getSimpleName();
	private static final boolean DBG = true;	// enable/disable debug message

	/**
	 * Class-wide open flag; this class only clears it, in onDestroy.
	 */
	public static boolean sOpen = false;

	// Context
	private Context mContext;
	private Resources mRes;

	// Layout
	private TextView tvCancel;
	private TextView tvStart;

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.textView_cancel:
				finish();
				break;

			case R.id.textView_start:
				// The control type KEY_IDENTIFY tells the receiver to read the IDENTIFY_START
				// value stored under the same key.
				Intent identifyOn = new Intent(Constant.ACTION_DEVICE_CONTROL_SEND);
				identifyOn.putExtra(Constant.KEY_CTRL_TYPE,Constant.KEY_IDENTIFY);
				identifyOn.putExtra(Constant.KEY_IDENTIFY, LeService.IDENTIFY_START);
				mContext.sendBroadcast(identifyOn);
				// The screen closes straight after sending and does not wait for any reply.
				finish();
				break;
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		if (DBG) Log.i(TAG, "onCreate()");

		super.onCreate(savedInstanceState);
		supportRequestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_identify_confirm);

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

	/**
	 * Back keeps the default behaviour: the screen closes and no command is sent.
	 */
	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	//////////
	// Private methods
	//////////

	private void initView() {
		if (DBG) Log.i(TAG, "initView()");

		tvCancel = findViewById(R.id.textView_cancel);
		tvCancel.setOnClickListener(this);
		tvStart = findViewById(R.id.textView_start);
		tvStart.setOnClickListener(this);
	}
}
