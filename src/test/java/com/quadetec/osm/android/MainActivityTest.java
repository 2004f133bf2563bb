/*
 * Starts MainActivity under Robolectric and checks its pager. The adapter's three positions hold
 * the dashboard, plot and setting fragments, and the pager opens on the first. Clicking a tab's
 * layout moves the pager to that page, turns that tab's label white and greys the label of the tab
 * it left.
 */
package com.quadetec.osm.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Color;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import com.quadetec.osm.android.activities.MainActivity;
import com.quadetec.osm.android.fragments.DashboardFragment;
import com.quadetec.osm.android.fragments.PlotFragment;
import com.quadetec.osm.android.fragments.SettingFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void startsWithThreePagesAndTabsSwitchPage() {
        // setup() runs create, start and resume, so the pager and its adapter exist before they
        // are read.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        ViewPager pager = activity.findViewById(R.id.viewPager);
        androidx.viewpager.widget.PagerAdapter adapter = pager.getAdapter();
        // The instanceof checks pin the page order: position 0 is the dashboard, 1 the plot and 2
        // the setting page.
        assertTrue(adapter.instantiateItem(pager, 0) instanceof DashboardFragment);
        assertTrue(adapter.instantiateItem(pager, 1) instanceof PlotFragment);
        assertTrue(adapter.instantiateItem(pager, 2) instanceof SettingFragment);
        assertEquals(0, pager.getCurrentItem());

        activity.findViewById(R.id.linearLayout_plot).performClick();
        // Runs the main looper's pending tasks, so any change posted by the click has landed
        // before the page and text colours are read.
        ShadowLooper.idleMainLooper();
        assertEquals(1, pager.getCurrentItem());
        assertEquals(Color.WHITE, ((TextView) activity.findViewById(R.id.textView_plot)).getCurrentTextColor());
        assertEquals(Color.parseColor("#A8A8A8"), ((TextView) activity.findViewById(R.id.textView_dashboard)).getCurrentTextColor());

        activity.findViewById(R.id.linearLayout_setting).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(2, pager.getCurrentItem());
        assertEquals(Color.WHITE, ((TextView) activity.findViewById(R.id.textView_setting)).getCurrentTextColor());
        assertEquals(Color.parseColor("#A8A8A8"), ((TextView) activity.findViewById(R.id.textView_plot)).getCurrentTextColor());
    }
}
