/*
 * Stand-in for the MPAndroidChart library (com.github.mikephil.charting), which no registry
 * reached here serves. It holds only the members that PlotFragment and fragment_plot use.
 */
package com.github.mikephil.charting.components;

/**
 * A part of a chart that can be switched off, such as the description, the legend or an axis.
 */
public class ComponentBase {

    protected boolean mEnabled = true;

    public void setEnabled(boolean enabled) {
        mEnabled = enabled;
    }

    public boolean isEnabled() {
        return mEnabled;
    }
}
