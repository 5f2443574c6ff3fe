/*
 * Drives the channel list end to end through Screen: each test starts Screen with account "1001",
 * sends named keys with screen.key, moves the clock with advance and waitIdle, then reads views by
 * id, the player's current media URI and the values in LocalStorage. LocalStorage and
 * LocalEpgCache are static and so outlive a test, which is why @Before clears every key these
 * tests touch and @After closes the screen and resets the choreographer that one test pauses. The
 * helpers read list contents from adapter items, which are maps keyed by names such as chName, gr
 * and isHeader, and count requests in the log kept by screen.server().
 */
package app.mivevik;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import app.epg.data.LocalEpgCache;
import app.mivevik.net.LocalStorage;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** Issue 6: channel list, groups, search, sort, favourites, parental PIN, channel menu and info panel, through the screen (Screen). */
@RunWith(RobolectricTestRunner.class)
public class ChannelListJobsTest {
    /**
     * Prefix of every live stream URI the tests expect; playing() is compared with LIVE plus a
     * channel's path, such as sport/stream.ts.
     */
    private static final String LIVE = "https://iptv.provider.example/live/";

    private Screen screen;

    @Before
    public void clearStoredState() {
        // These keys hold the saved channel, group, favourites, guide, sort order, PIN state and
        // reminders; without clearing them a test would open on whatever the previous test left,
        // e.g. the channel it last zapped to.
        for (String key : new String[] {"currentChannel", "currentGroup", "favList", "epgData", "chData", "chListUpdate",
                "parentCode", "sortSet", "lrButtonsInMenu", "allTimers"}) {
            LocalStorage.remove(key);
        }
        // Guide data cached by an earlier test could take the place of the network requests that
        // count() looks for.
        LocalEpgCache.clear();
    }

    @After
    public void close() {
        if (screen != null) screen.close();
        // Undoes setPaused(true) from the favourites test, so later tests get frames again.
        ShadowChoreographer.reset();
    }

    /** OK opens the list on the playing channel; rows, marks, wrap, paging, ends, Back, OK and click. */
    @Test
    public void channelListOpensOnThePlayingChannelAndPlaysTheChosenRow() {
        // An hour ahead, in epoch seconds: a reminder that has not yet fired, stored under channel
        // "2" so the Sport row at position 1 shows the reminder mark.
        long soon = System.currentTimeMillis() / 1000 + 3600;
        Map<String, Object> timers = new HashMap<>();
        timers.put("2", new ArrayList<>(List.of(soon)));
        LocalStorage.putMap("allTimers", timers);
        // With a saved channel of "2" the start plays Sport, and the list opens with row 1
        // selected.
        LocalStorage.putString("currentChannel", "2");
        screen = Screen.start("1001");
        assertEquals(LIVE + "sport/stream.ts", playing());

        screen.key("DPAD_CENTER");
        ListView list = list(R.id.channelList);
        assertTrue(list.isShown());
        assertEquals("All channels", text(R.id.title));
        assertEquals(9, list.getCount());
        assertEquals(1, list.getSelectedItemPosition());
        // number, name, now title with minutes left and progress; initials without a logo
        View sport = row(list, 1);
        assertEquals("2", text(sport, R.id.channelNumberTextView));
        assertEquals("Stand-in Sport", text(sport, R.id.channelNameTextView));
        assertFalse(text(sport, R.id.lines).isEmpty());
        assertTrue(text(sport, R.id.timeLeft).matches("\\+\\d+"));
        assertTrue(sport.findViewById(R.id.progressBar).isShown());
        // Row 3 has no logo and shows the initials of its name; row 0 has a logo and its initials
        // are empty; count() confirms that both logo paths were requested.
        assertEquals("St", text(row(list, 3), R.id.channelInitials));
        assertEquals("", text(row(list, 0), R.id.channelInitials));
        assertTrue(count("/icons/hi/small/101.png") > 0 && count("/logo/103.png") > 0);
        // marks: archive (chArc 3, not 0), reminder (allTimers of pos 2), no favourite yet
        assertTrue(sport.findViewById(R.id.hiResIcon).isShown());
        assertFalse(row(list, 2).findViewById(R.id.hiResIcon).isShown());
        assertTrue(sport.findViewById(R.id.activity_name).isShown());
        assertFalse(row(list, 0).findViewById(R.id.activity_name).isShown());
        assertFalse(sport.findViewById(R.id.AI).isShown());

        // Wrapping across 9 rows: two UPs from row 1 go 1 to 0 to 8, and DOWN on row 8 goes back
        // to 0; RIGHT and LEFT jump between the last and first rows, and so do F and W.
        screen.key("DPAD_UP").key("DPAD_UP");
        assertEquals(8, list.getSelectedItemPosition());
        screen.key("DPAD_DOWN");
        assertEquals(0, list.getSelectedItemPosition());
        screen.key("DPAD_RIGHT");
        assertEquals(8, list.getSelectedItemPosition());
        screen.key("DPAD_LEFT");
        assertEquals(0, list.getSelectedItemPosition());
        screen.key("F");
        assertEquals(8, list.getSelectedItemPosition());
        screen.key("W");
        assertEquals(0, list.getSelectedItemPosition());

        // BACK only hides the list: the channel keeps playing, and reopening the list selects the
        // playing row, 1, again.
        screen.key("BACK");
        assertFalse(list.isShown());
        assertEquals(LIVE + "sport/stream.ts", playing());
        screen.key("DPAD_CENTER");
        assertEquals(1, list.getSelectedItemPosition());

        // UP moves from row 1 to row 0, and OK plays News and closes the list.
        screen.key("DPAD_UP").key("DPAD_CENTER");
        assertFalse(list.isShown());
        assertEquals(LIVE + "news/index.m3u8", playing());

        screen.key("DPAD_CENTER");
        // A click plays like OK; waitIdle lets the posted work run before the URI is read.
        list.performItemClick(row(list, 1), 1, 1);
        screen.waitIdle();
        assertEquals(LIVE + "sport/stream.ts", playing());
    }

