/*
 * Shows live motion-sensor samples as scrolling line charts and can also write them to a CSV file.
 * A broadcast receiver, registered in onCreate and unregistered in onDestroy, takes data-changed
 * intents and hands each OsmData to update. update builds the accuracy label, passes the sample to
 * the DataLogger while logging is on, and posts the chart appends to the UI thread. Logging start
 * and stop broadcasts create and close the DataLogger, track its file name, folder and start time,
 * and answer with started and stopped broadcasts. The chart entry lists exist only once
 * onCreateView has run initView.
 */
package com.quadetec.osm.android.fragments;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.graphics.Color;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.github.mikephil.charting.charts.LineChart;
import com.github.mikephil.charting.components.AxisBase;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.data.LineDataSet;
import com.github.mikephil.charting.formatter.ValueFormatter;
import com.quadetec.osm.android.R;
import com.quadetec.osm.android.activities.CubeActivity;
import com.quadetec.osm.android.activities.LogActivity;
import com.quadetec.osm.android.activities.MainActivity;
import com.quadetec.osm.android.bt.LeService;
import com.quadetec.osm.android.constants.Configuration;
import com.quadetec.osm.android.constants.Constant;
import com.quadetec.osm.android.events.OsmData;
import com.quadetec.osm.android.utils.DataLogger;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

/**
 * The fragment is itself the click listener for the 3D and log text views and the checked-change
 * listener for the four chart checkboxes, all wired in initView.
 */
public class PlotFragment extends Fragment implements View.OnClickListener, CompoundButton.OnCheckedChangeListener {
	private static final String TAG = PlotFragment.class.getSimpleName();
	/**
	 * A compile-time true constant, so every guarded Log.i call runs.
	 */
	private static final boolean DBG = true;

	/**
	 * Each checkbox shows or hides the matching llAcc, llMag, llGyr or llEuler container in
	 * onCheckedChanged.
	 */
	private CheckBox cbAcc;
	private CheckBox cbMag;
	private CheckBox cbGyr;
	private CheckBox cbEuler;
	private LinearLayout llAcc;
	private LinearLayout llMag;
	private LinearLayout llGyr;
	private LinearLayout llEuler;
	/**
	 * Hidden in initView, and no checkbox changes it.
	 */
	private LinearLayout llQuat;
	private TextView tvAccuracy;
	private TextView tv3D;
	private TextView tvLog;

	/**
	 * Each chart owns one entry list per axis. An entry's x is its index in the list when it is
	 * appended, so the lists and the chart's x axis move together.
	 */
	private LineChart lineChartAcc;
	private ArrayList<Entry> accXLst;
	private ArrayList<Entry> accYLst;
	private ArrayList<Entry> accZLst;
	private LineChart lineChartMag;
	private ArrayList<Entry> magXLst;
	private ArrayList<Entry> magYLst;
	private ArrayList<Entry> magZLst;
	private LineChart lineChartGyr;
	private ArrayList<Entry> gyrXLst;
	private ArrayList<Entry> gyrYLst;
	private ArrayList<Entry> gyrZLst;
	private LineChart lineChartEuler;
	private ArrayList<Entry> eulerXLst;
	private ArrayList<Entry> eulerYLst;
	private ArrayList<Entry> eulerZLst;
	private LineChart lineChartQuat;
	private ArrayList<Entry> quatWLst;
	private ArrayList<Entry> quatXLst;
	private ArrayList<Entry> quatYLst;
	private ArrayList<Entry> quatZLst;

	/**
	 * Non-null only between a successful logging start and the next stop or onDestroy.
	 */
	private DataLogger mLogger;
	/**
	 * An empty folder or file name means no file to report, so the stop path and onDestroy then
	 * skip the media scan and the toast.
	 */
	private String mLogDir = "";
	private String mFilename = "";
	/**
	 * Logging start time in milliseconds, set on start and reset to 0 on stop.
	 */
	private long mTime = 0;
	/**
	 * Public and static, so it is shared by all instances. It also decides whether update feeds
	 * the logger, and it is sent to LogActivity.
	 */
	public static boolean mLogging = false;

	/**
	 * Application context, set in onCreate and used for receiver registration, toasts and outgoing
	 * broadcasts.
	 */
	private Context mContext;
	/**
	 * Filled by a cast in onAttach, which throws ClassCastException if the host activity is not a
	 * MainActivity.
	 */
	protected MainActivity ma;
	private Resources mRes;

	@Override
	public void onAttach(Activity activity) {
		if(DBG) Log.i(TAG, "onAttach()");
		super.onAttach(activity);
		// The cast comes after super.onAttach, when getActivity returns the host.
		ma = (MainActivity) getActivity();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		if(DBG) Log.i(TAG, "onCreate()");
		super.onCreate(savedInstanceState);

		// Storing the application context lets onDestroy unregister on the same context that
		// registered the receiver.
		mContext = getActivity().getApplicationContext();
		mRes = getActivity().getResources();

		// Registered once per fragment, not per view, on the application context and not exported,
		// so only broadcasts from this app reach it. It stays registered until onDestroy.
		ContextCompat.registerReceiver(mContext, mReceiver, getIntentFilter(), ContextCompat.RECEIVER_NOT_EXPORTED);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		if(DBG) Log.i(TAG, "onCreateView()");
		// The view is not attached here because the fragment manager attaches the returned root.
		// Its layout params are then forced to fill the parent.
		View rootView = inflater.inflate(R.layout.fragment_plot, container, false);
		rootView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		initView(rootView);
		return rootView;
	}

