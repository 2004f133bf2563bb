/*
 * Runs the Bluetooth LE link to one sensor device and turns its traffic into app broadcasts and
 * DeviceCb calls. After a connection, a fixed chain of GATT steps runs, each started from the
 * callback of the step before, with mConnSeq recording the current step. The chain discovers
 * services, raises the MTU, reads the device info and data-control characteristics, enables two
 * notifications and finally writes the sampling settings. Sensor frames are decoded into OsmData
 * and broadcast, which also feeds the accuracy-hint and calibration tracking. A firmware update is
 * driven by the same callbacks through an Updater. RSSI polling and delayed reconnects run on
 * Handlers.
 */
package com.quadetec.osm.android.bt;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.SystemClock;
import android.util.Log;

import com.quadetec.osm.android.constants.Configuration;
import com.quadetec.osm.android.constants.Constant;
import com.quadetec.osm.android.events.OsmData;
import com.quadetec.osm.android.interfaces.DeviceCb;
import com.quadetec.osm.android.utils.Updater;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;

/**
 * Each instance holds a single device connection in mDevice and mGatt, and it is itself the
 * callback given to connectGatt, so every GATT event for that connection comes back here.
 */
public class LeService extends BluetoothGattCallback {
    private static final String TAG = LeService.class.getSimpleName();
    /**
     * Gates only the verbose logging of decoded settings and command calls. Connection and write
     * events are logged whatever its value.
     */
    private static final boolean DBG = true;

    /**
     * Values stored by setConnectionState and passed to DeviceCb.onOsmConnectionChanged.
     */
    public static final int CONN_STATE_DISCONNECTED = 0;
    public static final int CONN_STATE_CONNECTING = 1;
    public static final int CONN_STATE_CONNECTED = 2;
    public static final int CONN_STATE_RECONNECTING = 4;

    /**
     * Steps of the connection chain, kept in mConnSeq. A callback advances the chain only when
     * mConnSeq equals the step it completes, so a write or read made outside the chain does not
     * restart it.
     */
    public static final int CONN_SEQ_NON = 0;
    public static final int CONN_SEQ_READ_DEV_INFO = 1;
    public static final int CONN_SEQ_READ_DATA_CTRL = 2;
    public static final int CONN_SEQ_ENABLE_DATA_NOTIFY = 3;
    public static final int CONN_SEQ_ENABLE_OTA_NOTIFY = 4;
    public static final int CONN_SEQ_ENABLE_SAMPLING = 5;
    public static final int CONN_SEQ_WRITE_CMD = 11;

    /**
     * Written as byte 1 of the data-control characteristic. AHRS mode turns on accuracy-hint
     * tracking and allows calibration.
     */
    public static final int SENSORING_MODE_AHRS = 0;
    public static final int SENSORING_MODE_IMU = 1;

    /**
     * Written as byte 2 of the data-control characteristic.
     */
    public static final int DIRECTION_X_HEADING = 0;
    public static final int DIRECTION_Y_HEADING = 1;

    /**
     * Four-byte values for bytes 8 to 11 of the data-control characteristic. They are read back as
     * a little-endian float.
     */
    public static final byte[] MAG_FIELD_TAIPEI = new byte[]{0x33, 0x33, 0x36, 0x42};
    public static final byte[] MAG_FIELD_SANJOSE = new byte[]{0x5C, (byte) 0x8F, 0x3F, 0x42};
    public static final byte[] MAG_FIELD_DALLAS = new byte[]{(byte) 0xB8, 0x1E, 0x42, 0x42};
    public static final byte[] MAG_FIELD_SHANGHAI = new byte[]{0x48, (byte) 0xE1, 0x43, 0x42};
    public static final byte[] MAG_FIELD_SHENZHEN = new byte[]{0x33, 0x33, 0x1A, 0x42};

    /**
     * Indices written as byte 0 of the data-control characteristic, not rates in hertz. The
     * calibration and accuracy code maps them to rates itself.
     */
    public static final int ODR_10 = 0;
    public static final int ODR_25 = 1;
    public static final int ODR_50 = 2;
    public static final int ODR_100 = 3;
    public static final int ODR_500 = 4;

    /**
     * Written as byte 3 of the data-control characteristic.
     */
    public static final int BAUD_RATE_115200 = 0;
    public static final int BAUD_RATE_921600 = 1;
    public static final int BAUD_RATE_38400 = 2;

    /**
     * Written as byte 4 of the data-control characteristic.
     */
    public static final int DEBUG_DISABLE = 0;
    public static final int DEBUG_ENABLE = 1;

    /**
     * Byte 5 of the data-control characteristic. setSampling picks one of these from its flag,
     * while the other setters always write enable.
     */
    public static final int ACTION_DISABLE_OUTPUT = 0;
    public static final int ACTION_ENABLE_OUTPUT = 1;

    /**
     * Written as byte 1 of the two-byte device-control command, with byte 0 set to zero.
     */
    public static final int IDENTIFY_STOP = 0;
    public static final int IDENTIFY_START = 1;

    /**
     * Written as byte 0 of the two-byte device-control command by setPowerMode.
     */
    public static final int POWER_MODE_NON = 0;
    public static final int POWER_MODE_REBOOT = 1;
    public static final int POWER_MODE_RESET = 2;

    /**
     * Sent as the KEY_OTA_RESULT extra of ACTION_OTA_RESULT broadcasts.
     */
    public static final int OTA_RESULT_SUCCESS = 0;
    public static final int OTA_RESULT_FAIL = 1;

    /**
     * Both delays are in milliseconds, as Handler.postDelayed takes them.
     */
    public static final long READ_RSSI_DELAY = 1000;
    public static final long RECONNECT_DELAY = 8000;

    private Context mContext;
    private BluetoothDevice mDevice;
    /**
     * The open GATT client, or null after closeGatt. Every read, write and enable method returns
     * false while it is null.
     */
    private BluetoothGatt mGatt;
    private DeviceCb mDeviceCb;
    private int mConnectionState = CONN_STATE_DISCONNECTED;
    /**
     * Current step of the connection chain. Each command setter overwrites it with
     * CONN_SEQ_WRITE_CMD.
     */
    private int mConnSeq = CONN_SEQ_NON;
    /**
     * Both strings stay empty until a device-info read succeeds.
     */
    private String mVersion = "";
    private String mProductId = "";
    /**
     * Set by disconnect(true) and cancelReconnecting just before disconnecting. It decides whether
     * the next disconnect callback reports DISCONNECTED or starts a reconnect.
     */
    private boolean isManual = false;