    /** Groups with their counts; a chosen group fills the list and bounds zapping; LEFT/RIGHT change group when set so. */
    @Test
    public void groupListOpensAGroupAndZappingWrapsInsideIt() {
        screen = Screen.start("1001");
        // After the settings open, nine DOWNs reach the LEFT/RIGHT entry, RIGHT switches it to
        // Group, two BACKs close the settings, OK opens the list and blue opens the groups.
        screen.key("PROG_BLUE");   // settings: LEFT/RIGHT in channel list -> Group
        for (int i = 0; i < 9; i++) screen.key("DPAD_DOWN");
        screen.key("DPAD_RIGHT").key("BACK").key("BACK").key("DPAD_CENTER").key("PROG_BLUE");
        ListView groups = list(R.id.categoryList);
        assertTrue(groups.isShown());
        assertEquals("Groups", text(R.id.channelTitle));
        // groupRows reads the rows on screen, number, name and count joined by spaces.
        assertEquals(List.of("1 Info 3 Channels", "2 Movies 3 Channels", "3 Web 3 Channels"), groupRows(groups));

        screen.key("DPAD_CENTER");
        ListView list = list(R.id.channelList);
        assertEquals("Info", text(R.id.title));
        assertEquals(List.of("Stand-in News", "Stand-in Sport", "Stand-in Music (headers)"), names(list));
        // Choosing a group stores its number, "1" for Info, the first group.
        assertEquals("1", LocalStorage.getString("currentGroup"));

        // With LEFT/RIGHT set to Group, RIGHT moves to the next group; row 0 of Movies shows "4"
        // because the row shows the channel's own number, not its place in the group.
        screen.key("DPAD_RIGHT");
        assertEquals("Movies", text(R.id.title));
        assertEquals(List.of("Stand-in Night (PIN)", "Stand-in ClearKey", "Stand-in Film (WAV)"), names(list));
        assertEquals("4", text(row(list, 0), R.id.channelNumberTextView));
        screen.key("DPAD_LEFT");
        assertEquals("Info", text(R.id.title));

        // Two DOWNs select Music and OK plays it; RIGHT then wraps to News, channel 1, the first
        // in Info, instead of going on to channel 4, and LEFT wraps back to Music.
        screen.key("DPAD_DOWN").key("DPAD_DOWN").key("DPAD_CENTER");
        assertTrue(playing(), playing().startsWith(LIVE + "music/"));
        screen.key("DPAD_RIGHT");
        assertEquals(LIVE + "news/index.m3u8", playing());
        assertEquals("1", LocalStorage.getString("currentChannel"));
        screen.key("DPAD_LEFT");
        assertTrue(playing(), playing().startsWith(LIVE + "music/"));

        // yellow in the group list goes back to all channels
        screen.key("DPAD_CENTER").key("PROG_BLUE").key("PROG_YELLOW");
        assertEquals("All channels", text(R.id.title));
        assertEquals(9, list.getCount());
        // "0" is stored for the all-channels view.
        assertEquals("0", LocalStorage.getString("currentGroup"));
    }