	@Override
	public void onStart() {
		if(DBG) Log.i(TAG, "onStart()");
		super.onStart();
	}

	@Override
	public void onResume() {
		if(DBG) Log.i(TAG, "onResume()");
		super.onResume();
	}

	@Override
	public void onPause() {
		if(DBG) Log.i(TAG, "onPause()");
		super.onPause();
	}

	@Override
	public void onStop() {
		if(DBG) Log.i(TAG, "onStop()");
		super.onStop();
	}

	@Override
	public void onDestroy() {
		if(DBG) Log.i(TAG, "onDestroy()");
		super.onDestroy();

		// A log still open at destroy is closed the same way as on a stop broadcast, but no
		// stopped broadcast is sent from here.
		if (mLogger != null) {
			mLogger.stop();
			mLogger = null;

			if(!(mLogDir.equals("") || mFilename.equals(""))) {
				// Same path layout as at logging start: external storage root, then APP_DIR, then
				// the day folder, then the file name.
				String path = Environment.getExternalStorageDirectory() + "/" + Configuration.APP_DIR + "/" + mLogDir + "/" + mFilename;
				// Scanning the finished file adds it to the media store.
				scanFile(path);
				String s = String.format(mRes.getString(R.string.format_file_stored), path);
				Toast.makeText(mContext, s, Toast.LENGTH_LONG).show();
			}
		}
		mLogging = false;

		// This pairs with the registration in onCreate, on the same application context. Without
		// it the receiver would outlive the fragment.
		mContext.unregisterReceiver(mReceiver);
	}