    private SharedPreferences mGlobalPrefs;
    /**
     * Local copy of the device's data-control settings. It is overwritten by each successful
     * data-control read, and every data-control write rebuilds its twelve bytes from these fields.
     */
    private int mOdr = ODR_50;
    private int mSensoring = SENSORING_MODE_IMU;
    private int mDirection = DIRECTION_Y_HEADING;
    private int mBaud = BAUD_RATE_115200;
    private int mDebug = DEBUG_DISABLE;
    private int mAction = ACTION_ENABLE_OUTPUT;
    /**
     * Default reference field until a data-control read or setSensoringAndDirection replaces it.
     * Writes index bytes 0 to 3, so it must hold at least four bytes.
     */
    private byte[] mMag = MAG_FIELD_TAIPEI;
    /**
     * Ring buffer of recent AHRS accuracy values, filled with -1 and sized by clearAccuracy. It is
     * null until the first clearAccuracy.
     */
    private int[] mAccuracy;
    private int mAccuracyIdx = 0;
    /**
     * Number of low-accuracy broadcasts sent on this connection. chkAccuracy stops once it reaches
     * 1, until clearAccuracyHint resets it.
     */
    private int mAccuracyHintCnt = 0;

    /**
     * Set when a calibration command write completes in AHRS mode. mCalibratingCnt counts the data
     * frames received since then.
     */
    private boolean mCalibrating = false;
    private int mCalibratingCnt = 0;

    /**
     * Firmware image state for an update. It is null until initUpdater and again after resetOta.
     */
    private Updater mUpdater;


    /**
     * Only stores the collaborators and opens preferences. No Bluetooth work starts until connect.
     */
    public LeService(Context context, DeviceCb deviceCb) {
        mContext = context;
        mDeviceCb = deviceCb;
        initPrefs();
    }

    /**
     * A successful connect starts the GATT chain and RSSI polling. Any other outcome tears the
     * connection down and then reports DISCONNECTED or schedules a reconnect.
     */
    @Override
    public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
        Log.i(TAG, "onConnectionStateChange() - address = " + gatt.getDevice().getAddress() + ", status = " + status + ", newState = " + newState);

        // Calibration tracking never survives a link change, whichever branch follows.
        mCalibrating = false;
        mCalibratingCnt = 0;

