/*
 * Shows a spinner that turns auto-reconnection off (position 0) or on (position 1) and writes the
 * choice straight to the global preferences, with no save button; close just finishes the dialog.
 * initPrefs must run before initView, because the listener and the initial selection both use
 * mGlobalPrefs.
 */
package com.quadetec.osm.android.activities;

import android.content.Context;
import android.content.SharedPreferences;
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
import com.quadetec.osm.android.constants.Constant;

public class ReconnectionActivity extends AppCompatActivity implements View.OnClickListener {
	private static final String TAG = ReconnectionActivity.class.getSimpleName();
	private static final boolean DBG = true;

	public static boolean sOpen = false;

	private Context mContext;
	private Resources mRes;

	private TextView tvClose;

	private Spinner spReconnect;

	private SharedPreferences mGlobalPrefs;

	/**
	 * Only carries the spinner choice into the preference write; the stored preference is the
	 * lasting value.
	 */
	private boolean mReconnect = true;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		if (DBG) Log.i(TAG, "onCreate()");
		super.onCreate(savedInstanceState);
		supportRequestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_reconnect);
		mContext = this.getApplicationContext();
		mRes = this.getResources();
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
	public void onClick(View view) {
		int viewId = view.getId();
		switch (viewId) {
		case R.id.textView_close:
			finish();
			break;
		default:
			break;
		}
	}

	private void initPrefs() {
		mGlobalPrefs = this.getSharedPreferences(Constant.PREFS_NAME_GLOBAL,
				Context.MODE_PRIVATE);
	}

	private void initView() {
		if (DBG) Log.i(TAG, "initView()");
		tvClose = findViewById(R.id.textView_close);
		tvClose.setOnClickListener(this);

		ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(this,
				R.array.reconnection, R.layout.sp_oneline);
		adapter.setDropDownViewResource(R.layout.sp_oneline);

		spReconnect = findViewById(R.id.spinner_reconnect);
		spReconnect.setAdapter(adapter);
		spReconnect.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> adapterView, View view,
			                           int position, long l) {
				// Positions other than 0 and 1 keep the previous mReconnect and still write it.
				switch (position) {
				case 0:
					mReconnect = false;
					break;
				case 1:
					mReconnect = true;
					break;
				}
				// Each selection the spinner reports, including any reported for the initial
				// setSelection below, is written back immediately with apply().
				mGlobalPrefs.edit().putBoolean(Constant.PREFS_KEY_AUTO_RECONNECTION,
						mReconnect).apply();
			}

			@Override
			public void onNothingSelected(AdapterView<?> adapterView) {

			}
		});
		// A missing key counts as on, the same default MainActivity seeds, so the spinner opens at
		// position 1; a stored false selects position 0.
		int sel = mGlobalPrefs.getBoolean(Constant.PREFS_KEY_AUTO_RECONNECTION,
				true) ? 1 : 0;
		spReconnect.setSelection(sel);
	}
}
