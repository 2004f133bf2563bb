/*
 * Lets the user pick a power mode from a spinner and send it as an ACTION_DEVICE_CONTROL_SEND
 * broadcast with KEY_CTRL_TYPE set to KEY_POWER_MODE, which MainActivity's receiver passes to the
 * dashboard and answers with a toast. Sending leaves the dialog open; close finishes it, and
 * onDestroy clears sOpen.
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

public class PowerOptionActivity extends AppCompatActivity implements View.OnClickListener {
	private static final String TAG = PowerOptionActivity.class.getSimpleName();
	private static final boolean DBG = true;

	/**
	 * Public and static so other code can check whether this screen is up; this class only resets
	 * it, in onDestroy.
	 */
	public static boolean sOpen = false;

	private Context mContext;
	private Resources mRes;

	private TextView tvSend;
	private TextView tvClose;

	private Spinner spMode;

	/**
	 * Starts at reboot to match spinner position 0, so sending without touching the spinner
	 * requests a reboot.
	 */
	private int mMode = LeService.POWER_MODE_REBOOT;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		if (DBG) Log.i(TAG, "onCreate()");
		super.onCreate(savedInstanceState);
		supportRequestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_power);
		mContext = this.getApplicationContext();
		mRes = this.getResources();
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
		case R.id.textView_send:
			Intent intent = new Intent(Constant.ACTION_DEVICE_CONTROL_SEND);
			intent.putExtra(Constant.KEY_CTRL_TYPE, Constant.KEY_POWER_MODE);
			// The mode travels under the same key name as the control type, which is where
			// MainActivity's receiver reads it.
			intent.putExtra(Constant.KEY_POWER_MODE, mMode);
			PowerOptionActivity.this.sendBroadcast(intent);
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
		tvSend = findViewById(R.id.textView_send);
		tvSend.setOnClickListener(this);

		tvClose = findViewById(R.id.textView_close);
		tvClose.setOnClickListener(this);

		ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(this,
				R.array.pw_mode, R.layout.sp_oneline);
		adapter.setDropDownViewResource(R.layout.sp_oneline);

		spMode = findViewById(R.id.spinner_mode);
		spMode.setAdapter(adapter);
		spMode.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> adapterView, View view, int position, long l) {
				// Position 0 maps to reboot and 1 to reset; any other position leaves mMode
				// unchanged, so the last valid choice is what gets sent.
				switch (position) {
				case 0:
					mMode = LeService.POWER_MODE_REBOOT;
					break;
				case 1:
					mMode = LeService.POWER_MODE_RESET;
					break;
				}
			}

			@Override
			public void onNothingSelected(AdapterView<?> adapterView) {

			}
		});
	}
}
