/*
 * Stand-in plumbing for the simulated OSM sensor (see SimulatedSensor): a Robolectric shadow of
 * BluetoothGatt that hands each write to the sensor and, like a real radio, answers every GATT
 * operation later on the main looper instead of inside the call. robolectric.properties installs
 * it.
 */
package com.quadetec.osm.sim;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothProfile;
import android.os.Handler;
import android.os.Looper;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowBluetoothGatt;

@Implements(BluetoothGatt.class)
public class ShadowSensorGatt extends ShadowBluetoothGatt {

    SimulatedSensor sensor;
    /** A connection attempt that the sensor, out of range, has not answered. */
    boolean connecting;
    @RealObject
    private BluetoothGatt mGatt;
    private final Handler mHandler = new Handler(Looper.getMainLooper());

    private boolean later(Runnable operation) {
        mHandler.post(() -> {
            if (isConnected()) {
                operation.run();
            }
        });
        return true;
    }

    /** Giving up an attempt still under way is reported as a disconnection, as the stack does. */
    @Implementation
    @Override
    protected void disconnect() {
        super.disconnect();
        if (connecting) {
            connecting = false;
            mHandler.post(() -> getGattCallback().onConnectionStateChange(mGatt,
                    BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_DISCONNECTED));
        }
    }

    @Implementation
    @Override
    protected boolean discoverServices() {
        return later(super::discoverServices);
    }

    @Implementation
    @Override
    protected boolean requestMtu(int mtu) {
        return later(() -> super.requestMtu(mtu));
    }

    @Implementation
    @Override
    protected boolean readCharacteristic(BluetoothGattCharacteristic characteristic) {
        return later(() -> super.readCharacteristic(characteristic));
    }

    @Implementation
    @Override
    protected boolean readRemoteRssi() {
        return later(super::readRemoteRssi);
    }

    @Override
    public boolean writeIncomingCharacteristic(BluetoothGattCharacteristic characteristic) {
        final byte[] value = characteristic.getValue();
        if (sensor != null) {
            sensor.onWrite(characteristic, value);
        }
        return later(() -> {
            characteristic.setValue(value);
            super.writeIncomingCharacteristic(characteristic);
        });
    }

    @Implementation
    @Override
    protected boolean writeDescriptor(BluetoothGattDescriptor descriptor) {
        if (sensor != null) {
            sensor.onDescriptorWrite(descriptor);
        }
        return later(() -> super.writeDescriptor(descriptor));
    }
}
