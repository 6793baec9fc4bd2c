/*
 * Tests the work MainActivity does at launch and the drawer and action bar entries other than the
 * sections. Helpers find views, tap drawer rows and click through alert dialogs, idling the main
 * looper so that work posted by a click runs. Some tests write their own content into the
 * backend's app-status file to force update or moved-app paths. They restore the saved bytes in a
 * finally block, so the tests that follow read the original status. Others seed SessionManager
 * launch times before launching, to reach the share and other-app prompts.
 */
package com.rallatro.basicapp;

import static com.rallatro.basicapp.Screens.login;
import static com.rallatro.basicapp.Screens.user;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.support.v4.widget.CursorAdapter;
import android.support.v7.widget.SearchView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.rallatro.basicapp.models.Tale;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.TimeUnit;

/** MainActivity's launch duties and its drawer's and action bar's other entries. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityDutiesTest {

    @BeforeClass
    public static void server() {
        Backend.start();
    }

    /** The stand-in's app-status file, which tests rewrite and restore. */
    private static final File STATUS = new File(System.getProperty("basedir", "."), "target/backend-data/status/comrallatrobasicapp.json");

    /**
     * Depth-first search that returns the first view of the given type, starting with the view
     * itself, or null when none is found.
     */
    private static <T> T find(View view, Class<T> type) {
        if (type.isInstance(view)) return type.cast(view);
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            T found = find(((ViewGroup) view).getChildAt(i), type);
            if (found != null) return found;
        }
        return null;
    }

    /** The badge on the drawer's Recent Comments entry. */
    private static TextView badge(MainActivity activity) {
        ListView drawer = (ListView) activity.findViewById(R.id.drawer_list_view);
        // A fresh row is built for position 4 on each call, so it shows the adapter's current
        // badge state rather than an earlier row.
        return (TextView) drawer.getAdapter().getView(4, null, drawer).findViewById(R.id.drawer_badge);
    }

    private static void tapDrawer(MainActivity activity, int position) {
        ListView drawer = (ListView) activity.findViewById(R.id.drawer_list_view);
        // No row view is passed, and the row id is set equal to the position.
        drawer.performItemClick(null, position, position);
    }

    /**
     * Clicks a view in the newest dialog and runs queued looper work. It then returns the newest
     * dialog again, which may be a new one that the click opened.
     */
    private static Dialog click(int id) {
        ShadowAlertDialog.getLatestAlertDialog().findViewById(id).performClick();
        ShadowLooper.idleMainLooper();
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    @Test
    public void searchesUsersAndOpensAResult() {
        // user("Quinn") gives a display name of "Quinn", as the suggestion row's name shows.
        String un = user("Quinn");
        MainActivity activity = MainActivityTest.launch();
        // Idling lets the action bar's menu, and the SearchView in it, be created before the
        // search below.
        ShadowLooper.idleMainLooper();
        SearchView search = find(activity.getWindow().getDecorView(), SearchView.class);

        // Setting the query without submitting fills the suggestions only; submitting it at the
        // next setQuery opens the users list.
        search.setQuery(un, false);
        final CursorAdapter suggestions = search.getSuggestionsAdapter();
        Backend.await(() -> suggestions.getCount() == 1);
        View row = suggestions.getView(0, null, null);
        assertEquals("Quinn", ((TextView) row.findViewById(R.id.name_text_view)).getText().toString());
        row.performClick();
        Intent profile = shadowOf(activity).getNextStartedActivity();
        assertEquals(ProfileActivity.class.getName(), profile.getComponent().getClassName());
        assertEquals(un, profile.getStringExtra("username"));

        search.setQuery(un, true);
        Intent results = shadowOf(activity).getNextStartedActivity();
        assertEquals(UsersActivity.SEARCH_USERS, results.getIntExtra("type", 0));
        UsersActivity list = Robolectric.buildActivity(UsersActivity.class, results).setup().get();
        final ListView lv = (ListView) list.findViewById(R.id.likes_list_view);
        // Waits for exactly one row of view type 0, the type whose row holds username_text_view.
        Backend.await(() -> lv.getAdapter().getCount() == 1 && lv.getAdapter().getItemViewType(0) == 0);
        View first = lv.getAdapter().getView(0, null, lv);
        assertEquals("@" + un, ((TextView) first.findViewById(R.id.username_text_view)).getText().toString());
    }

    @Test
    public void recentCommentsBadgeCountsNewThreadsUntilSeen() {
        String author = user("Ann"), bob = user("Bob");
        Tale tale = new Tale(Backend.post("createTale", "{\"un\":\"" + author + "\",\"tl\":\"A tale\",\"tp\":\"rain\"}").getAsJsonObject());
        // Bob leaves two comments on Ann's tale, and the badge is expected to show "2".
        for (String text : new String[]{"Nice", "Again"}) {
            Backend.post("createComment", "{\"tid\":\"" + tale.getId() + "\",\"un\":\"" + bob + "\",\"cm\":\"" + text
                    + "\",\"au\":\"" + author + "\",\"tp\":\"rain\"}");
        }
        login(author);
        // The activity is built from a plain intent for MainActivity, not the launcher intent that
        // launch() uses.
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), MainActivity.class)).setup();
        final MainActivity activity = main.get();
        Backend.await(() -> badge(activity).getVisibility() == View.VISIBLE);
        assertEquals("2", badge(activity).getText().toString());

        tapDrawer(activity, 4);
        Intent started = shadowOf(activity).getNextStartedActivity();
        ThreadsActivity threads = Robolectric.buildActivity(ThreadsActivity.class, started).setup().get();
        final ListAdapter list = ((ListView) threads.findViewById(R.id.threads_list_view)).getAdapter();
        // Opening the threads screen, and waiting for both threads to load, is what marks them as
        // seen.
        Backend.await(() -> list.getCount() == 2 && list.getItemViewType(0) == 1);

        // Pausing and resuming makes MainActivity read the count again; with nothing new, the
        // badge is hidden.
        main.pause().resume();
        Backend.await(() -> badge(activity).getVisibility() == View.GONE);
    }

    @Test
    public void ratesFromTheDrawer() {
        MainActivity activity = MainActivityTest.launch();
        // Drawer position 5 opens the rating dialog. Two stars lead to a feedback dialog, and
        // "done" thanks the user without starting any activity.
        tapDrawer(activity, 5);
        click(R.id.star_button_2);
        Dialog feedback = click(R.id.submit_button);
        ((EditText) feedback.findViewById(R.id.update_text)).setText("Too few tales");
        click(R.id.done_button);
        assertEquals("Thank you, We have received your feedback", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(activity).getNextStartedActivity());

        tapDrawer(activity, 5);
        click(R.id.star_button_5);
        click(R.id.submit_button);
        // After five stars, the store is opened only once two seconds of looper time have passed.
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
        Intent store = shadowOf(activity).getNextStartedActivity();
        assertEquals("market://details?id=com.rallatro.basicapp", store.getDataString());
    }

    private static long daysAgo(double days) {
        // Converts days to milliseconds before now, using a double so that part-days work; 5 days
        // is 432,000,000 ms.
        return System.currentTimeMillis() - (long) (days * 24 * 60 * 60 * 1000);
    }

    @Test
    public void sharePromptOnTheThirdLaunchFiveDaysOn() {
        // With the share epoch five days back, the first two launches show no dialog and the third
        // shows the share prompt.
        new SessionManager(RuntimeEnvironment.getApplication()).setShareLaunchEpoch(daysAgo(5));
        MainActivityTest.launch();
        MainActivityTest.launch();
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        MainActivity activity = MainActivityTest.launch();
        click(R.id.done_button);
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        // The started intent is a chooser, and the ACTION_SEND intent is carried inside it as
        // EXTRA_INTENT.
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).startsWith(activity.getString(R.string.share_body)));
    }

    @Test
    public void otherAppPromptOffersATaggedAppNotInstalled() {
        SessionManager session = new SessionManager(RuntimeEnvironment.getApplication());
        // Seeds the other-app prompt's epoch and count, and installs one tagged app so that the
        // prompt offers another one.
        session.setCrossLaunchEpoch(daysAgo(4));
        session.setCrossLaunchCount(2);
        PackageInfo installed = new PackageInfo();
        installed.packageName = "com.rallatro.tinytales";
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(installed);
        MainActivity activity = MainActivityTest.launch();
        Backend.await(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog prompt = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Poem Pad", ((TextView) prompt.findViewById(R.id.title_text)).getText().toString());
        click(R.id.done_button);
        assertEquals("https://play.google.com/store/apps/details?id=com.rallatro.poempad",
                shadowOf(activity).getNextStartedActivity().getDataString());
    }

    @Test
    public void forcedUpdateWhenAServiceOrTheStatusSaysSo() throws Exception {
        // A service answering 410 (the app's "ver" header is below the status file's min_ver).
        Utilities.SHOWN_UPDATE_SCREEN = false;
        byte[] saved = Files.readAllBytes(STATUS.toPath());
        final ThreadsActivity threads;
        try {
            // A min_ver of 2, above the app's version, makes the server answer 410;
            // ThreadsActivity then finishes and starts UpdateActivity.
            Files.write(STATUS.toPath(), "{\"min_ver\": 2, \"cur_ver\": 2}".getBytes(StandardCharsets.UTF_8));
            threads = Robolectric.buildActivity(ThreadsActivity.class,
                    new Intent(RuntimeEnvironment.getApplication(), ThreadsActivity.class)).setup().get();
            Backend.await(threads::isFinishing);
        } finally {
            Files.write(STATUS.toPath(), saved);
        }
        Intent update = shadowOf(threads).getNextStartedActivity();
        assertEquals(UpdateActivity.class.getName(), update.getComponent().getClassName());
        // The user leaves it; the next 410 shows it again.
        Robolectric.buildActivity(UpdateActivity.class, update).setup().destroy();

        // A build older than the status's min_ver (1) is sent there at launch.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .getInternalMutablePackageInfo(RuntimeEnvironment.getApplication().getPackageName()).versionCode = 0;
        final MainActivity activity = MainActivityTest.launch();
        Backend.await(activity::isFinishing);
        assertEquals(UpdateActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void movedAppPointsToItsNewHome() throws Exception {
        byte[] saved = Files.readAllBytes(STATUS.toPath());
        final MainActivity activity;
        try {
            // A status marked as moved makes MainActivity show a dialog; its positive button opens
            // the newUri value.
            Files.write(STATUS.toPath(), "{\"min_ver\": 1, \"isMoved\": true, \"newUri\": \"https://apps.example/tales\"}"
                    .getBytes(StandardCharsets.UTF_8));
            activity = MainActivityTest.launch();
            Backend.await(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        } finally {
            Files.write(STATUS.toPath(), saved);
        }
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals("https://apps.example/tales", shadowOf(activity).getNextStartedActivity().getDataString());
    }
}
