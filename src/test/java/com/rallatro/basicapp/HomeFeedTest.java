/*
 * Robolectric tests for the home screen's three feeds, run against a Backend started once per
 * class. Each test seeds tales through the Screens helpers and opens MainActivity with
 * MainActivityTest.launch. It then polls with Backend.await until a list's rows, read as
 * "|"-separated text by Screens.rows, show the expected content, and asserts on the order of those
 * texts. The tests cover the Top Tales list with its featured pager and day paging, the order of
 * the Recent segment, and paging in the followed and recent feeds after a pull to refresh.
 */
package com.rallatro.basicapp;

import static com.rallatro.basicapp.Screens.rows;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.ListView;

import com.rallatro.basicapp.adapters.TaleAdapter;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class HomeFeedTest {

    /**
     * Runs once before any test in the class, so every Backend and Screens call below has a server
     * to reach.
     */
    @BeforeClass
    public static void server() {
        Backend.start();
    }

    @Test
    public void topTalesShowFeaturedAndDaysAndLoadMoreDays() {
        String un = Screens.user("hf");
        String[] texts = new String[4];
        StringBuilder tales = new StringBuilder();
        // Builds tales for days 0 to 3. Day d gets Screens.likers(40 - d), so day 0 has 40 likers
        // and day 3 has 37; the later check for "40 Likes" on texts[0] depends on this. The comma
        // is skipped for day 0 so the array starts without one.
        for (int day = 0; day < 4; day++) {
            texts[day] = "Day " + day + " by " + un;
            tales.append(day == 0 ? "" : ",").append("{'un':'").append(un).append("','tp':'home','day':").append(day)
                    .append(",'at':0.5,'tl':'").append(texts[day]).append("','likes':").append(Screens.likers(40 - day)).append("}");
        }
        // Ten more, a month old, so that the featured pager's first page is a full one.
        for (int i = 0; i < 10; i++) tales.append(",{'un':'").append(un).append("','tp':'home','day':30,'tl':'Old ").append(i).append("'}");
        Screens.seed("{'tales':[" + tales + "]}");

        MainActivity main = MainActivityTest.launch();
        final ListView list = (ListView) main.findViewById(R.id.tales_list_view);
        // The "Load More" row is the last row of the first page, so waiting for it means both day
        // sections have been drawn.
        Backend.await(() -> rows(list).contains("|Load More|"));
        String shown = rows(list);
        // Checks that Today's header comes before day 0's tale, and Yesterday's header before day
        // 1's tale. It also checks that a View All row is shown and that day 2 is absent, so the
        // first page holds exactly two days.
        assertTrue(shown, shown.contains("|Top Tales: Today|") && shown.indexOf(texts[0]) > shown.indexOf("|Top Tales: Today|")
                && shown.indexOf("|Top Tales: Yesterday|") > shown.indexOf(texts[0]) && shown.indexOf(texts[1]) > shown.indexOf("|Top Tales: Yesterday|")
                && shown.contains("|View All Tales on Yesterday|") && !shown.contains(texts[2]));
        String pages = Screens.featured(list);
        // The featured pages must include day 0's tale card with its 40 likes and no comments, the
        // author's follow card, and a final load-more page.
        assertTrue(pages, pages.contains("|" + texts[0] + "|40 Likes , 0 Comments|") && pages.contains("|+ FOLLOW|hf|@" + un + "|")
                && pages.contains("|load more tales|"));
        // The list draws its rows again, as after each change (rows above made rows of their own,
        // whose pagers took the pager adapter); then the pager on screen, turned to its load-more
        // page, shows at once that it is loading.
        main.refreshTrending();
        Backend.await(() -> true);
        // The click is made on the page the pager on screen is turned to. The loading text is
        // asserted straight away, before any await, so it has to appear before the server answers.
        Screens.turnFeatured(list, "|load more tales|").findViewById(R.id.load_more_lyt).performClick();
        assertTrue(Screens.texts(Screens.shownFeatured(list)).contains("|loading more tales...|"));
        Backend.await(() -> !Screens.featured(list).contains("|loading more tales...|"));
        // Each tap asks for 10 more; a shorter page ends the pager with the server's last featured tale.
        int featured = Backend.get("fetchFeaturedTales?count=1000&skip=0", un).getAsJsonObject().getAsJsonArray("tales").size();
        // The cap on taps stops the loop if the load-more page never goes away. With 23 featured
        // tales, the first page already holds 10 and two taps reach 23, while the cap allows taps
        // 0, 1 and 2.
        for (int taps = 0; Screens.featured(list).contains("|load more tales|") && taps <= featured / 10; taps++) {
            Screens.featuredPage(list, "|load more tales|").findViewById(R.id.load_more_lyt).performClick();
            Backend.await(() -> !Screens.featured(list).contains("|loading more tales...|"));
        }
        // The pager adapter's count must equal the server's total, so paging has neither repeated
        // nor dropped a featured tale.
        assertEquals(featured, ((TaleAdapter) list.getAdapter()).mPagerAdapter.getCount());

        // Load More brings in the next days. Day 3's text is awaited, and then days 1, 2 and 3
        // must appear in that order.
        Screens.row(list, "|Load More|").performClick();
        Backend.await(() -> rows(list).contains(texts[3]));
        shown = rows(list);
        assertTrue(shown, shown.indexOf(texts[1]) < shown.indexOf(texts[2]) && shown.indexOf(texts[2]) < shown.indexOf(texts[3]));
    }

    @Test
    public void recentSegmentShowsNewestTalesFirst() {
        String un = Screens.user("rc");
        // Two tales are posted one after the other. The first row must belong to this user, and
        // the later tale must come first.
        Screens.tale(un, "Older recent tale", "now");
        Screens.tale(un, "Newest recent tale", "now");

        MainActivity main = MainActivityTest.launch();
        main.findViewById(R.id.recent_tales_button).performClick();
        final ListView recent = (ListView) main.findViewById(R.id.recent_tales_list_view);
        Backend.await(() -> rows(recent).contains("|Older recent tale|"));
        String shown = rows(recent);
        assertTrue(shown, shown.startsWith("|R|@" + un + "|") && shown.indexOf("Newest recent tale") < shown.indexOf("Older recent tale"));
    }

    @Test
    public void followedAndRecentFeedsPageOnAfterARefresh() {
        String writer = Screens.user("pw"), me = Screens.login(Screens.user("pm"));
        // Makes the logged-in user "me" follow the writer, so the writer's tales reach the
        // followed feed.
        Backend.post("followUser", "{\"un\":\"" + writer + "\",\"fwr\":\"" + me + "\",\"fwd\":false}");
        // 21 tales, numbered 0 to 20, so that a page of 10 leaves more to load.
        for (int i = 0; i < 21; i++) Screens.tale(writer, "Paged " + i + " by " + writer, "paging");

        // Each feed: a newer tale between its pages makes the second page repeat one tale; after a
        // pull to refresh, the end of the list still loads the second page.
        MainActivity main = MainActivityTest.launch();
        int[][] feeds = {{R.id.followed_tales_list_view, R.id.followed_swipe_refresh_layout}, {R.id.recent_tales_list_view, R.id.recent_swipe_refresh_layout}};
        for (int k = 0; k < feeds.length; k++) {
            // The followed list is checked first; the recent list is reached through its button
            // only on the second pass.
            if (k == 1) main.findViewById(R.id.recent_tales_button).performClick();
            final ListView list = (ListView) main.findViewById(feeds[k][0]);
            // Expected tale names for the followed feed (k = 0). Newest first, page one ends at
            // Paged 11 (20 down to 11). After one newer tale is added, skipping 10 gives 11 down
            // to 2, so page two ends at Paged 2 and repeats 11. For the recent feed (k = 1) the
            // earlier newer tale shifts each value by one, giving Paged 12 and Paged 3.
            final String first = "|Paged " + (11 + k) + " by ", second = "|Paged " + (2 + k) + " by ";
            Backend.await(() -> rows(list).contains(first));
            Screens.tale(writer, "Newer by " + writer, "paging");
            Screens.scrollToEnd(list);
            Backend.await(() -> rows(list).contains(second));
            Screens.pull(main.findViewById(feeds[k][1]));
            // After the pull, the list is back to its first page: the second page's last tale is
            // gone until the end is scrolled to again.
            Backend.await(() -> !rows(list).contains(second));
            Screens.scrollToEnd(list);
            Backend.await(() -> rows(list).contains(second));
        }
    }
}
