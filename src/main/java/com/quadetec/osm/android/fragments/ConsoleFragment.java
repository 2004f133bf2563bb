/*
 * Shows incoming measurement samples as a scrolling text log. onCreate opens the global
 * preferences and registers a receiver for ACTION_DATA_CHANGED on the application context. Each
 * broadcast delivers an OsmData, which updateConsole appends to sbBuf as HTML, trims to the newest
 * lines and renders into the TextView. The three filter preferences are re-read for every sample,
 * so a changed setting applies from the next broadcast without registering again. The receiver
 * lives from onCreate to onDestroy, while the views exist only from onCreateView onward.
 */
package com.quadetec.osm.android.fragments;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.Bundle;
import android.text.Html;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.quadetec.osm.android.R;
import com.quadetec.osm.android.activities.MainActivity;
import com.quadetec.osm.android.constants.Constant;
import com.quadetec.osm.android.events.OsmData;

import java.text.SimpleDateFormat;
import java.util.Date;

public class ConsoleFragment extends Fragment {

    private static final boolean DBG = true;
    private static final String TAG = ConsoleFragment.class.getSimpleName();

    /**
     * Set in onAttach by casting the host activity; attaching to any other activity type throws
     * ClassCastException.
     */
    protected MainActivity ma;

    // context
    private Context mContext;
    private Resources mRes;

    // preference
    private SharedPreferences mGlobalPrefs;

    // views
    private ScrollView mScrollView;
    private TextView tvConsole;

    /**
     * Holds the HTML text currently shown. It belongs to the fragment rather than the view, so the
     * log survives view recreation; updateConsole keeps it bounded.
     */
    private StringBuilder sbBuf = new StringBuilder();

    @Override
    public void onAttach(Activity activity) {
        if (DBG) Log.i(TAG, "onAttach()");
        super.onAttach(activity);
        ma = (MainActivity) getActivity();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        if (DBG) Log.i(TAG, "onCreate()");
        super.onCreate(savedInstanceState);
        // The application context is kept so that registerReceiver here and
        // unregisterReceiver in onDestroy use the same context.
        mContext = getActivity().getApplicationContext();
        mRes = getActivity().getResources();
        // Preferences are loaded before the receiver is registered, once per fragment, not per view.
        initPrefs();
        mContext.registerReceiver(mReceiver, getIntentFilter());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                          Bundle savedInstanceState) {
        if (DBG) Log.i(TAG, "onCreateView()");
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        View view = inflater.inflate(R.layout.fragment_console, container, false);
        view.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        initView(view);
        return view;
    }

    @Override
    public void onStart() {
        if (DBG) Log.i(TAG, "onStart()");
        super.onStart();
    }

    @Override
    public void onResume() {
        if (DBG) Log.i(TAG, "onResume()");
        super.onResume();
    }

    @Override
    public void onPause() {
        if (DBG) Log.i(TAG, "onPause()");
        super.onPause();
    }

    @Override
    public void onStop() {
        if (DBG) Log.i(TAG, "onStop()");
        super.onStop();
    }

    @Override
    public void onDestroy() {
        if (DBG) Log.i(TAG, "onDestroy()");
        super.onDestroy();
        // Must match the registration in onCreate. Unregistering a receiver that was never
        // registered throws IllegalArgumentException.
        mContext.unregisterReceiver(mReceiver);
    }

    /**
     * Returns a new fragment with no arguments.
     */
    public static ConsoleFragment newInstance() {
        if (DBG) Log.i(TAG, "newInstance()");
        return new ConsoleFragment();
    }

    /**
     * Opens the private preference file named by PREFS_NAME_GLOBAL. The filter keys are read from
     * it on each update and are not cached here.
     */
    private void initPrefs() {
        mGlobalPrefs = mContext.getSharedPreferences(Constant.PREFS_NAME_GLOBAL, Context.MODE_PRIVATE);
    }

    private void initView(final View view) {
        mScrollView = view.findViewById(R.id.scrollView);
        tvConsole = view.findViewById(R.id.textView_console);
    }

