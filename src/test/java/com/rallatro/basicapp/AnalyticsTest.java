/*
 * Robolectric tests that drive the app's analytics trackers and then read the sent events back
 * from an Azure Storage queue. They check the event fields, which of the two queues each event
 * goes to, offline batching, failed sends, deep-link share clicks and the install referrer. setUp
 * clears both queues, so every message peeked afterwards comes from the current test. Each queue
 * message holds a JSON array of events: awaitMessages polls the queue while idling the main
 * looper, awaitEvents flattens the batches into events, and awaitEvent and find pick out one event
 * by its typ field.
 */
package com.rallatro.basicapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Looper;
import android.telephony.TelephonyManager;

import com.microsoft.azure.storage.CloudStorageAccount;
import com.microsoft.azure.storage.RetryNoRetry;
import com.microsoft.azure.storage.queue.CloudQueue;
import com.microsoft.azure.storage.queue.CloudQueueClient;
import com.microsoft.azure.storage.queue.CloudQueueMessage;
import com.google.gson.JsonParser;
import com.rallatro.basicapp.models.Tale;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Sends events through the app's trackers and reads them back from the azurite queue emulator,
 * which stubs/azurite/start.sh starts on 127.0.0.1:10001 with the queues "mocdash" and
 * "thanalytics".
 */
@RunWith(RobolectricTestRunner.class)
public class AnalyticsTest {
    /**
     * Backend.start does its work only while basicapp.api is unset, so other test classes in the
     * same JVM reuse this server and these settings.
     */
    @BeforeClass
    public static void pointTrackersAtEmulator() {
        // Before App is created, which reads the settings when it sets up its trackers.
        Backend.start();
    }

    private App app;

    @Before
    public void setUp() throws Exception {
        app = (App) RuntimeEnvironment.getApplication();
        // Gives the shadowed TelephonyManager a device id, the platform's source for one.
        shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setDeviceId("device-1");
        // Emptying both queues before each test keeps earlier tests' messages out of the peeks in
        // awaitMessages.
        queue("mocdash").clear();
        queue("thanalytics").clear();
    }

    @Test
    public void launchAndScreenViewArrive() throws Exception {
        // A launch is expected to send two events: a launch event and a Top Tales screen view.
        MainActivityTest.launch();

        List<JSONObject> events = awaitEvents("mocdash", 2);
        // The expected ver is read from the analytics_version string resource, looked up by name,
        // so the test follows whatever value the resources hold.
        int ver = Integer.parseInt(app.getString(
                app.getResources().getIdentifier("analytics_version", "string", app.getPackageName())));
        for (JSONObject event : events) {
            // Every event, whatever its typ, must carry this common set of fields.
            for (String field : Arrays.asList("app", "appv", "did", "time", "os", "osv", "ver", "typ", "data")) {
                assertTrue(field + " in " + event, event.has(field));
            }
            assertEquals(ver, event.getInt("ver"));
        }
        JSONObject launch = find(events, "launch");
        assertEquals("launcher", launch.getJSONObject("data").getString("mode"));
        assertTrue(launch.getJSONObject("data").has("ph_net"));
        assertEquals("Top Tales", find(events, "view").getJSONObject("data").getString("info"));
    }

    @Test
    public void taleAndProfileViewsGoToTheThanalyticsQueue() throws Exception {
        // The tale is handed over through IntentHelper under the key "tale" before the activity is
        // built, as the comments tests also do.
        IntentHelper.addObjectForKey(new Tale(JsonParser.parseString(
                "{_id:'t1',un:'asha',tl:'A tale',tp:'rain',ct:'2026-01-01T00:00:00.000Z'}").getAsJsonObject()), "tale");
        Robolectric.buildActivity(TaleActivity.class).setup();

        // A tale view goes to thanalytics rather than mocdash, with the tale id as the first entry
        // of tids.
        JSONObject taleView = find(awaitEvents("thanalytics", 1), "thtaleview");
        assertEquals("t1", taleView.getJSONObject("data").getJSONArray("tids").getString(0));
        assertTrue(taleView.getJSONObject("data").getBoolean("dv"));

        String un = Screens.user("pv");
        ProfileActivityTest.open(un);
        // The expected pid comes from the backend's getProfile for the same name, so the event
        // must carry the profile's _id, not the user name.
        assertEquals(Backend.get("getProfile?profile=" + un, null).getAsJsonObject().get("_id").getAsString(),
                awaitEvent("thanalytics", "thprofileview").getJSONObject("data").getString("pid"));
    }

