package com.quadetec.osm.android;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.quadetec.osm.android.activities.MainActivity;
import com.quadetec.osm.sim.SimulatedSensor;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/**
 * Test helper: the phone with simulated sensors in range, MainActivity started on it, and the
 * screens the app opens. close() destroys every screen, so the static open flags are cleared.
 */
public class OsmApp {

    public static final byte[] VERSION = {1, 0, 0, 1, 2, 3};

    public final Application app = RuntimeEnvironment.getApplication();
    public MainActivity main;
    private final List<ActivityController<?>> mScreens = new ArrayList<>();

    public OsmApp() {
        SimulatedSensor.preparePhone(app);
    }

    public SimulatedSensor sensor(String address, int rssi) {
        SimulatedSensor sensor = new SimulatedSensor(address, rssi, VERSION, 0x8003);
        sensor.advertise(app);
        return sensor;
    }

    public OsmApp start() {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        mScreens.add(controller);
        main = controller.get();
        idle(1);
        return this;
    }

    public void idle(double seconds) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis((long) (seconds * 1000)));
    }

    /** Idles the app while work on other threads (the OSS SDK's) goes on, up to 10 s. */
    public void waitFor(java.util.function.BooleanSupplier done) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        while (!done.getAsBoolean() && System.currentTimeMillis() < end) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** The page of MainActivity's pager of the given type. */
    public <T extends Fragment> T page(Class<T> type) {
        for (Fragment fragment : main.getSupportFragmentManager().getFragments()) {
            if (type.isInstance(fragment)) {
                return type.cast(fragment);
            }
        }
        throw new AssertionError("no " + type.getSimpleName());
    }

    /** Drops a page's view and builds it again, as a pager does with a page it lets go and takes back. */
    public void rebuild(Class<? extends Fragment> type) {
        Fragment page = page(type);
        FragmentManager manager = main.getSupportFragmentManager();
        manager.beginTransaction().detach(page).commitNow();
        manager.beginTransaction().attach(page).commitNow();
        idle(0.1);
    }

    public ListView list() {
        return main.findViewById(R.id.listView_device);
    }

    public void tapRow(int position) {
        list().performItemClick(null, position, position);
        idle(1);
    }

    /** The row as drawn: a view made by the list's adapter. */
    public View row(int position) {
        return list().getAdapter().getView(position, null, list());
    }

    public static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    public static String text(Activity screen, int id) {
        return text(screen.getWindow().getDecorView(), id);
    }

    public void click(int id) {
        main.findViewById(id).performClick();
        idle(0.1);
    }

    /** Creates the screen that the app last started, the way Android would. */
    @SuppressWarnings("unchecked")
    public <T extends Activity> T open(Class<T> type) {
        Intent intent = shadowOf(app).getNextStartedActivity();
        if (intent == null || !type.getName().equals(intent.getComponent().getClassName())) {
            throw new AssertionError("expected " + type.getSimpleName() + " to be started, got " + intent);
        }
        ActivityController<T> controller = Robolectric.buildActivity(type, intent).setup();
        mScreens.add(controller);
        idle(0.1);
        return controller.get();
    }

    public static String toast() {
        return ShadowToast.getTextOfLatestToast();
    }

    public String string(int id) {
        return app.getString(id);
    }

    public void close(Activity screen) {
        for (ActivityController<?> controller : mScreens) {
            if (controller.get() == screen) {
                controller.pause().stop().destroy();
                mScreens.remove(controller);
                return;
            }
        }
    }

    public void close() {
        for (int i = mScreens.size() - 1; i >= 0; i--) {
            mScreens.get(i).pause().stop().destroy();
        }
        mScreens.clear();
    }
}