    /**
     * Adds one block for each enabled group: a bold timestamp header line followed by
     * comma-separated value lines. Sensors adds 4 lines (header, acc, mag, gyr), Quaternions adds
     * 2 and Euler Angles adds 2, so a sample with all groups on adds 8 lines. The arrays are
     * indexed directly, so acc, mag and gyr need at least 3 values, quats needs 4 and euler needs
     * 3.
     */
    private void updateConsole(OsmData data) {
        // A new formatter is created on each call. Headers show the wall-clock time of arrival,
        // not the sample's own timestamp field.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");
        // Each filter defaults to true when its key has never been stored.
        boolean bSensors = mGlobalPrefs.getBoolean(Constant.PREFS_KEY_FILTER_SENSORS, true);
        boolean bQuaternions = mGlobalPrefs.getBoolean(Constant.PREFS_KEY_FILTER_QUATERNIONS, true);
        boolean bEulerAngles = mGlobalPrefs.getBoolean(Constant.PREFS_KEY_FILTER_EULER_ANGLES, true);

        if (bSensors) {
            final float[] acc = data.getAcc();
            final float[] mag = data.getMag();
            final float[] gyr = data.getGyr();
            sbBuf.append("<font color=\"#000000\"><b>" + sdf.format(new Date()) + " Sensors</b></font><br>");
            // %f uses the default locale and six decimals, so 1.5f becomes 1.500000, or 1,500000
            // in a locale that uses a decimal comma.
            sbBuf.append(String.format("%f", acc[0]) + ", ");
            sbBuf.append(String.format("%f", acc[1]) + ", ");
            sbBuf.append(String.format("%f", acc[2]) + "<br>");
            sbBuf.append(String.format("%f", mag[0]) + ", ");
            sbBuf.append(String.format("%f", mag[1]) + ", ");
            sbBuf.append(String.format("%f", mag[2]) + "<br>");
            sbBuf.append(String.format("%f", gyr[0]) + ", ");
            sbBuf.append(String.format("%f", gyr[1]) + ", ");
            sbBuf.append(String.format("%f", gyr[2]) + "<br>");
        }

        if (bQuaternions) {
            final float[] q = data.getQuats();
            sbBuf.append("<font color=\"#000000\"><b>" + sdf.format(new Date()) + " Quaternions</b></font><br>");
            sbBuf.append(String.format("%f", q[0]) + ", ");
            sbBuf.append(String.format("%f", q[1]) + ", ");
            sbBuf.append(String.format("%f", q[2]) + ", ");
            sbBuf.append(String.format("%f", q[3]) + "<br>");
        }

        if (bEulerAngles) {
            final float[] e = data.getEuler();
            sbBuf.append("<font color=\"#000000\"><b>" + sdf.format(new Date()) + " Euler Angles</b></font><br>");
            sbBuf.append(String.format("%f", e[0]) + ", ");
            sbBuf.append(String.format("%f", e[1]) + ", ");
            sbBuf.append(String.format("%f", e[2]) + "<br>");
        }

        // drop the oldest lines so that at most 56 remain
        while (sbBuf.toString().split("<br>").length > 56) {
            int index = sbBuf.indexOf("<br>");
            if (index != -1) {
                sbBuf.delete(0, index + "<br>".length());
            }
        }

        // The whole buffer is re-parsed and replaces the text on every sample, even when nothing
        // was appended.
        tvConsole.setText(Html.fromHtml(sbBuf.toString()));
        // When all filters are off nothing was appended, and skipping the scroll leaves the user's
        // position unchanged.
        if (bSensors || bQuaternions || bEulerAngles) {
            mScrollView.fullScroll(ScrollView.FOCUS_DOWN);
        }
    }

    /**
     * A receiver registered without a handler runs on the main thread, so it may touch views
     * directly.
     */
    private BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The filter admits only ACTION_DATA_CHANGED, so this check passes for every delivered
            // intent. A new action needs a branch here as well as in getIntentFilter.
            if (intent.getAction().equals(Constant.ACTION_DATA_CHANGED)) {
                OsmData data = intent.getParcelableExtra(Constant.KEY_MEASUREMENT_DATA);
                updateConsole(data);
            }
        }
    };

    private IntentFilter getIntentFilter() {
        if (DBG) Log.i(TAG, "getIntentFilter()");
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(Constant.ACTION_DATA_CHANGED);
        return intentFilter;
    }

}
