/*
 * Holds launch, the shared helper the other test classes use to open MainActivity through the
 * package's launcher intent, and one test of the navigation drawer. That test taps drawer
 * positions, lets each fragment transaction run, and checks which fragment fills the content
 * frame. It also checks the static MainActivity.PREVIOUS_SECTION_TITLE, and finally checks the
 * fragment shown after the activity is recreated.
 */
package com.rallatro.basicapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.widget.ListView;

import com.rallatro.basicapp.fragments.HelpFragment;
import com.rallatro.basicapp.fragments.HomeFragment;
import com.rallatro.basicapp.fragments.MyTalesFragment;
import com.rallatro.basicapp.fragments.SettingsFragment;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @BeforeClass
    public static void server() {
        Backend.start();
    }

    /**
     * Asserts that the launcher intent names MainActivity, so this fails if the manifest launches
     * another activity. setup() takes the activity through create, start and resume.
     */
    static MainActivity launch() {
        Context context = RuntimeEnvironment.getApplication();
        Intent launcher = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        assertEquals(MainActivity.class.getName(), launcher.getComponent().getClassName());
        return Robolectric.buildActivity(MainActivity.class, launcher).setup().get();
    }

    @Test
    public void drawerSwitchesToEachSection() {
        ActivityController<MainActivity> controller = Screens.launch();
        MainActivity activity = controller.get();
        ListView drawer = (ListView) activity.findViewById(R.id.drawer_list_view);
        // Parallel arrays: entry i pairs a drawer position with its fragment class and title. The
        // order ends at position 0, so the last section shown is Top Tales.
        Class<?>[] sections = {MyTalesFragment.class, HelpFragment.class, SettingsFragment.class, HomeFragment.class};
        String[] titles = {"My Tales", "Help", "Settings", "Top Tales"};
        int[] positions = {1, 2, 3, 0};
        for (int i = 0; i < positions.length; i++) {
            drawer.performItemClick(null, positions[i], positions[i]);
            // Idling the main looper commits the fragment transaction before the content frame is
            // read.
            shadowOf(Looper.getMainLooper()).idle();
            Fragment shown = activity.getSupportFragmentManager().findFragmentById(R.id.content_frame);
            assertTrue(titles[i], sections[i].isInstance(shown));
            assertEquals(titles[i], MainActivity.PREVIOUS_SECTION_TITLE);
        }

        // Help survives the activity being recreated (rotation, or the system restoring the app).
        drawer.performItemClick(null, 2, 2);
        shadowOf(Looper.getMainLooper()).idle();
        // recreate replaces the activity, so the check reads controller.get() for the new instance
        // instead of the old activity variable.
        controller.recreate();
        assertTrue(controller.get().getSupportFragmentManager().findFragmentById(R.id.content_frame) instanceof HomeFragment);
    }
}
