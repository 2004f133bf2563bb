/*
 * Asks the user to confirm a disconnect and reports the answer as the activity result: RESULT_OK
 * for confirm, RESULT_CANCELED for close. While the screen is open it listens for
 * ACTION_CONNECTION_CHANGED. If the connection changes first, it finishes with RESULT_CANCELED, so
 * the caller does not act on an answer given about an old state. The receiver is registered in
 * onCreate and unregistered in onDestroy, which ties its lifetime to the activity.
 */
package com.quadetec.osm.android.activities;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.quadetec.osm.android.R;
import com.quadetec.osm.android.constants.Constant;

public class ConfirmDisconnectActivity extends AppCompatActivity implements
        View.OnClickListener {
    private static final String TAG = ConfirmDisconnectActivity.class.getSimpleName();
    private static final boolean DBG = true;
    public static boolean sOpen = false;
    private Context mContext;
    private Resources mRes;
    private TextView tvConfirm, tvClose;
    /**
     * The filter admits only ACTION_CONNECTION_CHANGED, so the check below matches every delivered
     * intent.
     */
    private BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (DBG) Log.i(TAG, "onReceive() - " + action);
            if (action.equals(Constant.ACTION_CONNECTION_CHANGED)) {
                // The result has to be set before finish for the caller to receive it.
                ConfirmDisconnectActivity.this.setResult(Activity.RESULT_CANCELED);
                finish();
            }
        }
    };
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Log.i(TAG, "onCreate()");
        super.onCreate(savedInstanceState);
        supportRequestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_confirm_disconnect);
        mContext = getApplicationContext();
        mRes = getResources();
        initView();
        registerReceiver(mReceiver, getIntentFilter());
    }

    @Override
    protected void onDestroy() {
        Log.i(TAG, "onDestroy()");
        super.onDestroy();
        sOpen = false;
        // This pairs with the registration in onCreate; unregistering a receiver that was never
        // registered throws IllegalArgumentException.
        unregisterReceiver(mReceiver);
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.textView_close:
                setResult(Activity.RESULT_CANCELED);
                finish();
                break;
            case R.id.textView_confirm:
                setResult(Activity.RESULT_OK);
                finish();
                break;
        }
    }

    private void initView() {
        Log.i(TAG, "initView()");
        tvConfirm = findViewById(R.id.textView_confirm);
        tvConfirm.setOnClickListener(this);
        tvClose = findViewById(R.id.textView_close);
        tvClose.setOnClickListener(this);
    }

    private IntentFilter getIntentFilter() {
        Log.i(TAG, "getIntentFilter()");
        final IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(Constant.ACTION_CONNECTION_CHANGED);
        return intentFilter;
    }
}
