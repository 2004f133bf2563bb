/*
 * Finds nearby Bluetooth LE devices, lists them, keeps at most one of them connected, and passes
 * device commands on to that connection. onCreate builds the list adapter, the scanner and the
 * service, then registers an app-only receiver. Each new view runs initView, which calls
 * chkBluetooth. That method checks the adapter, the LE feature, location permission (API 23+) and
 * whether Bluetooth is on, asking the user where needed, and then posts the scan start. Scan and
 * connection callbacks first update DeviceAdapter rows, then refresh the list on the UI thread.
 * Row taps connect, cancel or disconnect according to the row's state.
 */
package com.quadetec.osm.android.fragments;

import android.Manifest;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.quadetec.osm.android.R;
import com.quadetec.osm.android.activities.ConfirmDisconnectActivity;
import com.quadetec.osm.android.activities.MainActivity;
import com.quadetec.osm.android.adapters.DeviceAdapter;
import com.quadetec.osm.android.bt.LeScanner;
import com.quadetec.osm.android.bt.LeService;
import com.quadetec.osm.android.constants.Constant;
import com.quadetec.osm.android.interfaces.DeviceCb;
import com.quadetec.osm.android.interfaces.ScanCb;

/**
 * LeScanner and LeService both receive this fragment in onCreate, so scan results come back
 * through ScanCb and connection, version and RSSI events come back through DeviceCb.
 */
public class DashboardFragment extends Fragment implements ScanCb, DeviceCb {

    private static final String TAG = DashboardFragment.class.getSimpleName();
    private static final boolean DBG = true;

    /**
     * Request codes tell results apart: the enable-Bluetooth and confirm-disconnect codes come
     * back in onActivityResult, and the location code comes back in onRequestPermissionsResult.
     */
    private static final int REQUEST_PERMISSION_LOCATION = 10001;
    private static final int REQUEST_ENABLE_BT = 20001;
    private static final int REQUEST_DISCONNECT = 30003;

    /**
     * Delay in milliseconds between posting startScanRunnable and its run; every scan start goes
     * through this delay.
     */
    private static final long SCAN_PREPARE = 300;
    /**
     * A started scan is stopped after 12000 ms, which is 12 seconds.
     */
    private static final long SCAN_PERIOD = 12000;

    private Resources mRes;
    /**
     * Application context, set in onCreate and used for the receiver, toasts, permission checks
     * and broadcasts.
     */
    private Context mContext;

    private BluetoothManager mBluetoothManager;
    /**
     * Assigned only by initBluetooth, and stays null when no manager or adapter is available;
     * chkBluetoothStatus calls it without a null check.
     */
    private BluetoothAdapter mBluetoothAdapter;
    private LeScanner mScanner;

    /**
     * Set from the host activity; the cast throws ClassCastException if the host is not a
     * MainActivity. Used to run list refreshes on the UI thread.
     */
    protected MainActivity mainActivity;

    private SwipeRefreshLayout mRefreshLayout;

    private ListView lvDevice;
    private DeviceAdapter mDeviceAdapter;

    private LeService mService;

    @Override
    public void onAttach(Activity activity) {
        if(DBG) Log.i(TAG, "onAttach()");
        super.onAttach(activity);
        mainActivity = (MainActivity) getActivity();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        if(DBG) Log.i(TAG, "onCreate()");
        super.onCreate(savedInstanceState);
        mContext = getActivity().getApplicationContext();
        mRes = getActivity().getResources();

        // Made once per fragment, not per view, so a rebuilt view keeps the connection and its row.
        // Created before chkBluetooth, which may post the start runnable that uses mScanner.
        mDeviceAdapter = new DeviceAdapter(this.getLayoutInflater(), mContext);
        mScanner = new LeScanner(mContext, this);
        mService = new LeService(mContext, this);

        // With RECEIVER_NOT_EXPORTED only this app's broadcasts reach mReceiver, and the filter
        // admits only ACTION_OTA_START.
        ContextCompat.registerReceiver(mContext, mReceiver, getIntentFilter(),
                ContextCompat.RECEIVER_NOT_EXPORTED);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if(DBG) Log.i(TAG, "onCreateView()");
        View view = inflater.inflate(R.layout.fragment_dashboard, container, false);
        view.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        // initView ends by calling chkBluetooth, so every recreated view checks Bluetooth again
        // and may start a scan.
        initView(view);
        return view;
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
        // Drops any open connection before the fragment goes away.
        if(mService != null)
            mService.disconnect(true);
        // Pairs with the registration in onCreate; the application context would otherwise keep
        // the receiver after the fragment is gone.
        mContext.unregisterReceiver(mReceiver);
    }

