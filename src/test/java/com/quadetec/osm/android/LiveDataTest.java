/*
 * Robolectric tests of what the app does with the frames a connected simulated sensor streams:
 * charts, console text, the 3D cube screen and CSV logging. The @Before method connects one sensor
 * at row 0, so every test starts connected. Tests stream a number of frames, idle so the
 * broadcasts are handled, then read views, shared preferences or the files written. The last test
 * exercises DataLogger on its own.
 */
package com.quadetec.osm.android;

import static com.quadetec.osm.android.OsmApp.text;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Environment;
import android.view.View;
import android.widget.CheckBox;
import android.widget.Switch;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import com.github.mikephil.charting.charts.LineChart;
import com.github.mikephil.charting.data.LineDataSet;
import com.quadetec.osm.android.activities.CubeActivity;
import com.quadetec.osm.android.activities.FilterActivity;
import com.quadetec.osm.android.activities.LogActivity;
import com.quadetec.osm.android.fragments.ConsoleFragment;
import com.quadetec.osm.android.fragments.PlotFragment;
import com.quadetec.osm.android.fragments.SettingFragment;
import com.quadetec.osm.android.utils.DataLogger;
import com.quadetec.osm.android.view.CubeRenderer;
import com.quadetec.osm.sim.SimulatedSensor;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.util.List;

import javax.microedition.khronos.opengles.GL10;

/** Plots, console, 3D view and CSV logging of the frames the sensor streams. */
@RunWith(RobolectricTestRunner.class)
public class LiveDataTest {

    private final OsmApp osm = new OsmApp();
    private SimulatedSensor sensor;

    @Before
    public void connect() {
        sensor = osm.sensor("C4:64:E3:00:80:03", -58);
        osm.start();
        osm.tapRow(0);
    }

    @After
    public void tearDown() {
        osm.close();
    }

    /**
     * Data sets 0, 1 and 2 of each chart hold the x, y and z series.
     */
    private LineDataSet dataSet(int chartId, int index) {
        return ((LineChart) osm.main.findViewById(chartId)).getData().getDataSetByIndex(index);
    }

    /**
     * Sends a data-control broadcast selecting the algorithm settings, then idles 0.5 so it takes
     * effect before frames are streamed.
     */
    private void switchToAhrs() {
        Intent intent = new Intent("com.quadetec.osm.android.ACTION_DATA_CONTROL_SEND");
        intent.putExtra("ctrl_type", "algorithm");
        intent.putExtra("sensoring", 0);
        intent.putExtra("direction", 1);
        intent.putExtra("mag_field", new byte[] {0x33, 0x33, 0x36, 0x42});
        osm.app.sendBroadcast(intent);
        osm.idle(0.5);
    }

    @Test
    public void plotsKeepTheNewestHundredPoints() {
        // 130 frames, more than a chart keeps.
        sensor.stream(130);
        osm.idle(3);
        for (int chart : new int[] {R.id.lineChart_acc, R.id.lineChart_mag, R.id.lineChart_gyr, R.id.lineChart_euler}) {
            for (int axis = 0; axis < 3; axis++) {
                List<com.github.mikephil.charting.data.Entry> values = dataSet(chart, axis).getValues();
                // Each series holds 100 points with x running 0 to 99, so x is the slot in the
                // window, not the sample number.
                assertEquals(100, values.size());
                assertEquals(0f, values.get(0).getX(), 0f);
                assertEquals(99f, values.get(99).getX(), 0f);
            }
        }
        // acceleration is gravity seen by the turning sensor: its length stays 1 g
        float x = dataSet(R.id.lineChart_acc, 0).getValues().get(99).getY();
        float y = dataSet(R.id.lineChart_acc, 1).getValues().get(99).getY();
        float z = dataSet(R.id.lineChart_acc, 2).getValues().get(99).getY();
        assertEquals(1.0, Math.sqrt(x * x + y * y + z * z), 1e-4);
        // The magnetometer accuracy label stays hidden in the default mode. Compare
        // accuracyShowsInAhrsMode.
        assertEquals(View.GONE, osm.main.findViewById(R.id.textView_mag_accuracy).getVisibility());
    }

    @Test
    public void checkboxesHideAndShowCharts() {
        CheckBox gyr = osm.main.findViewById(R.id.checkBox_g);
        // Unchecking the gyroscope box hides only the gyroscope chart. Rechecking it shows the
        // chart again.
        gyr.setChecked(false);
        assertEquals(View.GONE, osm.main.findViewById(R.id.linearLayout_gyr).getVisibility());
        assertEquals(View.VISIBLE, osm.main.findViewById(R.id.linearLayout_acc).getVisibility());
        gyr.setChecked(true);
        assertEquals(View.VISIBLE, osm.main.findViewById(R.id.linearLayout_gyr).getVisibility());
    }

