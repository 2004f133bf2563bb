/*
 * Shows the sensor's live orientation as a rotating 3D cube, with optional Euler-angle readouts. A
 * receiver registered in initView handles each ACTION_DATA_CHANGED broadcast: it reads the OsmData
 * parcel, writes pitch, roll and yaw into text views, and passes the rotation array to
 * CubeRenderer. The GLSurfaceView is paused and resumed together with the activity. A checkbox
 * toggles the angle panel and saves the choice in the global preferences, which initPrefs must
 * open before initView reads them.
 */
package com.quadetec.osm.android.activities;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.opengl.GLSurfaceView;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.quadetec.osm.android.R;
import com.quadetec.osm.android.constants.Constant;
import com.quadetec.osm.android.events.OsmData;
import com.quadetec.osm.android.view.CubeRenderer;

public class CubeActivity extends AppCompatActivity
        implements View.OnClickListener,
        CompoundButton.OnCheckedChangeListener {
    private static final String TAG = CubeActivity.class.getSimpleName();
    private static final boolean DBG = true;
    public static boolean sOpen = false;
    private Context mContext;
    private Resources mRes;
    private SharedPreferences mGlobalPrefs;
    private ImageView ivHeader;
    private TextView tvBack;
    private TextView tvSub;
    private TextView tvPitch;
    private TextView tvRoll;
    private TextView tvYaw;
    private TextView tvX;
    private TextView tvY;
    private TextView tvZ;
    private LinearLayout llEuler;
    private LinearLayout llAcc;
    private CheckBox cbEuler;
    private GLSurfaceView mGLSurfaceView;
    private CubeRenderer mRenderer;
    private BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (action.equals(Constant.ACTION_DATA_CHANGED)) {
                // Index 0 of the euler array is shown as pitch, 1 as roll and 2 as yaw, so it
                // needs at least three elements.
                OsmData osmData = intent.getParcelableExtra(Constant.KEY_MEASUREMENT_DATA);
                float[] euler = osmData.getEuler();
                float[] acc = osmData.getAcc();
                float[] rotate = osmData.getRotate();
                updateEulerAngles(euler, acc);
                // The renderer gets the rotation array on every broadcast, so the cube follows
                // each new sample.
                mRenderer.rotate(rotate);
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Log.i(TAG, "onCreate()");
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_cube);
        mContext = getApplicationContext();
        mRes = getResources();
        // This order matters: initView reads mGlobalPrefs when it restores the checkbox, and would
        // fail if initPrefs had not run first.
        initPrefs();
        initView();
    }

    @Override
    protected void onResume() {
        Log.i(TAG, "onResume()");
        super.onResume();
        // GLSurfaceView needs these forwarded lifecycle calls to pause and resume its rendering
        // thread and GL context.
        mGLSurfaceView.onResume();
    }

    @Override
    protected void onPause() {
        Log.i(TAG, "onPause()");
        super.onPause();
        mGLSurfaceView.onPause();
    }

    @Override
    protected void onDestroy() {
        Log.i(TAG, "onDestroy()");
        super.onDestroy();
        sOpen = false;
        // This pairs with the registration at the end of initView.
        unregisterReceiver(mReceiver);
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.textView_back:
                finish();
                break;
        }
    }

    @Override
    public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
        switch (compoundButton.getId()) {
            case R.id.checkBox_eulerAngles:
                if (b) {
                    llEuler.setVisibility(View.VISIBLE);
                } else {
                    llEuler.setVisibility(View.GONE);
                }
                // apply saves asynchronously. The handler also runs when initView restores the
                // box, if that changes its state, which just rewrites the stored value.
                mGlobalPrefs.edit().putBoolean(Constant.PREFS_KEY_DISPLAY_EULER_ANGLES, b).apply();
                break;
        }
    }

    private void initPrefs() {
        mGlobalPrefs = getSharedPreferences(Constant.PREFS_NAME_GLOBAL, MODE_PRIVATE);
    }

    private void initView() {
        getSupportActionBar().hide();
        mRenderer = new CubeRenderer(mContext);
        mGLSurfaceView = findViewById(R.id.glSurfaceView);
        // setRenderer is called once here, before the view starts rendering, because the
        // GLSurfaceView renderer cannot be replaced later.
        mGLSurfaceView.setRenderer(mRenderer);
        llEuler = findViewById(R.id.linearLayout_euler);
        llAcc = findViewById(R.id.linearLayout_acc);
        ivHeader = findViewById(R.id.imageView_header);
        ivHeader.setBackgroundResource(R.drawable.ic_rotate_3d);
        tvBack = findViewById(R.id.textView_back);
        tvBack.setOnClickListener(this);
        tvSub = findViewById(R.id.textView_subTitle);
        tvSub.setText(mRes.getString(R.string.three_d_view));
        tvPitch = findViewById(R.id.textView_pitch);
        tvRoll = findViewById(R.id.textView_roll);
        tvYaw = findViewById(R.id.textView_yaw);
        tvX = findViewById(R.id.textView_x);
        tvY = findViewById(R.id.textView_y);
        tvZ = findViewById(R.id.textView_z);
        cbEuler = findViewById(R.id.checkBox_eulerAngles);
        // The listener is attached before setChecked, so the restored value also sets the panel's
        // visibility.
        cbEuler.setOnCheckedChangeListener(this);
        // A missing preference counts as true, so the angles panel is shown by default.
        cbEuler.setChecked(mGlobalPrefs.getBoolean(Constant.PREFS_KEY_DISPLAY_EULER_ANGLES, true));
        // The acceleration panel is hidden on every start, and nothing on this screen shows it
        // again.
        llAcc.setVisibility(View.GONE);
        // Registering last means the receiver cannot fire before the renderer and text views it
        // uses exist.
        registerReceiver(mReceiver, getIntentFilter());
    }

    private void updateEulerAngles(final float[] euler, float[] acc) {
        // Each reading formats one float through the format_euler resource string, which needs a
        // single float placeholder.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                tvPitch.setText(String.format(mRes.getString(R.string.format_euler),
                        euler[0]));
                tvRoll.setText(String.format(mRes.getString(R.string.format_euler),
                        euler[1]));
                tvYaw.setText(String.format(mRes.getString(R.string.format_euler),
                        euler[2]));
            }
        });
    }

    private IntentFilter getIntentFilter() {
        Log.i(TAG, "getIntentFilter()");
        final IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(Constant.ACTION_DATA_CHANGED);
        return intentFilter;
    }
}
