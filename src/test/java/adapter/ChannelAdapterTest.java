/*
 * Robolectric tests of ChannelAdapter and GroupAdapter built from map fixtures. In channels(),
 * slot 0 is the group list and the remaining entries are channel rows. nowNext() holds titles and
 * epoch-second times keyed by channel number, all relative to now, so the assertions do not depend
 * on the clock. Rows are rendered through getView with a throwaway FrameLayout parent and checked
 * by view id. The search test runs the asynchronous filter and pumps the main looper until the
 * filter reports.
 */
package adapter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import app.mivevik.R;

/** Rows of the channel list and of the group list, and the channel search filter. */
@RunWith(RobolectricTestRunner.class)
public class ChannelAdapterTest {
    /**
     * Seconds rather than milliseconds, to match the epoch-second start times in nowNext.
     */
    private final long now = System.currentTimeMillis() / 1000L;

    /**
     * Each key matches one field of a channel row: pos, chNr, chName, gr, chArc and chUrl.
     */
    private static Map<String, String> row(String pos, String nr, String name, String group, String arc, String url) {
        Map<String, String> m = new HashMap<>();
        m.put("pos", pos);
        m.put("chNr", nr);
        m.put("chName", name);
        m.put("gr", group);
        m.put("chArc", arc);
        m.put("chUrl", url);
        return m;
    }

    private static Map<String, String> group(String name, String pos) {
        Map<String, String> m = new HashMap<>();
        m.put("name", name);
        m.put("pos", pos);
        return m;
    }

    /** Slot 0 the groups (Info 1-2, Movies 3); rows: News (7 days), Sport (0 days, archive by rule), Film (0 days, no URL). */
    private List<Object> channels() {
        List<Object> list = new ArrayList<>();
        list.add(new ArrayList<>(Arrays.asList(group("Info", "0"), group("Movies", "2"))));
        list.add(row("1", "101", "News", "Info", "7", "http://h/news"));
        list.add(row("2", "102", "Sport", "Info", "", "http://h/sport/match"));
        list.add(row("3", "103", "Film", "Movies", "0", null));
        return list;
    }

    /**
     * News started 30 minutes ago and its next show starts in 30 minutes. Sport has a title but no
     * times. Film started 10 minutes ago and its next show starts in 50.
     */
    private Map<String, Object> nowNext() {
        Map<String, Object> epg = new HashMap<>();
        epg.put("epg1", new HashMap<>(Map.of("101", "World Report", "102", "Match", "103", "Late Movie")));
        epg.put("start1", new HashMap<>(Map.of("101", now - 1800, "103", now - 600)));
        epg.put("start2", new HashMap<>(Map.of("101", now + 1800, "103", now + 3000)));
        return epg;
    }

    private static View view(Activity activity, ChannelAdapter adapter, int position) {
        return adapter.getView(position, null, new FrameLayout(activity));
    }

    private static boolean shown(View row, int id) {
        return row.findViewById(id).getVisibility() == View.VISIBLE;
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    @Test
    public void rowsShowNumberNameNowTitleAndMarks() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        List<Object> rules = Collections.singletonList(Map.of("check", List.of("match"), "channels", List.of("102")));
        Map<String, Object> reminders = new HashMap<>(Map.of("3", new ArrayList<>(List.of(now + 60))));
        List<Object> favourites = new ArrayList<>(Collections.singletonList(row("4", "101", "News", "Favourites", "7", "http://h/news")));
        // Group index 0 lists all three channel rows. The favourite copies News's chUrl and chNr,
        // and the reminder list sits under Film's pos "3".
        ChannelAdapter all = new ChannelAdapter(activity, channels(), (List) channels().get(0), "", "", nowNext(), 0, rules, favourites, reminders);

        assertEquals(3, all.getCount());
        View news = view(activity, all, 0);
        assertEquals("1", text(news, R.id.channelNumberTextView));
        assertEquals("News", text(news, R.id.channelNameTextView));
        assertEquals("World Report", text(news, R.id.lines));
        // 1800 seconds remain, shown as "+30" minutes; 1800 of the 3600-second slot have passed,
        // so the progress is 50.
        assertEquals("+30", text(news, R.id.timeLeft));
        assertEquals(50, ((android.widget.ProgressBar) news.findViewById(R.id.progressBar)).getProgress());
        // The initials are the first two letters of "News".
        assertEquals("Ne", text(news, R.id.channelInitials));
        // heart: same chUrl and chNr as a favourite; archive: days other than "0", or a rule
        assertTrue(shown(news, R.id.AI));
        assertTrue(shown(news, R.id.hiResIcon));
        View sport = view(activity, all, 1);
        // Sport shares no chUrl and chNr with a favourite, so it has no heart. Its archive days
        // are empty, so its archive mark comes from the rule that lists channel 102.
        assertFalse(shown(sport, R.id.AI));
        assertTrue(shown(sport, R.id.hiResIcon));
        // a now title without its start and end times is not shown
        assertEquals("", text(sport, R.id.lines));
        View film = view(activity, all, 2);
        // Film has "0" archive days and no rule names 103, so it has no archive mark.
        assertFalse(shown(film, R.id.hiResIcon));
        // reminder mark: timers stored under the row's pos
        assertTrue(shown(film, R.id.activity_name));
        assertFalse(shown(news, R.id.activity_name));

        // a group lists its own rows, numbered by their pos; a hi-res icon row without a URL shows
        ChannelAdapter movies = new ChannelAdapter(activity, channels(), (List) channels().get(0), "", "\"103\"", nowNext(), 2, rules, favourites, reminders);
        // Group index 2 is Movies, which holds only Film, so the row number is Film's pos, 3.
        assertEquals(1, movies.getCount());
        assertEquals("3", text(view(activity, movies, 0), R.id.channelNumberTextView));
        assertEquals("Late Movie", text(view(activity, movies, 0), R.id.lines));
    }

