/*
 * Stand-in for the OSM motion sensor, a Bluetooth LE device that can't be had here. It is built on
 * Robolectric's Bluetooth shadows: it advertises as "OSM", offers the device, data and AMOTA
 * services of bt/UUIDs.java, keeps the settings and commands the app writes and answers from
 * them, computes the frames it streams from a simulated motion, and checks firmware images sent
 * over AMOTA. Nothing it returns is canned: every answer follows from what was written to it.
 */
package com.quadetec.osm.sim;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import com.quadetec.osm.android.bt.UUIDs;

import org.robolectric.shadow.api.Shadow;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;
import java.util.zip.CRC32;

public class SimulatedSensor {

    /** Samples per second for each ODR code of the data-control block. */
    private static final int[] ODR_HZ = {10, 25, 50, 100, 500};
    /** Factory settings: ODR 50 Hz, IMU, Y heading, 115200 baud, no debug, output off, Taipei. */
    private static final byte[] FACTORY_CONTROL = {2, 1, 1, 0, 0, 0, 0, 0, 0x33, 0x33, 0x36, 0x42};
    private static final float INCLINATION = (float) Math.toRadians(35);

    private final String mAddress;
    private int mRssi;
    private boolean mInRange = true;
    private final Handler mHandler = new Handler(Looper.getMainLooper());

    private final BluetoothGattService mDeviceService =
            new BluetoothGattService(UUIDs.OSM_DEVICE_SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY);
    private final BluetoothGattService mDataService =
            new BluetoothGattService(UUIDs.OSM_DATA_SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY);
    private final BluetoothGattService mAmotaService =
            new BluetoothGattService(UUIDs.AMOTA_SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY);
    private final BluetoothGattCharacteristic mInfo = characteristic(mDeviceService,
            UUIDs.OSM_DEVICE_INFO_CHAR, BluetoothGattCharacteristic.PROPERTY_READ);
    private final BluetoothGattCharacteristic mDeviceCtrl = characteristic(mDeviceService,
            UUIDs.OSM_DEVICE_CTRL_CHAR, BluetoothGattCharacteristic.PROPERTY_WRITE);
    private final BluetoothGattCharacteristic mDataCtrl = characteristic(mDataService,
            UUIDs.OSM_DATA_CTRL_CHAR,
            BluetoothGattCharacteristic.PROPERTY_READ | BluetoothGattCharacteristic.PROPERTY_WRITE);
    private final BluetoothGattCharacteristic mOutput = characteristic(mDataService,
            UUIDs.OSM_DATA_OUTPUT_CHAR, BluetoothGattCharacteristic.PROPERTY_NOTIFY);
    private final BluetoothGattCharacteristic mAmotaRx = characteristic(mAmotaService,
            UUIDs.AMOTA_RX, BluetoothGattCharacteristic.PROPERTY_WRITE
                    | BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE);
    private final BluetoothGattCharacteristic mAmotaTx = characteristic(mAmotaService,
            UUIDs.AMOTA_TX, BluetoothGattCharacteristic.PROPERTY_NOTIFY);

    private BluetoothDevice mDevice;
    private BluetoothGatt mGatt;
    private ShadowSensorGatt mShadowGatt;
    private byte[] mControl = FACTORY_CONTROL.clone();
    private boolean mDataNotify;
    private boolean mAmotaNotify;
    private int mFrame;
    private int mCalibrationFrames = -1;
    private boolean mIdentifying;
    private int mReboots;

    private int mImageSize;
    private int mImageCrc;
    private ByteArrayOutputStream mImage = new ByteArrayOutputStream();
    private boolean mVerified;
    private boolean mCorruptNext;
    private byte[] mInstalledImage;

    /**
     * @param version six version bytes, e.g. {1, 0, 0, 1, 2, 3}
     * @param productId two bytes, e.g. 0x8003
     */
    public SimulatedSensor(String address, int rssi, byte[] version, int productId) {
        mAddress = address;
        mRssi = rssi;
        byte[] info = new byte[14];
        System.arraycopy(version, 0, info, 0, 6);
        info[12] = (byte) (productId >> 8);
        info[13] = (byte) productId;
        mInfo.setValue(info);
        mDataCtrl.setValue(mControl.clone());
    }

