/*
 * Stand-in for the MPAndroidChart library (com.github.mikephil.charting), which no registry
 * reached here serves. It holds only the members that PlotFragment and fragment_plot use.
 */
package com.github.mikephil.charting.data;

public class Entry {

    private float x;
    private float y;

    public Entry(float x, float y) {
        this.x = x;
        this.y = y;
    }

    public float getX() {
        return x;
    }

    public void setX(float x) {
        this.x = x;
    }

    public float getY() {
        return y;
    }
}
