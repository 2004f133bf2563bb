/*
 * Asks the user to confirm starting a calibration. Start broadcasts ACTION_REQUEST_CALIBRATION and
 * closes the screen; cancel only closes it. No activity result is set, so the caller learns of the
 * choice only through the broadcast.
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

public class CalConfirmActivity extends AppCompatActivity implements
        View.OnClickListener {
    private static final String TAG = CalConfirmActivity.class.getSimpleName();
    private static final boolean DBG = true;
    public static boolean sOpen = false;
    private Context mContext;
    private Resources mRes;
    private TextView tvCancel, tvStart;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Log.i(TAG, "onCreate()");
        super.onCreate(savedInstanceState);
        supportRequestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_cal_confirm);
        mContext = getApplicationContext();
        mRes = getResources();
        initView();
    }

    @Override
    protected void onDestroy() {
        Log.i(TAG, "onDestroy()");
        super.onDestroy();
        sOpen = false;
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.textView_cancel:
                finish();
                break;
            case R.id.textView_start:
                // The broadcast carries no extras, so the receiver gets only the action.
                Intent intent = new Intent(Constant.ACTION_REQUEST_CALIBRATION);
                mContext.sendBroadcast(intent);
                finish();
                break;
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    private void initView() {
        Log.i(TAG, "initView()");
        tvCancel = findViewById(R.id.textView_cancel);
        tvCancel.setOnClickListener(this);
        tvStart = findViewById(R.id.textView_start);
        tvStart.setOnClickListener(this);
    }
}
