/*
 * Tests for LoginActivity as opened by MainActivity when a user who is not logged in taps Post
 * Tale or Followed Tales. Each test launches MainActivity through Screens.launch and takes the
 * intent it started with Screens.started. It builds LoginActivity from that intent, fills the
 * form, and waits until the activity finishes. Screens.back then hands control back to
 * MainActivity, and the test checks that the action the user first asked for goes on.
 */
package com.rallatro.basicapp;

import static com.rallatro.basicapp.Screens.started;
import static com.rallatro.basicapp.Screens.user;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class LoginActivityTest {

    @BeforeClass
    public static void server() {
        Backend.start();
    }

    /**
     * Sets the text only; unlike typeAndLeave it fires no focus change, so the username check tied
     * to leaving the field does not run.
     */
    private static void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    /** Types into the field and moves the focus away from it. */
    private static void typeAndLeave(Activity activity, int id, String text) {
        EditText field = (EditText) activity.findViewById(id);
        field.setText(text);
        // Calls the field's focus listener directly with hasFocus false, which is what runs the
        // username check; this throws if the field has no listener.
        field.getOnFocusChangeListener().onFocusChange(field, false);
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void registersToPostATale() {
        // taken is an existing user. name is "new" plus the first 8 characters of a random UUID,
        // 11 characters in all, which fits the 3 to 15 rule.
        String taken = user("tk"), name = "new" + java.util.UUID.randomUUID().toString().substring(0, 8);
        ActivityController<MainActivity> controller = Screens.launch();
        MainActivity main = controller.get();
        main.findViewById(R.id.post_tale_button).performClick();
        Intent toLogin = started(main, LoginActivity.class);
        final LoginActivity login = Robolectric.buildActivity(LoginActivity.class, toLogin).setup().get();
        assertEquals("Register to post a tale", text(login, R.id.title_text_view));

        typeAndLeave(login, R.id.user_name_edit_text, "ab");
        // "ab" is 2 characters, below the minimum, so the message is already set when checked,
        // with no await, and no server answer is involved.
        assertEquals("* Username should be of 3 - 15 characters", text(login, R.id.user_name_info_text_view));
        typeAndLeave(login, R.id.user_name_edit_text, taken);
        // Availability depends on a server answer, so it is awaited rather than asserted at once.
        Backend.await(() -> text(login, R.id.user_name_info_text_view).equals("* '" + taken + "' is not available"));
        typeAndLeave(login, R.id.user_name_edit_text, name);
        Backend.await(() -> text(login, R.id.user_name_info_text_view).equals("* '" + name + "' is available"));

        type(login, R.id.password_edit_text, "secret1");
        // The server must store this as "Ann Lee", with the outer spaces trimmed and the run of
        // inner spaces reduced to one.
        type(login, R.id.name_edit_text, "  Ann   Lee ");
        login.findViewById(R.id.register_button).performClick();
        Backend.await(login::isFinishing);
        assertEquals("Successfully registered", ShadowToast.getTextOfLatestToast());
        assertEquals(name, new SessionManager(login).getUsername());
        // Logging in with the new password returns the stored display name, which shows how the
        // name was saved.
        assertEquals("Ann Lee", Backend.post("loginUser", "{\"un\":\"" + name + "\",\"pw\":\"secret1\"}").getAsJsonObject().get("nm").getAsString());

        // Back on the launcher, the post goes on: the new user writes the tale.
        Screens.back(controller, toLogin, login);
        started(main, PostActivity.class);
        // The drawer shows the new user's name and a tale count of 0.
        assertEquals("Ann Lee\n0 tales", text(main, R.id.drawer_profile_text));
    }

    @Test
    public void logsInToSeeFollowedTales() {
        String author = user("au"), me = user("me");
        // Makes me follow the author; the two tales are posted in order so the feed's newest-first
        // order can be checked.
        Backend.post("followUser", "{\"un\":\"" + author + "\",\"fwr\":\"" + me + "\",\"fwd\":false}");
        Screens.tale(author, "Older followed tale", "rain");
        Screens.tale(author, "Newer followed tale", "rain");

        ActivityController<MainActivity> controller = Screens.launch();
        MainActivity main = controller.get();
        main.findViewById(R.id.followed_tales_button).performClick();
        Intent toLogin = started(main, LoginActivity.class);
        final LoginActivity login = Robolectric.buildActivity(LoginActivity.class, toLogin).setup().get();
        // The "Login" link under the register form switches to the login form.
        Spanned link = (Spanned) ((TextView) login.findViewById(R.id.login_text_view)).getText();
        // Clicks the first clickable span in the link's text; the text must hold at least one span
        // or the index fails.
        link.getSpans(0, link.length(), ClickableSpan.class)[0].onClick(login.findViewById(R.id.login_text_view));
        assertEquals("Login to view followed tales", text(login, R.id.title_text_view));

        type(login, R.id.login_user_name_edit_text, me);
        login.findViewById(R.id.login_button).performClick();
        // With the password field empty, the toast is shown at once, without a server call.
        assertEquals("Password field is empty", ShadowToast.getTextOfLatestToast());
        type(login, R.id.login_password_edit_text, "wrong1");
        login.findViewById(R.id.login_button).performClick();
        Backend.await(() -> "Username or password is incorrect!".equals(ShadowToast.getTextOfLatestToast()));
        // A wrong password keeps LoginActivity open and saves no user; getUsername returns an
        // empty string here, not null.
        assertTrue(!login.isFinishing() && new SessionManager(login).getUsername().isEmpty());

        type(login, R.id.login_password_edit_text, "secret1");
        login.findViewById(R.id.login_button).performClick();
        Backend.await(login::isFinishing);
        assertEquals("Successfully logged in", ShadowToast.getTextOfLatestToast());
        assertEquals(me, new SessionManager(login).getUsername());

        Screens.back(controller, toLogin, login);
        final ListView followed = (ListView) main.findViewById(R.id.followed_tales_list_view);
        Backend.await(() -> Screens.rows(followed).contains("|Older followed tale|"));
        String shown = Screens.rows(followed);
        assertTrue(shown, shown.indexOf("|Newer followed tale|") < shown.indexOf("|Older followed tale|") && shown.contains("|@" + author + "|"));
        // Once logged in, the followed feed's refresh layout is visible.
        assertEquals(View.VISIBLE, main.findViewById(R.id.followed_swipe_refresh_layout).getVisibility());
    }
}
