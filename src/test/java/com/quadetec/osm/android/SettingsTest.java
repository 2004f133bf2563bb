/*
 * Exercises the Setting page's device screens against one simulated sensor. Each test starts the
 * app, connects by tapping the first list row and opens the settings tab. It then opens a screen
 * from a row, changes spinners, sends, and reads back the sensor's data-control bytes. Helpers
 * keep the order every screen needs: click the row, build the started activity, select, send, then
 * close the screen so its static open flag is cleared before it is opened again. Other tests cover
 * calibration, the low-accuracy hint, the disconnected case and the private version comparison,
 * all driven by streamed frames and idled time.
 */
package com.quadetec.osm.android;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.widget.Spinner;

import androidx.fragment.app.Fragment;

import com.quadetec.osm.android.activities.AlgoCfgActivity;
import com.quadetec.osm.android.activities.CalConfirmActivity;
import com.quadetec.osm.android.activities.CalDoneActivity;
import com.quadetec.osm.android.activities.DeviceCfgActivity;
import com.quadetec.osm.android.activities.IdentifyConfirmActivity;
import com.quadetec.osm.android.activities.LowAccuracyActivity;
import com.quadetec.osm.android.activities.PowerOptionActivity;
import com.quadetec.osm.android.bt.LeService;
import com.quadetec.osm.android.fragments.SettingFragment;
import com.quadetec.osm.sim.SimulatedSensor;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Method;

