package com.quadetec.osm.android.interfaces;

import android.bluetooth.BluetoothDevice;

/**
 * Receives what LeService learns about the connected sensor. The state is one of LeService's
 * CONN_STATE_* values.
 */
public interface DeviceCb {

    void onOsmConnectionChanged(BluetoothDevice device, int state);

    void onOsmVersionRead(String address, String version, String productId);

    void onOsmRssiUpdated(String address, int rssi);
}