	@Override
	public void onClick(View v) {
		int i = v.getId();
		if (i == R.id.textView_3D) {
            // Both actions need a live connection. Otherwise only a toast appears.
            if (ma.getConnectionState() == LeService.CONN_STATE_CONNECTED) {
                // The static flag is set before launching, so repeated taps while it stays true
                // start no further copies.
                if (!CubeActivity.sOpen) {
                    CubeActivity.sOpen = true;
                    Intent i3d = new Intent(mContext, CubeActivity.class);
                    startActivity(i3d);
                }
            } else {
                Toast.makeText(mContext, mRes.getString(R.string.connect_first), Toast.LENGTH_LONG).show();
            }
        } else if (i == R.id.textView_log) {
            if (ma.getConnectionState() == LeService.CONN_STATE_CONNECTED) {
                if (!LogActivity.sOpen) {
                    LogActivity.sOpen = true;
                    Intent iLog = new Intent(mContext, LogActivity.class);
					// LogActivity gets the current file name, start time and logging flag. When
					// nothing is being logged these are "", 0 and false.
					Bundle bundle = new Bundle();
					bundle.putString(Constant.KEY_LOG_FILENAME, mFilename);
					bundle.putLong(Constant.KEY_LOG_TIME, mTime);
					bundle.putBoolean(Constant.KEY_LOG_STATE, mLogging);
					iLog.putExtras(bundle);
                    startActivity(iLog);
                }
            } else {
                Toast.makeText(mContext, mRes.getString(R.string.connect_first), Toast.LENGTH_LONG).show();
            }
        }
	}

	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		int i = buttonView.getId();
		// Ids are matched in turn, and a button with any other id changes nothing.
		if (i == R.id.checkBox_a) {
			llAcc.setVisibility(isChecked ? View.VISIBLE : View.GONE);
		} else if (i == R.id.checkBox_m) {
			llMag.setVisibility(isChecked ? View.VISIBLE : View.GONE);
		} else if (i == R.id.checkBox_g) {
			llGyr.setVisibility(isChecked ? View.VISIBLE : View.GONE);
		} else if (i == R.id.checkBox_euler) {
			llEuler.setVisibility(isChecked ? View.VISIBLE : View.GONE);
		}
	}

	public static PlotFragment newInstance() {
		if(DBG) Log.i(TAG, "newInstance()");
		// No arguments are set, so the fragment's state comes entirely from broadcasts.
		return new PlotFragment();
	}

	/**
	 * Must run before any add*Data call, since the chart init methods create the entry lists those
	 * calls append to.
	 */
	private void initView(View view) {
		cbAcc = view.findViewById(R.id.checkBox_a);
		cbAcc.setOnCheckedChangeListener(this);
		cbMag = view.findViewById(R.id.checkBox_m);
		cbMag.setOnCheckedChangeListener(this);
		cbGyr = view.findViewById(R.id.checkBox_g);
		cbGyr.setOnCheckedChangeListener(this);
		cbEuler = view.findViewById(R.id.checkBox_euler);
		cbEuler.setOnCheckedChangeListener(this);
		llAcc = view.findViewById(R.id.linearLayout_acc);
		llMag = view.findViewById(R.id.linearLayout_mag);
		llGyr = view.findViewById(R.id.linearLayout_gyr);
		llEuler = view.findViewById(R.id.linearLayout_euler);
		llQuat = view.findViewById(R.id.linearLayout_quat);
		tvAccuracy = view.findViewById(R.id.textView_mag_accuracy);
		tv3D = view.findViewById(R.id.textView_3D);
		tv3D.setOnClickListener(this);
		tvLog = view.findViewById(R.id.textView_log);
		tvLog.setOnClickListener(this);

		// The five chart setups are independent, so their order here does not matter.
		initAccChart(view);
		initMagChart(view);
		initGyrChart(view);
		initEulerChart(view);
		initQuatChart(view);

		llQuat.setVisibility(View.GONE);
	}

	private void initAccChart(View view) {
		lineChartAcc = view.findViewById(R.id.lineChart_acc);
		lineChartAcc.getDescription().setEnabled(false);
		// The later setTouchEnabled(true) overrides this, so the chart ends up touchable with
		// drag, pinch and double-tap zoom.
		lineChartAcc.setTouchEnabled(false);
		lineChartAcc.setDrawGridBackground(false);

		lineChartAcc.setTouchEnabled(true);
		lineChartAcc.setDoubleTapToZoomEnabled(true);
		lineChartAcc.setDragEnabled(true);
		lineChartAcc.setScaleEnabled(true);

		// The right axis and the x axis draw lines but no labels. Only the left axis is labelled,
		// through ChartValueFormatter.
		lineChartAcc.getAxisRight().setEnabled(true);
		lineChartAcc.getAxisRight().setDrawLabels(false);
		lineChartAcc.getXAxis().setEnabled(true);
		lineChartAcc.getXAxis().setDrawLabels(false);
		lineChartAcc.getXAxis().setDrawGridLines(true);
		lineChartAcc.getXAxis().setPosition(XAxis.XAxisPosition.BOTH_SIDED);
		lineChartAcc.getAxisLeft().setValueFormatter(new ChartValueFormatter());
		lineChartAcc.getLegend().setEnabled(false);
		lineChartAcc.setNoDataText(null);

		// Fixed offsets of 100 left, 25 top, 50 right and 25 bottom replace the chart's own
		// computed margins.
		lineChartAcc.setViewPortOffsets(100, 25, 50, 25);

		// These lists are the backing data for the three data sets built in addAccData.
		accXLst = new ArrayList<>();
		accYLst = new ArrayList<>();
		accZLst = new ArrayList<>();
	}

	private void clearAccChart() {
		accXLst.clear();
		accYLst.clear();
		accZLst.clear();
		lineChartAcc.invalidate();
		// Dropping the chart's data sends the next addAccData into its else branch, which rebuilds
		// the three data sets on the emptied lists.
		lineChartAcc.clear();
	}

	private void addAccData(float x, float y, float z) {
		// x is the list size before the append, so the first sample sits at x = 0, the second at x
		// = 1, and so on.
		accXLst.add(new Entry(accXLst.size(), x));
		accYLst.add(new Entry(accYLst.size(), y));
		accZLst.add(new Entry(accZLst.size(), z));

		// The first call, with no chart data yet, builds the data sets. Later calls refresh the
		// existing sets, which must sit at indices 0, 1 and 2 in X, Y, Z order as built below.
		if (lineChartAcc.getData() != null && lineChartAcc.getData().getDataSetCount() > 0) {
			LineDataSet dataSetX = (LineDataSet) lineChartAcc.getData().getDataSetByIndex(0);
			dataSetX.setValues(accXLst);

			LineDataSet dataSetY = (LineDataSet) lineChartAcc.getData().getDataSetByIndex(1);
			dataSetY.setValues(accYLst);

			LineDataSet dataSetZ = (LineDataSet) lineChartAcc.getData().getDataSetByIndex(2);
			dataSetZ.setValues(accZLst);

			// keep a sliding window of 100 points, shifting the remaining ones left
			if(dataSetX.getEntryCount() > Configuration.CHART_PRESENTED_CNT) {
				dataSetX.removeFirst();
				dataSetY.removeFirst();
				dataSetZ.removeFirst();

				// Worked example with a limit of N: after the (N+1)th sample the entries run from
				// x 0 to N. removeFirst drops x 0, and these loops shift the rest back to 0
				// through N-1, so the plot stays anchored at the left edge.
				for(Entry e : dataSetX.getValues()) {
					e.setX(e.getX() - 1);
				}
				for(Entry e : dataSetY.getValues()) {
					e.setX(e.getX() - 1);
				}
				for(Entry e : dataSetZ.getValues()) {
					e.setX(e.getX() - 1);
				}
			}

			// Each set recomputes its min and max first. Then the LineData and the chart are
			// notified, so axis ranges match before invalidate redraws.
			dataSetX.notifyDataSetChanged();
			dataSetY.notifyDataSetChanged();
			dataSetZ.notifyDataSetChanged();

			lineChartAcc.getData().notifyDataChanged();
			lineChartAcc.notifyDataSetChanged();
		} else {
			// Labels come from resources but the legend is disabled. Circles, value text and
			// highlight lines are off, so only the lines are drawn, all against the left axis.
			LineDataSet dataSetX = new LineDataSet(accXLst, mRes.getString(R.string.axis_x));
			dataSetX.setAxisDependency(YAxis.AxisDependency.LEFT);
			dataSetX.setDrawHighlightIndicators(false);
			dataSetX.setDrawCircles(false);
			dataSetX.setDrawValues(false);
			dataSetX.setColor(Color.parseColor("#EA6852"));

			LineDataSet dataSetY = new LineDataSet(accYLst, mRes.getString(R.string.axis_y));
			dataSetY.setAxisDependency(YAxis.AxisDependency.LEFT);
			dataSetY.setDrawHighlightIndicators(false);
			dataSetY.setDrawCircles(false);
			dataSetY.setDrawValues(false);
			dataSetY.setColor(Color.parseColor("#5ECEB1"));

			LineDataSet dataSetZ = new LineDataSet(accZLst, mRes.getString(R.string.axis_z));
			dataSetZ.setAxisDependency(YAxis.AxisDependency.LEFT);
			dataSetZ.setDrawHighlightIndicators(false);
			dataSetZ.setDrawCircles(false);
			dataSetZ.setDrawValues(false);
			dataSetZ.setColor(Color.parseColor("#AE8F00"));

			// The argument order fixes the indices 0, 1 and 2 read in the update branch above.
			LineData data = new LineData(dataSetX, dataSetY, dataSetZ);

			lineChartAcc.setData(data);
		}
		lineChartAcc.invalidate();
	}

	/**
	 * Same setup as initAccChart, applied to lineChart_mag and the magnetometer lists.
	 */
	private void initMagChart(View view) {
		lineChartMag = view.findViewById(R.id.lineChart_mag);
		lineChartMag.getDescription().setEnabled(false);
		lineChartMag.setTouchEnabled(false);
		lineChartMag.setDrawGridBackground(false);

		lineChartMag.setTouchEnabled(true);
		lineChartMag.setDoubleTapToZoomEnabled(true);
		lineChartMag.setDragEnabled(true);
		lineChartMag.setScaleEnabled(true);

		lineChartMag.getAxisRight().setEnabled(true);
		lineChartMag.getAxisRight().setDrawLabels(false);
		lineChartMag.getXAxis().setEnabled(true);
		lineChartMag.getXAxis().setDrawLabels(false);
		lineChartMag.getXAxis().setDrawGridLines(true);
		lineChartMag.getXAxis().setPosition(XAxis.XAxisPosition.BOTH_SIDED);
		lineChartMag.getAxisLeft().setValueFormatter(new ChartValueFormatter());
		lineChartMag.getLegend().setEnabled(false);
		lineChartMag.setNoDataText(null);

		lineChartMag.setViewPortOffsets(100, 25, 50, 25);

		magXLst = new ArrayList<>();
		magYLst = new ArrayList<>();
		magZLst = new ArrayList<>();
	}

	private void clearMagChart() {
		magXLst.clear();
		magYLst.clear();
		magZLst.clear();
		lineChartMag.invalidate();
		lineChartMag.clear();
	}

	/**
	 * Same append, sliding-window and first-call build logic as addAccData, on the mag chart and
	 * lists.
	 */
	private void addMagData(float x, float y, float z) {
		magXLst.add(new Entry(magXLst.size(), x));
		magYLst.add(new Entry(magYLst.size(), y));
		magZLst.add(new Entry(magZLst.size(), z));

		if (lineChartMag.getData() != null && lineChartMag.getData().getDataSetCount() > 0) {
			LineDataSet dataSetX = (LineDataSet) lineChartMag.getData().getDataSetByIndex(0);
			dataSetX.setValues(magXLst);

			LineDataSet dataSetY = (LineDataSet) lineChartMag.getData().getDataSetByIndex(1);
			dataSetY.setValues(magYLst);

			LineDataSet dataSetZ = (LineDataSet) lineChartMag.getData().getDataSetByIndex(2);
			dataSetZ.setValues(magZLst);

			if(dataSetX.getEntryCount() > Configuration.CHART_PRESENTED_CNT) {
				dataSetX.removeFirst();
				dataSetY.removeFirst();
				dataSetZ.removeFirst();

				for(Entry e : dataSetX.getValues()) {
					e.setX(e.getX() - 1);
				}
				for(Entry e : dataSetY.getValues()) {
					e.setX(e.getX() - 1);
				}
				for(Entry e : dataSetZ.getValues()) {
					e.setX(e.getX() - 1);
				}
			}

			dataSetX.notifyDataSetChanged();
			dataSetY.notifyDataSetChanged();
			dataSetZ.notifyDataSetChanged();

			lineChartMag.getData().notifyDataChanged();
			lineChartMag.notifyDataSetChanged();
		} else {
			LineDataSet dataSetX = new LineDataSet(magXLst, mRes.getString(R.string.axis_x));
			dataSetX.setAxisDependency(YAxis.AxisDependency.LEFT);
			dataSetX.setDrawHighlightIndicators(false);
			dataSetX.setDrawCircles(false);
			dataSetX.setDrawValues(false);
			dataSetX.setColor(Color.parseColor("#EA6852"));

			LineDataSet dataSetY = new LineDataSet(magYLst, mRes.getString(R.string.axis_y));
			dataSetY.setAxisDependency(YAxis.AxisDependency.LEFT);
			dataSetY.setDrawHighlightIndicators(false);
			dataSetY.setDrawCircles(false);
			dataSetY.setDrawValues(false);
			dataSetY.setColor(Color.parseColor("#5ECEB1"));

			LineDataSet dataSetZ = new LineDataSet(magZLst, mRes.getString(R.string.axis_z));
			dataSetZ.setAxisDependency(YAxis.AxisDependency.LEFT);
			dataSetZ.setDrawHighlightIndicators(false);
			dataSetZ.setDrawCircles(false);
			dataSetZ.setDrawValues(false);
			dataSetZ.setColor(Color.parseColor("#AE8F00"));

			LineData data = new LineData(dataSetX, dataSetY, dataSetZ);

			lineChartMag.setData(data);
		}
		lineChartMag.invalidate();
	}

	/**
	 * Same setup as initAccChart, applied to lineChart_gyr and the gyroscope lists.
	 */
	private void initGyrChart(View view) {
		lineChartGyr = view.findViewById(R.id.lineChart_gyr);
		lineChartGyr.getDescription().setEnabled(false);
		lineChartGyr.setTouchEnabled(false);
		lineChartGyr.setDrawGridBackground(false);

		lineChartGyr.setTouchEnabled(true);
		lineChartGyr.setDoubleTapToZoomEnabled(true);
		lineChartGyr.setDragEnabled(true);
		lineChartGyr.setScaleEnabled(true);

		lineChartGyr.getAxisRight().setEnabled(true);
		lineChartGyr.getAxisRight().setDrawLabels(false);
		lineChartGyr.getXAxis().setEnabled(true);
		lineChartGyr.getXAxis().setDrawLabels(false);
		lineChartGyr.getXAxis().setDrawGridLines(true);
		lineChartGyr.getXAxis().setPosition(XAxis.XAxisPosition.BOTH_SIDED);
		lineChartGyr.getAxisLeft().setValueFormatter(new ChartValueFormatter());
		lineChartGyr.getLegend().setEnabled(false);
		lineChartGyr.setNoDataText(null);

		lineChartGyr.setViewPortOffsets(100, 25, 50, 25);

		gyrXLst = new ArrayList<>();
		gyrYLst = new ArrayList<>();
		gyrZLst = new ArrayList<>();
	}

	private void clearGyrChart() {
		gyrXLst.clear();
		gyrYLst.clear();
		gyrZLst.clear();
		lineChartGyr.invalidate();
		lineChartGyr.clear();
	}

	/**
	 * Same logic as addAccData, on the gyr chart and lists.
	 */
	private void addGyrData(float x, float y, float z) {
		gyrXLst.add(new Entry(gyrXLst.size(), x));
		gyrYLst.add(new Entry(gyrYLst.size(), y));
		gyrZLst.add(new Entry(gyrZLst.size(), z));

		if (lineChartGyr.getData() != null && lineChartGyr.getData().getDataSetCount() > 0) {
			LineDataSet dataSetX = (LineDataSet) lineChartGyr.getData().getDataSetByIndex(0);
			dataSetX.setValues(gyrXLst);

			LineDataSet dataSetY = (LineDataSet) lineChartGyr.getData().getDataSetByIndex(1);
			dataSetY.setValues(gyrYLst);

			LineDataSet dataSetZ = (LineDataSet) lineChartGyr.getData().getDataSetByIndex(2);
			dataSetZ.setValues(gyrZLst);

			if(dataSetX.getEntryCount() > Configuration.CHART_PRESENTED_CNT) {
				dataSetX.removeFirst();
				dataSetY.removeFirst();
				dataSetZ.removeFirst();

				for(Entry e : dataSetX.getValues()) {
					e.setX(e.getX() - 1);
				}
				for(Entry e : dataSetY.getValues()) {
					e.setX(e.getX() - 1);
				}
				for(Entry e : dataSetZ.getValues()) {
					e.setX(e.getX() - 1);
				}
			}

			dataSetX.notifyDataSetChanged();
			dataSetY.notifyDataSetChanged();
			dataSetZ.notifyDataSetChanged();

			lineChartGyr.getData().notifyDataChanged();
			lineChartGyr.notifyDataSetChanged();
		} else {
			LineDataSet dataSetX = new LineDataSet(gyrXLst, mRes.getString(R.string.axis_x));
			dataSetX.setAxisDependency(YAxis.AxisDependency.LEFT);
			dataSetX.setDrawHighlightIndicators(false);
			dataSetX.setDrawCircles(false);
			dataSetX.setDrawValues(false);
			dataSetX.setColor(Color.parseColor("#EA6852"));

			LineDataSet dataSetY = new LineDataSet(gyrYLst, mRes.getString(R.string.axis_y));
			dataSetY.setAxisDependency(YAxis.AxisDependency.LEFT);
			dataSetY.setDrawHighlightIndicators(false);
			dataSetY.setDrawCircles(false);
			dataSetY.setDrawValues(false);
			dataSetY.setColor(Color.parseColor("#5ECEB1"));

			LineDataSet dataSetZ = new LineDataSet(gyrZLst, mRes.getString(R.string.axis_z));
			dataSetZ.setAxisDependency(YAxis.AxisDependency.LEFT);
			dataSetZ.setDrawHighlightIndicators(false);
			dataSetZ.setDrawCircles(false);
			dataSetZ.setDrawValues(false);
			dataSetZ.setColor(Color.parseColor("#AE8F00"));

			LineData data = new LineData(dataSetX, dataSetY, dataSetZ);

			lineChartGyr.setData(data);
		}
		lineChartGyr.invalidate();
	}

	/**
	 * Same setup as initAccChart, applied to lineChart_euler and the Euler lists.
	 */
	private void initEulerChart(View view) {
		lineChartEuler = view.findViewById(R.id.lineChart_euler);
		lineChartEuler.getDescription().setEnabled(false);
		lineChartEuler.setTouchEnabled(false);
		lineChartEuler.setDrawGridBackground(false);

		lineChartEuler.setTouchEnabled(true);
		lineChartEuler.setDoubleTapToZoomEnabled(true);
		lineChartEuler.setDragEnabled(true);
		lineChartEuler.setScaleEnabled(true);

		lineChartEuler.getAxisRight().setEnabled(true);
		lineChartEuler.getAxisRight().setDrawLabels(false);
		lineChartEuler.getXAxis().setEnabled(true);
		lineChartEuler.getXAxis().setDrawLabels(false);
		lineChartEuler.getXAxis().setDrawGridLines(true);
		lineChartEuler.getXAxis().setPosition(XAxis.XAxisPosition.BOTH_SIDED);
		lineChartEuler.getAxisLeft().setValueFormatter(new ChartValueFormatter());
		lineChartEuler.getLegend().setEnabled(false);
		lineChartEuler.setNoDataText(null);

		lineChartEuler.setViewPortOffsets(100, 25, 50, 25);

		eulerXLst = new ArrayList<>();
		eulerYLst = new ArrayList<>();
		eulerZLst = new ArrayList<>();
	}

	private void clearEulerChart() {
		eulerXLst.clear();
		eulerYLst.clear();
		eulerZLst.clear();
		lineChartEuler.invalidate();
		lineChartEuler.clear();
	}

	/**
	 * Same logic as addAccData, on the Euler chart and lists.
	 */
	private void addEulerData(float x, float y, float z) {
		eulerXLst.add(new Entry(eulerXLst.size(), x));
		eulerYLst.add(new Entry(eulerYLst.size(), y));
		eulerZLst.add(new Entry(eulerZLst.size(), z));

		if (lineChartEuler.getData() != null && lineChartEuler.getData().getDataSetCount() > 0) {
			LineDataSet dataSetX = (LineDataSet) lineChartEuler.getData().getDataSetByIndex(0);
			dataSetX.setValues(eulerXLst);

			LineDataSet dataSetY = (LineDataSet) lineChartEuler.getData().getDataSetByIndex(1);
			dataSetY.setValues(eulerYLst);

			LineDataSet dataSetZ = (LineDataSet) lineChartEuler.getData().getDataSetByIndex(2);
			dataSetZ.setValues(eulerZLst);

			if(dataSetX.getEntryCount() > Configuration.CHART_PRESENTED_CNT) {
				dataSetX.removeFirst();
				dataSetY.removeFirst();
				dataSetZ.removeFirst();

				for(Entry e : dataSetX.getValues()) {
					e.setX(e.getX() - 1);
				}
				for(Entry e : dataSetY.getValues()) {
					e.setX(e.getX() - 1);
				}
				for(Entry e : dataSetZ.getValues()) {
					e.setX(e.getX() - 1);
				}
			}

			dataSetX.notifyDataSetChanged();
			dataSetY.notifyDataSetChanged();
			dataSetZ.notifyDataSetChanged();

			lineChartEuler.getData().notifyDataChanged();
			lineChartEuler.notifyDataSetChanged();
		} else {
			LineDataSet dataSetX = new LineDataSet(eulerXLst, mRes.getString(R.string.axis_x));
			dataSetX.setAxisDependency(YAxis.AxisDependency.LEFT);
			dataSetX.setDrawHighlightIndicators(false);
			dataSetX.setDrawCircles(false);
			dataSetX.setDrawValues(false);
			dataSetX.setColor(Color.parseColor("#EA6852"));

			LineDataSet dataSetY = new LineDataSet(eulerYLst, mRes.getString(R.string.axis_y));
			dataSetY.setAxisDependency(YAxis.AxisDependency.LEFT);
			dataSetY.setDrawHighlightIndicators(false);
			dataSetY.setDrawCircles(false);
			dataSetY.setDrawValues(false);
			dataSetY.setColor(Color.parseColor("#5ECEB1"));

			LineDataSet dataSetZ = new LineDataSet(eulerZLst, mRes.getString(R.string.axis_z));
			dataSetZ.setAxisDependency(YAxis.AxisDependency.LEFT);
			dataSetZ.setDrawHighlightIndicators(false);
			dataSetZ.setDrawCircles(false);
			dataSetZ.setDrawValues(false);
			dataSetZ.setColor(Color.parseColor("#AE8F00"));

			LineData data = new LineData(dataSetX, dataSetY, dataSetZ);

			lineChartEuler.setData(data);
		}
		lineChartEuler.invalidate();
	}

	/**
	 * Same setup as the other charts, but with four entry lists, W, X, Y and Z.
	 */
	private void initQuatChart(View view) {
		lineChartQuat = view.findViewById(R.id.lineChart_quat);
		lineChartQuat.getDescription().setEnabled(false);
		lineChartQuat.setTouchEnabled(false);
		lineChartQuat.setDrawGridBackground(false);

		lineChartQuat.setTouchEnabled(true);
		lineChartQuat.setDoubleTapToZoomEnabled(true);
		lineChartQuat.setDragEnabled(true);
		lineChartQuat.setScaleEnabled(true);

		lineChartQuat.getAxisRight().setEnabled(true);
		lineChartQuat.getAxisRight().setDrawLabels(false);
		lineChartQuat.getXAxis().setEnabled(true);
		lineChartQuat.getXAxis().setDrawLabels(false);
		lineChartQuat.getXAxis().setDrawGridLines(true);
		lineChartQuat.getXAxis().setPosition(XAxis.XAxisPosition.BOTH_SIDED);

		lineChartQuat.getAxisLeft().setValueFormatter(new ChartValueFormatter());
		lineChartQuat.getLegend().setEnabled(false);
		lineChartQuat.setNoDataText(null);
		lineChartQuat.setViewPortOffsets(100, 25, 50, 25);

		quatWLst = new ArrayList<>();
		quatXLst = new ArrayList<>();
		quatYLst = new ArrayList<>();
		quatZLst = new ArrayList<>();
	}

	private void clearQuatChart() {
		quatWLst.clear();
		quatXLst.clear();
		quatYLst.clear();
		quatZLst.clear();
		lineChartQuat.invalidate();
		lineChartQuat.clear();
	}

	/**
	 * Like addAccData, but with four sets at indices 0 to 3 in W, X, Y, Z order. The W set's count
	 * drives the window.
	 */
	private void addQuatData(float w, float x, float y, float z) {
		quatWLst.add(new Entry(quatWLst.size(), w));
		quatXLst.add(new Entry(quatXLst.size(), x));
		quatYLst.add(new Entry(quatYLst.size(), y));
		quatZLst.add(new Entry(quatZLst.size(), z));

		if (lineChartQuat.getData() != null && lineChartQuat.getData().getDataSetCount() > 0) {
			LineDataSet dataSetW = (LineDataSet) lineChartQuat.getData().getDataSetByIndex(0);
			dataSetW.setValues(quatWLst);

			LineDataSet dataSetX = (LineDataSet) lineChartQuat.getData().getDataSetByIndex(1);
			dataSetX.setValues(quatXLst);

			LineDataSet dataSetY = (LineDataSet) lineChartQuat.getData().getDataSetByIndex(2);
			dataSetY.setValues(quatYLst);

			LineDataSet dataSetZ = (LineDataSet) lineChartQuat.getData().getDataSetByIndex(3);
			dataSetZ.setValues(quatZLst);

			// All four sets gain one entry per call, so testing W alone keeps them the same
			// length.
			if(dataSetW.getEntryCount() > Configuration.CHART_PRESENTED_CNT) {
				dataSetW.removeFirst();
				dataSetX.removeFirst();
				dataSetY.removeFirst();
				dataSetZ.removeFirst();

				for(Entry e : dataSetW.getValues()) {
					e.setX(e.getX() - 1);
				}
				for(Entry e : dataSetX.getValues()) {
					e.setX(e.getX() - 1);
				}
				for(Entry e : dataSetY.getValues()) {
					e.setX(e.getX() - 1);
				}
				for(Entry e : dataSetZ.getValues()) {
					e.setX(e.getX() - 1);
				}
			}

			dataSetW.notifyDataSetChanged();
			dataSetX.notifyDataSetChanged();
			dataSetY.notifyDataSetChanged();
			dataSetZ.notifyDataSetChanged();

			lineChartQuat.getData().notifyDataChanged();
			lineChartQuat.notifyDataSetChanged();
		} else {
			LineDataSet dataSetW = new LineDataSet(quatWLst, mRes.getString(R.string.axis_w));
			dataSetW.setAxisDependency(YAxis.AxisDependency.LEFT);
			dataSetW.setDrawHighlightIndicators(false);
			dataSetW.setDrawCircles(false);
			dataSetW.setDrawValues(false);
			dataSetW.setColor(Color.parseColor("#EA6852"));

			LineDataSet dataSetX = new LineDataSet(quatXLst, mRes.getString(R.string.axis_x));
			dataSetX.setAxisDependency(YAxis.AxisDependency.LEFT);
			dataSetX.setDrawHighlightIndicators(false);
			dataSetX.setDrawCircles(false);
			dataSetX.setDrawValues(false);
			dataSetX.setColor(Color.parseColor("#5ECEB1"));

			LineDataSet dataSetY = new LineDataSet(quatYLst, mRes.getString(R.string.axis_y));
			dataSetY.setAxisDependency(YAxis.AxisDependency.LEFT);
			dataSetY.setDrawHighlightIndicators(false);
			dataSetY.setDrawCircles(false);
			dataSetY.setDrawValues(false);
			dataSetY.setColor(Color.parseColor("#AE8F00"));

			LineDataSet dataSetZ = new LineDataSet(quatZLst, mRes.getString(R.string.axis_z));
			dataSetZ.setAxisDependency(YAxis.AxisDependency.LEFT);
			dataSetZ.setDrawHighlightIndicators(false);
			dataSetZ.setDrawCircles(false);
			dataSetZ.setDrawValues(false);
			dataSetZ.setColor(Color.parseColor("#3178EE"));

			// The argument order fixes the W, X, Y, Z indices read in the update branch.
			LineData data = new LineData(dataSetW, dataSetX, dataSetY, dataSetZ);

			lineChartQuat.setData(data);
		}
		lineChartQuat.invalidate();
	}

	/**
	 * Reached from the receiver for each data-changed broadcast. All values are read into finals
	 * so the runnable below can capture them.
	 */
	private void update(OsmData data) {
		final float now = data.getTimestamp();
		final float[] acc = data.getAcc();
		final float[] mag = data.getMag();
		final float[] gyr = data.getGyr();
		final float[] quat = data.getQuats();
		final float[] euler = data.getEuler();
		final int sensoring = data.getSensoring();
		final int accuracy = data.getAccuracy();
		String accuracyStr;
		final String accuracyText;

		// accuracy levels: 0 = n/a, 1 = low, 2 = medium, 3 = high
		accuracyStr = mRes.getString(R.string.accuracy) + ": ";
		// A value outside 0 to 3 leaves the label as just the prefix.
		if (accuracy == 0) {
			accuracyStr += mRes.getString(R.string.na);
		} else if (accuracy == 1) {
			accuracyStr += mRes.getString(R.string.accuracy_low);
		} else if (accuracy == 2) {
			accuracyStr += mRes.getString(R.string.accuracy_medium);
		} else if (accuracy == 3) {
			accuracyStr += mRes.getString(R.string.accuracy_high);
		}
		accuracyText = accuracyStr;


		// The logger gets the full sample, including the quaternion and Euler values, whether or
		// not the matching chart is visible.
		if (mLogging) {
			if (mLogger != null) {
				mLogger.update(now, acc, mag, gyr, quat, euler);
			}
		}

		// View and chart changes run through runOnUiThread, which needs ma to still be attached.
		ma.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// The accuracy line is shown only in AHRS mode and is hidden for any other value.
				if (sensoring == LeService.SENSORING_MODE_AHRS) {
					tvAccuracy.setVisibility(View.VISIBLE);
				} else {
					tvAccuracy.setVisibility(View.GONE);
				}
				tvAccuracy.setText(accuracyText);

				// Only the accelerometer, magnetometer, gyroscope and Euler charts are fed here.
				// Each array is read at indices 0 to 2, so a shorter array throws.
				addAccData(acc[0], acc[1], acc[2]);
				addMagData(mag[0], mag[1], mag[2]);
				addGyrData(gyr[0], gyr[1], gyr[2]);
				addEulerData(euler[0], euler[1], euler[2]);
			}
		});
	}

	private void scanFile(String path) {
		if(DBG) Log.i(TAG, "scanFile");

		// Passing null MIME types lets the scanner infer the type from the .csv extension. The
		// completion callback does nothing.
		MediaScannerConnection.scanFile(mContext, new String[] { path }, null, new MediaScannerConnection.OnScanCompletedListener() {

			@Override
			public void onScanCompleted(String path, Uri uri) {
			}

		});
	}

	private BroadcastReceiver mReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Three actions arrive here, matching the filter from getIntentFilter.
			final String action = intent.getAction();
            String path;

			if (action.equals(Constant.ACTION_DATA_CHANGED)) {
				// The sample is read as a Parcelable extra and handed straight to update.
				OsmData data = intent.getParcelableExtra(Constant.KEY_MEASUREMENT_DATA);
				update(data);
			} else if(action.equals(Constant.ACTION_LOGGING_START)) {
				// Named from the current time to the millisecond. For example 14:03:07.250 gives
				// 140307_250.csv.
				mFilename = new SimpleDateFormat("HHmmss_SSS").format(new Date()) + ".csv";

				// If the app folder or the day folder cannot be made, the handler returns early.
				// No logger is created, mLogging stays false and no started broadcast is sent,
				// though mFilename has already been set.
				if (!MainActivity.mkAppDir()) {
					return;
				}

				// One folder per day, named as year, month and day digits in the default locale.
				mLogDir = new SimpleDateFormat("yyyyMMdd", Locale.getDefault()).format(new Date());
				if (!MainActivity.mkLogDir(mLogDir)) {
					return;
				}

				path = Environment.getExternalStorageDirectory() + "/" + Configuration.APP_DIR + "/" + mLogDir + "/" + mFilename;
				mLogger = new DataLogger(path);
				// The logging flag is set only after the logger exists, so update never logs to a
				// null logger through this path.
				mLogging = true;
				mTime = System.currentTimeMillis();

				// Announces the new file name and start time. LogActivity receives the same values
				// when opened from onClick.
				Intent intentTemp = new Intent(Constant.ACTION_LOGGING_STARTED);
				intentTemp.putExtra(Constant.KEY_LOG_FILENAME, mFilename);
				intentTemp.putExtra(Constant.KEY_LOG_TIME, mTime);
				mContext.sendBroadcast(intentTemp);
			} else if(action.equals(Constant.ACTION_LOGGING_STOP)) {
				// The flag is cleared before the logger closes, so update stops feeding it.
				mLogging = false;
				if (mLogger != null) {
					mLogger.stop();
					mLogger = null;

					if(!(mLogDir.equals("") || mFilename.equals(""))) {
						path = Environment.getExternalStorageDirectory() + "/" + Configuration.APP_DIR + "/" + mLogDir + "/" + mFilename;
						scanFile(path);
						String s = String.format(mRes.getString(R.string.format_file_stored), path);
						Toast.makeText(mContext, s, Toast.LENGTH_LONG).show();
					}
				}

				// The name, folder and time are reset even if no logger existed, and the stopped
				// broadcast is sent in every case.
				mLogDir = "";
				mFilename = "";
				mTime = 0;

				Intent intentTemp = new Intent(Constant.ACTION_LOGGING_STOPPED);
				mContext.sendBroadcast(intentTemp);
			}
		}
	};

	/**
	 * Lists exactly the three actions onReceive handles. An action added there must also be added
	 * here.
	 */
	private IntentFilter getIntentFilter() {
		if(DBG) Log.i(TAG, "getIntentFilter()");

		final IntentFilter intentFilter = new IntentFilter();

		intentFilter.addAction(Constant.ACTION_DATA_CHANGED);
		intentFilter.addAction(Constant.ACTION_LOGGING_START);
		intentFilter.addAction(Constant.ACTION_LOGGING_STOP);

		return intentFilter;
	}

	/**
	 * Left-axis label formatter. A value that rounds to zero at six decimals shows as "0", and
	 * every other value shows with one decimal.
	 */
	public class ChartValueFormatter extends ValueFormatter {

		@Override
		public String getAxisLabel(float value, AxisBase axis) {
			// Locale.US fixes the decimal point, so the compare with "0.000000" works in any
			// default locale.
			String str = String.format(Locale.US, "%.6f", value);

			// For example 0.0000004 formats to "0.000000" and returns "0".
			if (str.equals("0.000000")) {
				return "0";
			}

			// Uses the default locale, so 2.345 shows as "2.3", or "2,3" where the comma is the
			// decimal mark.
			return String.format("%.1f", value);
		}
	}
}
