/*
 * Stand-in for the MPAndroidChart library (com.github.mikephil.charting), which no registry
 * reached here serves. It holds only the members that PlotFragment and fragment_plot use: the
 * chart keeps its data and draws each data set as a line, with the left-axis labels made by the
 * axis's ValueFormatter. Touch gestures are not handled.
 */
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.View;

import com.github.mikephil.charting.components.ComponentBase;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.data.LineDataSet;

/**
 * Keeps a LineData and, when drawn, scales each data set into the area inside the viewport
 * offsets, with left-axis labels from the axis's ValueFormatter; the description, legend, right
 * axis and X-axis labels it hands out are never drawn, unlike the library.
 */
public class LineChart extends View {

    private static final int LABEL_COUNT = 5;

    private final ComponentBase mDescription = new ComponentBase();
    private final ComponentBase mLegend = new ComponentBase();
    private final XAxis mXAxis = new XAxis();
    private final YAxis mAxisLeft = new YAxis();
    private final YAxis mAxisRight = new YAxis();
    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private LineData mData;
    private String mNoDataText = "No chart data available.";
    private float mOffsetLeft, mOffsetTop, mOffsetRight, mOffsetBottom;
    private boolean mDrawGridBackground = true;

    public LineChart(Context context) {
        super(context);
    }

    public LineChart(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ComponentBase getDescription() {
        return mDescription;
    }

    public ComponentBase getLegend() {
        return mLegend;
    }

    public XAxis getXAxis() {
        return mXAxis;
    }

    public YAxis getAxisLeft() {
        return mAxisLeft;
    }

    public YAxis getAxisRight() {
        return mAxisRight;
    }

    /**
     * These touch, double-tap zoom, drag and scale setters ignore their argument, so this chart
     * never reacts to gestures, unlike the library.
     */
    public void setTouchEnabled(boolean enabled) {
    }

    public void setDoubleTapToZoomEnabled(boolean enabled) {
    }

    public void setDragEnabled(boolean enabled) {
    }

    public void setScaleEnabled(boolean enabled) {
    }

    public void setDrawGridBackground(boolean enabled) {
        mDrawGridBackground = enabled;
    }

    public void setNoDataText(String text) {
        mNoDataText = text;
    }

    public void setViewPortOffsets(float left, float top, float right, float bottom) {
        mOffsetLeft = left;
        mOffsetTop = top;
        mOffsetRight = right;
        mOffsetBottom = bottom;
    }

    public LineData getData() {
        return mData;
    }

    public void setData(LineData data) {
        mData = data;
        notifyDataSetChanged();
    }

    public void clear() {
        mData = null;
        invalidate();
    }

    public void notifyDataSetChanged() {
        if (mData != null) {
            mData.notifyDataChanged();
        }
    }

    /**
     * The labels of the left axis from bottom to top, as the axis's formatter writes them.
     */
    public String[] getLeftAxisLabels() {
        // There are always five evenly spaced values here, from min to max (a range of 0 to 8
        // gives 0, 2, 4, 6, 8), where the library chooses its own label count and rounding.
        String[] labels = new String[LABEL_COUNT];
        float min = mData.getYMin();
        float max = mData.getYMax() > min ? mData.getYMax() : min + 1;
        for (int i = 0; i < LABEL_COUNT; i++) {
            labels[i] = mAxisLeft.getValueFormatter()
                    .getAxisLabel(min + (max - min) * i / (LABEL_COUNT - 1), mAxisLeft);
        }
        return labels;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float left = mOffsetLeft, top = mOffsetTop;
        float right = getWidth() - mOffsetRight, bottom = getHeight() - mOffsetBottom;
        mPaint.setStyle(Paint.Style.FILL);
        mPaint.setColor(Color.DKGRAY);
        mPaint.setTextSize(24);
        if (mData == null || mData.getDataSetCount() == 0) {
            if (mNoDataText != null) {
                canvas.drawText(mNoDataText, left, (top + bottom) / 2, mPaint);
            }
            return;
        }
        if (mDrawGridBackground) {
            mPaint.setColor(Color.rgb(240, 240, 240));
            canvas.drawRect(left, top, right, bottom, mPaint);
        }
        float min = mData.getYMin();
        float max = mData.getYMax() > min ? mData.getYMax() : min + 1;
        String[] labels = getLeftAxisLabels();
        for (int i = 0; i < LABEL_COUNT; i++) {
            float y = bottom - (bottom - top) * i / (LABEL_COUNT - 1);
            mPaint.setColor(Color.LTGRAY);
            if (mXAxis.isEnabled() && mXAxis.isDrawGridLinesEnabled()) {
                canvas.drawLine(left, y, right, y, mPaint);
            }
            if (mAxisLeft.isEnabled() && mAxisLeft.isDrawLabelsEnabled()) {
                mPaint.setColor(Color.DKGRAY);
                canvas.drawText(labels[i], 4, y, mPaint);
            }
        }
        mPaint.setStyle(Paint.Style.STROKE);
        mPaint.setStrokeWidth(3);
        for (LineDataSet set : mData.getDataSets()) {
            int count = set.getEntryCount();
            if (count == 0) {
                continue;
            }
            float xMax = Math.max(set.getValues().get(count - 1).getX(), 1);
            Path path = new Path();
            for (int i = 0; i < count; i++) {
                Entry e = set.getValues().get(i);
                float px = left + (right - left) * e.getX() / xMax;
                float py = bottom - (bottom - top) * (e.getY() - min) / (max - min);
                if (i == 0) {
                    path.moveTo(px, py);
                } else {
                    path.lineTo(px, py);
                }
            }
            mPaint.setColor(set.getColor());
            canvas.drawPath(path, mPaint);
        }
    }
}
