/*
 * Robolectric tests of the device list screen, driven through the OsmApp harness with simulated
 * sensors. Each test registers its sensors before start() so the first scan can see them. It then
 * acts through row taps, broadcasts and idle periods, and checks the list rows, card colours and
 * the connection state reported by the main activity. The last test bypasses the UI and feeds a
 * characteristic read straight into LeService.
 */
package com.quadetec.osm.android;

import static com.quadetec.osm.android.OsmApp.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.view.View;
import android.widget.Spinner;

import androidx.cardview.widget.CardView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.quadetec.osm.android.activities.ConfirmDisconnectActivity;
import com.quadetec.osm.android.activities.ReconnectionActivity;
import com.quadetec.osm.android.bt.LeService;
import com.quadetec.osm.android.bt.UUIDs;
import com.quadetec.osm.android.fragments.DashboardFragment;
import com.quadetec.osm.android.interfaces.DeviceCb;
import com.quadetec.osm.sim.SimulatedSensor;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowBluetoothAdapter;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

/** Find, connect, disconnect and reconnect, the auto-reconnect setting. */
@RunWith(RobolectricTestRunner.class)
public class DashboardTest {

    /**
     * Two distinct addresses, so tests with two sensors can tell which row and which sensor is
     * which.
     */
    private static final String A = "C4:64:E3:00:80:03";
    private static final String B = "C4:64:E3:00:80:04";

    /**
     * JUnit builds a new instance per test, so each test gets a fresh harness. tearDown closes it.
     */
    private final OsmApp osm = new OsmApp();

    @After
    public void tearDown() {
        osm.close();
    }

    /**
     * Reads the background colour of a row's card. Other tests compare it with the colours
     * expected for connected, reconnecting, and white for not connected.
     */
    private int cardColor(int position) {
        return ((CardView) osm.row(position).findViewById(R.id.cardView)).getCardBackgroundColor().getDefaultColor();
    }

    @Test
    public void scanListsTheSensorWithItsRssi() {
        osm.sensor(A, -58);
        osm.start();
        assertEquals(1, osm.list().getCount());
        View row = osm.row(0);
        assertEquals("OSM", text(row, R.id.textView_device_name));
        assertEquals(A, text(row, R.id.textView_device_address));
        assertEquals("-58 dBm", text(row, R.id.textView_rssi));
        // Version is only read after connecting, so a scanned row shows the not-available string.
        assertEquals(osm.string(R.string.na), text(row, R.id.textView_device_version));
    }

