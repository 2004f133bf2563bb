/*
 * Lets the user choose which data groups (sensors, quaternions, Euler angles) are filtered, and
 * saves each checkbox to the global shared preferences the moment it changes. onCreate opens the
 * preferences before initView, which reads them to set each box's starting state, with true used
 * when a key is absent. Each box maps to its own preference key, and no other state is kept. Close
 * only finishes the screen.
 */
package com.quadetec.osm.android.activities;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.quadetec.osm.android.R;
import com.quadetec.osm.android.constants.Constant;

public class FilterActivity extends AppCompatActivity implements
		View.OnClickListener, CompoundButton.OnCheckedChangeListener {

	private static final String TAG = FilterActivity.class.getSimpleName();
	private static final boolean DBG = true;

	/**
	 * Class-wide open flag; this class only clears it, in onDestroy.
	 */
	public static boolean sOpen = false;

	// Context
	private Context mContext;
	private Resources mRes;

	// Shared preferences
	private SharedPreferences mGlobalPrefs;

	// Layout
	private TextView tvClose;

	private CheckBox cbSensors;
	private CheckBox cbQuats;
	private CheckBox cbEuler;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		if (DBG) Log.i(TAG, "onCreate()");

		super.onCreate(savedInstanceState);
		supportRequestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_filter);

		mContext = getApplicationContext();
		mRes = getResources();

		// initPrefs must run first, because initView reads mGlobalPrefs.
		initPrefs();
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
		}
	}

	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		// Each checkbox writes only its own key. apply() saves in the background without blocking
		// the UI thread.
		switch (buttonView.getId()) {
			case R.id.checkBox_sensors:
				mGlobalPrefs.edit().putBoolean(Constant.PREFS_KEY_FILTER_SENSORS, isChecked).apply();
				break;

			case R.id.checkBox_quaternions:
				mGlobalPrefs.edit().putBoolean(Constant.PREFS_KEY_FILTER_QUATERNIONS, isChecked).apply();
				break;

			case R.id.checkBox_eulerAngles:
				mGlobalPrefs.edit().putBoolean(Constant.PREFS_KEY_FILTER_EULER_ANGLES, isChecked).apply();
				break;
		}
	}

	private void initPrefs() {
		if (DBG) Log.i(TAG, "initPrefs()");

		// MODE_PRIVATE limits the preferences file to this app.
		mGlobalPrefs = getSharedPreferences(Constant.PREFS_NAME_GLOBAL, Context.MODE_PRIVATE);
	}

	private void initView() {
		if (DBG) Log.i(TAG, "initView()");

		setTitle(mRes.getString(R.string.title_filter));

		tvClose = findViewById(R.id.textView_close);
		tvClose.setOnClickListener(this);

		cbSensors = findViewById(R.id.checkBox_sensors);
		// The listener is attached before setChecked. If the stored value differs from the
		// layout's initial state, onCheckedChanged fires and writes the same value back.
		cbSensors.setOnCheckedChangeListener(this);
		// An absent key counts as checked.
		cbSensors.setChecked(mGlobalPrefs
				.getBoolean(Constant.PREFS_KEY_FILTER_SENSORS, true));

		cbQuats = findViewById(R.id.checkBox_quaternions);
		cbQuats.setOnCheckedChangeListener(this);
		cbQuats.setChecked(mGlobalPrefs
				.getBoolean(Constant.PREFS_KEY_FILTER_QUATERNIONS, true));

		cbEuler = findViewById(R.id.checkBox_eulerAngles);
		cbEuler.setOnCheckedChangeListener(this);
		cbEuler.setChecked(mGlobalPrefs
				.getBoolean(Constant.PREFS_KEY_FILTER_EULER_ANGLES, true));
	}
}