    @Test
    public void offlineBatchGoesOutWithTheNextEvent() throws Exception {
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo mobile = cm.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
        NetworkInfo wifi = cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        // Clearing both network infos makes the device look offline, so the next view cannot be
        // sent and is kept in the SessionManager's pending list.
        shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_MOBILE, null);
        shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, null);
        app.getTracker().viewShowed("Followed Tales", "");
        assertEquals(1, new JSONArray(new com.norbenex.SessionManager(app).getAnalyticsPending()).length());

        // Restoring the saved infos brings the device back online, so the next event flushes the
        // pending one along with it.
        shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_MOBILE, mobile);
        shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, wifi);
        app.getTracker().viewShowed("Top Tales", "");

        // Both events arrive in one message, oldest first, and the pending list is emptied to "[]"
        // afterwards.
        JSONArray batch = new JSONArray(awaitMessages("mocdash", 1).get(0));
        assertEquals(2, batch.length());
        assertEquals("Followed Tales", batch.getJSONObject(0).getJSONObject("data").getString("info"));
        assertEquals("Top Tales", batch.getJSONObject(1).getJSONObject("data").getString("info"));
        assertEquals("[]", new com.norbenex.SessionManager(app).getAnalyticsPending());
    }

    @Test
    public void failedSendWaitsWithItsExceptionForTheNextEvent() throws Exception {
        com.norbenex.SessionManager session = new com.norbenex.SessionManager(app);
        // Points the tracker at a queue named noqueue, which is not one of the emulator's two
        // queues, so sending to it fails.
        com.norbenex.Analytics.setUpTracker(app, "mocdash", Backend.ANALYTICS_KEY, "noqueue", "");
        com.norbenex.Analytics.getTracker().trackEvent("Sent", "to no queue");
        // A failed send leaves two pending entries: the event itself, then a thexc entry recording
        // the failure.
        Backend.await(() -> new JSONArray(session.getAnalyticsPending()).length() == 2);
        // The sleep and the looper idle let any late callbacks run, so the count of two is checked
        // after the failed send has settled.
        Thread.sleep(500);
        shadowOf(Looper.getMainLooper()).idle();
        JSONArray pending = new JSONArray(session.getAnalyticsPending());
        assertEquals(2, pending.length());
        assertEquals("thexc", pending.getJSONObject(1).getString("typ"));

        // The app's tracker sends to mocdash, and its batch carries the two waiting entries ahead
        // of the new view: Sent, then thexc, then Top Tales.
        app.getTracker().viewShowed("Top Tales", "");
        JSONArray batch = new JSONArray(awaitMessages("mocdash", 1).get(0));
        assertEquals("Sent", batch.getJSONObject(0).getJSONObject("data").getString("info"));
        assertEquals("thexc", batch.getJSONObject(1).getString("typ"));
        assertEquals("Top Tales", batch.getJSONObject(2).getJSONObject("data").getString("info"));
    }

    @Test
    public void sharedLinkOpensItsTaleAndRecordsTheClick() throws Exception {
        // Creates a tale on the backend and builds its share link from the deep_link_url format
        // and the tale id in base 62.
        String taleId = Screens.tale(Screens.user("sl"), "A shared tale", "rain");
        String link = String.format(app.getString(R.string.deep_link_url), Utilities.encodeToBase62(taleId));
        // Runs twice. The first round has no sharer and expects pid to be JSON null. The second
        // appends sharer 42, encoded after a dash, and expects pid "42".
        for (String sharer : new String[]{null, "42"}) {
            // Cleared each round so awaitEvent cannot match the share click left over from the
            // previous round.
            queue("thanalytics").clear();
            Intent tapped = new Intent(Intent.ACTION_VIEW, Uri.parse(sharer == null ? link : link + "-" + Utilities.encodeToBase62(sharer)))
                    .addCategory(Intent.CATEGORY_BROWSABLE);
            // Checks that the manifest routes a browsable VIEW of this link to MainActivity.
            assertEquals(MainActivity.class.getName(), app.getPackageManager().resolveActivity(tapped, 0).activityInfo.name);
            final MainActivity main = Robolectric.buildActivity(MainActivity.class, tapped).setup().get();
            // The next activity starts asynchronously, so the test polls for it before reading it.
            Backend.await(() -> shadowOf(main).peekNextStartedActivity() != null);
            assertEquals(TaleActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
            assertEquals(taleId, ((Tale) IntentHelper.getObjectForKey("tale")).getId());

            JSONObject data = awaitEvent("thanalytics", "thshareclick").getJSONObject("data");
            assertEquals(taleId, data.getString("tid"));
            assertEquals(sharer == null ? JSONObject.NULL : sharer, data.get("pid"));
        }

        // A link to a deleted tale says so and opens nothing.
        Intent gone = new Intent(Intent.ACTION_VIEW, Uri.parse(String.format(app.getString(R.string.deep_link_url), Utilities.encodeToBase62("999999"))));
        // The wait ends once the toast shows; if any activity had been started by then, the null
        // check fails.
        final MainActivity main = Robolectric.buildActivity(MainActivity.class, gone).setup().get();
        Backend.await(() -> "Sorry, The tale seems to be deleted!".equals(ShadowToast.getTextOfLatestToast()));
        assertNull(shadowOf(main).getNextStartedActivity());
    }

    @Test
    public void installReferrerIsRecordedAsAShareClick() throws Exception {
        // Simulates the install-referrer broadcast. Idling the main looper delivers it, and the
        // raw referrer string is expected in data.unf.
        app.sendBroadcast(new Intent("com.android.vending.INSTALL_REFERRER").putExtra("referrer", "utm_source=friend"));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("utm_source=friend", awaitEvent("thanalytics", "thshareclick").getJSONObject("data").getString("unf"));
    }

    /**
     * A new client is built on every call from a connection string with the mocdash account, the
     * key and the queue endpoint; name only selects the queue.
     */
    private static CloudQueue queue(String name) throws Exception {
        CloudQueueClient client = CloudStorageAccount.parse("DefaultEndpointsProtocol=http;AccountName=mocdash;AccountKey="
                + Backend.ANALYTICS_KEY + ";QueueEndpoint=" + Backend.ANALYTICS_QUEUE).createCloudQueueClient();
        // Fails at once, not after minutes of retries, when the emulator is not running.
        client.getDefaultRequestOptions().setRetryPolicyFactory(new RetryNoRetry());
        return client.getQueueReference(name);
    }

    /** Waits for the background sends until the queue holds at least count messages. */
    private static List<String> awaitMessages(String name, int count) throws Exception {
        List<String> messages = new ArrayList<>();
        // Polls up to 100 times, about 10 s plus request time. Each round idles the main looper so
        // posted sends can run, then peeks at up to 32 messages; peeking leaves them on the queue
        // for later calls.
        for (int i = 0; i < 100 && messages.size() < count; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(100);
            // The list is rebuilt each round because every peek returns the head of the queue
            // again.
            messages.clear();
            for (CloudQueueMessage message : queue(name).peekMessages(32)) {
                messages.add(message.getMessageContentAsString());
            }
        }
        assertTrue("messages on " + name + ": " + messages, messages.size() >= count);
        return messages;
    }

    /** Waits until the messages on the queue hold at least count events, each message a JSON array. */
    private static List<JSONObject> awaitEvents(String name, int count) throws Exception {
        List<JSONObject> events = new ArrayList<>();
        // Repeats until the flattened total reaches count; for example, one message holding a
        // two-event batch meets count 2 in the first round.
        for (int i = 0; i < 100 && events.size() < count; i++) {
            events.clear();
            for (String message : awaitMessages(name, 1)) {
                JSONArray batch = new JSONArray(message);
                for (int j = 0; j < batch.length(); j++) {
                    events.add(batch.getJSONObject(j));
                }
            }
        }
        assertTrue("events on " + name + ": " + events, events.size() >= count);
        return events;
    }

    /** Waits until the queue holds an event of that type. */
    private static JSONObject awaitEvent(String name, String typ) throws Exception {
        // Retries up to 100 times, 100 ms apart. Each retry re-peeks the whole queue, so events
        // seen before are checked again along with new ones.
        for (int i = 0; i < 100; i++) {
            for (JSONObject event : awaitEvents(name, 1)) {
                if (typ.equals(event.getString("typ"))) return event;
            }
            Thread.sleep(100);
        }
        throw new AssertionError("no " + typ + " event on " + name);
    }

    /**
     * Returns the first match in list order and, unlike awaitEvent, does not wait.
     */
    private static JSONObject find(List<JSONObject> events, String typ) throws Exception {
        for (JSONObject event : events) {
            if (typ.equals(event.getString("typ"))) {
                return event;
            }
        }
        throw new AssertionError("no " + typ + " event in " + events);
    }
}
