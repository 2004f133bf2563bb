/*
 * Carries one measurement sample between components as a Parcelable: a float timestamp, six float
 * arrays and two ints. A Parcel has no field names and is read positionally, so writeToParcel and
 * CREATOR must handle the fields in the same order. A new field has to be added at the same
 * position in both. Each array is written with its length, so any length round-trips and a null
 * array comes back as null. The getters return the stored arrays themselves, not copies.
 */
package com.quadetec.osm.android.events;

import android.os.Parcel;
import android.os.Parcelable;

public class OsmData implements Parcelable {

    /**
     * As a float, the timestamp keeps 24 bits of mantissa; above 16777216, neighbouring
     * representable values are at least 2 apart.
     */
    private float timestamp;
    private float[] acc;
    private float[] mag;
    private float[] gyr;
    private float[] quats;
    private float[] euler;
    private float[] rotate;
    private int sensoring;
    private int accuracy;

    @Override
    public int describeContents() {
        // No file descriptors are written, so no content flags are reported.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // This write order is the parcel layout that createFromParcel reads back; the two must
        // change together.
        dest.writeFloat(this.timestamp);
        dest.writeFloatArray(this.acc);
        dest.writeFloatArray(this.mag);
        dest.writeFloatArray(this.gyr);
        dest.writeFloatArray(this.quats);
        dest.writeFloatArray(this.euler);
        dest.writeFloatArray(this.rotate);
        dest.writeInt(this.sensoring);
        dest.writeInt(this.accuracy);
    }

    /**
     * The framework finds this field by its exact name, so it must stay public, static, final and
     * called CREATOR.
     */
    public static final Creator<OsmData> CREATOR = new Creator<OsmData>() {
        @Override
        public OsmData createFromParcel(Parcel source) {
            // The setters are called in exactly the write order; swapping two array reads would
            // silently put, say, mag values into acc.
            OsmData data = new OsmData();
            data.setTimestamp(source.readFloat());
            data.setAcc(source.createFloatArray());
            data.setMag(source.createFloatArray());
            data.setGyr(source.createFloatArray());
            data.setQuats(source.createFloatArray());
            data.setEuler(source.createFloatArray());
            data.setRotate(source.createFloatArray());
            data.setSensoring(source.readInt());
            data.setAccuracy(source.readInt());
            return data;
        }

        @Override
        public OsmData[] newArray(int size) {
            return new OsmData[size];
        }
    };

    public float getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(float timestamp) {
        this.timestamp = timestamp;
    }

    public float[] getAcc() {
        return acc;
    }

    public void setAcc(float[] acc) {
        this.acc = acc;
    }

    public float[] getMag() {
        return mag;
    }

    public void setMag(float[] mag) {
        this.mag = mag;
    }

    public float[] getGyr() {
        return gyr;
    }

    public void setGyr(float[] gyr) {
        this.gyr = gyr;
    }

    public float[] getQuats() {
        return quats;
    }

    public void setQuats(float[] quats) {
        this.quats = quats;
    }

    public float[] getEuler() {
        return euler;
    }

    public void setEuler(float[] euler) {
        this.euler = euler;
    }

    public float[] getRotate() {
        return rotate;
    }

    public void setRotate(float[] rotate) {
        this.rotate = rotate;
    }

    public int getSensoring() {
        return sensoring;
    }

    public void setSensoring(int sensoring) {
        this.sensoring = sensoring;
    }

    public int getAccuracy() {
        return accuracy;
    }

    public void setAccuracy(int accuracy) {
        this.accuracy = accuracy;
    }

}
