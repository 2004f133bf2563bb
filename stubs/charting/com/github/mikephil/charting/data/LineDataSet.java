/*
 * Stand-in for the MPAndroidChart library (com.github.mikephil.charting), which no registry
 * reached here serves. It holds only the members that PlotFragment and fragment_plot use.
 */
package com.github.mikephil.charting.data;

import com.github.mikephil.charting.components.YAxis;

import java.util.List;

/**
 * One line of a chart. It keeps the list it is given, not a copy, so removeFirst also shortens
 * the caller's list.
 */
public class LineDataSet {

    private List<Entry> mValues;
    private String mLabel;
    private int mColor = 0xFF000000;
    private float mYMin;
    private float mYMax;

    public LineDataSet(List<Entry> values, String label) {
        mValues = values;
        mLabel = label;
        notifyDataSetChanged();
    }

    public void setValues(List<Entry> values) {
        mValues = values;
        notifyDataSetChanged();
    }

    public List<Entry> getValues() {
        return mValues;
    }

    public int getEntryCount() {
        return mValues.size();
    }

    public boolean removeFirst() {
        if (mValues.isEmpty()) {
            return false;
        }
        mValues.remove(0);
        notifyDataSetChanged();
        return true;
    }

    /**
     * Recomputes the range of the y values.
     */
    public void notifyDataSetChanged() {
        mYMin = Float.MAX_VALUE;
        mYMax = -Float.MAX_VALUE;
        for (Entry e : mValues) {
            mYMin = Math.min(mYMin, e.getY());
            mYMax = Math.max(mYMax, e.getY());
        }
    }

    public float getYMin() {
        return mYMin;
    }

    public float getYMax() {
        return mYMax;
    }

    public String getLabel() {
        return mLabel;
    }

    public void setColor(int color) {
        mColor = color;
    }

    public int getColor() {
        return mColor;
    }

    public void setAxisDependency(YAxis.AxisDependency dependency) {
    }

    public void setDrawHighlightIndicators(boolean enabled) {
    }

    public void setDrawCircles(boolean enabled) {
    }

    public void setDrawValues(boolean enabled) {
    }
}
