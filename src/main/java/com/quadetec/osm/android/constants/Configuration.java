/*
 * Groups app-wide compile-time constants: one string, two boolean flags and two integers, all
 * public static final.
 */
package com.quadetec.osm.android.constants;

public class Configuration {

    public static final String APP_DIR = "mCube OSM";

    public static final boolean DEBUG = true;

    public static final boolean TEST_BUILD = false;

    public static final int CHART_PRESENTED_CNT = 100;

    public static final int ACCURACY_HINT_SAMPLE = 30;

}