    /**
     * Puts the phone in the state a scan needs: Bluetooth on, LE supported, location granted.
     */
    public static void preparePhone(Application app) {
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
    }

    /**
     * Starts advertising: a scan started from now on finds this sensor under the name "OSM".
     */
    public BluetoothDevice advertise(Context context) {
        BluetoothAdapter adapter =
                ((BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
        mDevice = adapter.getRemoteDevice(mAddress);
        shadowOf(mDevice).setName("OSM");
        shadowOf(mDevice).setGattConnectionInterceptor(this::onNewGattConnection);
        ScanRecord record = ScanRecord.parseFromBytes(new byte[] {4, 0x09, 'O', 'S', 'M'});
        shadowOf(adapter.getBluetoothLeScanner()).addScanResult(
                new ScanResult(mDevice, record, mRssi, SystemClock.elapsedRealtimeNanos()));
        return mDevice;
    }

    private void onNewGattConnection(BluetoothGatt gatt) {
        mGatt = gatt;
        mShadowGatt = Shadow.extract(gatt);
        mShadowGatt.sensor = this;
        mShadowGatt.addDiscoverableService(mDeviceService);
        mShadowGatt.addDiscoverableService(mDataService);
        mShadowGatt.addDiscoverableService(mAmotaService);
        mShadowGatt.setRssi(mRssi);
        mDataNotify = false;
        mAmotaNotify = false;
        final ShadowSensorGatt shadow = mShadowGatt;
        if (mInRange) {
            // the link comes up a moment later, as over the air
            mHandler.post(() -> shadow.notifyConnection(mAddress));
        } else {
            // out of range: the attempt waits until the app gives it up
            shadow.connecting = true;
        }
    }

    public boolean isConnected() {
        return mShadowGatt != null && mShadowGatt.isConnected();
    }

    /** Loses the link, as when the sensor goes out of range; it can be reached again at once. */
    public void dropLink() {
        if (isConnected()) {
            mShadowGatt.notifyDisconnection(mAddress);
        }
    }

    /** Out of range the link drops and connection attempts go unanswered; back in range they work. */
    public void setInRange(boolean inRange) {
        mInRange = inRange;
        if (!inRange) {
            dropLink();
        }
    }

    public void setRssi(int rssi) {
        mRssi = rssi;
        if (mShadowGatt != null) {
            mShadowGatt.setRssi(rssi);
        }
    }

    /** A magnetic disturbance: the AHRS loses its calibration and its accuracy drops to 0. */
    public void disturb() {
        mCalibrationFrames = -1;
    }

    /** A radio error: one bit of the next AMOTA packet arrives flipped. */
    public void corruptNextPacket() {
        mCorruptNext = true;
    }

    /**
     * Sends the given number of frames at the ODR, while the app keeps sampling on and data
     * notifications enabled. Frames go out as the main looper's clock advances.
     */
    public void stream(final int frames) {
        if (frames <= 0) {
            return;
        }
        mHandler.postDelayed(() -> {
            if (isConnected() && mDataNotify && mControl[5] == 1) {
                notifyApp(mOutput, frame());
            }
            stream(frames - 1);
        }, 1000 / ODR_HZ[mControl[0]]);
    }

    /** A copy of the 12-byte data-control block as the sensor holds it. */
    public byte[] getDataControl() {
        return mControl.clone();
    }

    public boolean isIdentifying() {
        return mIdentifying;
    }

    public int getReboots() {
        return mReboots;
    }

    public boolean isCalibrating() {
        return mCalibrationFrames >= 0 && accuracy() < 3;
    }

    /** The image that the last successful AMOTA update installed, or null. */
    public byte[] getInstalledImage() {
        return mInstalledImage;
    }

    void onDescriptorWrite(BluetoothGattDescriptor descriptor) {
        boolean on = Arrays.equals(descriptor.getValue(), BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
        if (descriptor.getCharacteristic() == mOutput) {
            mDataNotify = on;
        } else if (descriptor.getCharacteristic() == mAmotaTx) {
            mAmotaNotify = on;
        }
    }

    void onWrite(BluetoothGattCharacteristic characteristic, byte[] value) {
        if (characteristic == mDataCtrl && value.length == 12) {
            mControl = value.clone();
        } else if (characteristic == mDeviceCtrl && value.length >= 2) {
            command(value[0], value[1]);
        } else if (characteristic == mAmotaRx) {
            amota(value.clone());
        }
        if (characteristic != mDataCtrl) {
            mDataCtrl.setValue(mControl.clone());
        }
    }

    private void command(int cmd, int flag) {
        switch (cmd) {
        case 0: // identify
            mIdentifying = flag != 0;
            break;
        case 1: // reboot: the sample clock starts again
            mReboots++;
            mFrame = 0;
            break;
        case 2: // reset to factory settings
            mControl = FACTORY_CONTROL.clone();
            mCalibrationFrames = -1;
            break;
        case 3: // calibrate the AHRS
            if (mControl[1] == 0) {
                mCalibrationFrames = 0;
            }
            break;
        default:
            break;
        }
    }

    /**
     * AMOTA packet: length (2 bytes, little-endian, data + CRC), command, data, CRC-32 of the data.
     * Each packet is answered on AMOTA_TX with the command and a status, 0 when it is good.
     */
    private void amota(byte[] packet) {
        if (mCorruptNext && packet.length > 3) {
            packet[3] ^= 0x01;
            mCorruptNext = false;
        }
        int cmd = packet.length > 2 ? packet[2] : 0;
        int len = packet.length > 2 ? (packet[0] & 0xFF) | ((packet[1] & 0xFF) << 8) : -1;
        int status = 1;
        if (len == packet.length - 3 && len >= 4) {
            ByteBuffer buf = ByteBuffer.wrap(packet).order(ByteOrder.LITTLE_ENDIAN);
            byte[] data = Arrays.copyOfRange(packet, 3, packet.length - 4);
            if (crc(data) == buf.getInt(packet.length - 4)) {
                status = amotaCommand(cmd, data, buf);
            }
        }
        if (mAmotaNotify) {
            final byte[] reply = {2, 0, (byte) cmd, (byte) status};
            mHandler.post(() -> notifyApp(mAmotaTx, reply));
        }
    }

    private int amotaCommand(int cmd, byte[] data, ByteBuffer packet) {
        switch (cmd) {
        case 1: // header: image size and CRC-32
            if (data.length < 8) {
                return 1;
            }
            mImageSize = packet.getInt(3);
            mImageCrc = packet.getInt(7);
            mImage = new ByteArrayOutputStream();
            mVerified = false;
            return 0;
        case 2: // content
            if (mImage.size() + data.length > mImageSize) {
                return 1;
            }
            mImage.write(data, 0, data.length);
            return 0;
        case 3: // verify
            mVerified = mImage.size() == mImageSize && crc(mImage.toByteArray()) == mImageCrc;
            return mVerified ? 0 : 1;
        case 4: // reset into the new image
            if (!mVerified) {
                return 1;
            }
            mInstalledImage = mImage.toByteArray();
            return 0;
        default:
            return 1;
        }
    }

    private static int crc(byte[] data) {
        CRC32 crc = new CRC32();
        crc.update(data);
        return (int) crc.getValue();
    }

    private int accuracy() {
        if (mControl[1] != 0 || mCalibrationFrames < 0) {
            return 0;
        }
        // accuracy rises a level each quarter second of calibration
        return Math.min(3, mCalibrationFrames * 4 / ODR_HZ[mControl[0]]);
    }

    /**
     * One 85-byte output frame of the simulated motion: the sensor turns about its vertical axis
     * at 30°/s while pitching and rolling gently. Layout as LeService parses it: timestamp, acc,
     * mag, gyr, quaternion (w, x, y, z), roll, pitch, yaw, rotation (x, y, z, w), accuracy.
     */
    private byte[] frame() {
        float hz = ODR_HZ[mControl[0]];
        float t = mFrame++ / hz;
        if (mCalibrationFrames >= 0) {
            mCalibrationFrames++;
        }
        float roll = (float) (10 * Math.sin(0.3 * t));
        float pitch = (float) (20 * Math.sin(0.5 * t));
        float heading = mControl[2] == 0 ? 90 : 0;
        float yaw = (float) ((30 * t + heading + 180) % 360 - 180);
        double r = Math.toRadians(roll) / 2, p = Math.toRadians(pitch) / 2, y = Math.toRadians(yaw) / 2;
        float qw = (float) (Math.cos(r) * Math.cos(p) * Math.cos(y) + Math.sin(r) * Math.sin(p) * Math.sin(y));
        float qx = (float) (Math.sin(r) * Math.cos(p) * Math.cos(y) - Math.cos(r) * Math.sin(p) * Math.sin(y));
        float qy = (float) (Math.cos(r) * Math.sin(p) * Math.cos(y) + Math.sin(r) * Math.cos(p) * Math.sin(y));
        float qz = (float) (Math.cos(r) * Math.cos(p) * Math.sin(y) - Math.sin(r) * Math.sin(p) * Math.cos(y));
        float field = ByteBuffer.wrap(mControl, 8, 4).order(ByteOrder.LITTLE_ENDIAN).getFloat();
        float[] acc = toBody(qw, qx, qy, qz, new float[] {0, 0, 1});
        float[] mag = toBody(qw, qx, qy, qz, new float[] {
                field * (float) Math.cos(INCLINATION), 0, field * (float) Math.sin(INCLINATION)});
        float[] gyr = {(float) (3 * Math.cos(0.3 * t)), (float) (10 * Math.cos(0.5 * t)), 30};

        ByteBuffer buf = ByteBuffer.allocate(85).order(ByteOrder.LITTLE_ENDIAN);
        buf.putFloat(t);
        for (float[] v : new float[][] {acc, mag, gyr}) {
            buf.putFloat(v[0]).putFloat(v[1]).putFloat(v[2]);
        }
        buf.putFloat(qw).putFloat(qx).putFloat(qy).putFloat(qz);
        buf.putFloat(roll).putFloat(pitch).putFloat(yaw);
        buf.putFloat(qx).putFloat(qy).putFloat(qz).putFloat(qw);
        buf.put((byte) accuracy());
        return buf.array();
    }

    /** Turns a world vector into the sensor's frame: the inverse rotation of the quaternion. */
    private static float[] toBody(float w, float x, float y, float z, float[] v) {
        float[] r = new float[3];
        r[0] = (1 - 2 * (y * y + z * z)) * v[0] + 2 * (x * y + w * z) * v[1] + 2 * (x * z - w * y) * v[2];
        r[1] = 2 * (x * y - w * z) * v[0] + (1 - 2 * (x * x + z * z)) * v[1] + 2 * (y * z + w * x) * v[2];
        r[2] = 2 * (x * z + w * y) * v[0] + 2 * (y * z - w * x) * v[1] + (1 - 2 * (x * x + y * y)) * v[2];
        return r;
    }

    private void notifyApp(BluetoothGattCharacteristic characteristic, byte[] value) {
        if (isConnected()) {
            characteristic.setValue(value);
            mShadowGatt.getGattCallback().onCharacteristicChanged(mGatt, characteristic);
        }
    }

    private static BluetoothGattCharacteristic characteristic(BluetoothGattService service,
            java.util.UUID uuid, int properties) {
        BluetoothGattCharacteristic characteristic = new BluetoothGattCharacteristic(uuid, properties,
                BluetoothGattCharacteristic.PERMISSION_READ | BluetoothGattCharacteristic.PERMISSION_WRITE);
        if ((properties & BluetoothGattCharacteristic.PROPERTY_NOTIFY) != 0) {
            characteristic.addDescriptor(new BluetoothGattDescriptor(UUIDs.OSM_NOTIFICATION_DESCRIPTOR,
                    BluetoothGattDescriptor.PERMISSION_READ | BluetoothGattDescriptor.PERMISSION_WRITE));
        }
        service.addCharacteristic(characteristic);
        return characteristic;
    }
}