    /** S opens the search, typing filters (grouped, in list order), no match shows the label, DOWN to the list, Esc leaves; LEFT on the first row opens it too. */
    @Test
    public void searchFiltersTheListAndLeaves() {
        screen = Screen.start("1001");
        // S in the open list opens the search and focuses its field, so the letters after it are
        // typed into the field.
        screen.key("DPAD_CENTER").key("S");
        assertEquals("Search", text(R.id.title));
        assertTrue(screen.activity().findViewById(R.id.searchField).isFocused());

        // Filtering runs only after a 400 ms pause in typing, so each letter is followed by
        // advance and waitIdle.
        screen.key("S").advance(400).waitIdle();
        ListView list = list(R.id.channelList);
        // With grouped results, item 0 is a header map carrying its group's name in "gr"; names()
        // skips such rows.
        assertEquals("Info", list.getAdapter().getItem(0) instanceof Map ? ((Map) list.getAdapter().getItem(0)).get("gr") : null);
        // "SP" leaves only Sport.
        screen.key("P").advance(400).waitIdle();
        assertEquals(Collections.singletonList("Stand-in Sport"), names(list));
        // DOWN moves the focus into the results; BACK from there returns to the field and does not
        // leave the search.
        screen.key("DPAD_DOWN");
        assertTrue(list.isFocused());
        screen.key("BACK");
        assertTrue(screen.activity().findViewById(R.id.searchField).isFocused());

        // "SPX" matches nothing: the list hides and the "No match" label takes its place.
        screen.key("X").advance(400).waitIdle();
        assertFalse(list.isShown());
        assertTrue(screen.activity().findViewById(R.id.channelNumberText).isShown());
        assertEquals("No match", text(R.id.channelNumberText));

        // ESCAPE leaves the search and brings back all nine channels.
        screen.key("ESCAPE");
        assertEquals("All channels", text(R.id.title));
        assertEquals(9, list.getCount());
        assertFalse(screen.activity().findViewById(R.id.searchField).isShown());

        // W selects row 0; the LEFT presses on that first row open the search again.
        screen.key("W").key("DPAD_LEFT").advance(2500).key("DPAD_LEFT");
        assertEquals("Search", text(R.id.title));
        screen.key("BACK");
        assertEquals("All channels", text(R.id.title));
    }

    /** Yellow steps name, number, list order, each with its label in the header. */
    @Test
    public void yellowStepsTheSortOrder() {
        screen = Screen.start("1001");
        screen.key("DPAD_CENTER").key("PROG_YELLOW");
        ListView list = list(R.id.channelList);
        assertEquals("All channels · by name", text(R.id.title));
        List<String> byName = new ArrayList<>(names(list));
        // The rows must already be in natural String order, so a sorted copy has to equal them.
        List<String> sorted = new ArrayList<>(byName);
        Collections.sort(sorted);
        assertEquals(sorted, byName);
        assertEquals("1", LocalStorage.getString("sortSet"));

        // The second step sorts by number, putting News, channel 1, first; the third returns to
        // list order, where ClearKey is fifth (index 4), after News, Sport, Music and Night.
        screen.key("PROG_YELLOW");
        assertEquals("All channels · by number", text(R.id.title));
        assertEquals("Stand-in News", names(list).get(0));
        screen.key("PROG_YELLOW");
        assertEquals("All channels", text(R.id.title));
        assertEquals("Stand-in ClearKey", names(list).get(4));
    }

