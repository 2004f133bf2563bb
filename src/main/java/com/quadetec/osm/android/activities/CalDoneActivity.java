/*
 * Shows a calibration-finished notice that closes itself 10 seconds after becoming visible, or
 * earlier through the close control. Neither a touch outside the window nor the back key dismisses
 * it. The pending close is cancelled in onDestroy.
 */
package com.quadetec.osm.android.activities;

import android.content.Context;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.quadetec.osm.android.R;

public class CalDoneActivity extends AppCompatActivity implements
        View.OnClickListener {
    private static final String TAG = CalDoneActivity.class.getSimpleName();
    private static final boolean DBG = true;
    public static boolean sOpen = false;
    private Context mContext;
    private Resources mRes;
    private TextView tvClose;
    /**
     * Created on the thread that builds the activity, the main thread, so closeR runs there too.
     */
    private Handler closeH = new Handler();
    private Runnable closeR = new Runnable() {
        @Override
        public void run() {
            finish();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Log.i(TAG, "onCreate()");
        super.onCreate(savedInstanceState);
        supportRequestWindowFeature(Window.FEATURE_NO_TITLE);
        // Keeps a touch outside the window from finishing the activity, leaving only close and the
        // timer.
        setFinishOnTouchOutside(false);
        setContentView(R.layout.activity_cal_done);
        mContext = getApplicationContext();
        mRes = getResources();
        initView();
    }

    @Override
    protected void onStart() {
        super.onStart();
        // The delay is in milliseconds: 10000 ms is 10 s, counted from each onStart.
        closeH.postDelayed(closeR, 10000);
    }

    @Override
    protected void onDestroy() {
        Log.i(TAG, "onDestroy()");
        super.onDestroy();
        sOpen = false;
        // Removing the callback stops a pending closeR from calling finish on a destroyed activity
        // and from keeping it reachable.
        closeH.removeCallbacks(closeR);
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.textView_close:
                finish();
                break;
        }
    }

    @Override
    public void onBackPressed() {

    }

    private void initView() {
        Log.i(TAG, "initView()");
        tvClose = findViewById(R.id.textView_close);
        tvClose.setOnClickListener(this);
    }
}
