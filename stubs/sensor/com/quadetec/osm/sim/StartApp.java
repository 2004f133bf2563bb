/*
 * Starts the app as a user would, under Robolectric (its host here), with the simulated sensor
 * in range, and prints what the dashboard shows before and after a tap on the sensor's row.
 * Run by the README's start command; it is not one of the tests.
 */
package com.quadetec.osm.sim;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.quadetec.osm.android.R;
import com.quadetec.osm.android.activities.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void start() {
        Application app = RuntimeEnvironment.getApplication();
        SimulatedSensor.preparePhone(app);
        new SimulatedSensor("C4:64:E3:00:80:03", -58, new byte[] {1, 0, 0, 1, 2, 3}, 0x8003)
                .advertise(app);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        ListView list = activity.findViewById(R.id.listView_device);
        print("Dashboard, scanning", list);

        list.performItemClick(null, 0, 0);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        print("Dashboard, after a tap on the sensor", list);
    }

    private static void print(String title, ListView list) {
        StringBuilder out = new StringBuilder("=== " + title + " (" + list.getCount() + " sensor(s))\n");
        for (int i = 0; i < list.getCount(); i++) {
            texts(list.getAdapter().getView(i, null, list), out);
            out.append("---\n");
        }
        System.out.print(out);
    }

    /** The visible text of a view tree, one line per text view. */
    static void texts(View view, StringBuilder out) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            out.append(((TextView) view).getText()).append('\n');
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                texts(((ViewGroup) view).getChildAt(i), out);
            }
        }
    }
}