    @Test
    public void searchMatchesNameOrNowTitleGroupedInListOrder() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        ChannelAdapter adapter = new ChannelAdapter(activity, channels(), (List) channels().get(0), "", "", nowNext(), 0,
                new ArrayList<>(), new ArrayList<>(), new HashMap<>());

        // The match ignores case. Each hit is preceded by its group's header, so "SPORT" gives the
        // Info header, then Sport.
        assertEquals(Arrays.asList("Info", "Sport"), shownAfter(adapter, "SPORT"));
        // "movie" does not occur in "Film" but does in its now title "Late Movie", so the match
        // covers now titles too.
        assertEquals(Arrays.asList("Movies", "Film"), shownAfter(adapter, "movie"));
        // Sport and its title "Match" have no "e", so only News and Film remain, each under its
        // own header.
        assertEquals(Arrays.asList("Info", "News", "Movies", "Film"), shownAfter(adapter, "e"));
        // the header rows: only the first one can be selected
        assertTrue(adapter.isEnabled(0));
        assertTrue(adapter.isEnabled(1));
        assertFalse(adapter.isEnabled(2));
        assertEquals(Collections.emptyList(), shownAfter(adapter, "zzz"));
        // An empty query restores the plain rows with no headers.
        assertEquals(Arrays.asList("News", "Sport", "Film"), shownAfter(adapter, ""));
    }

    /** Group header names and channel names of the filtered list. */
    private static List<String> shownAfter(ChannelAdapter adapter, String query) throws InterruptedException {
        // A one-element array lets the lambda set the flag, which the loop then reads.
        final boolean[] done = {false};
        adapter.getFilter().filter(query, count -> done[0] = true);
        // The filter delivers its results through the main looper, so the loop idles it up to 200
        // times, 10 ms apart (about 2 seconds), before failing.
        for (int i = 0; i < 200 && !done[0]; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue("filter finished", done[0]);
        List<String> out = new ArrayList<>();
        for (int i = 0; i < adapter.getCount(); i++) {
            Map row = adapter.getItem(i);
            // Header rows carry isHeader "true" and their group name in gr; channel rows are named
            // by chName.
            out.add((String) ("true".equals(row.get("isHeader")) ? row.get("gr") : row.get("chName")));
        }
        return out;
    }

    @Test
    public void groupRowsCountTheirChannels() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        List<Object> groups = new ArrayList<>(Arrays.asList(group("Info", "0"), group("Movies", "3"), group("Favourites", "9")));
        // 11 is the total row count that closes the last group's range.
        GroupAdapter adapter = new GroupAdapter(activity, groups, 11);
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < adapter.getCount(); i++) {
            View v = adapter.getView(i, null, new FrameLayout(activity));
            rows.add(text(v, R.id.groupNumberTextView) + " " + text(v, R.id.groupNameTextView) + " " + text(v, R.id.channelCountTextView));
        }
        // Each count runs from a group's pos to the next group's pos, and the last one runs to 11.
        // Positions 0, 3 and 9 give 3, 6 and 2.
        assertEquals(Arrays.asList("1 Info 3 Channels", "2 Movies 6 Channels", "3 Favourites 2 Channels"), rows);
    }
}