        if (status == BluetoothGatt.GATT_SUCCESS && newState == BluetoothProfile.STATE_CONNECTED) {
            isManual = false;

            // The hint count is reset first, so the window is sized for a connection with no hint.
            clearAccuracyHint();
            clearAccuracy();

            setConnectionState(CONN_STATE_CONNECTED);
            // First step of the connection chain. onServicesDiscovered continues it.
            gatt.discoverServices();
            mDeviceCb.onOsmConnectionChanged(gatt.getDevice(), CONN_STATE_CONNECTED);
            // Starts the RSSI loop. mRssiR re-posts itself every READ_RSSI_DELAY until the
            // disconnect branch removes it.
            mRssiH.postDelayed(mRssiR, READ_RSSI_DELAY);
        } else {
            // Reached on any failure status, and also on a successful change to a state other than
            // connected. The pending update is dropped, the client is closed and logging is told
            // to stop.
            resetOta();
            closeGatt();
            Intent intent2 = new Intent(Constant.ACTION_LOGGING_STOP);
            mContext.sendBroadcast(intent2);

            mRssiH.removeCallbacks(mRssiR);

            // isManual is consumed here and cleared, so only the one disconnect that followed
            // disconnect(true) or cancelReconnecting counts as manual.
            if (isManual) {
                isManual = false;
                setConnectionState(CONN_STATE_DISCONNECTED);
                mDeviceCb.onOsmConnectionChanged(gatt.getDevice(), CONN_STATE_DISCONNECTED);
            } else {
                // Auto reconnection is on unless the preference has been stored as false.
                if (mGlobalPrefs.getBoolean(Constant.PREFS_KEY_AUTO_RECONNECTION, true)) {
                    setConnectionState(CONN_STATE_RECONNECTING);
                    // After RECONNECT_DELAY, mReconnectR calls reconnect with the last device
                    // given to connect.
                    mReconnectH.postDelayed(mReconnectR, RECONNECT_DELAY);
                    mDeviceCb.onOsmConnectionChanged(gatt.getDevice(), CONN_STATE_RECONNECTING);
                } else {
                    setConnectionState(CONN_STATE_DISCONNECTED);
                    mDeviceCb.onOsmConnectionChanged(gatt.getDevice(), CONN_STATE_DISCONNECTED);
                }
            }
        }
    }

    /**
     * Raises the MTU once services are known. A failed discovery stops the chain there.
     */
    @Override
    public void onServicesDiscovered(BluetoothGatt gatt, int status) {
        Log.i(TAG, "onServicesDiscovered() - address = " + gatt.getDevice().getAddress() + ", status = " + status);

        if (status == BluetoothGatt.GATT_SUCCESS) {
            // Requests an MTU of 247, large enough for the 85-byte data frame to arrive in one
            // notification.
            gatt.requestMtu(247);
        }
    }

    /**
     * Handles the two reads of the connection chain and the re-read that follows each data-control
     * command. Reads that fail, and reads of other characteristics, are ignored.
     */
    @Override
    public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
        if (status == BluetoothGatt.GATT_SUCCESS) {
            if (characteristic.getUuid().equals(UUIDs.OSM_DEVICE_INFO_CHAR)) {
                byte[] info = characteristic.getValue();
                // Bytes 0 to 5 hold the two version triples and bytes 12 and 13 the product id.
                // Bytes 6 to 11 are not used here.
                if (info == null || info.length < 14) {
                    return;
                }
                int major1 = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT8, 0);
                int minor1 = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT8, 1);
                int build1 = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT8, 2);
                int major2 = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT8, 3);
                int minor2 = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT8, 4);
                int build2 = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT8, 5);
                int productIdMSB = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT8, 12);
                int productIdLSB = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT8, 13);
                // Joins six unsigned bytes with dots. For example, bytes 1, 2, 3, 0, 1, 5 give
                // "1.2.3.0.1.5".
                mVersion = String.valueOf(major1) + "."
                        + String.valueOf(minor1) + "."
                        + String.valueOf(build1) + "."
                        + String.valueOf(major2) + "."
                        + String.valueOf(minor2) + "."
                        + String.valueOf(build2);
                // Two lowercase two-digit hex bytes. For example, 0x0A then 0x1F give "0a1f".
                mProductId = String.format("%02x", productIdMSB)
                        + String.format("%02x", productIdLSB);
                mDeviceCb.onOsmVersionRead(gatt.getDevice().getAddress(), mVersion, mProductId);

                // connection sequence
                if (mConnSeq == CONN_SEQ_READ_DEV_INFO) {
                    // Next step: read the data-control settings.
                    mConnSeq = CONN_SEQ_READ_DATA_CTRL;
                    readDataCtrlSettings();
                }

            } else if (characteristic.getUuid().equals(UUIDs.OSM_DATA_CTRL_CHAR)) {
                byte[] value = characteristic.getValue();
                // Expected layout: bytes 0 to 5 are the settings, bytes 6 and 7 are not read, and
                // bytes 8 to 11 are the reference magnetic field.
                if (value == null || value.length < 12) {
                    return;
                }
                int odr = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT8, 0);
                int sensoring = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT8, 1);
                int direction = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT8, 2);
                int baudRate = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT8, 3);
                int debug = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT8, 4);
                int action = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT8, 5);
                byte[] mag = Arrays.copyOfRange(value, 8, 12);
                // Mirrors the device's values locally, so later command writes send the settings
                // back unchanged apart from the fields they set.
                mOdr = odr;
                mSensoring = sensoring;
                mDirection = direction;
                mBaud = baudRate;
                mDebug = debug;
                mAction = action;
                mMag = mag;

                Intent intent = new Intent(Constant.ACTION_UPDATE_SETTINGS);
                intent.putExtra(Constant.KEY_ODR, odr);
                intent.putExtra(Constant.KEY_SENSORING, sensoring);
                intent.putExtra(Constant.KEY_DIRECTION, direction);
                intent.putExtra(Constant.KEY_BAUD_RATE, baudRate);
                intent.putExtra(Constant.KEY_DEBUG, debug);
                intent.putExtra(Constant.KEY_ACTION, action);
                // The field bytes go out raw under a literal key rather than a Constant key.
                intent.putExtra("mag_field", mag);
                mContext.sendBroadcast(intent);

                if (DBG) Log.i(TAG, "odr = " + odr);
                if (DBG) Log.i(TAG, "sensoring = " + sensoring);
                if (DBG) Log.i(TAG, "direction = " + direction);
                if (DBG) Log.i(TAG, "baudRate = " + baudRate);
                if (DBG) Log.i(TAG, "debug = " + debug);
                if (DBG) Log.i(TAG, "action = " + action);

                // The float is decoded only for the log line. The broadcast and mMag keep the raw
                // bytes.
                ByteBuffer buf = ByteBuffer.wrap(Arrays.copyOfRange(mag, 0, 4)).order(ByteOrder.LITTLE_ENDIAN);
                float field = buf.getFloat();
                if (DBG) Log.i(TAG, "magField = " + String.format("%f", field));

                // connection sequence
                if (mConnSeq == CONN_SEQ_READ_DATA_CTRL) {
                    // Next step: turn on data-output notifications.
                    mConnSeq = CONN_SEQ_ENABLE_DATA_NOTIFY;
                    enableDataNotification();
                }

            }
        }
    }

    /**
     * Completes command writes and paces the firmware upload. A failed write status is ignored, so
     * the chain or upload stops at that point.
     */
    @Override
    public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
        Log.i(TAG, "onCharacteristicWrite() - characteristic = " + characteristic.getUuid().toString() + ", status = " + status);

        if (status == BluetoothGatt.GATT_SUCCESS) {
            byte[] value = characteristic.getValue();

            if (characteristic.getUuid().equals(UUIDs.OSM_DEVICE_CTRL_CHAR)) {
                // Byte 0 of a device-control command is its code. The calibration command is
                // {0x03, 0x00}, and it starts frame counting only in AHRS mode.
                if (value.length >= 2) {
                    if (value[0] == 0x03) {
                        if (mSensoring == SENSORING_MODE_AHRS) {
                            mCalibrating = true;
                            mCalibratingCnt = 0;
                        }
                    }
                }

            } else if (characteristic.getUuid().equals(UUIDs.OSM_DATA_CTRL_CHAR)) {
                // connection sequence
                if (mConnSeq == CONN_SEQ_ENABLE_SAMPLING) {
                    // setSampling replaces CONN_SEQ_ENABLE_SAMPLING with CONN_SEQ_WRITE_CMD before
                    // it writes, so the last write of the connection chain completes in the branch
                    // below.
                    mConnSeq = CONN_SEQ_NON;
                } else if (mConnSeq == CONN_SEQ_WRITE_CMD) {
                    mConnSeq = CONN_SEQ_NON;
                    // Re-reads the settings so the fields and the ACTION_UPDATE_SETTINGS broadcast
                    // reflect what the device now reports. mConnSeq is already NON, so this read
                    // does not restart the chain.
                    readDataCtrlSettings();

                    // A 12-byte write is a data-control write. Byte 1 is the sensoring mode, and
                    // IMU restarts accuracy tracking.
                    if (value.length == 12) {
                        if (value[1] == SENSORING_MODE_IMU) {
                            clearAccuracyHint();
                            clearAccuracy();
                        }
                    }
                }

            } else if (characteristic.getUuid().equals(UUIDs.AMOTA_RX)) {
                // Byte 2 of each firmware packet holds its command. Each completed content write
                // sends the next chunk, so the upload moves one write at a time.
                if (value != null && value.length >= 3 && value[2] == Updater.CMD_CONTENT) {
                    int offset = mUpdater.getOffset();
                    int fileSize = mUpdater.getFileSize();

                    // send broadcast
                    Intent intent = new Intent(Constant.ACTION_OTA_PROGRESS);
                    intent.putExtra(Constant.KEY_OTA_CURRENT_SIZE, offset);
                    intent.putExtra(Constant.KEY_OTA_TOTAL_SIZE, fileSize);
                    mContext.sendBroadcast(intent);

                    // Once the Updater's offset reaches the file size, the image has been sent and
                    // the verify command follows.
                    if (offset < fileSize) {
                        sendOtaContent();
                    } else { // send verify
                        // Blocks the calling thread for one second before the verify command is
                        // written.
                        SystemClock.sleep(1000);
                        sendOtaVerify();
                    }
                }
            }
        }
    }

    /**
     * Decodes sensor frames from the data-output characteristic and firmware-update replies from
     * AMOTA_TX. Notifications from any other characteristic are ignored.
     */
    @Override
    public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
        if (characteristic.getUuid().equals(UUIDs.OSM_DATA_OUTPUT_CHAR)) {
            byte[] value = characteristic.getValue();
            // A frame holds 21 little-endian floats in bytes 0 to 83 and an accuracy byte at 84.
            // Shorter frames are dropped.
            if (value == null || value.length < 85) {
                return;
            }
            ByteBuffer buf;

            // Float order: timestamp, accelerometer XYZ, magnetometer XYZ, gyroscope XYZ,
            // quaternion WXYZ, roll/pitch/yaw, then four rotation values. Each float takes four
            // bytes, so accX starts at 4 and rotQ at 80.
            buf = ByteBuffer.wrap(Arrays.copyOfRange(value, 0, 4)).order(ByteOrder.LITTLE_ENDIAN);
            float timestamp = buf.getFloat();

            buf = ByteBuffer.wrap(Arrays.copyOfRange(value, 4, 8)).order(ByteOrder.LITTLE_ENDIAN);
            float accX = buf.getFloat();
            buf = ByteBuffer.wrap(Arrays.copyOfRange(value, 8, 12)).order(ByteOrder.LITTLE_ENDIAN);
            float accY = buf.getFloat();
            buf = ByteBuffer.wrap(Arrays.copyOfRange(value, 12, 16)).order(ByteOrder.LITTLE_ENDIAN);
            float accZ = buf.getFloat();

            buf = ByteBuffer.wrap(Arrays.copyOfRange(value, 16, 20)).order(ByteOrder.LITTLE_ENDIAN);
            float magX = buf.getFloat();
            buf = ByteBuffer.wrap(Arrays.copyOfRange(value, 20, 24)).order(ByteOrder.LITTLE_ENDIAN);
            float magY = buf.getFloat();
            buf = ByteBuffer.wrap(Arrays.copyOfRange(value, 24, 28)).order(ByteOrder.LITTLE_ENDIAN);
            float magZ = buf.getFloat();

            buf = ByteBuffer.wrap(Arrays.copyOfRange(value, 28, 32)).order(ByteOrder.LITTLE_ENDIAN);
            float gyrX = buf.getFloat();
            buf = ByteBuffer.wrap(Arrays.copyOfRange(value, 32, 36)).order(ByteOrder.LITTLE_ENDIAN);
            float gyrY = buf.getFloat();
            buf = ByteBuffer.wrap(Arrays.copyOfRange(value, 36, 40)).order(ByteOrder.LITTLE_ENDIAN);
            float gyrZ = buf.getFloat();

            buf = ByteBuffer.wrap(Arrays.copyOfRange(value, 40, 44)).order(ByteOrder.LITTLE_ENDIAN);
            float qw = buf.getFloat();
            buf = ByteBuffer.wrap(Arrays.copyOfRange(value, 44, 48)).order(ByteOrder.LITTLE_ENDIAN);
            float qx = buf.getFloat();
            buf = ByteBuffer.wrap(Arrays.copyOfRange(value, 48, 52)).order(ByteOrder.LITTLE_ENDIAN);
            float qy = buf.getFloat();
            buf = ByteBuffer.wrap(Arrays.copyOfRange(value, 52, 56)).order(ByteOrder.LITTLE_ENDIAN);
            float qz = buf.getFloat();

            buf = ByteBuffer.wrap(Arrays.copyOfRange(value, 56, 60)).order(ByteOrder.LITTLE_ENDIAN);
            float roll = buf.getFloat();
            buf = ByteBuffer.wrap(Arrays.copyOfRange(value, 60, 64)).order(ByteOrder.LITTLE_ENDIAN);
            float pitch = buf.getFloat();
            buf = ByteBuffer.wrap(Arrays.copyOfRange(value, 64, 68)).order(ByteOrder.LITTLE_ENDIAN);
            float yaw = buf.getFloat();

            buf = ByteBuffer.wrap(Arrays.copyOfRange(value, 68, 72)).order(ByteOrder.LITTLE_ENDIAN);
            float rotX = buf.getFloat();
            buf = ByteBuffer.wrap(Arrays.copyOfRange(value, 72, 76)).order(ByteOrder.LITTLE_ENDIAN);
            float rotY = buf.getFloat();
            buf = ByteBuffer.wrap(Arrays.copyOfRange(value, 76, 80)).order(ByteOrder.LITTLE_ENDIAN);
            float rotZ = buf.getFloat();
            buf = ByteBuffer.wrap(Arrays.copyOfRange(value, 80, 84)).order(ByteOrder.LITTLE_ENDIAN);
            float rotQ = buf.getFloat();

            // Read as unsigned, so the value lies between 0 and 255.
            int accuracy = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT8, 84);

            // create OSM data object
            OsmData data = new OsmData();
            data.setTimestamp(timestamp);
            data.setAcc(new float[]{accX, accY, accZ});
            data.setMag(new float[]{magX, magY, magZ});
            data.setGyr(new float[]{gyrX, gyrY, gyrZ});
            data.setQuats(new float[]{qw, qx, qy, qz});
            data.setEuler(new float[]{roll, pitch, yaw});
            data.setRotate(new float[]{rotX, rotY, rotZ, rotQ});
            // Each frame is tagged with the locally stored mode, not a mode read from the frame.
            data.setSensoring(mSensoring);
            data.setAccuracy(accuracy);

            // broadcast
            Intent intent = new Intent(Constant.ACTION_DATA_CHANGED);
            intent.putExtra(Constant.KEY_MEASUREMENT_DATA, data);
            mContext.sendBroadcast(intent);

            // record accuracy for AHRS mode
            if (mSensoring == SENSORING_MODE_AHRS) {
                // Accuracy hints are tracked only in AHRS mode. In IMU mode the ring buffer is
                // left untouched.
                chkAccuracy(accuracy);
            }

            // calculate calibrating
            if (mCalibrating) {
                // Example at ODR_50: the threshold is 100. If frame 100 has accuracy 0,
                // calibration continues, and it ends on the first later frame whose accuracy is
                // above 0.
                mCalibratingCnt++;
                if (accuracy > 0) {
                    // The threshold is two seconds of frames at the rate the ODR constant stands
                    // for, e.g. 100 at ODR_50. The counter rises on every frame, but completion is
                    // checked only on a frame with accuracy above 0.
                    int hz = mOdr == ODR_10 ? 10 : mOdr == ODR_25 ? 25 : mOdr == ODR_100 ? 100
                            : mOdr == ODR_500 ? 500 : 50;
                    if (mCalibratingCnt >= hz * 2) {
                        mCalibrating = false;
                        mCalibratingCnt = 0;

                        // calibration done
                        Intent intent2 = new Intent(Constant.ACTION_CALIBRATION_DONW);
                        mContext.sendBroadcast(intent2);
                    }
                }
            }

        } else if (characteristic.getUuid().equals(UUIDs.AMOTA_TX)) {
            byte[] value = characteristic.getValue();
            // Replies need at least four bytes: byte 2 is the command echoed from Updater and byte
            // 3 is the status, where 0 means success.
            if (value == null || value.length < 4 || mUpdater == null) {
                return;
            }

            if (value[2] == Updater.CMD_HEADER) {
                if (value[3] == 0x00) { // AMOTA_HEADER_OK
                    // A good header reply sends the first content chunk. Later chunks are paced by
                    // write completions, not by replies.
                    if (mUpdater.getOffset() <= mUpdater.getFileSize()) {
                        sendOtaContent();
                    }
                } else { // AMOTA_HEADER error
                    // Any failure clears the image and disconnects with manual false. If auto
                    // reconnection is on, the link then goes through the reconnect path.
                    mUpdater.clear();
                    disconnect(false);

                    // OTA failed broadcast
                    Intent intent = new Intent(Constant.ACTION_OTA_RESULT);
                    intent.putExtra(Constant.KEY_OTA_RESULT, OTA_RESULT_FAIL);
                    mContext.sendBroadcast(intent);
                }

            } else if (value[2] == Updater.CMD_CONTENT) {
                // A successful content reply needs no action, because the next chunk has already
                // been triggered by the write callback.
                if (value[3] != 0x00) {
                    mUpdater.clear();
                    disconnect(false);

                    // OTA failed broadcast
                    Intent intent = new Intent(Constant.ACTION_OTA_RESULT);
                    intent.putExtra(Constant.KEY_OTA_RESULT, OTA_RESULT_FAIL);
                    mContext.sendBroadcast(intent);
                }

            } else if (value[2] == Updater.CMD_VERIFY) {
                // Successful verification moves on to the reset command. The CMD_RESET reply then
                // reports the final result.
                if (value[3] == 0x00) { // AMOTA_VERIFY OK
                    sendOtaReset();
                } else { // AMOTA_VERIFY error
                    mUpdater.clear();
                    disconnect(false);

                    // OTA failed broadcast
                    Intent intent = new Intent(Constant.ACTION_OTA_RESULT);
                    intent.putExtra(Constant.KEY_OTA_RESULT, OTA_RESULT_FAIL);
                    mContext.sendBroadcast(intent);
                }

            } else if (value[2] == Updater.CMD_RESET) {
                // Success is broadcast here. The updater is not cleared, but the next disconnect
                // clears it through resetOta.
                if (value[3] == 0x00) { // AMOTA_RESET OK
                    // OTA successful broadcast
                    Intent intent = new Intent(Constant.ACTION_OTA_RESULT);
                    intent.putExtra(Constant.KEY_OTA_RESULT, OTA_RESULT_SUCCESS);
                    mContext.sendBroadcast(intent);
                } else { // AMOTA_RESET error
                    mUpdater.clear();
                    disconnect(false);

                    // OTA failed broadcast
                    Intent intent = new Intent(Constant.ACTION_OTA_RESULT);
                    intent.putExtra(Constant.KEY_OTA_RESULT, OTA_RESULT_FAIL);
                    mContext.sendBroadcast(intent);
                }
            }
        }
    }

    /**
     * Moves the chain from data notifications to update notifications to the sampling write.
     * Descriptor-write status is not checked.
     */
    @Override
    public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
        Log.i(TAG, "onDescriptorWrite() - characteristic = " + descriptor.getCharacteristic().getUuid().toString() + ", status = " + status);

        if (descriptor.getCharacteristic().getUuid().equals(UUIDs.OSM_DATA_OUTPUT_CHAR)) {
            // connection sequence
            if (mConnSeq == CONN_SEQ_ENABLE_DATA_NOTIFY) {
                mConnSeq = CONN_SEQ_ENABLE_OTA_NOTIFY;
                enableAMOTANotification();
            }

        } else if (descriptor.getCharacteristic().getUuid().equals(UUIDs.AMOTA_TX)) {
            // connection sequence
            if (mConnSeq == CONN_SEQ_ENABLE_OTA_NOTIFY) {
                mConnSeq = CONN_SEQ_ENABLE_SAMPLING;
                setSampling(true);
            }
        }
    }

    /**
     * Starts the read steps of the chain. If the MTU change fails, the chain never starts and no
     * notifications are enabled.
     */
    @Override
    public void onMtuChanged(BluetoothGatt gatt, int mtu, int status) {
        Log.i(TAG, "onMtuChanged() - status = " + status + ", mtu = " + mtu);

        if (status == BluetoothGatt.GATT_SUCCESS) {
            // connection sequence
            mConnSeq = CONN_SEQ_READ_DEV_INFO;
            // A chain step is started only after the previous one has called back, since Android's
            // GATT client handles one pending operation at a time.
            readDeviceInfo();
        }
    }

    /**
     * Answers the reads made by mRssiR. Failed reads are skipped.
     */
    @Override
    public void onReadRemoteRssi(BluetoothGatt gatt, int rssi, int status) {
        if (status == BluetoothGatt.GATT_SUCCESS) {
            mDeviceCb.onOsmRssiUpdated(gatt.getDevice().getAddress(), rssi);
        }
    }


    /**
     * Opens the global preferences that hold the auto-reconnect switch.
     */
    private void initPrefs() {
        mGlobalPrefs = mContext.getSharedPreferences(Constant.PREFS_NAME_GLOBAL, Context.MODE_PRIVATE);
    }

    /**
     * Reports CONNECTING to the callback but leaves mConnectionState as it is. Keeps the device
     * for later reconnects.
     */
    public void connect(BluetoothDevice device) {
        mDevice = device;
        mDeviceCb.onOsmConnectionChanged(device, CONN_STATE_CONNECTING);
        // autoConnect false asks for a direct connection. The result arrives in
        // onConnectionStateChange.
        mGatt = device.connectGatt(mContext, false, this);
    }

    /**
     * Opens a new client without changing mDevice or reporting CONNECTING. The old client was
     * already closed in the disconnect branch.
     */
    public void reconnect(BluetoothDevice device) {
        mGatt = device.connectGatt(mContext, false, this);
    }

    /**
     * During RECONNECTING mGatt is null, so the call only cancels the pending timer. After a
     * reconnect attempt has begun, it also drops that attempt and marks the disconnect as manual.
     */
    public void cancelReconnecting() {
        if (mGatt != null) {
            isManual = true;
            mGatt.disconnect();
        }
        mReconnectH.removeCallbacks(mReconnectR);
    }

    /**
     * Sets isManual only if a client exists. manual false lets the disconnect trigger auto
     * reconnection.
     */
    public void disconnect(boolean manual) {
        if (mGatt != null) {
            isManual = manual;
            mGatt.disconnect();
        }
    }

    /**
     * Releases the client for good. Any later operation needs a new connectGatt.
     */
    private void closeGatt() {
        if (mGatt != null) {
            mGatt.close();
            mGatt = null;
        }
    }

    public int getConnectionState() {
        return mConnectionState;
    }

    public void setConnectionState(int state) {
        mConnectionState = state;
    }

    public String getCurrentFwVersion() {
        return mVersion;
    }

    public int getSensoringMode() {
        return mSensoring;
    }

    /**
     * Must be called before startOta. The update methods use mUpdater without a null check.
     */
    public void initUpdater(byte[] file) {
        mUpdater = new Updater(mContext, file);
    }

    /**
     * Each lookup returns false when the client, the service or the characteristic is missing.
     * Callers in the chain ignore the result, so a false here stops the chain quietly.
     */
    private boolean readDeviceInfo() {
        if (DBG) Log.i(TAG, "readDeviceInfo()");
        if (mGatt == null) {
            return false;
        }

        BluetoothGattService svc = mGatt.getService(UUIDs.OSM_DEVICE_SERVICE);
        if (svc == null) {
            return false;
        }

        BluetoothGattCharacteristic chr = svc.getCharacteristic(UUIDs.OSM_DEVICE_INFO_CHAR);
        if (chr == null) {
            return false;
        }

        return mGatt.readCharacteristic(chr);
    }

    private boolean readDataCtrlSettings() {
        if (DBG) Log.i(TAG, "readDataCtrlSettings()");
        if (mGatt == null) {
            return false;
        }

        BluetoothGattService svc = mGatt.getService(UUIDs.OSM_DATA_SERVICE);
        if (svc == null) {
            return false;
        }

        BluetoothGattCharacteristic chr = svc.getCharacteristic(UUIDs.OSM_DATA_CTRL_CHAR);
        if (chr == null) {
            return false;
        }

        return mGatt.readCharacteristic(chr);
    }

    /**
     * Two parts: setCharacteristicNotification enables delivery on the phone side, and the
     * descriptor write tells the device to send. The chain goes on only when that write calls
     * back.
     */
    private boolean enableDataNotification() {
        if (DBG) Log.i(TAG, "enableDataNotification()");
        if (mGatt == null) {
            return false;
        }

        BluetoothGattService svc = mGatt.getService(UUIDs.OSM_DATA_SERVICE);
        if (svc == null) {
            return false;
        }

        BluetoothGattCharacteristic chr = svc.getCharacteristic(UUIDs.OSM_DATA_OUTPUT_CHAR);
        if (chr == null) {
            return false;
        }
        mGatt.setCharacteristicNotification(chr, true);

        BluetoothGattDescriptor cccd = chr.getDescriptor(UUIDs.OSM_NOTIFICATION_DESCRIPTOR);
        if (cccd == null) {
            return false;
        }
        cccd.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);

        return mGatt.writeDescriptor(cccd);
    }

    /**
     * Same two-part enable as for data output, applied to the update reply characteristic. Its
     * descriptor write callback starts the sampling write.
     */
    private boolean enableAMOTANotification() {
        if (DBG) Log.i(TAG, "enableAMOTANotification()");
        if (mGatt == null) {
            return false;
        }

        BluetoothGattService svc = mGatt.getService(UUIDs.AMOTA_SERVICE);
        if (svc == null) {
            return false;
        }

        BluetoothGattCharacteristic chr = svc.getCharacteristic(UUIDs.AMOTA_TX);
        if (chr == null) {
            return false;
        }

        mGatt.setCharacteristicNotification(chr, true);
        BluetoothGattDescriptor cccd = chr.getDescriptor(UUIDs.OSM_NOTIFICATION_DESCRIPTOR);
        if (cccd == null) {
            return false;
        }
        cccd.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);

        return mGatt.writeDescriptor(cccd);
    }

    /**
     * Writes all twelve data-control bytes from the stored fields, changing only the output byte.
     * mAction is not updated from the flag.
     */
    public boolean setSampling(boolean sampling) {
        if (DBG) Log.i(TAG, "setSampling() - " + sampling);
        if (mGatt == null) {
            return false;
        }

        BluetoothGattService svc = mGatt.getService(UUIDs.OSM_DATA_SERVICE);
        if (svc == null) {
            return false;
        }

        BluetoothGattCharacteristic chr = svc.getCharacteristic(UUIDs.OSM_DATA_CTRL_CHAR);
        if (chr == null) {
            return false;
        }

        // Byte layout matches the data-control read: settings in bytes 0 to 5, two zero bytes,
        // then the four field bytes.
        byte[] bytes = new byte[] {(byte) mOdr, (byte) mSensoring, (byte) mDirection, (byte) mBaud,
                (byte) mDebug, (byte) (sampling ? ACTION_ENABLE_OUTPUT : ACTION_DISABLE_OUTPUT), 0x00, 0x00,
                mMag[0], mMag[1], mMag[2], mMag[3]};
        chr.setValue(bytes);

        // Makes the write callback re-read the settings once the write completes.
        mConnSeq = CONN_SEQ_WRITE_CMD;
        return mGatt.writeCharacteristic(chr);
    }

    /**
     * Sends {mode, 0x00} to device control. Byte 0 is the command code, so this shares byte space
     * with the calibration code 0x03.
     */
    public boolean setPowerMode(int mode) {
        if (DBG) Log.i(TAG, "setPowerMode() - mode = " + mode);
        if (mGatt == null) {
            return false;
        }

        BluetoothGattService svc = mGatt.getService(UUIDs.OSM_DEVICE_SERVICE);
        if (svc == null) {
            return false;
        }

        BluetoothGattCharacteristic chr = svc.getCharacteristic(UUIDs.OSM_DEVICE_CTRL_CHAR);
        if (chr == null) {
            return false;
        }

        byte[] bytes = new byte[] {(byte) mode, 0x00};
        chr.setValue(bytes);

        mConnSeq = CONN_SEQ_WRITE_CMD;
        return mGatt.writeCharacteristic(chr);
    }

    /**
     * Sends {0x00, enable} to device control.
     */
    public boolean setIdentify(int enable) {
        if (DBG) Log.i(TAG, "setIdentify() - " + enable);
        if (mGatt == null) {
            return false;
        }

        BluetoothGattService svc = mGatt.getService(UUIDs.OSM_DEVICE_SERVICE);
        if (svc == null) {
            return false;
        }

        BluetoothGattCharacteristic chr = svc.getCharacteristic(UUIDs.OSM_DEVICE_CTRL_CHAR);
        if (chr == null) {
            return false;
        }

        byte[] bytes = new byte[] {0x00, (byte) enable};
        chr.setValue(bytes);

        mConnSeq = CONN_SEQ_WRITE_CMD;
        return mGatt.writeCharacteristic(chr);
    }

    /**
     * Stores the new values before writing, so they stay set even if the write cannot be queued. A
     * later data-control read overwrites them anyway.
     */
    public boolean setOdrAndBaudRate(int odr, int baudRate) {
        if (DBG) Log.i(TAG, "setOdrAndBaudRate() - odr = " + odr + ", baudRate = " + baudRate);
        if (mGatt == null) {
            return false;
        }

        BluetoothGattService svc = mGatt.getService(UUIDs.OSM_DATA_SERVICE);
        if (svc == null) {
            return false;
        }

        BluetoothGattCharacteristic chr = svc.getCharacteristic(UUIDs.OSM_DATA_CTRL_CHAR);
        if (chr == null) {
            return false;
        }

        mOdr = odr;
        mBaud = baudRate;

        // Output is always enabled here, whatever the current output state.
        byte[] bytes = new byte[] {(byte) mOdr, (byte) mSensoring, (byte) mDirection, (byte) mBaud,
                (byte) mDebug, ACTION_ENABLE_OUTPUT, 0x00, 0x00,
                mMag[0], mMag[1], mMag[2], mMag[3]};
        chr.setValue(bytes);

        mConnSeq = CONN_SEQ_WRITE_CMD;
        return mGatt.writeCharacteristic(chr);
    }

    /**
     * refMag must hold at least four bytes. The array is kept as passed, so later changes by the
     * caller reach mMag.
     */
    public boolean setSensoringAndDirection(int sensoring, int direction, byte[] refMag) {
        if (DBG) Log.i(TAG, "setSensoringAndDirection() - sensoring = " + sensoring + ", direction = " + direction);
        if (mGatt == null) {
            return false;
        }

        BluetoothGattService svc = mGatt.getService(UUIDs.OSM_DATA_SERVICE);
        if (svc == null) {
            return false;
        }

        BluetoothGattCharacteristic chr = svc.getCharacteristic(UUIDs.OSM_DATA_CTRL_CHAR);
        if (chr == null) {
            return false;
        }

        mSensoring = sensoring;
        mDirection = direction;
        mMag = refMag;

        byte[] bytes = new byte[] {(byte) mOdr, (byte) mSensoring, (byte) mDirection, (byte) mBaud,
                (byte) mDebug, ACTION_ENABLE_OUTPUT, 0x00, 0x00,
                refMag[0], refMag[1], refMag[2], refMag[3]};
        chr.setValue(bytes);

        mConnSeq = CONN_SEQ_WRITE_CMD;
        return mGatt.writeCharacteristic(chr);
    }

    /**
     * Calibration starts counting only if the write completes while the mode is AHRS. Completion
     * then comes from the frame counting in onCharacteristicChanged.
     */
    public boolean startCalibration() {
        if (DBG) Log.i(TAG, "startCalibration()");
        if (mGatt == null) {
            return false;
        }

        BluetoothGattService svc = mGatt.getService(UUIDs.OSM_DEVICE_SERVICE);
        if (svc == null) {
            return false;
        }

        BluetoothGattCharacteristic chr = svc.getCharacteristic(UUIDs.OSM_DEVICE_CTRL_CHAR);
        if (chr == null) {
            return false;
        }

        byte[] bytes = new byte[] {0x03, 0x00};
        chr.setValue(bytes);

        mConnSeq = CONN_SEQ_WRITE_CMD;
        return mGatt.writeCharacteristic(chr);
    }

    /**
     * First step of a firmware update. The device answers on AMOTA_TX, and a good header reply
     * starts the content writes.
     */
    public boolean startOta() {
        if (DBG) Log.i(TAG, "startOta()");
        if (mGatt == null) {
            return false;
        }

        BluetoothGattService svc = mGatt.getService(UUIDs.AMOTA_SERVICE);
        if (svc == null) {
            return false;
        }

        BluetoothGattCharacteristic chr = svc.getCharacteristic(UUIDs.AMOTA_RX);
        if (chr == null) {
            return false;
        }

        chr.setValue(mUpdater.getHeader());
        return mGatt.writeCharacteristic(chr);
    }

    /**
     * Sends the Updater's next content packet. The write callback compares getOffset against
     * getFileSize to choose between another chunk and verify.
     */
    public boolean sendOtaContent() {
        if (DBG) Log.i(TAG, "sendOtaContent()");
        if (mGatt == null) {
            return false;
        }

        BluetoothGattService svc = mGatt.getService(UUIDs.AMOTA_SERVICE);
        if (svc == null) {
            return false;
        }

        BluetoothGattCharacteristic chr = svc.getCharacteristic(UUIDs.AMOTA_RX);
        if (chr == null) {
            return false;
        }

        chr.setValue(mUpdater.getContent());
        return mGatt.writeCharacteristic(chr);
    }

    /**
     * Sends the verify packet once all content has been sent.
     */
    public boolean sendOtaVerify() {
        if (DBG) Log.i(TAG, "sendOtaVerify()");
        if (mGatt == null) {
            return false;
        }

        BluetoothGattService svc = mGatt.getService(UUIDs.AMOTA_SERVICE);
        if (svc == null) {
            return false;
        }

        BluetoothGattCharacteristic chr = svc.getCharacteristic(UUIDs.AMOTA_RX);
        if (chr == null) {
            return false;
        }

        chr.setValue(mUpdater.getVerify());
        return mGatt.writeCharacteristic(chr);
    }

    /**
     * Sends the final reset packet after a good verify reply.
     */
    public boolean sendOtaReset() {
        if (DBG) Log.i(TAG, "sendOtaReset()");
        if (mGatt == null) {
            return false;
        }

        BluetoothGattService svc = mGatt.getService(UUIDs.AMOTA_SERVICE);
        if (svc == null) {
            return false;
        }

        BluetoothGattCharacteristic chr = svc.getCharacteristic(UUIDs.AMOTA_RX);
        if (chr == null) {
            return false;
        }

        chr.setValue(mUpdater.getReset());
        return mGatt.writeCharacteristic(chr);
    }

    /**
     * Called on every disconnect, so an interrupted update needs a new initUpdater after
     * reconnecting.
     */
    public void resetOta() {
        if (mUpdater != null) {
            mUpdater.clear();
            mUpdater = null;
        }
    }

    /**
     * Broadcasts ACTION_ACCURACY_LOW once per hint cycle, when a full window of consecutive frames
     * all report accuracy 0 or 1.
     */
    private void chkAccuracy(int accuracy) {
        // After the first hint, tracking stops for the rest of the connection or until IMU mode is
        // written again.
        if (mAccuracyHintCnt >= 1) {
            return;
        }

        // Accuracy 2 or 3 restarts the window. Any other value is stored in the next slot of the
        // ring.
        if (accuracy != 2 && accuracy != 3) {
            mAccuracy[mAccuracyIdx] = accuracy;
            // Wraps the index to 0 after the last slot, so the newest value replaces the oldest.
            if (mAccuracyIdx == mAccuracy.length - 1) {
                mAccuracyIdx = 0;
            } else {
                mAccuracyIdx++;
            }

            int cnt = 0;
            for (int i = 0; i < mAccuracy.length; i++) {
                if (mAccuracy[i] == 0 || mAccuracy[i] == 1) {
                    cnt++;
                }
            }

            // Slots still at -1, or holding values above 3, are not counted, so the window must
            // fill completely with 0s and 1s before the hint fires.
            if (cnt == mAccuracy.length) {
                mAccuracyHintCnt++;
                clearAccuracy();

                // accuracy low broadcast
                Intent intent = new Intent(Constant.ACTION_ACCURACY_LOW);
                mContext.sendBroadcast(intent);
            }

        } else {
            // A good reading wipes the window, so low readings must follow each other without a
            // break.
            clearAccuracy();
        }
    }

    /**
     * Rebuilds the window rather than clearing it in place, so a change of ODR or hint count
     * resizes it.
     */
    private void clearAccuracy() {
        // samples per second
        int hz = 50;
        if (mOdr == ODR_25) {
            hz = 25;
        }

        // Only ODR_25 uses 25. Every other ODR, including ODR_10 and ODR_500, is sized as 50 per
        // second. Example at ODR_25 with hint count 0: length is 25 times ACCURACY_HINT_SAMPLE.
        mAccuracy = new int[(hz * Configuration.ACCURACY_HINT_SAMPLE) * (mAccuracyHintCnt + 1)];
        for (int i = 0; i < mAccuracy.length; i++) {
            // -1 marks an empty slot, which the count in chkAccuracy skips.
            mAccuracy[i] = -1;
        }
        mAccuracyIdx = 0;
    }

    private void clearAccuracyHint() {
        mAccuracyHintCnt = 0;
    }


    /**
     * Created without an explicit Looper, so it binds to the looper of the thread that constructs
     * LeService.
     */
    private Handler mReconnectH = new Handler();
    private Runnable mReconnectR = new Runnable() {
        @Override
        public void run() {
            reconnect(mDevice);
        }
    };

    /**
     * Same thread binding as mReconnectH. It drives the RSSI polling loop.
     */
    private Handler mRssiH = new Handler();
    private Runnable mRssiR = new Runnable() {
        @Override
        public void run() {
            // Only posted while connected. The disconnect branch removes it before closeGatt nulls
            // mGatt.
            mGatt.readRemoteRssi();

            // Removing before re-posting keeps at most one pending read, even if the loop was
            // started twice.
            mRssiH.removeCallbacks(mRssiR);
            mRssiH.postDelayed(mRssiR, READ_RSSI_DELAY);
        }
    };
}