    @Override
    public void onOsmScanned(BluetoothDevice device, int rssi) {
        // The row is added on the thread the scanner calls from; only the notify is moved to the
        // UI thread.
        mDeviceAdapter.addDevice(device, rssi, LeService.CONN_STATE_DISCONNECTED);
        mainActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mDeviceAdapter.notifyDataSetChanged();
            }
        });
    }

    @Override
    public void onOsmConnectionChanged(BluetoothDevice device, int state) {
        if(DBG) Log.i(TAG, "onOsmConnectionChanged() - name = " + device.getName()
                + ", address = " + device.getAddress() + ", state = " + state);
        // Rows are matched by MAC address, so the row that reported the event is the one updated.
        mDeviceAdapter.setConnectionState(device.getAddress(), state);
        // GATT callbacks arrive on a Bluetooth thread, so the views change on the UI thread.
        mainActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Pull-to-refresh was turned off when a row was tapped; only a disconnect turns it
                // back on here.
                if(state == LeService.CONN_STATE_DISCONNECTED) {
                    mRefreshLayout.setEnabled(true);
                }
                mDeviceAdapter.notifyDataSetChanged();
            }
        });

        // Other components learn of the change from this app-wide broadcast, which carries the
        // state under KEY_CONN_STATE.
        Intent intent = new Intent(Constant.ACTION_CONNECTION_CHANGED);
        intent.putExtra(Constant.KEY_CONN_STATE, state);
        mContext.sendBroadcast(intent);
    }

    @Override
    public void onOsmVersionRead(final String address, final String version, final String productId) {
        if(DBG) Log.i(TAG, "onOsmVersionRead() - "
                + "address = " + address + ", version = " + version + ", productId = " + productId);
        mDeviceAdapter.setVersion(address, version);
        // The product id is shown with an "MM" prefix, so "123" is stored as "MM123".
        mDeviceAdapter.setProductId(address, "MM" + productId);

        mainActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mDeviceAdapter.notifyDataSetChanged();
            }
        });
    }

    @Override
    public void onOsmRssiUpdated(String address, int rssi) {
        if(DBG) Log.i(TAG, "onOsmRssiUpdated() - address = " + address + ", rssi = " + rssi);
        mDeviceAdapter.setRssi(address, rssi);
        mainActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mDeviceAdapter.notifyDataSetChanged();
            }
        });
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The scan starts only if the user turned Bluetooth on; if they cancel, nothing scans
        // until a pull-to-refresh.
        if(requestCode == REQUEST_ENABLE_BT) {
            if(resultCode == Activity.RESULT_OK)
                startScanHandler.postDelayed(startScanRunnable, SCAN_PREPARE);
        } else if(requestCode == REQUEST_DISCONNECT) {
            // OK from the confirm screen disconnects; any other result keeps the connection.
            if(resultCode == Activity.RESULT_OK) {
                mService.disconnect(true);
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                           int[] grantResults) {
        if(DBG) Log.i(TAG, "onRequestPermissionsResult() - requestCode = " + requestCode);
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        if(requestCode == REQUEST_PERMISSION_LOCATION) {
            // Only the fine-location entry is acted on. An empty grantResults, as when the request
            // is interrupted, does nothing.
            for (int i = 0; i < grantResults.length; i++) {
                if (permissions[i].equals(Manifest.permission.ACCESS_FINE_LOCATION)) {
                    if (grantResults[i] == PackageManager.PERMISSION_GRANTED) {
                        // Same steps as the end of chkBluetooth: if Bluetooth is off, ask to
                        // enable it; if it is on, schedule the scan.
                        if (!chkBluetoothStatus())
                            requestEnableBluetooth();
                        else
                            startScanHandler.postDelayed(startScanRunnable, SCAN_PREPARE);
                    } else {
                        Toast.makeText(mContext, mRes.getString(R.string.no_location_permission),
                                Toast.LENGTH_LONG).show();
                    }
                }
            }
        }
    }

    public static DashboardFragment newInstance() {
        if(DBG) Log.i(TAG, "newInstance()");
        return new DashboardFragment();
    }

    /**
     * new Handler() binds to the Looper of the thread that constructs the fragment, so both
     * runnables run there.
     */
    private Handler startScanHandler = new Handler();
    private Runnable startScanRunnable = new Runnable() {
        @Override
        public void run() {
            // The stop is scheduled and the spinner shown only if startScan reports success.
            if(mScanner.startScan()) {
                stopScanHandler.postDelayed(stopScanRunnable, SCAN_PERIOD);
                mRefreshLayout.setRefreshing(true);
            }
        }
    };

    private Handler stopScanHandler = new Handler();
    private Runnable stopScanRunnable = new Runnable() {
        @Override
        public void run() {
            // Ends the timed scan; devices already found stay in the list.
            mScanner.stopScan();
            mRefreshLayout.setRefreshing(false);
        }
    };

    private void initView(View view) {
        lvDevice = view.findViewById(R.id.listView_device);
        lvDevice.setAdapter(mDeviceAdapter);
        lvDevice.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                // A tap stops the current scan and cancels any pending start or stop. Refresh is
                // turned off so no new scan begins mid-connect, and it is turned back on when a
                // disconnect arrives or a reconnect is cancelled.
                mScanner.stopScan();
                startScanHandler.removeCallbacks(startScanRunnable);
                stopScanHandler.removeCallbacks(stopScanRunnable);
                mRefreshLayout.setEnabled(false);
                mRefreshLayout.setRefreshing(false);

                int state = mDeviceAdapter.getConnectionState(position);
                switch (state) {
                    case LeService.CONN_STATE_DISCONNECTED: // connect if no other device is connected
                        // The service holds one connection, so a second connect is refused while
                        // its state is anything but disconnected.
                        if(mService.getConnectionState() != LeService.CONN_STATE_DISCONNECTED) {
                            Toast.makeText(mContext, mRes.getString(R.string.only_one_connection),
                                    Toast.LENGTH_LONG).show();
                            return;
                        }
                        // Mark the row as connecting before the call so the list shows it at
                        // once.
                        mDeviceAdapter.setConnectionState(position, LeService.CONN_STATE_CONNECTING);
                        // The row is marked connecting before connect is called, so the list shows
                        // the attempt at once.
                        mService.connect(mDeviceAdapter.getDevice(position));
                        break;
                    case LeService.CONN_STATE_RECONNECTING: // cancel it
                        // The service and the row are both set to disconnected here, without
                        // waiting for a connection callback.
                        mService.cancelReconnecting();
                        mService.setConnectionState(LeService.CONN_STATE_DISCONNECTED);
                        mDeviceAdapter.setConnectionState(position, LeService.CONN_STATE_DISCONNECTED);
                        mRefreshLayout.setEnabled(true);
                        break;
                    case LeService.CONN_STATE_CONNECTED: // disconnect, asking first while logging
                        // While logging is active, ConfirmDisconnectActivity asks the user first;
                        // sOpen keeps a second tap from opening it again. Its result is handled
                        // under REQUEST_DISCONNECT.
                        if (PlotFragment.mLogging) {
                            if(!ConfirmDisconnectActivity.sOpen) {
                                ConfirmDisconnectActivity.sOpen = true;
                                Intent intent = new Intent(mContext, ConfirmDisconnectActivity.class);
                                startActivityForResult(intent, REQUEST_DISCONNECT);
                            }
                        } else
                            mService.disconnect(true);
                        break;
                }

                mainActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        mDeviceAdapter.notifyDataSetChanged();
                    }
                });
            }
        });

        mRefreshLayout = view.findViewById(R.id.refreshLayout);
        mRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // The list is cleared before any check, so a pull empties it even when Bluetooth
                // is off.
                mDeviceAdapter.clear();
                if(mBluetoothAdapter == null) {
                    // No adapter was obtained (already toasted at start): nothing can scan.
                    mRefreshLayout.setRefreshing(false);
                } else if(!chkBluetoothStatus()) {
                    mRefreshLayout.setRefreshing(false);
                    requestEnableBluetooth();
                } else {
                    // The pending stop and the running scan are cancelled first, so the new scan
                    // gets a full SCAN_PERIOD.
                    stopScanHandler.removeCallbacks(stopScanRunnable);
                    mScanner.stopScan();
                    startScanHandler.postDelayed(startScanRunnable, SCAN_PREPARE);
                }
            }
        });

        chkBluetooth();
    }

    /**
     * Checks run in order: adapter, LE feature, then location permission on API 23+, then
     * Bluetooth enabled. The first failure shows a toast and stops the chain. Permission and
     * enable requests continue the chain in their result callbacks.
     */
    private void chkBluetooth() {
        if(!initBluetooth())
            Toast.makeText(mContext, mRes.getString(R.string.no_bl_adapter),
                    Toast.LENGTH_LONG).show();
        else if(!chkBleFeature())
            Toast.makeText(mContext, mRes.getString(R.string.not_support_ble),
                    Toast.LENGTH_LONG).show();
        else if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if(!chkLocationPermission()) {
                requestPermissions(new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                        REQUEST_PERMISSION_LOCATION);
            } else if(!chkBluetoothStatus())
                requestEnableBluetooth();
            else
                startScanHandler.postDelayed(startScanRunnable, SCAN_PREPARE);
        } else if(!chkBluetoothStatus())
            requestEnableBluetooth();
        else
            startScanHandler.postDelayed(startScanRunnable, SCAN_PREPARE);
    }

    private boolean initBluetooth() {
        mBluetoothManager = (BluetoothManager) mContext.getSystemService(Context.BLUETOOTH_SERVICE);
        // The adapter is assigned inside the condition, and only when the manager is non-null.
        boolean result = mBluetoothManager != null
                && (mBluetoothAdapter = mBluetoothManager.getAdapter()) != null;
        if(DBG) Log.i(TAG, "initBluetooth() - " + result);
        return result;
    }

    private boolean chkBleFeature() {
        boolean result = mContext.getPackageManager().hasSystemFeature(
                PackageManager.FEATURE_BLUETOOTH_LE);
        if(DBG) Log.i(TAG, "chkBleFeature() - " + result);
        return result;
    }

    private boolean chkLocationPermission() {
        // Context.checkSelfPermission needs API 23, and it is only called from the
        // Build.VERSION_CODES.M branch.
        boolean hasPermission = mContext.checkSelfPermission(
                Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED;
        if (DBG) Log.i(TAG, "chkLocationPermission() - " + hasPermission);
        return hasPermission;
    }

    private boolean chkBluetoothStatus() {
        // Requires a non-null mBluetoothAdapter: chkBluetooth calls it only after initBluetooth
        // succeeds, and onRefresh checks for null first.
        boolean enabled = mBluetoothAdapter.isEnabled();
        if(DBG) Log.i(TAG, "chkBluetoothStatus() - " + enabled);
        return enabled;
    }

    private void requestEnableBluetooth() {
        Intent enableIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
        startActivityForResult(enableIntent, REQUEST_ENABLE_BT);
    }

    /**
     * Safe to call before onCreate; the other service pass-throughs below are not.
     */
    public int getConnectionState() {
        // Before onCreate creates the service, report disconnected.
        if(mService == null)
            return LeService.CONN_STATE_DISCONNECTED;
        return mService.getConnectionState();
    }

    /**
     * This and the setters below need mService, which exists only once the fragment has been created.
     */
    public String getCurrentFwVersion() {
        return mService.getCurrentFwVersion();
    }

    public int getSensoringMode() {
        return mService.getSensoringMode();
    }

    public void initUpdater(byte[] data) {
        mService.initUpdater(data);
    }

    /**
     * Each setter returns the service's boolean result unchanged.
     */
    public boolean setPowerMode(int mode) {
        return mService.setPowerMode(mode);
    }

    public boolean setIdentify(int enable) {
        return mService.setIdentify(enable);
    }

    public boolean setOdrAndBaudRate(int odr, int baudRate) {
        return mService.setOdrAndBaudRate(odr, baudRate);
    }

    public boolean setSensoringAndDirection(int sensoring, int direction, byte[] refMag) {
        return mService.setSensoringAndDirection(sensoring, direction, refMag);
    }

    public boolean startCalibration() {
        return mService.startCalibration();
    }

    /**
     * On an OTA start request, sampling is stopped first. On success OTA begins; on failure the
     * OTA window is told to close and the user sees a toast.
     */
    private BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if(DBG) Log.i(TAG, "onReceive() - " + action);
            if (action.equals(Constant.ACTION_OTA_START)) {
                if (mService.setSampling(false)) {
                    // The receiver was registered without a handler, so this call blocks the main
                    // thread for 1000 ms between stopping sampling and starting OTA.
                    SystemClock.sleep(1000);
                    mService.startOta();
                } else {
                    Intent closeOta = new Intent(Constant.ACTION_OTA_WINDOW_CLOSE);
                    mContext.sendBroadcast(closeOta);
                    Toast.makeText(mContext, mRes.getString(R.string.stop_sampling_fail),
                            Toast.LENGTH_LONG).show();
                }
            }
        }
    };

    private IntentFilter getIntentFilter() {
        if(DBG) Log.i(TAG, "getIntentFilter()");
        IntentFilter intentFilter = new IntentFilter();
        // ACTION_OTA_START is the only action added, so onReceive sees no other action.
        intentFilter.addAction(Constant.ACTION_OTA_START);
        return intentFilter;
    }

}
