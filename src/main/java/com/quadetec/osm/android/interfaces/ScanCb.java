package com.quadetec.osm.android.interfaces;

import android.bluetooth.BluetoothDevice;

/**
 * Receives each device that LeScanner finds under the name "OSM", with its signal strength.
 */
public interface ScanCb {

    void onOsmScanned(BluetoothDevice device, int rssi);
}
