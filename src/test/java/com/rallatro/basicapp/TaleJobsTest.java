/*
 * Robolectric tests that drive the app's tale screens against the backend, which is started once
 * for the class. Each test posts its own users, tales, likes, follows and comments through direct
 * Backend calls. It then builds activities, clicks their views and checks both what the lists show
 * and what the server now holds. Robolectric only records the intents a screen starts, so each
 * step reads that intent with Screens.started and builds the next activity from it by hand. Server
 * answers arrive asynchronously, so assertions on the screen or the server come after a
 * Backend.await on a condition that shows the answer has landed.
 */
package com.rallatro.basicapp;

import static com.rallatro.basicapp.Screens.back;
import static com.rallatro.basicapp.Screens.login;
import static com.rallatro.basicapp.Screens.row;
import static com.rallatro.basicapp.Screens.rows;
import static com.rallatro.basicapp.Screens.scrollToEnd;
import static com.rallatro.basicapp.Screens.started;
import static com.rallatro.basicapp.Screens.user;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.JsonArray;
import com.rallatro.basicapp.models.Tale;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class TaleJobsTest {

    /**
     * No seed file is loaded here, unlike Start, so each test must post the users, tales, likes
     * and comments it relies on.
     */
    @BeforeClass
    public static void server() {
        Backend.start();
    }

    /**
     * Reads the server's side rather than the screen: the first page (count 10, skip 0) of un's
     * tales, sent on behalf of un, so get(0) is the newest one.
     */
    private static JsonArray myTales(String un) {
        return Backend.get("getMyTales?count=10&skip=0", un).getAsJsonObject().getAsJsonArray("tales");
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** Long-presses the row of the user's tale and picks an item of its menu. */
    private static void longPress(ListView list, String tale, int item) {
        // The menu's second entry must read Edit; the tests pass 1 for Edit and 2 for delete, as
        // the Deleted! toast after item 2 shows.
        row(list, tale).performLongClick();
        AlertDialog menu = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Edit", shadowOf(menu).getItems()[1].toString());
        shadowOf(menu).clickOnItem(item);
    }

    /** PostActivity as started from main: the tale is typed (a new one's topic after a try without), posted, and main gets the result. */
    private static void post(ActivityController<MainActivity> main, String tale, String topic) {
        // Robolectric records the intent main started instead of running PostActivity, so the
        // activity is built from that intent here.
        Intent intent = started(main.get(), PostActivity.class);
        final PostActivity post = Robolectric.buildActivity(PostActivity.class, intent).setup().get();
        ((EditText) post.findViewById(R.id.tale_edit_text)).setText(tale);
        EditText topicField = (EditText) post.findViewById(R.id.topic_edit_text);
        // An edit opens with its topic already filled, so this branch runs only for a new tale,
        // and callers may pass a null topic for edits. A new tale's first post without a topic
        // must be refused with a toast.
        if (topicField.getText().length() == 0) {
            post.findViewById(R.id.post_button).performClick();
            assertEquals("Please enter a topic to post", ShadowToast.getTextOfLatestToast());
            topicField.setText(topic);
        }
        post.findViewById(R.id.post_button).performClick();
        // Waits for PostActivity to finish before back hands its result to main.
        Backend.await(post::isFinishing);
        back(main, intent, post);
    }

    @Test
    public void postsEditsAndDeletesATale() {
        String me = user("pt");
        // One older tale exists before login, so the drawer count starts at 1 and the new tale's
        // position can be checked against it.
        Screens.tale(me, "An older tale", "dreams");
        login(me);
        ActivityController<MainActivity> controller = Screens.launch();
        MainActivity main = controller.get();
        assertEquals("pt\n1 tales", text(main, R.id.drawer_profile_text));
        main.findViewById(R.id.post_tale_button).performClick();
        post(controller, "My new tale", "sleep");

        // My Tales shows the new tale at the top while it is sent, then offers to share it.
        final ListView list = (ListView) main.findViewById(R.id.tales_list_view);
        // Both conditions are needed: a started activity means the share screen has been
        // requested, and the older tale's row shows that the list has been filled again.
        Backend.await(() -> shadowOf(main).peekNextStartedActivity() != null && rows(list).contains("|An older tale|"));
        String shown = rows(list);
        // Rows are joined as |-separated texts, so comparing the index of each tale checks that
        // the new #sleep tale sits above the older #dreams one.
        assertTrue(shown, shown.indexOf("|#sleep|My new tale|") < shown.indexOf("|#dreams|An older tale|"));
        // The server agrees: its newest tale for this user, under the key tl, is the one just
        // posted.
        assertEquals("My new tale", myTales(me).get(0).getAsJsonObject().get("tl").getAsString());
        started(main, ShareActivity.class);
        assertEquals("pt\n2 tales", text(main, R.id.drawer_profile_text));

        // Item 1 is Edit; the null topic works because the edit screen already holds #sleep, which
        // the next assertion expects to stay.
        longPress(list, "|My new tale|", 1);
        post(controller, "My edited tale", null);
        assertEquals("My edited tale", myTales(me).get(0).getAsJsonObject().get("tl").getAsString());
        assertTrue(rows(list).contains("|#sleep|My edited tale|"));

        // The older tale's row view is kept before the delete so that, after the edited tale's row
        // goes and rows shift, that same view can still be pressed.
        View older = row(list, "|An older tale|");
        longPress(list, "|My edited tale|", 2);
        Backend.await(() -> "Deleted!".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("An older tale", myTales(me).get(0).getAsJsonObject().get("tl").getAsString());
        assertEquals(1, myTales(me).size());
        assertFalse(rows(list).contains("My edited tale"));
        assertEquals("pt\n1 tales", text(main, R.id.drawer_profile_text));

        // The older tale's row, drawn before the row above it went, still deletes its own tale.
        older.performLongClick();
        // Item 2 is picked on the latest dialog directly, because longPress would look the row up
        // by text and find a fresh view rather than the kept one.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2);
        // The row is gone right away, while the drawer count is awaited, since it follows the
        // server's answer.
        assertFalse(rows(list).contains("An older tale"));
        Backend.await(() -> "pt\n0 tales".equals(text(main, R.id.drawer_profile_text)));
        assertEquals(0, myTales(me).size());
    }

    @Test
    public void opensATaleByIdLikesUnlikesAndListsLikers() {
        // The logged-in user writes the tale; liker and a guest device like it; bob and liker
        // comment on it.
        String me = login(user("lm")), liker = user("lk"), bob = user("bo");
        String tid = Screens.tale(me, "A tale to like", "sunset");
        // liked:false means the like is not yet there, so the server adds it; the guestdevice like
        // counts in lk but matches no user, which later yields the +1 Others entry.
        Backend.post("likeTale", "{\"un\":\"" + liker + "\",\"tid\":\"" + tid + "\",\"liked\":false}");
        Backend.post("likeTale", "{\"un\":\"guestdevice\",\"tid\":\"" + tid + "\",\"liked\":false}");
        // Both comments land on the logged-in user's tale, so both appear in that user's Recent
        // Comments.
        for (String[] c : new String[][] {{bob, "Nice"}, {liker, "Lovely"}}) {
            comment(tid, c[0], c[1], me);
        }

        // Recent Comments lists the comment; tapping it fetches the tale by its id.
        ThreadsActivity threads = Robolectric.buildActivity(ThreadsActivity.class, new Intent(RuntimeEnvironment.getApplication(), ThreadsActivity.class)).setup().get();
        final ListView threadList = (ListView) threads.findViewById(R.id.threads_list_view);
        Backend.await(() -> rows(threadList).contains("Nice") && rows(threadList).contains("Lovely"));
        row(threadList, "Nice").performClick();
        Backend.await(() -> shadowOf(threads).peekNextStartedActivity() != null);
        Intent opened = started(threads, TaleActivity.class);
        // The tale the screen shows, whose isLiking is true until the app has the like's answer.
        final Tale shown = (Tale) IntentHelper.getObjectForKey("tale");
        IntentHelper.addObjectForKey(shown, "tale");
        final TaleActivity tale = Robolectric.buildActivity(TaleActivity.class, opened).setup().get();
        // 2 Likes are the liker and the guest device; the viewer has not liked yet, so the button
        // reads Like.
        assertEquals("A tale to like|2 Likes ,|Like", text(tale, R.id.tale_text_view) + "|" + text(tale, R.id.likes_count_text_view) + "|" + text(tale, R.id.liked_text_view));

        // Each tap toggles the like: 2 becomes 3 with liked true, then back to 2 with liked false,
        // checked on both the server and the screen.
        tale.findViewById(R.id.like_button).performClick();
        Backend.await(() -> !shown.isLiking);
        assertEquals("3 true", likes(tid, me));
        assertEquals("3 Likes ,|Liked", text(tale, R.id.likes_count_text_view) + "|" + text(tale, R.id.liked_text_view));
        tale.findViewById(R.id.like_button).performClick();
        Backend.await(() -> !shown.isLiking);
        assertEquals("2 false", likes(tid, me));
        assertEquals("2 Likes ,|Like", text(tale, R.id.likes_count_text_view) + "|" + text(tale, R.id.liked_text_view));

        // Tapping the likes count opens the likers list for this tale.
        tale.findViewById(R.id.likes_count_text_view).performClick();
        UsersActivity likers = Robolectric.buildActivity(UsersActivity.class, started(tale, UsersActivity.class)).setup().get();
        final ListView users = (ListView) likers.findViewById(R.id.likes_list_view);
        Backend.await(() -> rows(users).contains("|Others|"));
        // Only the liker is a real user, not followed by the viewer, hence + FOLLOW. The guest
        // device is counted but cannot be listed, so it shows as +1 Others.
        assertEquals("|L|Lk|@" + liker + "|+ FOLLOW|+1|Others|", rows(users));
        // The title is built from the tale's topic.
        assertEquals("#sunset - Likes", likers.getSupportActionBar().getTitle().toString());
    }

    @Test
    public void followsAuthorsFromTheFeaturedPagerAndATaleAndInUserLists() {
        // featured owns a much-liked tale, writer a recent one, fan follows writer, and the
        // logged-in user follows nobody.
        String featured = user("fa"), writer = user("fw"), fan = user("fn"), me = login(user("fm"));
        // The tale was posted an hour ago with 60 seeded likers, which makes it top of the
        // featured order.
        Screens.seed("{'tales':[{'un':'" + featured + "','tp':'stars','ago':1,'tl':'Featured by " + featured + "','likes':" + Screens.likers(60) + "}]}");
        Screens.tale(writer, "Recent by " + writer, "now");
        // fwd:false means not yet following, so the server adds fan as a follower of writer.
        Backend.post("followUser", "{\"un\":\"" + writer + "\",\"fwr\":\"" + fan + "\",\"fwd\":false}");

        // A user who follows nobody opens on Followed, which falls back to Top Tales.
        MainActivity main = MainActivityTest.launch();
        final ListView top = (ListView) main.findViewById(R.id.tales_list_view);
        Backend.await(() -> Screens.featured(top).contains("|Featured by " + featured + "|"));
        // The page on screen is made again as its tale changes: a like shows at once, and the
        // follow button waits for the server's answer, so a second tap sends nothing.
        Screens.turnFeatured(top, "|Featured by " + featured + "|").findViewById(R.id.like_button).performClick();
        // Runs pending main-looper work so the page rebuilt after the click can be read at once.
        shadowOf(Looper.getMainLooper()).idle();
        // 61 is the 60 seeded likes plus the one just made.
        assertTrue(Screens.texts(Screens.shownFeatured(top)).contains("|Featured by " + featured + "|61 Likes , 0 Comments|Liked|"));
        Screens.shownFeatured(top).findViewById(R.id.follow_button).performClick();
        // The button reads WAIT.. while the follow request is out, which is why a second tap sends
        // nothing.
        assertTrue(Screens.texts(Screens.shownFeatured(top)).contains("|WAIT..|"));
        final ListView followed = (ListView) main.findViewById(R.id.followed_tales_list_view);
        // Once the featured author is followed, that author's tale turns up in the Followed list.
        Backend.await(() -> rows(followed).contains("|Featured by " + featured + "|"));
        assertTrue(Screens.featured(top).contains("|FOLLOWED|fa|@" + featured + "|"));

        main.findViewById(R.id.recent_tales_button).performClick();
        final ListView recent = (ListView) main.findViewById(R.id.recent_tales_list_view);
        Backend.await(() -> rows(recent).contains("|Recent by " + writer + "|"));
        row(recent, "|Recent by " + writer + "|").performClick();
        final TaleActivity tale = Robolectric.buildActivity(TaleActivity.class, started(main, TaleActivity.class)).setup().get();
        // The tale screen first has to learn whether the viewer follows the writer; only then does
        // the button read + FOLLOW.
        Backend.await(() -> text(tale, R.id.follow_button).equals("+ FOLLOW"));
        tale.findViewById(R.id.follow_button).performClick();
        Backend.await(() -> text(tale, R.id.follow_button).equals("FOLLOWED"));

        // The writer's followers: the fan, who can be followed from the list, and the user.
        Intent intent = new Intent(main, UsersActivity.class).putExtra("type", UsersActivity.VIEW_FOLLOWERS).putExtra("un", writer);
        final ListView followers = (ListView) Robolectric.buildActivity(UsersActivity.class, intent).setup().get().findViewById(R.id.likes_list_view);
        Backend.await(() -> rows(followers).contains("@" + fan));
        // Newest follower first: the logged-in user, just added, shows as ( You ) with no follow
        // button, then the fan with + FOLLOW.
        assertEquals("|F|Fm ( You )|@" + me + "|F|Fn|@" + fan + "|+ FOLLOW|", rows(followers));
        row(followers, "@" + fan).findViewById(R.id.follow_button).performClick();
        Backend.await(() -> rows(followers).contains("|Fn|@" + fan + "|FOLLOWED|"));

        intent = new Intent(main, UsersActivity.class).putExtra("type", UsersActivity.VIEW_FOLLOWING).putExtra("un", me);
        final ListView following = (ListView) Robolectric.buildActivity(UsersActivity.class, intent).setup().get().findViewById(R.id.likes_list_view);
        Backend.await(() -> rows(following).contains("@" + featured));
        // Newest follow first: fan, followed from the followers list, then writer from the tale
        // screen, then featured from the pager.
        assertEquals("|F|Fn|@" + fan + "|FOLLOWED|F|Fw|@" + writer + "|FOLLOWED|F|Fa|@" + featured + "|FOLLOWED|", rows(following));
    }

    @Test
    public void closesATaleScreenStartedWithoutItsTale() {
        // As after the process was recreated: nothing is stored under "tale".
        IntentHelper.getObjectForKey("tale");
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), TaleActivity.class);
        assertTrue(Robolectric.buildActivity(TaleActivity.class, intent).setup().get().isFinishing());
    }

    @Test
    public void recentCommentsPageOnAfterARefresh() {
        String me = login(user("rc")), fan = user("rf");
        String tid = Screens.tale(me, "A much discussed tale", "talk");
        // Note 00 to Note 15 are made in order, so Note 15 is newest; the two-digit form keeps
        // contains("Note 01") from matching Note 10 to 15.
        for (int i = 0; i < 16; i++) comment(tid, fan, String.format("Note %02d", i), me);
        ThreadsActivity threads = Robolectric.buildActivity(ThreadsActivity.class, new Intent(RuntimeEnvironment.getApplication(), ThreadsActivity.class)).setup().get();
        final ListView list = (ListView) threads.findViewById(R.id.threads_list_view);
        // With pages of 15, the server's default for threads, the first page holds Note 15 down to
        // Note 01, so Note 00 is not shown yet.
        Backend.await(() -> rows(list).contains("Note 01"));
        // A comment made since shifts the second page, which repeats a row of the first.
        comment(tid, fan, "Note 16", me);
        scrollToEnd(list);
        // Skipping 15 now yields Note 01 again and Note 00, so Note 00 still arrives.
        Backend.await(() -> rows(list).contains("Note 00"));

        // After a pull to refresh the first page is full, so scrolling loads the next one.
        Screens.pull(threads.findViewById(R.id.swipe_refresh_layout));
        // A full fresh page now runs from Note 16 down to Note 02, so Note 01 has left the list
        // until the next page loads.
        Backend.await(() -> rows(list).contains("Note 16") && !rows(list).contains("Note 01"));
        scrollToEnd(list);
        Backend.await(() -> rows(list).contains("Note 00"));
    }

    private static void comment(String tid, String un, String text, String author) {
        // The commenter is un; the server takes the thread's author from the tale itself, so au
        // does not change where the comment shows.
        Backend.post("createComment", "{\"tid\":\"" + tid + "\",\"un\":\"" + un + "\",\"cm\":\"" + text + "\",\"au\":\"" + author + "\"}");
    }

    private static String likes(String tid, String un) {
        // Asked on behalf of un, getTale gives lk, the like count, and liked, whether un is a
        // liker: for example "3 true" after the viewer likes a tale that two others liked.
        com.google.gson.JsonObject t = Backend.get("getTale?tid=" + tid, un).getAsJsonObject();
        return t.get("lk").getAsInt() + " " + t.get("liked").getAsBoolean();
    }
}
