/*
 * Robolectric tests for the comment screens against the backend server. They create tales and
 * comments through Backend's HTTP calls, open CommentsActivity, TaleActivity or ThreadsActivity,
 * act on their views, then poll with Backend.await until the list or the server shows the change.
 * Rows are built straight from the list adapter, and only view type 0 counts as a comment row; an
 * empty comment list still has one item of another type. The stored data is checked through
 * getComments and getTale, so each test covers both the screen and the server.
 */
package com.rallatro.basicapp;

import static com.rallatro.basicapp.Screens.login;
import static com.rallatro.basicapp.Screens.user;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.rallatro.basicapp.models.Tale;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class CommentsActivityTest {

    @BeforeClass
    public static void server() {
        Backend.start();
    }

    private static Tale tale(String author) {
        // The request JSON is built by string concatenation, so author must contain no quote
        // characters; the created object is wrapped as a Tale.
        return new Tale(Backend.post("createTale", "{\"un\":\"" + author + "\",\"tl\":\"A tale\",\"tp\":\"rain\"}").getAsJsonObject());
    }

    private static String comment(Tale tale, String un, String text) {
        // Posts as un, with the tale's author in au, and returns the new comment's _id, which the
        // reply test later matches rcid against.
        return Backend.post("createComment", "{\"tid\":\"" + tale.getId() + "\",\"un\":\"" + un + "\",\"cm\":\"" + text
                + "\",\"au\":\"" + tale.getAuthor() + "\",\"tp\":\"rain\"}").getAsJsonObject().get("_id").getAsString();
    }

    private static JsonArray serverComments(Tale tale) {
        // Fetches the first 50 comments; the tests treat index 0 as the newest.
        return Backend.get("getComments?tid=" + tale.getId() + "&count=50&skip=0", null).getAsJsonObject().getAsJsonArray("comments");
    }

    private static CommentsActivity open(Tale tale) {
        IntentHelper.addObjectForKey(tale, "tale");
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), CommentsActivity.class);
        intent.putExtra("keyboard", false);
        return Robolectric.buildActivity(CommentsActivity.class, intent).setup().get();
    }

    private static ListView list(CommentsActivity activity) {
        return (ListView) activity.findViewById(R.id.comments_list_view);
    }

    /** The row views of the listed comments (adapter view type 0), top first. */
    private static List<View> rows(CommentsActivity activity) {
        ListView lv = list(activity);
        ListAdapter adapter = lv.getAdapter();
        List<View> rows = new ArrayList<>();
        for (int i = 0; i < adapter.getCount(); i++) {
            // getView with a null convertView inflates a new row each time, so these rows are
            // separate copies, not the ListView's on-screen children.
            if (adapter.getItemViewType(i) == 0) rows.add(adapter.getView(i, null, lv));
        }
        return rows;
    }

    private static List<String> texts(CommentsActivity activity) {
        List<String> texts = new ArrayList<>();
        for (View row : rows(activity)) {
            texts.add(((TextView) row.findViewById(R.id.comment_text_view)).getText().toString());
        }
        return texts;
    }

    private static void send(CommentsActivity activity, String text) {
        ((EditText) activity.findViewById(R.id.comment_edit_text)).setText(text);
        activity.findViewById(R.id.send_button).performClick();
    }

    /** Long-presses the row and picks "Delete" in the menu. */
    private static void delete(View row) {
        row.performLongClick();
        AlertDialog menu = ShadowAlertDialog.getLatestAlertDialog();
        // The test fails here unless item 1 of the long-press menu is Delete, so that it never
        // clicks a different action.
        assertEquals("Delete", shadowOf(menu).getItems()[1].toString());
        shadowOf(menu).clickOnItem(1);
    }

    @Test
    public void readsCommentsPageByPage() {
        String author = user("au");
        Tale tale = tale(author);
        // Twelve comments are more than the first page of ten, so a second page has to load.
        for (int i = 1; i <= 12; i++) comment(tale, author, "c" + i);

        final CommentsActivity activity = open(tale);
        Backend.await(() -> texts(activity).size() == 10);
        // Newest first: the first page runs from c12 down to c3.
        assertEquals("c12", texts(activity).get(0));

        // Scrolling to the end of the list loads the next page.
        Screens.scrollToEnd(list(activity));
        Backend.await(() -> texts(activity).size() == 12);
        // After the second page loads, the oldest comment, c1, is last.
        assertEquals("c1", texts(activity).get(11));
    }

    @Test
    public void writingACommentUpdatesTheTalesCount() {
        String author = user("au"), reader = user("rd");
        // Logged in as the reader, so the new comment is sent under that name.
        login(reader);
        Tale tale = tale(author);
        IntentHelper.addObjectForKey(tale, "tale");
        TaleActivity taleActivity = Robolectric.buildActivity(TaleActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), TaleActivity.class)).setup().get();
        TextView count = (TextView) taleActivity.findViewById(R.id.comments_count_text_view);
        assertEquals(" 0 Comments", count.getText().toString());

        // Tapping the count must start CommentsActivity; Robolectric only records the intent, so
        // the test builds that activity from it.
        count.performClick();
        Intent started = shadowOf(taleActivity).getNextStartedActivity();
        final CommentsActivity activity = Robolectric.buildActivity(CommentsActivity.class, started).setup().get();
        // Waits for the loaded empty list: exactly one item, and no comment rows.
        Backend.await(() -> list(activity).getAdapter().getCount() == 1 && texts(activity).isEmpty());

        send(activity, "Lovely");
        Backend.await(() -> serverComments(tale).size() == 1);
        // The TaleActivity that is still open shows the new count without being reopened, and the
        // server's cm count for the tale is 1.
        assertEquals(" 1 Comments", count.getText().toString());
        assertEquals(1, Backend.get("getTale?tid=" + tale.getId(), reader).getAsJsonObject().get("cm").getAsInt());
        assertEquals("Lovely", serverComments(tale).get(0).getAsJsonObject().get("cm").getAsString());
        assertEquals("Lovely", texts(activity).get(0));
    }

    @Test
    public void repliesToAComment() {
        String author = user("au"), bob = user("bob"), carol = user("ca");
        Tale tale = tale(author);
        String bobs = comment(tale, bob, "Nice one");
        login(carol);

        final CommentsActivity activity = open(tale);
        Backend.await(() -> texts(activity).size() == 1);
        // Reply on bob's row must set the edit text's hint to address bob.
        rows(activity).get(0).findViewById(R.id.reply_button).performClick();
        assertEquals("Reply to @" + bob, ((EditText) activity.findViewById(R.id.comment_edit_text)).getHint().toString());

        send(activity, "Agreed");
        Backend.await(() -> serverComments(tale).size() == 2);
        // The reply is the newest comment, at index 0; rto must hold bob's name and rcid the id of
        // bob's comment.
        JsonObject reply = serverComments(tale).get(0).getAsJsonObject();
        assertEquals(carol, reply.get("un").getAsString());
        assertEquals(bob, reply.get("rto").getAsString());
        assertEquals(bobs, reply.get("rcid").getAsString());
        // The list shows the reply with "@" and bob's name in front of the typed text.
        assertEquals("@" + bob + " Agreed", texts(activity).get(0));
    }

    @Test
    public void deletesOwnCommentsAndAnyOnOwnTale() {
        String author = user("au"), bob = user("bob"), carol = user("ca");
        Tale tale = tale(author);
        comment(tale, carol, "From carol");
        comment(tale, bob, "From bob");

        login(bob);
        final CommentsActivity asBob = open(tale);
        Backend.await(() -> texts(asBob).size() == 2);
        // Bob's comment is the newest, so it is row 0, and bob may delete his own comment.
        delete(rows(asBob).get(0));
        Backend.await(() -> serverComments(tale).size() == 1);
        assertEquals("From carol", serverComments(tale).get(0).getAsJsonObject().get("cm").getAsString());

        login(author);
        final CommentsActivity asAuthor = open(tale);
        Backend.await(() -> texts(asAuthor).size() == 1);
        // The author deletes carol's comment, which is someone else's but sits on the author's
        // tale; the tale's cm count then drops to 0.
        delete(rows(asAuthor).get(0));
        Backend.await(() -> serverComments(tale).size() == 0);
        assertEquals(0, Backend.get("getTale?tid=" + tale.getId(), author).getAsJsonObject().get("cm").getAsInt());
        assertEquals(0, texts(asAuthor).size());
    }

    @Test
    public void recentCommentsListThreadsOnTheUsersTales() {
        String author = user("au"), bob = user("bob");
        Tale tale = tale(author);
        comment(tale, bob, "Great tale");
        login(author);

        final ThreadsActivity activity = Robolectric.buildActivity(ThreadsActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), ThreadsActivity.class)).setup().get();
        final ListView lv = (ListView) activity.findViewById(R.id.threads_list_view);
        // Waits for a single item of view type 1, rather than an item of any other type.
        Backend.await(() -> lv.getAdapter().getCount() == 1 && lv.getAdapter().getItemViewType(0) == 1);
        TextView text = (TextView) lv.getAdapter().getView(0, null, lv).findViewById(R.id.thread_text_view);
        assertEquals("Bob commented on your tale: \"Great tale\"", text.getText().toString());
    }
}
