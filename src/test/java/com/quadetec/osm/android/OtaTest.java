/*
 * Drives the firmware update end to end under Robolectric. Each test connects to one simulated
 * sensor and opens the Setting page. A search then asks a local server, rooted in a temporary
 * folder, for images named OSM_<version>.bin. The tests check that the image with the highest
 * version number is sent and installed, that each failure path ends in its own toast, how Updater
 * splits an image into packets, and what the About screen shows. tearDown stops the server and
 * every screen, so no port and no static open flag carries into the next test.
 */
package com.quadetec.osm.android;

import static com.quadetec.osm.android.OsmApp.text;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.webkit.WebView;
import android.widget.ProgressBar;

import com.quadetec.osm.android.activities.AboutActivity;
import com.quadetec.osm.android.activities.OtaActivity;
import com.quadetec.osm.android.utils.Updater;
import com.quadetec.osm.sim.OssServer;
import com.quadetec.osm.sim.SimulatedSensor;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Random;
import java.util.zip.CRC32;

/** The firmware update through the OSS stand-in and the simulated sensor, and the About page. */
@RunWith(RobolectricTestRunner.class)
public class OtaTest {

    /**
     * A fresh folder for each test, so images written by one test never appear in another test's
     * search.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private final OsmApp osm = new OsmApp();
    private SimulatedSensor sensor;
    private OssServer oss;
    private File firmware;

    @Before
    public void connect() throws Exception {
        // Images are written into this subfolder of the root that the server is given.
        firmware = new File(folder.getRoot(), "osm-firmware/firmware");
        firmware.mkdirs();
        // The server listens on a fixed port, and tearDown stops it so the next test can bind the
        // same port again.
        oss = new OssServer(folder.getRoot(), 18765);
        sensor = osm.sensor("C4:64:E3:00:80:03", -58);
        osm.start();
        // Tapping the first row connects to the only advertised sensor, and the settings tab holds
        // the OTA row clicked by the searches.
        osm.tapRow(0);
        osm.click(R.id.linearLayout_setting);
    }

    @After
    public void tearDown() {
        osm.close();
        oss.stop();
    }

    /**
     * Writes size pseudo-random bytes, seeded with size, as OSM_<version>.bin and returns them so
     * a test can compare them with what the sensor installed. Two images of equal size are
     * therefore identical.
     */
    private byte[] image(String version, int size) throws Exception {
        byte[] image = new byte[size];
        new Random(size).nextBytes(image);
        Files.write(new File(firmware, "OSM_" + version + ".bin").toPath(), image);
        return image;
    }

    private String searchAndWait() throws Exception {
        // Clears the latest toast, so the searching check below sees this click's toast and not
        // one left over from an earlier search.
        ShadowToast.reset();
        osm.click(R.id.relativeLayout_ota);
        assertEquals(osm.string(R.string.searching), OsmApp.toast());
        // The search runs on other threads, so the wait ends on either sign: a toast other than
        // searching, or a queued screen start.
        osm.waitFor(() -> !osm.string(R.string.searching).equals(OsmApp.toast())
                || shadowOf(osm.app).peekNextStartedActivity() != null);
        return OsmApp.toast();
    }

    @Test
    public void newerFirmwareIsDownloadedAndSentToTheSensor() throws Exception {
        // The check below expects 1.10.0, so versions must be compared part by part as numbers. In
        // plain string order, 1.9.9 would sort after 1.10.0.
        image("1.2.2", 500);
        byte[] newest = image("1.10.0", 3000);
        image("1.9.9", 700);
        searchAndWait();
        OtaActivity ota = osm.open(OtaActivity.class);
        // The sensor's six VERSION bytes are shown joined by dots.
        assertEquals("1.0.0.1.2.3", text(ota, R.id.textView_current_version));
        assertEquals("1.10.0", text(ota, R.id.textView_tv_duration));

        ota.findViewById(R.id.textView_start).performClick();
        // Three seconds of idling lets the whole transfer finish. The bar's maximum and its final
        // progress both equal the 3000-byte image.
        osm.idle(3);
        ProgressBar progress = ota.findViewById(R.id.progressBar_ota);
        assertEquals(3000, progress.getMax());
        assertEquals(3000, progress.getProgress());
        assertEquals(osm.string(R.string.ota_success), OsmApp.toast());
        assertTrue(ota.isFinishing());
        assertArrayEquals(newest, sensor.getInstalledImage());
        assertEquals(0, sensor.getDataControl()[5]); // sampling was stopped for the update
    }

