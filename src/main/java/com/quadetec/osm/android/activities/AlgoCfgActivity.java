/*
 * Lets the user pick a sensing mode, a heading direction and a magnetic-field preset for the
 * sensor algorithm, then broadcasts that choice. initView wires three spinners, each backed by a
 * string-array resource. Each spinner's selection listener maps its position to a LeService
 * constant held in a field. The caller's intent extras preselect the spinners so they open on the
 * current settings. Send broadcasts ACTION_DATA_CONTROL_SEND with the three fields and leaves the
 * screen open, so the user can send repeatedly; close finishes the activity.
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

import java.util.Arrays;

public class AlgoCfgActivity extends AppCompatActivity implements View.OnClickListener {
    private static final String TAG = AlgoCfgActivity.class.getSimpleName();
    private static final boolean DBG = true;
    public static boolean sOpen = false;
    private Context mContext;
    private Resources mRes;
    private Spinner spSensoring, spDirection, spMagField;
    private TextView tvSend, tvClose;

    /**
     * These defaults stand until a spinner listener assigns a value from the user's or the
     * preselected choice.
     */
    private int mSensoring = LeService.SENSORING_MODE_IMU;
    private int mDirection = LeService.DIRECTION_Y_HEADING;
    /**
     * Holds one of the LeService preset arrays itself. It is chosen by reference, not built here.
     */
    private byte[] mMagField = LeService.MAG_FIELD_TAIPEI;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Log.i(TAG, "onCreate()");
        super.onCreate(savedInstanceState);
        supportRequestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_algo_cfg);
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
            case R.id.textView_close:
                finish();
                break;
            case R.id.textView_send:
                // The extras are read from the fields at click time, so the broadcast always
                // reflects the latest spinner selections.
                Intent intent = new Intent(Constant.ACTION_DATA_CONTROL_SEND);
                intent.putExtra(Constant.KEY_CTRL_TYPE, Constant.KEY_ALGORITHM);
                intent.putExtra(Constant.KEY_SENSORING, mSensoring);
                intent.putExtra(Constant.KEY_DIRECTION, mDirection);
                // The literal key "mag_field" must match both the receiver of this broadcast and
                // the key read back in initView.
                intent.putExtra("mag_field", mMagField);
                sendBroadcast(intent);
                break;
        }
    }

    private void initView() {
        Log.i(TAG, "initView()");
        tvSend = findViewById(R.id.textView_send);
        tvSend.setOnClickListener(this);
        tvClose = findViewById(R.id.textView_close);
        tvClose.setOnClickListener(this);

        // The item order in R.array.sensoring must match the listener's switch, where position 0
        // is AHRS and position 1 is IMU.
        ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(
                this, R.array.sensoring, R.layout.sp_oneline);
        adapter.setDropDownViewResource(R.layout.sp_oneline);
        spSensoring = findViewById(R.id.spinner_sensoring);
        spSensoring.setAdapter(adapter);
        spSensoring.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int position, long id) {
                // Any position other than 0 or 1 leaves mSensoring unchanged.
                switch (position) {
                    case 0:
                        mSensoring = LeService.SENSORING_MODE_AHRS;
                        break;
                    case 1:
                        mSensoring = LeService.SENSORING_MODE_IMU;
                        break;
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });
        // If the extra is missing, the default IMU selects position 1. An unrecognised value falls
        // to position 0, which is AHRS, not IMU.
        int sensoring = getIntent().getIntExtra(Constant.KEY_SENSORING, LeService.SENSORING_MODE_IMU);
        switch (sensoring) {
            case LeService.SENSORING_MODE_AHRS:
                spSensoring.setSelection(0);
                break;
            case LeService.SENSORING_MODE_IMU:
                spSensoring.setSelection(1);
                break;
            default:
                spSensoring.setSelection(0);
        }

        // The same adapter variable is reused; R.array.direction must list X heading first and Y
        // heading second.
        adapter = ArrayAdapter.createFromResource(
                this, R.array.direction, R.layout.sp_oneline);
        adapter.setDropDownViewResource(R.layout.sp_oneline);
        spDirection = findViewById(R.id.spinner_direction);
        spDirection.setAdapter(adapter);
        spDirection.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int position, long id) {
                switch (position) {
                    case 0:
                        mDirection = LeService.DIRECTION_X_HEADING;
                        break;
                    case 1:
                        mDirection = LeService.DIRECTION_Y_HEADING;
                        break;
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });
        // A missing extra means Y heading, which selects position 1. Any other unknown value
        // selects position 0, which is X heading.
        int direction = getIntent().getIntExtra(Constant.KEY_DIRECTION, LeService.DIRECTION_Y_HEADING);
        switch (direction) {
            case LeService.DIRECTION_X_HEADING:
                spDirection.setSelection(0);
                break;
            case LeService.DIRECTION_Y_HEADING:
                spDirection.setSelection(1);
                break;
            default:
                spDirection.setSelection(0);
        }

        // R.array.mag_field must list its five entries in the same order as the positions 0 to 4
        // in the listener below.
        adapter = ArrayAdapter.createFromResource(
                this, R.array.mag_field, R.layout.sp_oneline);
        adapter.setDropDownViewResource(R.layout.sp_oneline);
        spMagField = findViewById(R.id.spinner_mag_field);
        spMagField.setAdapter(adapter);
        spMagField.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int position, long id) {
                // Positions outside 0 to 4 keep the previous preset.
                switch (position) {
                    case 0:
                        mMagField = LeService.MAG_FIELD_TAIPEI;
                        break;
                    case 1:
                        mMagField = LeService.MAG_FIELD_SANJOSE;
                        break;
                    case 2:
                        mMagField = LeService.MAG_FIELD_DALLAS;
                        break;
                    case 3:
                        mMagField = LeService.MAG_FIELD_SHANGHAI;
                        break;
                    case 4:
                        mMagField = LeService.MAG_FIELD_SHENZHEN;
                        break;
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });
        // This is null when the extra is absent. Arrays.equals with null and a non-null array is
        // false, so that case falls through to position 0. Contents are compared rather than
        // references, so an array rebuilt from the intent still matches its preset.
        byte[] magField = getIntent().getByteArrayExtra("mag_field");
        if (Arrays.equals(magField, LeService.MAG_FIELD_TAIPEI)) {
            spMagField.setSelection(0);
        } else if (Arrays.equals(magField, LeService.MAG_FIELD_SANJOSE)) {
            spMagField.setSelection(1);
        } else if (Arrays.equals(magField, LeService.MAG_FIELD_DALLAS)) {
            spMagField.setSelection(2);
        } else if (Arrays.equals(magField, LeService.MAG_FIELD_SHANGHAI)) {
            spMagField.setSelection(3);
        } else if (Arrays.equals(magField, LeService.MAG_FIELD_SHENZHEN)) {
            spMagField.setSelection(4);
        } else {
            spMagField.setSelection(0);
        }
    }
}