    /**
     * SwipeRefreshLayout offers no public way to fire its listener. The private mListener field is
     * read by reflection and onRefresh is called as a user pull would.
     */
    private SwipeRefreshLayout pull() throws Exception {
        SwipeRefreshLayout refresh = osm.main.findViewById(R.id.refreshLayout);
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(refresh)).onRefresh();
        return refresh;
    }

    @Test
    public void pullToRefreshClearsAndRescans() throws Exception {
        osm.sensor(A, -58);
        osm.start();
        // Added after the first scan, so only a rescan can list the second sensor.
        osm.sensor(B, -70);
        assertEquals(1, osm.list().getCount());

        SwipeRefreshLayout refresh = pull();
        // The pull empties the list at once. After one idle both sensors are back and the spinner
        // still runs, and by the later idle it has stopped.
        assertEquals(0, osm.list().getCount());
        osm.idle(1);
        assertEquals(2, osm.list().getCount());
        assertTrue(refresh.isRefreshing());
        osm.idle(12);
        assertFalse(refresh.isRefreshing());
    }

    @Test
    public void withoutAnAdapterPullToRefreshOnlyStops() throws Exception {
        osm.sensor(A, -58);
        // With Bluetooth unsupported, start toasts the no-adapter message. A pull then stops the
        // spinner without listing anything.
        ShadowBluetoothAdapter.setIsBluetoothSupported(false);
        osm.start();
        assertEquals(osm.string(R.string.no_bl_adapter), OsmApp.toast());
        assertFalse(pull().isRefreshing());
        assertEquals(0, osm.list().getCount());
    }

    @Test
    public void bluetoothOffAsksToEnableIt() {
        osm.sensor(A, -58);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
        osm.start();
        // A disabled adapter makes the main activity start the platform's enable request for a
        // result instead of scanning.
        Intent request = shadowOf(osm.main).getNextStartedActivityForResult().intent;
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, request.getAction());
        assertEquals(0, osm.list().getCount());
    }

    @Test
    public void deniedLocationPermissionIsToasted() {
        osm.sensor(A, -58);
        shadowOf(osm.app).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        osm.start();
        ShadowActivity.PermissionsRequest request = shadowOf(osm.main).getLastRequestedPermission();
        assertNotNull(request);
        // The test hands the denial back to onRequestPermissionsResult itself, using the code and
        // permissions from the recorded request.
        osm.main.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[] {PackageManager.PERMISSION_DENIED});
        assertEquals(osm.string(R.string.no_location_permission), OsmApp.toast());
        assertEquals(0, osm.list().getCount());
    }

    @Test
    public void tapConnectsAndShowsVersionProductAndRssi() {
        SimulatedSensor sensor = osm.sensor(A, -58);
        osm.start();
        osm.tapRow(0);
        assertTrue(sensor.isConnected());
        View row = osm.row(0);
        assertEquals("1.2.3", text(row, R.id.textView_device_version));
        assertEquals("MM8003", text(row, R.id.textView_product_id));
        assertEquals(Color.parseColor("#5ECEB1"), cardColor(0));
        assertEquals(1, sensor.getDataControl()[5]); // sampling switched on

        // A changed signal strength must appear on the row within the 1.1 idle that follows.
        sensor.setRssi(-71);
        osm.idle(1.1);
        assertEquals("-71 dBm", text(osm.row(0), R.id.textView_rssi));
    }

    @Test
    public void onlyOneConnectionAtATime() {
        SimulatedSensor first = osm.sensor(A, -58);
        SimulatedSensor second = osm.sensor(B, -60);
        osm.start();
        osm.tapRow(0);
        // The second tap, on another row, is refused with the only-one-connection toast.
        osm.tapRow(1);
        assertEquals(osm.string(R.string.only_one_connection), OsmApp.toast());
        // the scan lists the two in either order: one of them is connected
        assertTrue(first.isConnected() ^ second.isConnected());
    }

    @Test
    public void tapOnConnectedRowDisconnects() {
        SimulatedSensor sensor = osm.sensor(A, -58);
        osm.start();
        osm.tapRow(0);
        // A second tap on the connected row disconnects it. The idle of 9 then checks that no
        // automatic reconnect follows a user disconnect.
        osm.tapRow(0);
        assertFalse(sensor.isConnected());
        assertEquals(0, osm.main.getConnectionState());
        assertEquals(Color.WHITE, cardColor(0));
        osm.idle(9);
        assertFalse(sensor.isConnected());
    }

    @Test
    public void linkLossReconnectsAfterEightSeconds() {
        SimulatedSensor sensor = osm.sensor(A, -58);
        osm.start();
        osm.tapRow(0);
        // Dropping the link puts the row into the reconnecting state with a visible progress bar
        // and the reconnecting card colour.
        sensor.dropLink();
        osm.idle(0.1);
        assertEquals(LeService.CONN_STATE_RECONNECTING, osm.main.getConnectionState());
        assertEquals(View.VISIBLE, osm.row(0).findViewById(R.id.progressBar_reconnect).getVisibility());
        assertEquals(Color.parseColor("#EA6852"), cardColor(0));
        // After 7.1 of idle the sensor is still down, and after 9.1 it is connected again, which
        // brackets the eight-second delay in the test's name.
        osm.idle(7);
        assertFalse(sensor.isConnected());
        osm.idle(2);
        assertTrue(sensor.isConnected());
        assertEquals(LeService.CONN_STATE_CONNECTED, osm.main.getConnectionState());
        // The version is read again after the reconnect.
        assertEquals("1.2.3", text(osm.row(0), R.id.textView_device_version));
    }

    @Test
    public void linkLossWithAutoReconnectOffEndsDisconnected() {
        SimulatedSensor sensor = osm.sensor(A, -58);
        osm.start();
        // commit writes the setting before the connection, so the later link loss sees
        // auto-reconnect off and ends disconnected and white.
        osm.app.getSharedPreferences("osm_global", Context.MODE_PRIVATE).edit()
                .putBoolean("auto_reconnect", false).commit();
        osm.tapRow(0);
        sensor.dropLink();
        osm.idle(9);
        assertFalse(sensor.isConnected());
        assertEquals(LeService.CONN_STATE_DISCONNECTED, osm.main.getConnectionState());
        assertEquals(Color.WHITE, cardColor(0));
    }

    @Test
    public void tapOnReconnectingRowCancelsIt() {
        SimulatedSensor sensor = osm.sensor(A, -58);
        osm.start();
        osm.tapRow(0);
        sensor.dropLink();
        osm.idle(0.1);
        // Tapping while the row is reconnecting cancels the reconnect. Pull-to-refresh must be
        // enabled again afterwards.
        osm.tapRow(0);
        osm.idle(9);
        assertFalse(sensor.isConnected());
        assertEquals(LeService.CONN_STATE_DISCONNECTED, osm.main.getConnectionState());
        assertTrue(osm.main.findViewById(R.id.refreshLayout).isEnabled());
    }

    @Test
    public void tapOnReconnectingRowCancelsAnAttemptUnderWay() {
        SimulatedSensor sensor = osm.sensor(A, -58);
        osm.start();
        osm.tapRow(0);
        // Out of range, the attempt due near eight seconds cannot succeed. At 8.5 one is under way
        // when the tap cancels it. Coming back in range must not let it complete.
        sensor.setInRange(false);
        osm.idle(8.5);
        osm.tapRow(0);
        sensor.setInRange(true);
        osm.idle(9);
        assertFalse(sensor.isConnected());
        assertEquals(LeService.CONN_STATE_DISCONNECTED, osm.main.getConnectionState());
        assertEquals(Color.WHITE, cardColor(0));
    }

    @Test
    public void rebuiltDashboardKeepsTheConnection() {
        SimulatedSensor sensor = osm.sensor(A, -58);
        osm.start();
        osm.tapRow(0);
        // A new dashboard fragment must show the existing connection and version, and a tap on it
        // must still disconnect.
        osm.rebuild(DashboardFragment.class);
        assertEquals(LeService.CONN_STATE_CONNECTED, osm.main.getConnectionState());
        assertEquals("1.2.3", text(osm.row(0), R.id.textView_device_version));
        osm.tapRow(0);
        assertFalse(sensor.isConnected());
    }

    @Test
    public void whileLoggingDisconnectWaitsForConfirmation() {
        SimulatedSensor sensor = osm.sensor(A, -58);
        osm.start();
        osm.tapRow(0);
        // Broadcasting the logging start makes the next tap on the connected row ask for
        // confirmation instead of disconnecting.
        osm.app.sendBroadcast(new Intent("com.quadetec.osm.android.ACTION_LOGGING_START"));
        osm.idle(0.1);
        osm.tapRow(0);
        assertTrue(sensor.isConnected());

        // The confirm screen is opened separately. Its OK result is then handed back to the main
        // activity with receiveResult, and only after that does the sensor disconnect.
        ShadowActivity.IntentForResult asked = shadowOf(osm.main).getNextStartedActivityForResult();
        ConfirmDisconnectActivity confirm = osm.open(ConfirmDisconnectActivity.class);
        confirm.findViewById(R.id.textView_confirm).performClick();
        assertTrue(confirm.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(confirm).getResultCode());
        shadowOf(osm.main).receiveResult(asked.intent, Activity.RESULT_OK, null);
        osm.idle(0.1);
        assertFalse(sensor.isConnected());
    }

    @Test
    public void reconnectionSettingIsStored() {
        osm.start();
        osm.main.findViewById(R.id.linearLayout_setting).performClick();
        osm.click(R.id.relativeLayout_reconnection);
        ReconnectionActivity screen = osm.open(ReconnectionActivity.class);
        Spinner spinner = screen.findViewById(R.id.spinner_reconnect);
        // The spinner starts at position 1, meaning auto-reconnect on. Choosing 0 must store
        // false, and reading with a default of true proves that the value was written.
        assertEquals(1, spinner.getSelectedItemPosition());
        spinner.setSelection(0);
        osm.idle(0.1);
        assertFalse(osm.app.getSharedPreferences("osm_global", Context.MODE_PRIVATE)
                .getBoolean("auto_reconnect", true));
    }

    @Test
    public void deviceInfoShorterThanFourteenBytesIsIgnored() {
        List<String> versions = new ArrayList<>();
        // LeService is built directly with a callback that records each version read, without
        // going through the UI.
        LeService service = new LeService(osm.app, new DeviceCb() {
            public void onOsmConnectionChanged(BluetoothDevice device, int state) { }
            public void onOsmVersionRead(String address, String version, String productId) {
                versions.add(version + "/" + productId);
            }
            public void onOsmRssiUpdated(String address, int rssi) { }
        });
        BluetoothGattCharacteristic info = new BluetoothGattCharacteristic(UUIDs.OSM_DEVICE_INFO_CHAR, 0, 0);
        BluetoothGatt gatt = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(A)
                .connectGatt(osm.app, false, service);
        // A 13-byte value yields no callback, so the first parse needs at least 14 bytes.
        info.setValue(new byte[13]);
        service.onCharacteristicRead(gatt, info, BluetoothGatt.GATT_SUCCESS);
        assertTrue(versions.isEmpty());
        // A 14-byte value: the first six bytes are joined with dots as "1.0.0.4.5.6", and the last
        // two bytes 0x0A and 0x3F become the lowercase hex product id "0a3f".
        info.setValue(new byte[] {1, 0, 0, 4, 5, 6, 0, 0, 0, 0, 0, 0, 0x0A, 0x3F});
        service.onCharacteristicRead(gatt, info, BluetoothGatt.GATT_SUCCESS);
        assertEquals("1.0.0.4.5.6/0a3f", versions.get(0));
    }
}