    @Test
    public void failuresAreToasted() throws Exception {
        // the bucket is empty
        assertEquals(osm.string(R.string.ota_not_available), searchAndWait());

        // the sensor already runs 1.2.3
        image("1.2.3", 400);
        // The sensor's version ends in 1.2.3, so an image with that same version is not newer.
        assertEquals(osm.string(R.string.latest_version), searchAndWait());

        // the sensor rejects the checksum of a packet that arrives damaged
        image("1.2.4", 400);
        // With 1.2.4 present the search succeeds and OtaActivity is started, ready for open().
        searchAndWait();
        OtaActivity ota = osm.open(OtaActivity.class);
        // Only the next packet is damaged, and that alone makes the sensor refuse the transfer,
        // the app toast failure and the screen finish.
        sensor.corruptNextPacket();
        ota.findViewById(R.id.textView_start).performClick();
        osm.idle(3);
        assertEquals(osm.string(R.string.ota_fail), OsmApp.toast());
        assertTrue(ota.isFinishing());
        // Destroying the finished screen clears its static open flag before the next search opens
        // it again.
        osm.close(ota);
        osm.idle(9); // the app reconnects after the failed update

        // the download fails: the bucket goes away once the search has been answered
        int before = oss.requests();
        ShadowToast.reset();
        osm.click(R.id.relativeLayout_ota);
        osm.waitFor(() -> oss.requests() > before);
        oss.stop();
        // The wait skips past the searching toast. A failed download is reported with the same
        // not-available text as an empty bucket.
        osm.waitFor(() -> OsmApp.toast() != null && !osm.string(R.string.searching).equals(OsmApp.toast()));
        assertEquals(osm.string(R.string.ota_not_available), OsmApp.toast());

        // no network
        ConnectivityManager cm = (ConnectivityManager) osm.app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network the toast is asserted right after the click, with no waitFor.
        shadowOf(cm).setActiveNetworkInfo(null);
        osm.click(R.id.relativeLayout_ota);
        assertEquals(osm.string(R.string.require_network_connection), OsmApp.toast());
    }

    @Test
    public void updaterCutsTheImageIntoAmotaPackets() {
        // Checks Updater's framing on a 500-byte image seeded with 1.
        byte[] image = new byte[500];
        new Random(1).nextBytes(image);
        Updater updater = new Updater(osm.app, image);
        CRC32 crc = new CRC32();
        crc.update(image);

        byte[] header = updater.getHeader();
        // The header is 15 bytes: seven fixed leading bytes for this image, then the CRC-32 of the
        // whole image as a little-endian int at bytes 7 to 10.
        assertEquals(15, header.length);
        assertArrayEquals(new byte[] {12, 0, 1, (byte) 0xF4, 1, 0, 0}, Arrays.copyOf(header, 7));
        assertEquals((int) crc.getValue(), java.nio.ByteBuffer.wrap(header, 7, 4)
                .order(java.nio.ByteOrder.LITTLE_ENDIAN).getInt());

        // Each getContent call takes the next slice, and 237 + 237 + 26 = 500, so three calls
        // consume the image. A packet is the slice plus 7 bytes. It starts with a two-byte
        // little-endian length of slice plus 4 and a type byte of 2, and the data begins at byte
        // 3.
        int[] sizes = {237, 237, 26};
        for (int size : sizes) {
            // The offset is read before getContent, since that call advances it by the slice size.
            int offset = updater.getOffset();
            byte[] content = updater.getContent();
            assertEquals(size + 7, content.length);
            assertEquals(2, content[2]);
            assertEquals(size + 4, (content[0] & 0xFF) | (content[1] & 0xFF) << 8);
            assertArrayEquals(Arrays.copyOfRange(image, offset, offset + size), Arrays.copyOfRange(content, 3, 3 + size));
        }
        // After the last slice the offset equals the file size, 500.
        assertEquals(updater.getFileSize(), updater.getOffset());
        assertArrayEquals(new byte[] {4, 0, 3, 0, 0, 0, 0}, updater.getVerify());
        assertArrayEquals(new byte[] {4, 0, 4, 0, 0, 0, 0}, updater.getReset());
    }

    @Test
    public void aboutShowsYearVersionLinkAndLicence() {
        // The About row sits on the Setting page opened in connect(), and the click queues
        // AboutActivity for open() to build.
        osm.click(R.id.textView_about);
        AboutActivity about = osm.open(AboutActivity.class);
        // The year is read from the calendar at run time, so the check holds in any year.
        assertEquals("©" + Calendar.getInstance().get(Calendar.YEAR) + " Sensorco", text(about, R.id.textView_date));
        assertEquals("Version 1.0.6", text(about, R.id.textView_version));
        assertEquals("More information MM8003", text(about, R.id.textView_info));
        WebView licence = about.findViewById(R.id.webView_sw1);
        // The licence page is loaded into the WebView as data, and its text must carry the Apache
        // 2.0 licence name.
        assertTrue(shadowOf(licence).getLastLoadData().data.contains("Apache License, Version 2.0"));
        // non-base64 data is read as a data URL: a bare '#' would end the page there
        Uri page = Uri.parse("data:text/html," + shadowOf(licence).getLastLoadData().data);
        // The page text must survive the parse right up to its closing body and html tags.
        assertTrue(page.getSchemeSpecificPart().endsWith("limitations under the License.</p></body></html>"));
    }
}
