/*
 * Tests push and local notifications. push sends the app a broadcast built like one the push
 * service delivers, with the payload given as key and value pairs. With no activity in front, a
 * push posts a notification; tapping it opens MainActivity with the saved intent, which starts the
 * screen for that push type. With MainActivity in front, pushes become toasts, dialogs, stored
 * suggestions or a logout. The last test checks the daily reminder alarm, its notification and the
 * Settings switch that turns it off and on.
 */
package com.rallatro.basicapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.rallatro.basicapp.helpers.NotificationHelper;
import com.rallatro.basicapp.models.Tale;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowNotificationManager;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;
import java.util.Calendar;

@RunWith(RobolectricTestRunner.class)
public class NotificationsTest {

    @BeforeClass
    public static void server() {
        Backend.start();
    }

    private static Context app() {
        return RuntimeEnvironment.getApplication();
    }

    /** A push as the push service hands it over: a broadcast carrying the payload as extras. */
    private static void push(String... payload) {
        Intent push = new Intent("com.google.android.c2dm.intent.RECEIVE");
        // The payload is read as key and value pairs; an odd number of arguments makes the last
        // key index past the end and throw.
        for (int i = 0; i < payload.length; i += 2) push.putExtra(payload[i], payload[i + 1]);
        app().sendBroadcast(push);
        // Idling runs the receiver's posted work before the caller checks notifications.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static ShadowNotificationManager notifications() {
        return shadowOf((NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE));
    }

