/*
 * Tests MoreTalesActivity in its two uses: all tales of one day opened from Top Tales, and all
 * tales of a topic opened from a tale's topic. open builds the screen from the intent the previous
 * activity started, so each screen is reached by a real click. Seeded like counts and dates fix
 * the orders, and the topic's 15 tales span two pages so that scrolling to the end loads more.
 */
package com.rallatro.basicapp;

import static com.rallatro.basicapp.Screens.row;
import static com.rallatro.basicapp.Screens.rows;
import static com.rallatro.basicapp.Screens.started;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.ListView;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MoreTalesActivityTest {

    @BeforeClass
    public static void server() {
        Backend.start();
    }

    private static MoreTalesActivity open(android.app.Activity from) {
        // Screens.started yields the intent that from started for MoreTalesActivity; setup() then
        // creates, starts and resumes the screen.
        return Robolectric.buildActivity(MoreTalesActivity.class, started(from, MoreTalesActivity.class)).setup().get();
    }

    @Test
    public void showsAllTalesOfADayThenOfATopic() {
        // A topic with a space, and 15 tales: two pages.
        String un = Screens.user("mt"), topic = "topic " + un;
        StringBuilder tales = new StringBuilder();
        // Six tales on day 1 with like counts 30 to 35; only tale 0, the least liked, is on the
        // topic. Top Tales shows the five best, 5 down to 1, which leaves tale 0 out.
        for (int i = 0; i < 6; i++) {
            tales.append(i == 0 ? "" : ",").append("{'un':'").append(un).append("','day':1,'at':0.").append(i + 1)
                    .append(",'tp':'").append(i == 0 ? topic : "other").append("','tl':'Yesterday ").append(i).append(" by ").append(un)
                    .append("','likes':").append(Screens.likers(30 + i)).append("}");
        }
        // Thirteen older tales on the topic, on days 3 to 15. With tale 0 and today's tale, the
        // topic has 15 tales.
        for (int i = 0; i < 13; i++) {
            tales.append(",{'un':'").append(un).append("','day':").append(i + 3).append(",'tp':'").append(topic)
                    .append("','tl':'Older ").append(i).append("'}");
        }
        Screens.seed("{'tales':[" + tales + "]}");
        Screens.tale(un, "Today on " + topic, topic);

        // Top Tales shows the day's five best; its "View All" row lists them all.
        MainActivity main = MainActivityTest.launch();
        final ListView top = (ListView) main.findViewById(R.id.tales_list_view);
        Backend.await(() -> rows(top).contains("|View All Tales on Yesterday|"));
        assertTrue(rows(top).contains("|Yesterday 5 by " + un + "|") && !rows(top).contains("|Yesterday 0 by " + un + "|"));
        row(top, "|View All Tales on Yesterday|").performClick();
        MoreTalesActivity day = open(main);
        final ListView dayList = (ListView) day.findViewById(R.id.tales_list_view);
        Backend.await(() -> rows(dayList).contains("|Yesterday 0 by " + un + "|"));
        String shown = rows(dayList);
        // The day's full list is ordered by likes, with tale 5 before tale 1, and it includes tale
        // 0.
        assertTrue(shown, shown.indexOf("|Yesterday 5 by") < shown.indexOf("|Yesterday 1 by") && shown.contains("|Yesterday 0 by " + un + "|"));
        assertEquals("Tales: Yesterday", day.getSupportActionBar().getTitle().toString());

        // Its topic lists the topic's tales, newest first.
        row(dayList, "|Yesterday 0 by " + un + "|").findViewById(R.id.topic_text_view).performClick();
        MoreTalesActivity byTopic = open(day);
        final ListView topicList = (ListView) byTopic.findViewById(R.id.tales_list_view);
        Backend.await(() -> rows(topicList).contains("|Today on " + topic + "|"));
        shown = rows(topicList);
        // Newest first: today's tale comes before Yesterday 0, and other topics' tales are absent.
        assertTrue(shown, shown.indexOf("|Today on " + topic + "|") < shown.indexOf("|Yesterday 0 by " + un + "|")
                && !shown.contains("|Yesterday 1 by"));
        assertEquals("#" + topic, byTopic.getSupportActionBar().getTitle().toString());

        // Scrolling to the end loads the rest.
        assertTrue(shown, shown.contains("|Older 7|") && !shown.contains("|Older 8|"));
        Screens.scrollToEnd(topicList);
        Backend.await(() -> rows(topicList).contains("|Older 12|"));
    }
}
