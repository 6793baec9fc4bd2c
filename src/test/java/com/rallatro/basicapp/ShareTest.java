/*
 * Robolectric tests share a tale as a picture through the app's own chooser dialog. Before each
 * test three fake apps are made to answer ACTION_SEND with type image/png, so the chooser has
 * rows; choose checks their order and clicks one, and sent checks the intent that click started
 * and decodes the PNG that EXTRA_STREAM names. One test shares as a guest from TaleActivity; the
 * other posts a tale through MainActivity and PostActivity, then shares or declines on
 * ShareActivity. Results between activities are handed over by hand with receiveResult.
 */
package com.rallatro.basicapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.widget.ListView;
import android.widget.TextView;

import com.rallatro.basicapp.models.Tale;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ShareTest {

    @BeforeClass
    public static void server() {
        // Runs once for the whole class, before any test.
        Backend.start();
    }

    /** Three installed ACTION_SEND image/png targets, registered in this order. */
    @Before
    public void targets() {
        // The chooser must list these in the other order, as choose asserts, so that order comes
        // from the app and not from the order the package manager was given.
        target("com.example.notes", "Notes");
        target("com.instagram.android", "Instagram");
        target("com.twitter.android", "Twitter");
    }

    private static void target(String pkg, String label) {
        // The package is set on both the activity and its application, and sent checks the package
        // of the started component.
        ResolveInfo info = new ResolveInfo();
        info.nonLocalizedLabel = label;
        info.activityInfo = new ActivityInfo();
        info.activityInfo.packageName = pkg;
        info.activityInfo.name = pkg + ".Share";
        info.activityInfo.applicationInfo = new ApplicationInfo();
        info.activityInfo.applicationInfo.packageName = pkg;
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .addResolveInfoForIntent(new Intent(Intent.ACTION_SEND).setType("image/png"), info);
    }

    private static String user(boolean login) {
        String un = Screens.user("Sam");
        if (login) {
            Screens.login(un);
            // Besides the session fields Screens.login stores, the user-updated flag is set.
            new SessionManager(RuntimeEnvironment.getApplication()).setUserUpdated(true);
        }
        return un;
    }

    private static String link(String taleId) {
        // The expected deep link ends in the tale id in base 62; sent compares the whole shared
        // text exactly.
        return "https://tales.example/t/" + Utilities.encodeToBase62(taleId);
    }

    /** The chooser's row labels, top first. */
    private static List<String> labels(ListView lv) {
        List<String> labels = new ArrayList<>();
        for (int i = 0; i < lv.getAdapter().getCount(); i++) {
            // Each row is built anew by the adapter and its label read from R.id.share_label.
            labels.add(((TextView) lv.getAdapter().getView(i, null, lv).findViewById(R.id.share_label)).getText().toString());
        }
        return labels;
    }

    /** Checks the chooser's order, picks the row labelled label and returns the intent it started. */
    private static Intent choose(Activity activity, String label) {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ListView lv = (ListView) dialog.findViewById(R.id.share_items);
        List<String> labels = labels(lv);
        assertEquals("[Twitter, Instagram, Notes]", labels.toString());
        int i = labels.indexOf(label);
        // The position is passed as both position and id, so the click reaches the dialog's item
        // listener as a real tap would.
        lv.performItemClick(lv.getAdapter().getView(i, null, lv), i, i);
        // The chooser starts its intent from the activity passed in, which is MainActivity in the
        // posting test.
        return shadowOf(activity).getNextStartedActivity();
    }

    /** Asserts the intent sends the text and a PNG of the tale to pkg; returns the image. */
    private static Bitmap sent(Intent intent, String pkg, String text) throws IOException {
        assertEquals(Intent.ACTION_SEND, intent.getAction());
        assertEquals(pkg, intent.getComponent().getPackageName());
        assertEquals("image/png", intent.getType());
        assertEquals(text, intent.getStringExtra(Intent.EXTRA_TEXT));
        Uri image = intent.getParcelableExtra(Intent.EXTRA_STREAM);
        // The stream Uri is read as a local file; a null bitmap would mean the bytes are no
        // decodable image.
        byte[] png = Files.readAllBytes(new File(image.getPath()).toPath());
        Bitmap bitmap = BitmapFactory.decodeByteArray(png, 0, png.length);
        assertNotNull(bitmap);
        return bitmap;
    }

    @Test
    public void guestSharesATaleFromItsShareControl() throws IOException {
        String author = user(false);
        Tale tale = new Tale(Backend.post("createTale", "{\"un\":\"" + author + "\",\"tl\":\"A tale\",\"tp\":\"rain\"}").getAsJsonObject());
        // The image names the author by a display name that begins with a space.
        tale.setAuthorName(" Sam Lee");
        // TaleActivity gets the tale through IntentHelper under "tale"; its intent carries no
        // extras.
        IntentHelper.addObjectForKey(tale, "tale");
        TaleActivity activity = Robolectric.buildActivity(TaleActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), TaleActivity.class)).setup().get();
        activity.findViewById(R.id.share_button).performClick();

        Intent intent = choose(activity, "Instagram");
        Bitmap image = sent(intent, "com.instagram.android", "Found this tale for you on #Tales.\n" + link(tale.getId()));
        // The shared picture must be square.
        assertEquals(image.getWidth(), image.getHeight());
    }

    @Test
    public void afterPostingTheUserSharesOrDeclines() throws IOException {
        String un = user(true);
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), MainActivity.class)).setup();
        // Starts PostActivity; its result is later handed back to MainActivity as Android would on
        // return.
        main.get().postTaleClicked();
        Intent post = shadowOf(main.get()).getNextStartedActivity();
        PostActivity postActivity = Robolectric.buildActivity(PostActivity.class, post).setup().get();
        ((TextView) postActivity.findViewById(R.id.topic_edit_text)).setText("rain");
        ((TextView) postActivity.findViewById(R.id.tale_edit_text)).setText("Drops on the roof");
        postActivity.findViewById(R.id.post_button).performClick();
        // Pausing, delivering the result and resuming follows the order Android keeps when
        // returning to an activity.
        main.pause();
        shadowOf(main.get()).receiveResult(post, shadowOf(postActivity).getResultCode(), shadowOf(postActivity).getResultIntent());
        main.resume();

        // My Tales posts the tale, then asks on ShareActivity whether to share it.
        Intent[] ask = new Intent[1];
        // The one-element array lets the lambda store the intent it polls for; MainActivity starts
        // ShareActivity only after the post has reached the server.
        Backend.await(() -> (ask[0] = shadowOf(main.get()).getNextStartedActivity()) != null);
        assertEquals(ShareActivity.class.getName(), ask[0].getComponent().getClassName());
        // This fresh user has posted only this tale, so the first of "My Tales" is it.
        String taleId = Backend.get("getMyTales?count=10&skip=0", un).getAsJsonObject().getAsJsonArray("tales")
                .get(0).getAsJsonObject().get("_id").getAsString();

        // Sharing: MainActivity's chooser sends the text with the deep link, the user's id appended.
        ShareActivity share = Robolectric.buildActivity(ShareActivity.class, ask[0]).setup().get();
        // Sharing returns a result to MainActivity, and handing that result back is what opens
        // MainActivity's chooser.
        share.findViewById(R.id.share_button).performClick();
        shadowOf(main.get()).receiveResult(ask[0], shadowOf(share).getResultCode(), shadowOf(share).getResultIntent());
        // After the posting user's deep link comes "-" and the session's user id in base 62.
        sent(choose(main.get(), "Twitter"), "com.twitter.android", "Read my latest tale on #Tales.\n" + link(taleId)
                + "-" + Utilities.encodeToBase62(new SessionManager(share).getUserId()));

        // Declining shares nothing.
        AlertDialog chooser = ShadowAlertDialog.getLatestAlertDialog();
        // A second ShareActivity from the same intent stands for the user who declines instead.
        ShareActivity declined = Robolectric.buildActivity(ShareActivity.class, ask[0]).setup().get();
        declined.findViewById(R.id.close_button).performClick();
        assertEquals(Activity.RESULT_CANCELED, shadowOf(declined).getResultCode());
        shadowOf(main.get()).receiveResult(ask[0], Activity.RESULT_CANCELED, shadowOf(declined).getResultIntent());
        // The latest dialog is still the earlier chooser and nothing was started, so declining
        // opened no chooser and shared nothing.
        assertSame(chooser, ShadowAlertDialog.getLatestAlertDialog());
        assertNull(shadowOf(main.get()).getNextStartedActivity());
    }
}
