/*
 * Defines the shared string keys that let components find each other: broadcast action names,
 * intent extra keys, and the shared preference file and key names. Every action is built by
 * prefixing PACKAGE_NAME, so changing that one value renames all actions at once. A sender and a
 * receiver must use the same constant for their intents to match. ConsoleFragment, for example,
 * registers for ACTION_DATA_CHANGED, reads an OsmData from the KEY_MEASUREMENT_DATA extra, and
 * reads the three filter keys from the PREFS_NAME_GLOBAL file.
 */
package com.quadetec.osm.android.constants;

public class Constant {

    public static final String PACKAGE_NAME = "com.quadetec.osm.android";

    /**
     * Each action value is the package name, a dot and the constant's own name, so
     * ACTION_DATA_CHANGED becomes com.quadetec.osm.android.ACTION_DATA_CHANGED. IntentFilter
     * matches this exact string, which is why a receiver must register with the constant rather
     * than a retyped literal.
     */
    public static final String ACTION_CONNECTION_CHANGED = PACKAGE_NAME + ".ACTION_CONNECTION_CHANGED";
    public static final String ACTION_REQUEST_CALIBRATION = PACKAGE_NAME + ".ACTION_REQUEST_CALIBRATION";
    public static final String ACTION_UPDATE_SETTINGS = PACKAGE_NAME + ".ACTION_UPDATE_SETTINGS";
    public static final String ACTION_DEVICE_CONTROL_SEND = PACKAGE_NAME + ".ACTION_DEVICE_CONTROL_SEND";
    public static final String ACTION_DATA_CONTROL_SEND = PACKAGE_NAME + ".ACTION_DATA_CONTROL_SEND";
    public static final String ACTION_ACCURACY_LOW = PACKAGE_NAME + ".ACTION_ACCURACY_LOW";
    public static final String ACTION_CALIBRATION_DONW = PACKAGE_NAME + ".ACTION_CALIBRATION_DONW";
    public static final String ACTION_LOGGING_STARTED = PACKAGE_NAME + ".ACTION_LOGGING_STARTED";
    public static final String ACTION_LOGGING_STOPPED = PACKAGE_NAME + ".ACTION_LOGGING_STOPPED";
    public static final String ACTION_DATA_CHANGED = PACKAGE_NAME + ".ACTION_DATA_CHANGED";
    public static final String ACTION_LOGGING_START = PACKAGE_NAME + ".ACTION_LOGGING_START";
    public static final String ACTION_LOGGING_STOP = PACKAGE_NAME + ".ACTION_LOGGING_STOP";
    public static final String ACTION_OTA_START = PACKAGE_NAME + ".ACTION_OTA_START";
    public static final String ACTION_OTA_SEARCHED = PACKAGE_NAME + ".ACTION_OTA_SEARCHED";
    public static final String ACTION_OTA_PROGRESS = PACKAGE_NAME + ".ACTION_OTA_PROGRESS";
    public static final String ACTION_OTA_WINDOW_CLOSE = PACKAGE_NAME + ".ACTION_OTA_WINDOW_CLOSE";
    public static final String ACTION_OTA_DOWNLOADED = PACKAGE_NAME + ".ACTION_OTA_DOWNLOADED";
    public static final String ACTION_OTA_RESULT = PACKAGE_NAME + ".ACTION_OTA_RESULT";

    /**
     * Extra keys carry no package prefix, because they only need to be unique within the one
     * intent or bundle that holds them.
     */
    public static final String KEY_ACTION = "action";

    /**
     * ConsoleFragment expects a parcelled OsmData under this key on every ACTION_DATA_CHANGED
     * broadcast.
     */
    public static final String KEY_MEASUREMENT_DATA = "measurement_data";
    public static final String KEY_CONN_STATE = "conn_state";
    public static final String KEY_CTRL_TYPE = "ctrl_type";
    public static final String KEY_CURRENT_VERSION = "current_version";
    public static final String KEY_DIRECTION = "direction";
    public static final String KEY_LOG_FILENAME = "log_filename";
    public static final String KEY_LOG_TIME = "log_time";
    public static final String KEY_NEW_VERSION = "new_version";
    public static final String KEY_LOG_STATE = "log_state";
    public static final String KEY_ALGORITHM = "algorithm";
    public static final String KEY_SENSORING = "sensoring";

    public static final String KEY_DEVICE = "device";
    public static final String KEY_DEV_NAME = "dev_name";
    public static final String KEY_DEV_ADDRESS = "dev_address";
    public static final String KEY_FW_VERSION = "fw_version";
    public static final String KEY_DEBUG = "debug";
    public static final String KEY_BAUD_RATE = "baud_rate";
    public static final String KEY_ODR = "odr";
    public static final String KEY_RSSI = "rssi";
    public static final String KEY_PRODUCT_ID = "product_id";
    public static final String KEY_IDENTIFY = "identify";
    public static final String KEY_POWER_MODE = "power_mode";
    public static final String KEY_OTA_RESULT = "ota_result";
    /**
     * Some values differ from their constant names: KEY_OTA_SEARCH_RESULT is stored as
     * "search_result", not "ota_search_result". Code that reads an extra by its raw string must
     * use the value, not the constant name.
     */
    public static final String KEY_OTA_SEARCH_RESULT = "search_result";
    public static final String KEY_OTA_DOWNLOAD_CONTENT = "download_content";
    public static final String KEY_OTA_DOWNLOAD_RESULT = "download_result";
    public static final String KEY_OTA_CURRENT_SIZE = "current_size";
    public static final String KEY_OTA_TOTAL_SIZE = "total_size";

    // KEYS for shared preference
    public static final String PREFS_NAME_GLOBAL = "osm_global";
    /**
     * These key values are what gets written into the preference file. Renaming a value, not just
     * the constant, leaves settings saved under the old key unread.
     */
    public static final String PREFS_KEY_AUTO_RECONNECTION = "auto_reconnect";

    /**
     * ConsoleFragment reads these three keys with a default of true. A key that was never stored
     * therefore shows its data group.
     */
    public static final String PREFS_KEY_FILTER_SENSORS = "filter_sensors";
    public static final String PREFS_KEY_FILTER_QUATERNIONS = "filter_quaternions";
    public static final String PREFS_KEY_FILTER_EULER_ANGLES = "filter_euler_angles";

    public static final String PREFS_KEY_DISPLAY_EULER_ANGLES = "display_euler_angles";

}