    /** Red adds/removes the heart and the Favourites group; favList survives a restart; in Favourites red edits: move with OK, remove. */
    @Test
    public void favouritesAreAddedEditedAndKept() {
        screen = Screen.start("1001");
        // With no saved channel the list opens on row 0; DOWN selects Sport and red marks it with
        // the heart.
        screen.key("DPAD_CENTER").key("DPAD_DOWN").key("PROG_RED");
        ListView list = list(R.id.channelList);
        assertTrue(row(list, 1).findViewById(R.id.AI).isShown());
        screen.key("PROG_BLUE");
        // Favourites is listed after the three groups, as the fourth row, counting 1.
        assertEquals("4 Favourites 1 Channels", groupRows(list(R.id.categoryList)).get(3));
        // Red on the same channel again removes the heart, and with favList empty the Favourites
        // group disappears, leaving 3 groups.
        screen.key("BACK").key("DPAD_UP").key("PROG_RED");
        assertFalse(row(list, 1).findViewById(R.id.AI).isShown());
        screen.key("PROG_BLUE");
        assertEquals(3, list(R.id.categoryList).getCount());
        // This key run ends with two channels in favList, which is stored in LocalStorage.
        screen.key("BACK").key("W").key("PROG_RED").key("PROG_RED");
        assertEquals(2, LocalStorage.getList("favList").size());

        // favList is not among the keys cleared here, so the new Screen reads the two favourites
        // back.
        screen.close();
        screen = Screen.start("1001");
        // F jumps to the last group row, Favourites.
        screen.key("DPAD_CENTER").key("PROG_BLUE").key("F");
        assertEquals("4 Favourites 2 Channels", groupRows(list(R.id.categoryList)).get(3));
        screen.key("DPAD_CENTER");
        list = list(R.id.channelList);
        assertEquals("Favourites", text(R.id.title));
        // In Favourites the red label reads Edit instead of an add or remove label.
        assertEquals("Edit", text(R.id.favouriteLabel));
        assertEquals(List.of("Stand-in News", "Stand-in Sport"), names(list));
        // zapping stays inside the group
        screen.key("DPAD_CENTER").key("DPAD_RIGHT");
        assertEquals(LIVE + "sport/stream.ts", playing());

        // the moved row's name pulses without end: frames only as the clock moves
        ShadowChoreographer.setPaused(true);
        // OK reopens the list on the playing Sport (row 1); red enters edit mode, which changes
        // the label to Remove and shows the marker view on the rows.
        screen.key("DPAD_CENTER").key("PROG_RED");
        assertEquals("Remove", text(R.id.favouriteLabel));
        assertTrue(row(list, 0).findViewById(R.id.dummyRightView).isShown());
        assertEquals(1, list.getSelectedItemPosition());
        // OK picks up the selected row and UP moves it above News; only the adapter changes, and
        // favList is written when edit mode is left.
        screen.key("DPAD_CENTER").key("DPAD_UP");
        assertEquals(List.of("Stand-in Sport", "Stand-in News"), names(list));
        // dropped; leaving edit mode stores the order
        screen.advance(500).key("DPAD_CENTER").key("BACK");
        assertEquals("Edit", text(R.id.favouriteLabel));
        assertEquals(List.of("Stand-in Sport", "Stand-in News"), favList());
        // In edit mode red twice removes the selected row; the store again waits for the BACK that
        // leaves edit mode.
        screen.key("PROG_RED").key("PROG_RED");
        assertEquals(List.of("Stand-in News"), names(list));
        screen.key("BACK");
        assertEquals(List.of("Stand-in News"), favList());
    }