    /** Taps the notification with that id and returns the screen MainActivity opens for it. */
    private static Intent tap(int id) {
        // Reads the intent saved in the notification's PendingIntent and starts MainActivity with
        // it, as a tap would.
        Intent tapped = shadowOf(notifications().getNotification(id).contentIntent).getSavedIntent();
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, tapped).setup();
        final MainActivity main = controller.get();
        // peek leaves the started intent in place, so getNextStartedActivity below can still
        // return it.
        Backend.await(() -> shadowOf(main).peekNextStartedActivity() != null);
        // Back in the background, so the next push is not taken by the screen in front.
        controller.pause().stop().destroy();
        return shadowOf(main).getNextStartedActivity();
    }

    /** Pushes the payload, checks the notification it posts, taps it, returns the screen opened. */
    private static Intent pushAndTap(String... payload) {
        push(payload);
        Notification shown = notifications().getNotification(NotificationHelper.NOTIFICATION_ID);
        // Indexes 3 and 5 are the title and message values, so each payload must start with "typ",
        // a type, then "title" and "message" pairs.
        assertEquals(payload[3], shown.extras.getString(Notification.EXTRA_TITLE));
        assertEquals(payload[5], shown.extras.getString(Notification.EXTRA_TEXT));
        return tap(NotificationHelper.NOTIFICATION_ID);
    }

    @Test
    public void pushesPostNotificationsAndTapsOpenTheirScreens() {
        String author = Screens.login(Screens.user("au"));
        String taleId = Backend.post("createTale", "{\"un\":\"" + author + "\",\"tl\":\"A tale\",\"tp\":\"rain\"}")
                .getAsJsonObject().get("_id").getAsString();

        // A like push carries the tale under "_id" and a comment push under "tid". Both open
        // TaleActivity with the tale stored under "tale"; only a comment also opens the comments.
        Intent opened = pushAndTap("typ", "like", "title", "Tales", "message", "Bob liked your tale", "_id", taleId);
        assertEquals(TaleActivity.class.getName(), opened.getComponent().getClassName());
        assertEquals(taleId, ((Tale) IntentHelper.getObjectForKey("tale")).getId());
        assertFalse(opened.getBooleanExtra("showComments", false));

        opened = pushAndTap("typ", "comment", "title", "Tales", "message", "Bob commented", "tid", taleId);
        assertEquals(TaleActivity.class.getName(), opened.getComponent().getClassName());
        assertEquals(taleId, ((Tale) IntentHelper.getObjectForKey("tale")).getId());
        assertTrue(opened.getBooleanExtra("showComments", false));

        opened = pushAndTap("typ", "follow", "title", "Tales", "message", "Bob follows you", "un", "bob", "nm", "Bob");
        assertEquals(ProfileActivity.class.getName(), opened.getComponent().getClassName());
        assertEquals("bob", opened.getStringExtra("username"));

        opened = pushAndTap("typ", "update", "title", "Tales", "message", "A new version");
        assertEquals("market://details?id=com.rallatro.basicapp", opened.getDataString());

        opened = pushAndTap("typ", "sug", "title", "Tales", "message", "Bob suggests #sea", "tp", "sea", "su", "bob", "sn", "Bob");
        assertEquals(PostActivity.class.getName(), opened.getComponent().getClassName());
        assertEquals("sea", opened.getStringExtra("tp"));

        // A plain message only posts a notification; it is not tapped.
        push("typ", "message", "title", "Tales", "message", "Hello from us");
        assertEquals("Hello from us", notifications().getNotification(NotificationHelper.NOTIFICATION_ID)
                .extras.getString(Notification.EXTRA_TEXT));
    }

    @Test
    public void inFrontPushesToastAskToUpdateOfferSuggestionsAndLogOut() {
        Screens.login(Screens.user("rd"));
        MainActivity main = MainActivityTest.launch();

        push("typ", "message", "title", "News", "message", "Hello from us");
        // In front, a message push shows a toast of the title, a newline and the message, and
        // posts no notification.
        assertEquals("News:\nHello from us", ShadowToast.getTextOfLatestToast());
        assertNull(notifications().getNotification(NotificationHelper.NOTIFICATION_ID));

        push("typ", "update", "title", "Tales", "message", "A new version");
        assertEquals("Update Available!", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());

        push("typ", "sug", "title", "Tales", "message", "Bob suggests #sea", "tp", "sea", "su", "bob", "sn", "Bob");
        // The suggestion pushed above appears at row 1 of the post dialog; tapping it starts a
        // post on that topic.
        main.postTaleClicked();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ListView list = (ListView) dialog.findViewById(R.id.suggestions_list_view);
        View row = list.getAdapter().getView(1, null, list);
        assertEquals("Post on #sea", ((TextView) row.findViewById(R.id.title_text)).getText().toString());
        row.performClick();
        assertEquals("sea", shadowOf(main).getNextStartedActivity().getStringExtra("tp"));

        // A logout push clears the logged-in flag and starts MainActivity again.
        push("typ", "logout");
        assertFalse(new SessionManager(app()).getUser().getLoggedIn());
        assertEquals(MainActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void dailyReminderIsSetAtLaunchFiresAndFollowsTheSettingsSwitch() {
        ShadowAlarmManager alarms = shadowOf((AlarmManager) app().getSystemService(Context.ALARM_SERVICE));
        // The alarm is read before any activity is launched in this test. It must fire at 7 in the
        // local time zone, lie in the future, and repeat once a day.
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.peekNextScheduledAlarm();
        Calendar at = Calendar.getInstance();
        at.setTimeInMillis(alarm.getTriggerAtMs());
        assertEquals(7, at.get(Calendar.HOUR_OF_DAY));
        assertTrue(alarm.getTriggerAtMs() > System.currentTimeMillis());
        assertEquals(AlarmManager.INTERVAL_DAY, alarm.getIntervalMs());

        alarms.fireAlarm(alarm);
        shadowOf(Looper.getMainLooper()).idle();
        // Firing the alarm posts notification 1000, with its text drawn from the
        // local_notification_messages array.
        String text = notifications().getNotification(1000).extras.getString(Notification.EXTRA_TEXT);
        assertTrue(Arrays.asList(app().getResources().getStringArray(R.array.local_notification_messages)).contains(text));

        MainActivity main = MainActivityTest.launch();
        ListView drawer = (ListView) main.findViewById(R.id.drawer_list_view);
        // Drawer position 3 opens Settings, where row 0's switch turns the reminder off,
        // cancelling all alarms, and then on again, scheduling one.
        drawer.performItemClick(null, 3, 3);
        shadowOf(Looper.getMainLooper()).idle();
        ListView settings = (ListView) main.findViewById(R.id.settings_list_view);
        View row = settings.getAdapter().getView(0, null, settings);
        row.findViewById(R.id.setting_switch).performClick();
        assertTrue(alarms.getScheduledAlarms().isEmpty());
        assertFalse(new SessionManager(app()).getAlarmStatus());
        row.findViewById(R.id.setting_switch).performClick();
        assertEquals(1, alarms.getScheduledAlarms().size());
        assertTrue(new SessionManager(app()).getAlarmStatus());
    }
}