    @Test
    public void accuracyShowsInAhrsMode() {
        switchToAhrs();
        sensor.stream(1);
        osm.idle(0.1);
        TextView accuracy = osm.main.findViewById(R.id.textView_mag_accuracy);
        assertEquals(View.VISIBLE, accuracy.getVisibility());
        // After the switch, a single frame shows the label with no accuracy value yet.
        assertEquals("Accuracy: N/A", accuracy.getText().toString());
    }

    @Test
    public void consoleShowsTheSectionsSwitchedOnInFilter() {
        ViewPager pager = osm.main.findViewById(R.id.viewPager);
        // Four pages, with the console at index 3. The filter entry is clicked while the pager
        // shows page 2.
        assertEquals(4, pager.getAdapter().getCount());
        assertTrue(pager.getAdapter().instantiateItem(pager, 3) instanceof ConsoleFragment);
        pager.setCurrentItem(2);
        osm.click(R.id.relativeLayout_filter);
        FilterActivity filter = osm.open(FilterActivity.class);
        ((CheckBox) filter.findViewById(R.id.checkBox_quaternions)).setChecked(false);
        pager.setCurrentItem(3);

        sensor.stream(1);
        osm.idle(0.1);
        String console = text(osm.main, R.id.textView_console);
        assertTrue(console.contains(" Sensors\n"));
        assertTrue(console.contains(" Euler Angles\n"));
        assertFalse(console.contains("Quaternions"));
        // With quaternions off, one frame prints 6 lines, against 8 lines with every section on.
        assertEquals(6, console.trim().split("\n").length);
    }

    @Test
    public void consoleKeepsTheNewest56Lines() {
        sensor.stream(10);
        osm.idle(1);
        String[] lines = text(osm.main, R.id.textView_console).trim().split("\n");
        // Ten frames of 8 lines would be 80. Only the newest 56 remain, which is seven whole
        // frames.
        assertEquals(56, lines.length);
        // The second-to-last line is the Euler header, and the last line holds its values.
        assertTrue(lines[54].endsWith(" Euler Angles"));
    }

    @Test
    public void rebuiltPagesHandleEachBroadcastOnce() {
        osm.rebuild(PlotFragment.class);
        osm.rebuild(ConsoleFragment.class);
        osm.rebuild(SettingFragment.class);
        sensor.stream(1);
        osm.idle(0.1);
        // After each page is rebuilt, one frame must add exactly one chart point and 8 console
        // lines, and one not-found search broadcast exactly one toast, so no receiver is
        // registered twice.
        assertEquals(1, dataSet(R.id.lineChart_acc, 0).getValues().size());
        assertEquals(8, text(osm.main, R.id.textView_console).trim().split("\n").length);
        int toasts = ShadowToast.shownToastCount();
        osm.app.sendBroadcast(new Intent("com.quadetec.osm.android.ACTION_OTA_SEARCHED").putExtra("search_result", 1));
        osm.idle(0.1);
        assertEquals(toasts + 1, ShadowToast.shownToastCount());
    }

    @Test
    public void cubeShowsAnglesAndTurnsByTheFrameRotation() throws Exception {
        osm.click(R.id.textView_3D);
        CubeActivity cube = osm.open(CubeActivity.class);
        sensor.stream(26);
        osm.idle(1);
        // the Euler angles of the 26th frame, 0.5 s in: 10 sin(0.15), 20 sin(0.25), 15
        assertEquals(String.format("%.2f°", 10 * Math.sin(0.15)), text(cube, R.id.textView_pitch));
        assertEquals(String.format("%.2f°", 20 * Math.sin(0.25)), text(cube, R.id.textView_roll));
        assertEquals("15.00°", text(cube, R.id.textView_yaw));

        Field field = CubeActivity.class.getDeclaredField("mRenderer");
        field.setAccessible(true);
        float[][] drawn = new float[1][];
        // A proxy GL10 ignores every call except glMultMatrixf, whose matrix it copies so the test
        // can check what the renderer drew.
        GL10 gl = (GL10) Proxy.newProxyInstance(GL10.class.getClassLoader(), new Class<?>[] {GL10.class},
                (proxy, method, args) -> {
                    if (method.getName().equals("glMultMatrixf")) {
                        drawn[0] = ((float[]) args[0]).clone();
                    }
                    return null;
                });
        ((CubeRenderer) field.get(cube)).onDrawFrame(gl);
        // a turn of 15° about the vertical axis, tipped by the pitch and roll
        assertEquals(Math.cos(Math.toRadians(15)) * Math.cos(Math.toRadians(20 * Math.sin(0.25))), drawn[0][0], 1e-4);

        CheckBox euler = cube.findViewById(R.id.checkBox_eulerAngles);
        // Unchecking Euler angles hides their panel and stores false under display_euler_angles.
        euler.setChecked(false);
        assertEquals(View.GONE, cube.findViewById(R.id.linearLayout_euler).getVisibility());
        assertFalse(osm.app.getSharedPreferences("osm_global", Context.MODE_PRIVATE)
                .getBoolean("display_euler_angles", true));
    }

