package com.quadetec.osm.android.utils;

import android.util.Log;

import java.io.BufferedWriter;
import java.io.FileWriter;
import java.io.IOException;
import java.util.Locale;

/**
 * Writes the samples of one logging session to a CSV file: a header line, then one row per
 * sample in the order timestamp, acceleration, magnetometer, gyroscope, quaternion and Euler
 * angles, as LeService parses them from the data frame.
 */
public class DataLogger {
    private static final String TAG = DataLogger.class.getSimpleName();

    private static final String HEADER = "timestamp,acc_x,acc_y,acc_z,mag_x,mag_y,mag_z,"
            + "gyr_x,gyr_y,gyr_z,quat_w,quat_x,quat_y,quat_z,roll,pitch,yaw";

    private BufferedWriter mWriter;

    public DataLogger(String path) {
        try {
            mWriter = new BufferedWriter(new FileWriter(path));
            mWriter.write(HEADER);
            mWriter.newLine();
        } catch (IOException e) {
            Log.e(TAG, "DataLogger() - cannot open " + path, e);
            mWriter = null;
        }
    }

    public void update(float timestamp, float[] acc, float[] mag, float[] gyr, float[] quat,
            float[] euler) {
        if (mWriter == null) {
            return;
        }
        StringBuilder row = new StringBuilder(String.format(Locale.US, "%f", timestamp));
        for (float[] values : new float[][] {acc, mag, gyr, quat, euler}) {
            for (float value : values) {
                row.append(String.format(Locale.US, ",%f", value));
            }
        }
        try {
            mWriter.write(row.toString());
            mWriter.newLine();
        } catch (IOException e) {
            Log.e(TAG, "update()", e);
        }
    }

    public void stop() {
        if (mWriter == null) {
            return;
        }
        try {
            mWriter.close();
        } catch (IOException e) {
            Log.e(TAG, "stop()", e);
        }
        mWriter = null;
    }
}