/** Configuration, power, identify, calibration and the low-accuracy hint. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    /**
     * A fresh helper for each test, and its constructor prepares the phone before any sensor
     * advertises.
     */
    private final OsmApp osm = new OsmApp();
    private SimulatedSensor sensor;

    @Before
    public void connect() {
        // The only advertised sensor, so it lands at list row 0.
        sensor = osm.sensor("C4:64:E3:00:80:03", -58);
        osm.start();
        osm.tapRow(0);
        osm.click(R.id.linearLayout_setting);
    }

    @After
    public void tearDown() {
        osm.close();
    }

    /**
     * Clicks a Setting row, then builds the activity that click started. open() fails the test if
     * a different screen was started.
     */
    private <T extends Activity> T openRow(int row, Class<T> screen) {
        osm.click(row);
        return osm.open(screen);
    }

    /**
     * The short idle lets the posted selection callback run, so the screen's state follows the
     * spinner before anything is sent.
     */
    private void select(Activity screen, int spinner, int position) {
        ((Spinner) screen.findViewById(spinner)).setSelection(position);
        osm.idle(0.1);
    }

    /**
     * Half a second of idling lets the write reach the simulated sensor and its result toast
     * appear.
     */
    private void send(Activity screen) {
        screen.findViewById(R.id.textView_send).performClick();
        osm.idle(0.5);
    }

    /** Through AlgoCfgActivity: 0 AHRS or 1 IMU, Y heading, Taipei. */
    private void setSensoring(int position) {
        // The screen's own close button is pressed first, then the helper destroys the controller
        // so the screen can be opened again.
        AlgoCfgActivity algo = openRow(R.id.relativeLayout_algo_config, AlgoCfgActivity.class);
        select(algo, R.id.spinner_sensoring, position);
        send(algo);
        algo.findViewById(R.id.textView_close).performClick();
        osm.close(algo);
    }

    /**
     * peek leaves the intent queued so a later open() can still take it. Null means nothing was
     * started since the last take.
     */
    private boolean started(Class<?> screen) {
        android.content.Intent intent = shadowOf(osm.app).peekNextStartedActivity();
        return intent != null && intent.getComponent().getClassName().equals(screen.getName());
    }

    @Test
    public void deviceConfigurationIsWrittenReadBackAndKept() {
        // Both spinners open on position 1, matching the values the sensor starts with.
        DeviceCfgActivity cfg = openRow(R.id.relativeLayout_device_config, DeviceCfgActivity.class);
        assertEquals(1, ((Spinner) cfg.findViewById(R.id.spinner_odr)).getSelectedItemPosition());
        assertEquals(1, ((Spinner) cfg.findViewById(R.id.spinner_baud_rate)).getSelectedItemPosition());
        select(cfg, R.id.spinner_odr, 0);
        select(cfg, R.id.spinner_baud_rate, 2);
        send(cfg);
        assertEquals(osm.string(R.string.send_success), OsmApp.toast());
        assertEquals(1, sensor.getDataControl()[0]); // 25 Hz
        assertEquals(1, sensor.getDataControl()[3]); // 921600
        osm.close(cfg);

        // the Setting page opens the screen with the values read back from the sensor
        cfg = openRow(R.id.relativeLayout_device_config, DeviceCfgActivity.class);
        assertEquals(0, ((Spinner) cfg.findViewById(R.id.spinner_odr)).getSelectedItemPosition());
        assertEquals(2, ((Spinner) cfg.findViewById(R.id.spinner_baud_rate)).getSelectedItemPosition());

        // With the link dropped, the next write fails and must be reported with the send_fail
        // text.
        sensor.dropLink();
        osm.idle(0.1);
        send(cfg);
        assertEquals(osm.string(R.string.send_fail), OsmApp.toast());
    }

    @Test
    public void spinnerPositionsMapToDeviceCodes() {
        DeviceCfgActivity cfg = openRow(R.id.relativeLayout_device_config, DeviceCfgActivity.class);
        // Spinner positions are not device codes. Baud positions 0, 1 and 2 send codes 2, 0 and 1,
        // and ODR positions 0 and 1 send 1 and 2. These are read back from data-control bytes 3
        // and 0.
        int[] baudCodes = {2, 0, 1};
        for (int position = 0; position < 3; position++) {
            select(cfg, R.id.spinner_baud_rate, position);
            send(cfg);
            assertEquals(baudCodes[position], sensor.getDataControl()[3]);
        }
        int[] odrCodes = {1, 2};
        for (int position = 0; position < 2; position++) {
            select(cfg, R.id.spinner_odr, position);
            send(cfg);
            assertEquals(odrCodes[position], sensor.getDataControl()[0]);
        }

        // For each of the five fields, direction and sensoring alternate between 0 and 1 with the
        // position. Data-control bytes 1 and 2 hold them, and bytes 8 to 11 hold the field's four
        // bytes.
        AlgoCfgActivity algo = openRow(R.id.relativeLayout_algo_config, AlgoCfgActivity.class);
        byte[][] fields = {LeService.MAG_FIELD_TAIPEI, LeService.MAG_FIELD_SANJOSE, LeService.MAG_FIELD_DALLAS,
                LeService.MAG_FIELD_SHANGHAI, LeService.MAG_FIELD_SHENZHEN};
        for (int position = 0; position < 5; position++) {
            select(algo, R.id.spinner_mag_field, position);
            select(algo, R.id.spinner_direction, position % 2);
            select(algo, R.id.spinner_sensoring, position % 2);
            send(algo);
            byte[] control = sensor.getDataControl();
            assertEquals(position % 2, control[1]);
            assertEquals(position % 2, control[2]);
            assertArrayEquals(fields[position], java.util.Arrays.copyOfRange(control, 8, 12));
        }
        osm.close(algo);
        // reopened, the screen shows what the sensor now holds: AHRS and Shenzhen
        algo = openRow(R.id.relativeLayout_algo_config, AlgoCfgActivity.class);
        // The loop ended at position 4, and 4 % 2 = 0, so sensoring 0 and field index 4 are what
        // the sensor last received.
        assertEquals(0, ((Spinner) algo.findViewById(R.id.spinner_sensoring)).getSelectedItemPosition());
        assertEquals(4, ((Spinner) algo.findViewById(R.id.spinner_mag_field)).getSelectedItemPosition());
    }

    @Test
    public void algorithmConfigurationSwitchesTheSensorToAhrs() {
        // Sensoring position 0 is written as 0 in control byte 1, and the main activity then
        // reports AHRS mode.
        setSensoring(0);
        assertEquals(osm.string(R.string.send_success), OsmApp.toast());
        assertEquals(0, sensor.getDataControl()[1]);
        assertEquals(LeService.SENSORING_MODE_AHRS, osm.main.getSensoringMode());
    }

    @Test
    public void powerOptionsReachTheSensor() {
        setSensoring(0);
        // Sending at the mode spinner's first position reboots the sensor once; position 1 is the
        // reset checked below.
        PowerOptionActivity power = openRow(R.id.relativeLayout_power, PowerOptionActivity.class);
        send(power);
        assertEquals(1, sensor.getReboots());
        select(power, R.id.spinner_mode, 1);
        send(power);
        assertEquals(osm.string(R.string.send_success), OsmApp.toast());
        // a reset restores the sensor's factory settings: IMU again
        assertEquals(1, sensor.getDataControl()[1]);
    }

    @Test
    public void identifyReachesTheSensor() {
        // Starting identify must put the sensor in identify mode, toast identifying and finish the
        // confirm screen.
        IdentifyConfirmActivity identify = openRow(R.id.relativeLayout_identify, IdentifyConfirmActivity.class);
        identify.findViewById(R.id.textView_start).performClick();
        osm.idle(0.5);
        assertTrue(sensor.isIdentifying());
        assertEquals(osm.string(R.string.identifying), OsmApp.toast());
        assertTrue(identify.isFinishing());
    }

    @Test
    public void calibrationOnlyInAhrsMode() {
        // The sensor starts in IMU mode, so the calibrate row only toasts and starts no screen.
        osm.click(R.id.relativeLayout_calibrate);
        assertEquals(osm.string(R.string.only_ahrs_mode), OsmApp.toast());
        assertNull(shadowOf(osm.app).getNextStartedActivity());
    }

    @Test
    public void calibrationDoneAfterHundredFramesAt50Hz() {
        // AHRS is set first, because calibration is refused in IMU mode.
        setSensoring(0);
        CalConfirmActivity confirm = openRow(R.id.relativeLayout_calibrate, CalConfirmActivity.class);
        confirm.findViewById(R.id.textView_start).performClick();
        osm.idle(0.5);
        assertTrue(sensor.isCalibrating());
        // 99 frames do not open CalDoneActivity even after 3 s of idling, but the 100th frame
        // does.
        sensor.stream(99);
        osm.idle(3);
        assertFalse(started(CalDoneActivity.class));
        sensor.stream(1);
        osm.idle(0.1);
        CalDoneActivity done = osm.open(CalDoneActivity.class);
        // The done screen is still open after 9.8 s and finishing 0.3 s later, so the two idles
        // bracket a close of about ten seconds.
        osm.idle(9.8);
        assertFalse(done.isFinishing());
        osm.idle(0.3);
        assertTrue(done.isFinishing());
    }

    @Test
    public void lowAccuracyHintOpensOnceAfterAFullWindow() {
        // 25 Hz gives a window of 750 frames once IMU mode restarts it
        DeviceCfgActivity cfg = openRow(R.id.relativeLayout_device_config, DeviceCfgActivity.class);
        // ODR position 0 sends code 1. Switching to IMU and then back to AHRS restarts the window
        // at that rate.
        select(cfg, R.id.spinner_odr, 0);
        send(cfg);
        osm.close(cfg);
        setSensoring(1);
        setSensoring(0);

        // These 500 frames come before calibration, so they are dropped from the window when the
        // accuracy rises.
        sensor.stream(500);
        osm.idle(21);
        // calibrating lifts the accuracy to 2 and 3, which empties the window
        CalConfirmActivity confirm = openRow(R.id.relativeLayout_calibrate, CalConfirmActivity.class);
        confirm.findViewById(R.id.textView_start).performClick();
        sensor.stream(60);
        osm.idle(3);
        osm.close(osm.open(CalDoneActivity.class));
        // After calibration, disturb lowers the accuracy again. 740 frames stay short of the
        // 750-frame window, so no hint appears yet, and 20 more make 760, which passes it.
        sensor.disturb();
        sensor.stream(740);
        osm.idle(30);
        assertFalse(started(LowAccuracyActivity.class));
        sensor.stream(20);
        osm.idle(1);
        osm.close(osm.open(LowAccuracyActivity.class));
        // The hint opens only once: a further 800 frames, more than a full window, do not start it
        // again.
        sensor.stream(800);
        osm.idle(33);
        assertFalse(started(LowAccuracyActivity.class));
    }

    @Test
    public void deviceRowsAskForAConnectionFirst() {
        // Tapping the connected row again disconnects, so each device row below only asks for a
        // connection.
        osm.tapRow(0);
        for (int row : new int[] {R.id.relativeLayout_device_config, R.id.relativeLayout_algo_config,
                R.id.relativeLayout_power, R.id.relativeLayout_identify, R.id.relativeLayout_calibrate,
                R.id.relativeLayout_ota}) {
            ShadowToast.reset();
            osm.click(row);
            assertEquals(osm.string(R.string.connect_first), OsmApp.toast());
        }
        // None of the six clicks started a screen.
        assertNull(shadowOf(osm.app).getNextStartedActivity());
    }

    @Test
    public void upgradeOnlyWhenTheNewVersionIsNewer() throws Exception {
        // Index 2 is the setting page, the third in the pager order.
        Fragment setting = osm.main.getSupportFragmentManager().getFragments().get(2);
        // chkUpgrade is private, so it is called by reflection with the current and candidate
        // version strings.
        Method chkUpgrade = SettingFragment.class.getDeclaredMethod("chkUpgrade", String.class, String.class);
        chkUpgrade.setAccessible(true);
        // The cases show the rule. Only a six-part current version qualifies, so 1.2.3 against
        // 1.2.4 is false. Its last three parts are compared as numbers, so 2.0.0 beats 1.9.9 and
        // 9.9.9.1.2.3 against 1.2.3 is false. A two-part candidate or any null gives false, while
        // a six-part candidate such as 0.0.0.1.2.4 is accepted.
        Object[][] cases = {
                {"0.0.0.1.2.3", "1.2.4", true}, {"0.0.0.1.2.3", "1.3.0", true}, {"0.0.0.1.2.3", "2.0.0", true},
                {"9.9.9.1.2.3", "1.2.3", false}, {"0.0.0.1.2.3", "1.2.2", false}, {"0.0.0.1.2.3", "1.1.9", false},
                {"0.0.0.2.0.0", "1.9.9", false}, {"1.2.3", "1.2.4", false}, {"0.0.0.1.2.3", "1.2", false},
                {"0.0.0.1.2.3", "0.0.0.1.2.4", true}, {null, "1.2.4", false}, {"0.0.0.1.2.3", null, false}};
        for (Object[] c : cases) {
            assertEquals(c[0] + " -> " + c[1], c[2], chkUpgrade.invoke(setting, c[0], c[1]));
        }
    }
}