    /** A "par" channel asks for the PIN by number, from the guide and from the list; the right code plays and unlocks until destroy. */
    @Test
    public void parentalPinGuardsTheLockedChannel() {
        screen = Screen.start("1001");
        // a past programme of its guide, opened from the list
        screen.key("DPAD_CENTER").key("DPAD_DOWN").key("DPAD_DOWN").key("DPAD_DOWN").key("PROG_GREEN").key("DPAD_UP").key("DPAD_CENTER");
        assertTrue(pinShown());
        // The first BACK closes only the PIN panel; two more close the guide and the list.
        screen.key("BACK");
        assertFalse(pinShown());
        screen.key("BACK").key("BACK");
        assertFalse(list(R.id.channelList).isShown());

        // Typing "4" tunes by number after a 3000 ms pause; for the locked channel it shows the
        // PIN panel while News keeps playing.
        screen.key("4").advance(3000).waitIdle();
        assertTrue(pinShown());
        assertEquals(LIVE + "news/index.m3u8", playing());
        // cancelled after a channel played, the PIN panel leaves it playing (else channel 1 in the list)
        screen.key("BACK");
        assertFalse(pinShown());
        assertFalse(list(R.id.channelList).isShown());
        assertEquals(LIVE + "news/index.m3u8", playing());

        screen.key("DPAD_CENTER");
        while (list(R.id.channelList).getSelectedItemPosition() != 3) screen.key("DPAD_DOWN");
        screen.key("DPAD_CENTER");
        assertTrue(pinShown());
        // A wrong code keeps the panel open and clears the field for another try.
        screen.key("1").key("1").key("1").key("1");
        assertTrue(pinShown());
        assertEquals("", text(R.id.filterField));
        // The right code plays the channel and stores "on" under parentCode; zapping away and back
        // then plays it without asking again.
        screen.key("1").key("2").key("3").key("4");
        assertFalse(pinShown());
        assertFalse(list(R.id.channelList).isShown());
        assertEquals(LIVE + "night/index.m3u8", playing());
        assertEquals("on", LocalStorage.getString("parentCode"));
        screen.key("CHANNEL_UP").key("CHANNEL_DOWN");
        assertFalse(pinShown());
        assertEquals(LIVE + "night/index.m3u8", playing());

        screen.close();
        screen = null;
        // Closing the screen removes parentCode, so the unlock lasts only until the activity is
        // destroyed.
        assertFalse(LocalStorage.hasKey("parentCode"));
    }

    /** Three wrong PINs lock: the panel closes and the channel answers "Channel locked!". */
    @Test
    public void threeWrongPinsLockTheChannel() {
        screen = Screen.start("1001");
        screen.key("DPAD_CENTER").key("DPAD_DOWN").key("DPAD_DOWN").key("DPAD_DOWN").key("DPAD_CENTER");
        // Three wrong codes of four digits each; after the third the panel closes.
        for (String pin : new String[] {"1111", "2222", "3333"}) {
            for (char c : pin.toCharArray()) screen.key(String.valueOf(c));
        }
        assertFalse(pinShown());
        // Whether the list is still open after the panel closes is not asserted; it is reopened if
        // it is hidden.
        if (!list(R.id.channelList).isShown()) screen.key("DPAD_CENTER");
        while (list(R.id.channelList).getSelectedItemPosition() != 3) screen.key("DPAD_DOWN");
        screen.key("DPAD_CENTER");
        assertFalse(pinShown());
        assertEquals("Channel locked!", ShadowToast.getTextOfLatestToast());
        assertEquals(LIVE + "news/index.m3u8", playing());

        // zapping onto it (from Music) is refused too; OK again after the list's long-press timeout
        screen.key("DPAD_UP").advance(500).key("DPAD_CENTER");
        assertTrue(playing(), playing().startsWith(LIVE + "music/"));
        // Clears the earlier toast, so the next assertion can only pass on a toast raised by the
        // zap.
        ShadowToast.reset();
        screen.key("DPAD_RIGHT");
        assertFalse(pinShown());
        assertEquals("Channel locked!", ShadowToast.getTextOfLatestToast());
    }

    /** Long OK on a row opens its menu; its first entry adds the channel to the favourites. */
    @Test
    public void longOkOpensTheChannelMenu() {
        screen = Screen.start("1001");
        // The ":long" suffix asks Screen.key for a long press of OK on the Sport row.
        screen.key("DPAD_CENTER").key("DPAD_DOWN").key("DPAD_CENTER:long");
        AlertDialog menu = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertNotNull(menu);
        assertTrue(menu.isShowing());
        ListView items = menu.getListView();
        assertEquals("Add to favourites", items.getAdapter().getItem(0));
        assertEquals("External player", items.getAdapter().getItem(1));
        assertEquals("Programme guide", items.getAdapter().getItem(2));
        // OK chooses the first entry, which adds the row's channel, Sport, as favList's first
        // entry.
        screen.key("DPAD_CENTER");
        assertFalse(menu.isShowing());
        assertEquals("Stand-in Sport", ((Map) LocalStorage.getList("favList").get(0)).get("chName"));
    }

