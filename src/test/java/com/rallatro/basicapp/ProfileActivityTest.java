/*
 * Robolectric tests drive ProfileActivity against the one Backend server: each test registers
 * fresh users, logs one in through Screens, opens a profile screen and clicks views of the profile
 * row that ProfileAdapter builds. Checks read the list back as one "|"-joined string of visible
 * texts, and some also compare with what the server returns through Backend.get. Server answers
 * come in asynchronously, so checks on the screen first wait in Backend.await for the expected
 * text.
 */
package com.rallatro.basicapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.rallatro.basicapp.adapters.ProfileAdapter;
import com.squareup.picasso.Picasso;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import se.emilsjolander.stickylistheaders.StickyListHeadersListView;

@RunWith(RobolectricTestRunner.class)
public class ProfileActivityTest {

    @BeforeClass
    public static void server() {
        // Runs once for the whole class, before any test, so all tests share one server and its
        // data.
        Backend.start();
    }

    private static String user() {
        // Screens.user appends six characters of a random UUID to "p", so each call makes a new
        // user and tests on the shared server never see each other's follows, tales or likes.
        return Screens.user("p");
    }

    private static String login() {
        // Registers a fresh user and stores it in the session, so a profile opened for that name
        // is the viewer's own and shows "Edit Profile" rather than "+ FOLLOW".
        return Screens.login(user());
    }

    private static String tale(String un, String text) {
        // The text goes into the JSON unescaped, so it must hold no quote or backslash; the topic
        // is always "life" and the server's "_id" of the new tale is returned.
        return Backend.post("createTale", "{\"un\":\"" + un + "\",\"tl\":\"" + text + "\",\"tp\":\"life\"}")
                .getAsJsonObject().get("_id").getAsString();
    }

    static ProfileActivity open(final String un) {
        // ProfileActivity reads the profile's name from the "username" extra.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ProfileActivity.class).putExtra("username", un);
        final ProfileActivity activity = Robolectric.buildActivity(ProfileActivity.class, intent).setup().get();
        // The profile row's button (Edit Profile or FOLLOW) shows once getProfile has answered.
        Backend.await(() -> rows(activity).contains("@" + un) && !rows(activity).contains("Fetching")
                && (rows(activity).contains("|Edit Profile|") || rows(activity).contains("FOLLOW")));
        return activity;
    }

    private static StickyListHeadersListView list(ProfileActivity activity) {
        return (StickyListHeadersListView) activity.findViewById(R.id.profile_list_view);
    }

    /** The profile row as the list draws it, with its listeners. */
    private static View profile(ProfileActivity activity) {
        // With a null convertView the adapter builds a new row on each call, so the row reflects
        // the latest data and carries the adapter's click listeners; callers fetch it again after
        // each change instead of reusing an old view.
        return ((ProfileAdapter) list(activity).getAdapter()).getView(0, null, list(activity).getWrappedList());
    }

    private static String rows(ProfileActivity activity) {
        return rows((ProfileAdapter) list(activity).getAdapter(), list(activity).getWrappedList());
    }

    /** The visible texts of every row, separated by "|". */
    private static String rows(ListAdapter adapter, ViewGroup parent) {
        // Starting with "|" and ending every text with "|" lets checks match whole texts: "|0
        // followers|" does not match inside "|10 followers|".
        StringBuilder out = new StringBuilder("|");
        for (int i = 0; i < adapter.getCount(); i++) texts(adapter.getView(i, null, parent), out);
        return out.toString();
    }