    @Test
    public void threeDViewNeedsAConnection() {
        // This tap disconnects the sensor connected in @Before, so the 3D entry toasts and starts
        // no activity.
        osm.tapRow(0);
        osm.click(R.id.textView_3D);
        assertEquals(osm.string(R.string.connect_first), OsmApp.toast());
        assertEquals(null, shadowOf(osm.app).getNextStartedActivity());
    }

    private LogActivity openLog() {
        osm.click(R.id.textView_log);
        return osm.open(LogActivity.class);
    }

    @Test
    public void loggingWritesEverySampleToCsv() throws Exception {
        shadowOf(osm.app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        LogActivity log = openLog();
        ((Switch) log.findViewById(R.id.switch_status)).setChecked(true);
        osm.idle(0.1);
        String name = text(log, R.id.textView_current_version);
        // The file name is six digits, an underscore, three digits and .csv.
        assertTrue(name, name.matches("\\d{6}_\\d{3}\\.csv"));
        sensor.stream(5);
        osm.idle(2);
        // the running time counts wall-clock seconds from the start of the log
        assertTrue(text(log, R.id.textView_tv_duration).matches("00:00:0\\d"));

        ((Switch) log.findViewById(R.id.switch_status)).setChecked(false);
        osm.idle(0.1);
        File dir = new File(Environment.getExternalStorageDirectory(), "mCube OSM");
        // The CSV sits in an eight-digit dated folder inside the app's folder under external
        // storage.
        File csv = dir.listFiles()[0].listFiles()[0];
        assertTrue(dir.listFiles()[0].getName().matches("\\d{8}"));
        assertEquals(name, csv.getName());
        assertEquals(osm.string(R.string.format_file_stored).replace("%s", csv.getPath()), OsmApp.toast());
        List<String> rows = Files.readAllLines(csv.toPath());
        // A header row plus one row per streamed frame gives 6 rows of 17 columns.
        assertEquals(6, rows.size());
        assertEquals(17, rows.get(5).split(",").length);
        // Frames are 0.02 apart (the 26th falls at 0.5), so the fifth starts at 4 × 0.02 = 0.08.
        assertTrue(rows.get(5).startsWith("0.080000,"));
    }

    @Test
    public void deniedStoragePermissionClosesTheLogScreen() {
        shadowOf(osm.app).denyPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        LogActivity log = openLog();
        ((Switch) log.findViewById(R.id.switch_status)).setChecked(true);
        // Denying storage finishes the log screen and leaves the shared PlotFragment.mLogging flag
        // false.
        log.onRequestPermissionsResult(shadowOf(log).getLastRequestedPermission().requestCode,
                new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
                new int[] {PackageManager.PERMISSION_DENIED});
        assertTrue(log.isFinishing());
        assertFalse(PlotFragment.mLogging);
    }

    @Test
    public void disconnectStopsTheLogAndClosesTheScreen() {
        shadowOf(osm.app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        LogActivity log = openLog();
        ((Switch) log.findViewById(R.id.switch_status)).setChecked(true);
        osm.idle(0.1);
        assertTrue(PlotFragment.mLogging);
        // Losing the link while logging stops the log, closes the screen and toasts the stored
        // file's path.
        sensor.dropLink();
        osm.idle(0.1);
        assertTrue(log.isFinishing());
        assertFalse(PlotFragment.mLogging);
        assertTrue(OsmApp.toast().contains("/mCube OSM/"));
    }

    @Test
    public void dataLoggerWritesAHeaderThenOneRowPerSample() throws Exception {
        File file = File.createTempFile("log", ".csv");
        DataLogger logger = new DataLogger(file.getPath());
        // Each value is written with %f under Locale.US, giving six decimals and a dot separator,
        // in the column order of the header.
        logger.update(1.5f, new float[] {1, 2, 3}, new float[] {4, 5, 6}, new float[] {7, 8, 9},
                new float[] {1, 0, 0, 0}, new float[] {-1, -2, -3});
        logger.stop();
        assertArrayEquals(new String[] {
                "timestamp,acc_x,acc_y,acc_z,mag_x,mag_y,mag_z,gyr_x,gyr_y,gyr_z,quat_w,quat_x,quat_y,quat_z,roll,pitch,yaw",
                "1.500000,1.000000,2.000000,3.000000,4.000000,5.000000,6.000000,7.000000,8.000000,9.000000,"
                        + "1.000000,0.000000,0.000000,0.000000,-1.000000,-2.000000,-3.000000"},
                Files.readAllLines(file.toPath()).toArray());
    }
}