    /** INFO on a row shows its now and next: titles, times, minutes, description and progress. */
    @Test
    public void infoShowsNowAndNextOfTheRow() {
        screen = Screen.start("1001");
        screen.key("DPAD_CENTER").key("DPAD_DOWN");
        // The row's current title is read before INFO so the panel can be compared with it.
        String now = text(row(list(R.id.channelList), 1), R.id.lines);
        screen.key("INFO");
        assertTrue(count("/epg/single?channel=102") > 0);
        assertEquals(now, text(R.id.bitrateLabel));
        // Format "HH:mm - HH:mm / total min / +left".
        assertTrue(text(R.id.epgText), text(R.id.epgText).matches("\\d\\d:\\d\\d - \\d\\d:\\d\\d / \\d+ min / \\+\\d+"));
        assertFalse(text(R.id.channelNameText).isEmpty());
        assertTrue(text(R.id.durationText2), text(R.id.durationText2).matches("\\d\\d:\\d\\d - \\d\\d:\\d\\d / \\d+ min"));
        assertTrue(text(R.id.inputHint), text(R.id.inputHint).startsWith(now + " on Stand-in Sport."));
        // progress: the share of the programme's minutes gone (0 in its first minute)
        String[] minutes = text(R.id.epgText).replaceAll(".* / (\\d+) min / \\+(\\d+)", "$1 $2").split(" ");
        // E.g. total 60 and left 45 give round(15 / 60 * 100) = 25; in the first minute left
        // equals total and the progress is 0.
        int total = Integer.parseInt(minutes[0]), left = Integer.parseInt(minutes[1]);
        assertEquals(Math.round((float) (total - left) / total * 100), ((android.widget.ProgressBar) screen.activity().findViewById(R.id.helpProgress)).getProgress());
        // BACK hides the info panel and gives the focus back to the list.
        screen.key("BACK");
        assertFalse(screen.activity().findViewById(R.id.bitrateLabel).isShown());
        assertTrue(list(R.id.channelList).isFocused());
    }

    private String playing() {
        // The URI of the player's current item; this throws if nothing has been loaded.
        return screen.player().getCurrentMediaItem().localConfiguration.uri.toString();
    }

    private boolean pinShown() {
        // The PIN panel counts as shown when its filterField is visible.
        return screen.activity().findViewById(R.id.filterField).isShown();
    }

    private ListView list(int id) {
        return screen.activity().findViewById(id);
    }

    private String text(int id) {
        return ((TextView) screen.activity().findViewById(id)).getText().toString();
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    private static View row(ListView list, int position) {
        // getChildAt indexes only the views laid out on screen, so the first visible position is
        // subtracted; a row scrolled off screen gives null.
        return list.getChildAt(position - list.getFirstVisiblePosition());
    }

    private static List<String> names(ListView list) {
        List<String> out = new ArrayList<>();
        for (int i = 0; i < list.getCount(); i++) {
            Map row = (Map) list.getAdapter().getItem(i);
            // Null items and header rows (isHeader "true") are skipped, so the result holds
            // channel names only.
            if (row != null && !"true".equals(row.get("isHeader"))) out.add((String) row.get("chName"));
        }
        return out;
    }

    private static List<String> favList() {
        List<String> out = new ArrayList<>();
        for (Object row : LocalStorage.getList("favList")) out.add((String) ((Map) row).get("chName"));
        return out;
    }

    private static List<String> groupRows(ListView groups) {
        List<String> out = new ArrayList<>();
        // Only child views, the group rows on screen, are read, not every adapter item.
        for (int i = 0; i < groups.getChildCount(); i++) {
            View r = groups.getChildAt(i);
            out.add(text(r, R.id.groupNumberTextView) + " " + text(r, R.id.groupNameTextView) + " " + text(r, R.id.channelCountTextView));
        }
        return out;
    }

    private int count(String pathPrefix) {
        int n = 0;
        for (Object h : screen.server().requests()) {
            // Counts every request the server has logged since it started; the path includes the
            // query, so a prefix can match a query string.
            if (((stubs.provider.ProviderStandIn.Hit) h).path.startsWith(pathPrefix)) n++;
        }
        return n;
    }
}