    private static void texts(View view, StringBuilder out) {
        // A hidden view hides its whole subtree, so labels of gone buttons or empty sections never
        // reach the string.
        if (view.getVisibility() != View.VISIBLE) return;
        // Buttons and EditTexts are TextViews too, so button labels such as "+ FOLLOW" are
        // collected.
        if (view instanceof TextView) out.append(((TextView) view).getText()).append('|');
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) texts(((ViewGroup) view).getChildAt(i), out);
        }
    }

    private static boolean followed(String un, String viewer) {
        // Asks the server, not the screen, whether viewer follows un, so the screen's follow state
        // can be checked against what was stored.
        return Backend.get("getProfile?profile=" + un, viewer).getAsJsonObject().get("followed").getAsBoolean();
    }

    private static void writeJpeg(OutputStream out) throws IOException {
        // A blank 80x60 picture as JPEG at quality 90; closing the stream also ends the body of an
        // HTTP upload.
        Bitmap.createBitmap(80, 60, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        out.close();
    }

    @Test
    public void showsOwnAndOtherProfilesWithTalesAndLikedTales() {
        // Only me is logged in; other is just registered.
        String me = login(), other = user();
        tale(me, "My own tale");
        String theirs = tale(other, "Their tale");
        // The liked-tales check below relies on this call leaving their tale liked by me.
        Backend.post("likeTale", "{\"un\":\"" + me + "\",\"tid\":\"" + theirs + "\",\"liked\":false}");

        final ProfileActivity mine = open(me);
        assertTrue(rows(mine), rows(mine).contains("|My own tale|") && rows(mine).contains("|Edit Profile|"));
        // The header at position 1 holds the segmented control; its second child switches the list
        // from own tales to liked tales.
        RadioGroup segment = (RadioGroup) ((ProfileAdapter) list(mine).getAdapter())
                .getHeaderView(1, null, list(mine).getWrappedList()).findViewById(R.id.segmented);
        segment.getChildAt(1).performClick();
        // Waiting for own tale to vanish as well shows the list was replaced, not appended to.
        Backend.await(() -> rows(mine).contains("|Their tale|") && !rows(mine).contains("|My own tale|"));

        ProfileActivity theirsProfile = open(other);
        assertTrue(rows(theirsProfile), rows(theirsProfile).contains("|Their tale|")
                && rows(theirsProfile).contains("|+ FOLLOW|") && !rows(theirsProfile).contains("My own tale"));
    }

    @Test
    public void followsAndUnfollows() {
        String me = login(), other = user();
        final ProfileActivity activity = open(other);

        // other is a fresh user, so the count goes from 0 to 1 and the label from "+ FOLLOW" to
        // "FOLLOWED"; a second click undoes both.
        profile(activity).findViewById(R.id.follow_button).performClick();
        Backend.await(() -> rows(activity).contains("|FOLLOWED|"));
        assertTrue(rows(activity).contains("|1 followers|") && followed(other, me));

        profile(activity).findViewById(R.id.follow_button).performClick();
        Backend.await(() -> rows(activity).contains("|+ FOLLOW|"));
        assertTrue(rows(activity).contains("|0 followers|") && !followed(other, me));
    }

    @Test
    public void opensFollowersAndFollowingLists() {
        String me = login(), other = user();
        // Makes me a follower of other, so other's followers list must show "@" + me and my
        // following list "@" + other.
        Backend.post("followUser", "{\"un\":\"" + other + "\",\"fwr\":\"" + me + "\",\"fwd\":false}");
        String[][] cases = {{other, "@" + me}, {me, "@" + other}};
        int[] views = {R.id.follower_count_text, R.id.following_count_text};
        int[] types = {UsersActivity.VIEW_FOLLOWERS, UsersActivity.VIEW_FOLLOWING};
        for (int i = 0; i < 2; i++) {
            ProfileActivity activity = open(cases[i][0]);
            profile(activity).findViewById(views[i]).performClick();
            // getNextStartedActivity removes the intent it returns, so each loop pass sees only
            // the intent its own click started.
            Intent intent = shadowOf(activity).getNextStartedActivity();
            assertEquals(types[i], intent.getIntExtra("type", 0));
            assertEquals(cases[i][0], intent.getStringExtra("un"));
            final ListView users = (ListView) Robolectric.buildActivity(UsersActivity.class, intent).setup().get()
                    .findViewById(R.id.likes_list_view);
            final String shown = cases[i][1];
            Backend.await(() -> rows(users.getAdapter(), users).contains(shown));
        }
    }

    @Test
    public void editsNameBioLocationLinkAndEmail() {
        String me = login();
        final ProfileActivity activity = open(me);
        // On one's own profile the same button is "Edit Profile" and opens the edit dialog.
        profile(activity).findViewById(R.id.follow_button).performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        int[] fields = {R.id.name_edit_text, R.id.bio_edit_text, R.id.location_edit_text, R.id.link_edit_text, R.id.email_edit_text};
        String[] values = {"Ada Lovelace", "Writes short tales", "London", "ada.example", "ada@example.com"};
        for (int i = 0; i < fields.length; i++) ((EditText) dialog.findViewById(fields[i])).setText(values[i]);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();

        // The location is awaited as the sign the profile was reloaded; the stored keys nm, bio,
        // loc, url and em are then checked against values in that order.
        Backend.await(() -> rows(activity).contains("|London|"));
        JsonObject stored = Backend.get("getProfile?profile=" + me, me).getAsJsonObject();
        String[] keys = {"nm", "bio", "loc", "url", "em"};
        for (int i = 0; i < keys.length; i++) assertEquals(values[i], stored.get(keys[i]).getAsString());
        // Only these three are checked on screen; location was awaited above and the email is
        // checked only on the server.
        for (String value : new String[]{"|Ada Lovelace|", "|Writes short tales|", "|ada.example|"}) {
            assertTrue(rows(activity), rows(activity).contains(value));
        }
    }

    @Test
    public void changesProfilePicture() throws Exception {
        String me = login();
        ProfileActivity activity = open(me);
        profile(activity).findViewById(R.id.follow_button).performClick();
        // The edit dialog's neutral button starts the picture pick; idling the main looper runs
        // what the click posted.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent pick = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());

        File photo = new File(activity.getCacheDir(), "picked.jpg");
        writeJpeg(new FileOutputStream(photo));
        // Hands back a file Uri as the picked picture, as the gallery would.
        shadowOf(activity).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(photo)));
        Backend.await(() -> "Picture updated".equals(ShadowToast.getTextOfLatestToast()));

        Bitmap stored = BitmapFactory.decodeStream(new URL(System.getProperty("basicapp.media") + "user/" + me + ".jpg").openStream());
        // The stored picture is 300x300 although the picked one is 80x60.
        assertEquals(300, stored.getWidth());
        assertEquals(300, stored.getHeight());

        // A cap that even quality 0 cannot meet keeps the quality-0 picture.
        File small = new File(activity.getCacheDir(), "small.jpg");
        assertTrue(Utilities.saveCroppedBitmap(BitmapFactory.decodeFile(photo.getPath()), small.getPath(), 300, 300, 1));
        assertEquals(300, BitmapFactory.decodeFile(small.getPath()).getWidth());
    }

    @Test
    public void suggestsTopicToAnotherUser() {
        // The returned name is unused; only the logged-in session is needed.
        login();
        ProfileActivity activity = open(user());
        profile(activity).findViewById(R.id.more_button).performClick();
        // Item 0 of the more menu opens a second dialog whose content view is the topic's
        // EditText.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) shadowOf(dialog).getView()).setText("rainy days");
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Backend.await(() -> "Topic suggested".equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void opensFullPicture() throws Exception {
        login();
        String other = user();
        // The server hands out an upload address and token for other's picture; the PUT of a JPEG
        // must answer 201 Created.
        JsonObject place = Backend.get("getImageToken?type=user&un=" + other, other).getAsJsonObject();
        HttpURLConnection put = (HttpURLConnection) new URL(place.get("uri").getAsString()
                + place.get("token").getAsString()).openConnection();
        put.setRequestMethod("PUT");
        put.setDoOutput(true);
        writeJpeg(put.getOutputStream());
        assertEquals(201, put.getResponseCode());

        ProfileActivity activity = open(other);
        profile(activity).findViewById(R.id.profile_pic).performClick();
        // The profile picture click starts the full picture screen with the profile's name in
        // "un".
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(other, intent.getStringExtra("un"));
        // Once the profile row's own load has filled Picasso's memory cache, no load of the picture is in flight;
        // emptying the cache then makes the full picture screen fetch the picture itself.
        Backend.await(() -> ((ImageView) profile(activity).findViewById(R.id.profile_pic)).getDrawable() != null);
        Picasso.with(activity).invalidate(System.getProperty("basicapp.media") + "user/" + other + ".jpg");
        final ImageView picture = (ImageView) Robolectric.buildActivity(ProfilePictureActivity.class, intent).setup().get()
                .findViewById(R.id.profile_pic);
        Backend.await(() -> picture.getDrawable() != null);
    }
}
