package com.rallatro.basicapp;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.rallatro.basicapp.adapters.TaleAdapter;
import com.rallatro.basicapp.adapters.TalePagerAdapter;
import com.rallatro.basicapp.models.User;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.UUID;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/** What the job tests share: users on the server, the session, and the texts a list shows. */
final class Screens {
    private Screens() { }

    /** Registers a user with a unique name (password secret1) and returns the name. */
    static String user(String prefix) {
        String un = prefix + UUID.randomUUID().toString().substring(0, 6);
        Backend.post("createUser", "{\"un\":\"" + un + "\",\"pw\":\"secret1\",\"nm\":\"" + prefix + "\"}");
        return un;
    }

    /** Stores the user in the session the way LoginActivity does after a login. */
    static String login(String un) {
        User user = new User(Backend.post("loginUser", "{\"un\":\"" + un + "\",\"pw\":\"secret1\"}").getAsJsonObject());
        SessionManager session = new SessionManager(RuntimeEnvironment.getApplication());
        session.setUserId(user.getId());
        session.setUserName(user.getUserName());
        session.setName(user.getName());
        session.setEmail(user.getEmail());
        session.setTalesCount(user.getTalesCount());
        return un;
    }

    static String tale(String un, String text, String topic) {
        return Backend.post("createTale", "{\"un\":\"" + un + "\",\"tl\":\"" + text + "\",\"tp\":\"" + topic + "\"}")
                .getAsJsonObject().get("_id").getAsString();
    }

    /** Loads a seed (format: BackendServer's class comment) given as JSON text. */
    static void seed(String json) {
        try {
            Path file = Files.createTempFile("seed", ".json");
            Files.write(file, json.replace('\'', '"').getBytes(StandardCharsets.UTF_8));
            Backend.seed(file.toFile());
            Files.delete(file);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** A JSON list of n made-up likers (the server takes guests' device ids as likers too). */
    static String likers(int n) {
        StringBuilder out = new StringBuilder("[");
        for (int i = 0; i < n; i++) out.append(i == 0 ? "" : ",").append("'d").append(i).append("'");
        return out.append("]").toString();
    }

    /** The pages of the featured pager at the top of the Top Tales list, as the pager makes them. */
    static ViewGroup featuredPages(ListView list) {
        TalePagerAdapter pager = ((TaleAdapter) list.getAdapter()).mPagerAdapter;
        FrameLayout pages = new FrameLayout(list.getContext());
        for (int i = 0; i < pager.getCount(); i++) pager.instantiateItem(pages, i);
        return pages;
    }

    static String featured(ListView list) {
        return texts(featuredPages(list));
    }

    /** The featured page that shows the text. */
    static View featuredPage(ListView list, String text) {
        ViewGroup pages = featuredPages(list);
        for (int i = 0; i < pages.getChildCount(); i++) {
            if (texts(pages.getChildAt(i)).contains(text)) return pages.getChildAt(i);
        }
        throw new AssertionError("No featured page with " + text);
    }

    /** Turns the featured pager on screen (the list's own ViewPager) to the page that shows the text. */
    static View turnFeatured(ListView list, String text) {
        ViewPager pager = (ViewPager) list.findViewById(R.id.tales_pager);
        for (int i = 0; i < pager.getAdapter().getCount(); i++) {
            pager.setCurrentItem(i, false);
            if (texts(shownFeatured(list)).contains(text)) return shownFeatured(list);
        }
        throw new AssertionError("No featured page with " + text);
    }

    /** The page that the featured pager on screen shows now. */
    static View shownFeatured(ListView list) {
        ViewPager pager = (ViewPager) list.findViewById(R.id.tales_pager);
        return pager.findViewWithTag(pager.getCurrentItem());
    }

    /** Scrolls the list to its end and lets it rest there, which asks for the next page. */
    static void scrollToEnd(ListView list) {
        AbsListView.OnScrollListener scroll = shadowOf(list).getOnScrollListener();
        int count = list.getAdapter().getCount();
        scroll.onScroll(list, 0, count, count);
        scroll.onScrollStateChanged(list, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
    }

    /**
     * What a pull to refresh ends in: the layout's refresh listener, which the spinner's animation
     * calls when it settles (that animation does not run here).
     */
    static void pull(View layout) {
        ((SwipeRefreshLayout.OnRefreshListener) ReflectionHelpers.getField(layout, "mListener")).onRefresh();
    }

    /** The visible texts of every row of the list, each followed by "|". */
    static String rows(AdapterView<?> list) {
        ListAdapter adapter = (ListAdapter) list.getAdapter();
        StringBuilder out = new StringBuilder("|");
        for (int i = 0; i < adapter.getCount(); i++) texts(adapter.getView(i, null, list), out);
        return out.toString();
    }

    static String texts(View view) {
        StringBuilder out = new StringBuilder("|");
        texts(view, out);
        return out.toString();
    }

    private static void texts(View view, StringBuilder out) {
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView) out.append(((TextView) view).getText()).append('|');
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) texts(((ViewGroup) view).getChildAt(i), out);
        }
    }

    /** The first row of the list whose texts contain text (the row view, with its listeners). */
    static View row(AdapterView<?> list, String text) {
        ListAdapter adapter = (ListAdapter) list.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            View row = adapter.getView(i, null, list);
            if (texts(row).contains(text)) return row;
        }
        throw new AssertionError("No row with " + text + " in " + rows(list));
    }

    /** Opens the launcher as MainActivityTest.launch does, keeping the controller of its life cycle. */
    static ActivityController<MainActivity> launch() {
        Context context = RuntimeEnvironment.getApplication();
        Intent launcher = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        return Robolectric.buildActivity(MainActivity.class, launcher).setup();
    }

    /**
     * Goes back from the screen started for a result the way Android does: the activity below,
     * stopped meanwhile, starts again, gets the result, and resumes.
     */
    static void back(ActivityController<? extends Activity> below, Intent started, Activity from) {
        below.pause().stop().restart();
        shadowOf(below.get()).receiveResult(started, shadowOf(from).getResultCode(), shadowOf(from).getResultIntent());
        below.resume();
    }

    /** The activity's next started activity, checked to be of the given class. */
    static Intent started(Activity from, Class<?> to) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(to.getName(), intent.getComponent().getClassName());
        return intent;
    }
}
