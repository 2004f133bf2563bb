/*
 * Wraps the platform BLE scanner and passes itself as the scan callback, so startScan and stopScan
 * register and unregister the same callback object. Each matching result is forwarded to the
 * ScanCb given at construction. Scans use a device-name filter for "OSM" in low-latency mode, and
 * each result is checked again for an advertised name containing "OSM" before it is forwarded. The
 * scanner is looked up in the constructor and looked up again whenever it is still null.
 */
package com.quadetec.osm.android.bt;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.util.Log;

import com.quadetec.osm.android.interfaces.ScanCb;

import java.util.ArrayList;
import java.util.List;

public class LeScanner extends ScanCallback {

    private static final String  TAG   = LeScanner.class.getSimpleName();
    private static final boolean DBG   = true;

    private ScanCb               mScanCb;
    private BluetoothAdapter     mBluetoothAdapter;
    private BluetoothLeScanner   mScanner;

    public LeScanner(Context context, ScanCb cb) {
        Log.i(TAG, "LeScanner()");
        // If the service or adapter is unavailable, the adapter and scanner stay null here.
        BluetoothManager bm = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
        if (null != bm) {
            mBluetoothAdapter = bm.getAdapter();
            mScanner          = null == mBluetoothAdapter ? null : mBluetoothAdapter.getBluetoothLeScanner();
        }

        mScanCb = cb;
    }

    public boolean startScan() {
        Log.i(TAG, "startScan()");
        // Returns false without scanning when Bluetooth is off.
        if (false == mBluetoothAdapter.isEnabled()) {

            return false;
        }

        // The filter matches the advertised name exactly, and onScanResult repeats a contains
        // check on each result.
        ScanFilter filter = new ScanFilter.Builder()
                .setDeviceName("OSM")
                .build();

        List<ScanFilter> filterList = new ArrayList<ScanFilter>();
        filterList.add(filter);

        ScanSettings settings = new ScanSettings.Builder()
                .setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY)
                .build();

        // Reuses the scanner found earlier; otherwise it is fetched again, since
        // getBluetoothLeScanner returns null while Bluetooth is off.
        if (null != mScanner) {
            mScanner.startScan(filterList, settings, this);
            return true;
        }
        mScanner = mBluetoothAdapter.getBluetoothLeScanner();
        if (null == mScanner) {
            return false;
        }
        mScanner.startScan(filterList, settings, this);

        return true;
    }

    public boolean stopScan() {
        Log.i(TAG, "stopScan()");
        if (false == mBluetoothAdapter.isEnabled()) {

            return false;
        }

        if (null != mScanner) {
            // Stopping needs the same callback object that startScan registered, which is this
            // instance.
            mScanner.stopScan(this);

            return true;
        }
        mScanner = mBluetoothAdapter.getBluetoothLeScanner();
        if (null == mScanner) {
            return false;
        }
        mScanner.stopScan(this);

        return true;
    }

    @Override
    public void onScanResult(int callbackType, ScanResult result) {
        ScanRecord     record  = result.getScanRecord();
        // The name comes from the advertisement's scan record, not the cached device name; results
        // without a record or a name are ignored.
        String         devName = record == null ? null : record.getDeviceName();
        String         address = result.getDevice().getAddress();
        int            rssi    = result.getRssi();
        BluetoothDevice dev     = result.getDevice();

        Log.i(TAG, "onScanResult() - name = " + devName + ", address = " + address);
        if (null != devName && devName.contains("OSM")) {
            if (null != mScanCb) {
                mScanCb.onOsmScanned(dev, rssi);
            }
        }
    }
}
