/*
 * Tests the guide and the archive through Screen started with "1001": the info bar, the guide
 * list, day paging, reminders, archive playback with seeking, and the hand-off to external
 * players. Expected texts come from the JSON the server returns (read directly through standIn) or
 * from a guide file written before start, and times are formatted with hhmm in the JVM's default
 * zone. Playback is checked through the player's URI, where archive items carry utc and lutc query
 * values, and external starts through screen.startedActivities(). count() only looks at requests
 * from the latest "/data?" onwards, and @After clears the static guide cache and the saved channel
 * so the next start begins fresh.
 */
package app.mivevik;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import app.epg.data.LocalEpgCache;
import app.mivevik.net.LocalStorage;
import stubs.provider.ProviderStandIn;

/**
 * Issue 7 on the screen, against the provider stand-in (account 1001, channel 1 "Stand-in News",
 * 7 archive days): info bar now/next, EPG screen, reminders, archive in the app, external player.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class EpgArchiveJobsTest {

    /**
     * The live URI of channel 1; archive playback appends ?utc=<programme start>&lutc=<digits>.
     */
    private static final String NEWS = "https://iptv.provider.example/live/news/index.m3u8";

    private Screen screen;

    @After
    public void close() {
        if (screen != null) screen.close();
        // static state the next start would take over
        LocalEpgCache.clear();
        // Removed so the next start does not open on a channel a test zapped to.
        LocalStorage.remove("currentChannel");
    }

    @Test
    public void infoBarShowsNowAndNextFromTheSingleRequest() throws Exception {
        screen = Screen.start("1001");
        screen.key("INFO");
        // INFO asks for the now and next of channel 101 exactly once.
        assertEquals(1, count("/epg/single?channel=101"));
        // The same answer, fetched directly, gives the expected titles and times.
        JSONObject single = standIn("epg.host.example/epg/single?channel=101");
        long start1 = single.getLong("start1"), start2 = single.getLong("start2"), stop2 = single.getLong("stop2");
        assertEquals(single.getString("epg1"), text(R.id.playerLabel));
        assertEquals(hhmm(start1) + " - " + hhmm(start2), text(R.id.elapsedView));
        // Minutes to the next start, rounded up: 90.5 s ahead gives ceil(1.51) = 2, shown as "+2";
        // one more is accepted because the app may have computed this a moment earlier.
        long left = (long) Math.ceil((start2 - System.currentTimeMillis() / 1000.0) / 60);
        assertTrue(text(R.id.authorLabel), Arrays.asList("+" + left, "+" + (left + 1)).contains(text(R.id.authorLabel)));
        assertTrue(screen.activity().findViewById(R.id.progressBar).isShown());
        assertEquals(single.getString("epg2"), text(R.id.clockValue));
        assertEquals(hhmm(start2) + " - " + hhmm(stop2), text(R.id.detailLabelOne));
        // The next programme's length in whole minutes, e.g. 3600 s gives "+60".
        assertEquals("+" + (stop2 - start2) / 60, text(R.id.clockLabel));

        screen.key("BUTTON_Y");
        assertTrue(screen.activity().findViewById(R.id.descriptionView).isShown());
        // BUTTON_Y shows the description, with each <br /> turned into a line break.
        assertEquals(single.getString("description").replace("<br />", "\n"), text(R.id.descriptionView));
    }

    @Test
    public void infoBarAndGuideFromTheLocalGuide() throws Exception {
        long now = System.currentTimeMillis() / 1000;
        String title = "Local now, a programme with a title far too long for one row of the guide, so that it scrolls";
        // The first entry started 20 minutes ago and ends in 30; the second runs 60 minutes after
        // it and has no channel field.
        String guide = "[{\"channel\":\"101\",\"start\":\"" + (now - 1200) + "\",\"stop\":\"" + (now + 1800)
                + "\",\"title\":\"" + title + "\",\"description\":\"From the<br />local guide\"},"
                + "{\"start\":\"" + (now + 1800) + "\",\"stop\":\"" + (now + 5400) + "\",\"title\":\"Local next\"}]";
        Context context = RuntimeEnvironment.getApplication();
        // The file is written before the start, so the app finds a local guide when it starts.
        try (OutputStream out = context.openFileOutput("epgData", Context.MODE_PRIVATE)) {
            out.write(guide.getBytes(StandardCharsets.UTF_8));
        }
        screen = Screen.start("1001");
        screen.key("INFO");
        assertEquals(title, text(R.id.playerLabel));
        assertEquals(hhmm(now - 1200) + " - " + hhmm(now + 1800), text(R.id.elapsedView));
        assertEquals("Local next", text(R.id.clockValue));
        // (now + 5400 − (now + 1800)) / 60 = 60 minutes.
        assertEquals("+60", text(R.id.clockLabel));
        assertEquals("From the\nlocal guide", text(R.id.descriptionView));

        screen.key("BACK").key("GUIDE");
        ListView list = screen.activity().findViewById(R.id.epgList);
        assertEquals(2, list.getCount());
        assertEquals(title, ((Map) list.getSelectedItem()).get("epg"));
        // Both the bar and the guide were filled from the file, without any network request for
        // the guide.
        assertEquals(0, count("/epg/single") + count("/epg/schedule"));
        // The long title of the selected row starts its marquee.
        screen.advance(700);
        TextView name = list.getSelectedView().findViewById(R.id.name);
        assertEquals(TextUtils.TruncateAt.MARQUEE, name.getEllipsize());
        assertTrue(name.isSelected());
    }

    @Test
    public void guideShowsTheDayOnTheCurrentProgrammeAndTheArchiveDays() throws Exception {
        screen = Screen.start("1001");
        screen.key("GUIDE");
        ListView list = screen.activity().findViewById(R.id.epgList);
        assertTrue(list.isShown());
        assertEquals("Stand-in News EPG", text(R.id.infoText));
        long now = System.currentTimeMillis() / 1000;
        Map row = (Map) list.getSelectedItem();
        // The selected row is the programme running now: start ≤ now < stop.
        assertTrue(row.toString(), start(row) <= now && now < Long.parseLong((String) row.get("stop")));
        assertEquals(screen.activity().getString(R.string.epg_hint_set_reminder), text(R.id.guideText));
        // LEFT pages back a screen of rows (9).
        int at = list.getSelectedItemPosition();
        screen.key("DPAD_LEFT");
        assertEquals(at - 9, list.getSelectedItemPosition());
        // RIGHT pages forward once a released RIGHT has armed it.
        screen.key("DPAD_RIGHT").key("DPAD_RIGHT");
        assertEquals(at, list.getSelectedItemPosition());

        // Back a day at a time, no further than the 7 archive days; forward again up to today.
        // The day before opens on its own rows: the first is the one running at its 00:00.
        screen.key("PROG_YELLOW");
        // Midnight at the start of yesterday in the local zone, in epoch seconds.
        long day = java.time.LocalDate.now().minusDays(1).atStartOfDay(java.time.ZoneId.systemDefault()).toEpochSecond();
        Map first = (Map) list.getAdapter().getItem(0);
        assertTrue(first + " " + day, start(first) <= day && day < Long.parseLong((String) first.get("stop")));
        // Eight yellow presses in all but only 7 archive requests: the eighth would go past the 7
        // archive days and requests nothing.
        for (int i = 0; i < 7; i++) screen.key("PROG_YELLOW");
        assertEquals(7, count("/epg/archive?channel=101"));
        // descLabel is shown only while an archive day is on screen.
        assertTrue(screen.activity().findViewById(R.id.descLabel).isShown());
        // 7 × 86400 = 604800 s back: the first row lies on the oldest archive day.
        assertTrue(start((Map) list.getAdapter().getItem(0)) < now - 7 * 86400);
        int schedules = count("/epg/schedule?channel=101");
        // Forward from day −7: six archive days (7 + 6 requests in total), then one schedule
        // request for today; the eighth press finds today already shown and requests nothing.
        for (int i = 0; i < 8; i++) screen.key("PROG_BLUE");
        assertEquals(schedules + 1, count("/epg/schedule?channel=101"));
        assertEquals(7 + 6, count("/epg/archive?channel=101"));
        assertFalse(screen.activity().findViewById(R.id.descLabel).isShown());

        assertTrue(screen.activity().findViewById(R.id.archiveRow).isShown());
        screen.key("BACK");
        assertFalse(list.isShown());
        // the guide of a channel without archive has no archive row
        screen.key("3").key("DPAD_CENTER").key("GUIDE");
        assertEquals("Stand-in Music (headers) EPG", text(R.id.infoText));
        assertFalse(screen.activity().findViewById(R.id.archiveRow).isShown());
    }

    @Test
    public void remindersAreMarkedAndSwitchTheChannelAtTheStart() throws Exception {
        long now = System.currentTimeMillis() / 1000;
        Map<String, Object> timers = new HashMap<>();
        // Channel 2 is due in 5 s and channel 3 an hour ago; both lists end up empty once the tick
        // has been handled.
        timers.put("2", new ArrayList<>(List.of(now + 5)));
        timers.put("3", new ArrayList<>(List.of(now - 3600)));
        LocalStorage.putMap("allTimers", timers);
        screen = Screen.start("1001");

        // DOWN selects the programme after the current one; red sets a reminder at its start,
        // stored under "1" as a one-item list.
        screen.key("GUIDE").key("DPAD_DOWN");
        ListView list = screen.activity().findViewById(R.id.epgList);
        long next = start((Map) list.getSelectedItem());
        screen.key("PROG_RED").key("DPAD_UP");
        assertEquals("[" + next + "]", String.valueOf(LocalStorage.getMap("allTimers").get("1")));
        assertEquals(View.VISIBLE, list.getSelectedView().findViewById(R.id.imgIndicatorLayout).getVisibility());
        assertEquals(screen.activity().getString(R.string.epg_hint_remove_reminder), text(R.id.guideText));
        screen.key("BACK");

        while (System.currentTimeMillis() / 1000 < now + 5) Thread.sleep(100);
        screen.activity().sendBroadcast(new Intent(Intent.ACTION_TIME_TICK));
        screen.waitIdle();
        assertTrue(playing(), playing().contains("/live/sport/"));
        Map stored = LocalStorage.getMap("allTimers");
        assertEquals("[]", String.valueOf(stored.get("2")));
        assertEquals("[]", String.valueOf(stored.get("3")));
        // The future reminder of channel 1 is kept.
        assertEquals("[" + next + "]", String.valueOf(stored.get("1")));
    }

    @Test
    public void pastProgrammePlaysFromTheArchiveAndFastForwardReturnsToLive() throws Exception {
        screen = Screen.start("1001");
        // UP selects the programme before the current one; OK plays it from the archive with its
        // start as utc.
        screen.key("GUIDE").key("DPAD_UP");
        Map past = (Map) ((ListView) screen.activity().findViewById(R.id.epgList)).getSelectedItem();
        screen.key("DPAD_CENTER");
        assertTrue(playing(), playing().startsWith(NEWS + "?utc=" + past.get("start") + "&lutc="));
        // Playing it asks for the archive of the day given by the programme's start.
        assertEquals(1, count("/epg/archive?channel=101&day=" + past.get("start")));
        assertEquals(past.get("epg"), text(R.id.clockLabel));
        assertEquals(hhmm(start(past)) + " - " + hhmm(Long.parseLong((String) past.get("stop"))), text(R.id.detailLabelOne));
        screen.key("DPAD_DOWN");   // the guide during the archive: on the programme playing
        assertEquals(past.get("start"), ((Map) ((ListView) screen.activity().findViewById(R.id.epgList)).getSelectedItem()).get("start"));
        screen.key("BACK");
        // The first RIGHT seeks; 500 ms lets its offset text clear before the next step.
        screen.key("DPAD_RIGHT").advance(500).waitIdle();
        screen.key("DPAD_RIGHT");   // a new step shows its own offset, not the sum of the earlier ones
        assertEquals("+00:10", text(R.id.messageText));
        screen.advance(500).waitIdle();

        // A held fast-forward (repeats every 300 ms) takes longer steps: 60 s, then more for each
        // second it stays down: more than 5 x 60 s.
        String offset = hold(KeyEvent.KEYCODE_MEDIA_FAST_FORWARD, 5);
        // At least 5 × 60 s forward, and more than exactly 5 minutes, because the step grows while
        // the key is held.
        assertTrue(offset, offset.matches("\\+05:\\d\\d") && !offset.equals("+05:00"));
        screen.advance(1500).waitIdle();
        // After the jumps, the archive plays at least 300 s into the programme.
        assertTrue(archiveSecond() + " s", archiveSecond() >= start(past) + 300);

        // The clock moves 12 s further before LEFT steps back.
        screen.advance(12000).waitIdle();
        long before = archiveSecond();
        screen.key("DPAD_LEFT").advance(1000).waitIdle();
        assertTrue(before + " -> " + archiveSecond(), archiveSecond() < before);
        // A held RIGHT steps 10 s per repeat; the elapsed clock of the programme follows.
        before = archiveSecond();
        long elapsed = seconds(text(R.id.durationLabel));
        // 6 repeats at 10 s make 60 s; the checks ask for at least 50 s.
        hold(KeyEvent.KEYCODE_DPAD_RIGHT, 6);
        screen.advance(1000).waitIdle();
        assertTrue(before + " -> " + archiveSecond(), archiveSecond() >= before + 50);
        assertTrue(elapsed + " -> " + text(R.id.durationLabel), seconds(text(R.id.durationLabel)) >= elapsed + 50);
        // A held rewind, as fast-forward: more than 5 x 60 s back.
        offset = hold(KeyEvent.KEYCODE_MEDIA_REWIND, 5);
        assertTrue(offset, offset.matches("-05:\\d\\d") && !offset.equals("-05:00"));

        screen.key("MEDIA_PAUSE");
        // Pause and play switch playWhenReady.
        assertFalse(screen.player().getPlayWhenReady());
        screen.key("MEDIA_PLAY");
        assertTrue(screen.player().getPlayWhenReady());

        // Live again; rewind shifts it a minute back, fast-forward past the present returns to live.
        screen.key("MEDIA_STOP");
        // STOP returns to the plain live URI.
        assertEquals(NEWS, playing());
        screen.key("MEDIA_REWIND");
        assertTrue(playing(), playing().startsWith(NEWS + "?utc="));
        screen.key("MEDIA_FAST_FORWARD").advance(1500).waitIdle();
        assertEquals(NEWS, playing());
    }

    @Test
    public void externalPlayerGetsTheChannelOrTheArchive() throws Exception {
        screen = Screen.start("1001");
        screen.key("P:long");
        assertEquals("android.intent.action.VIEW " + NEWS + " type=video/* title=Stand-in News", lastStarted());

        screen.key("GUIDE").key("DPAD_UP");
        Map past = (Map) ((ListView) screen.activity().findViewById(R.id.epgList)).getSelectedItem();
        screen.key("P");
        // Dots and "?" are escaped for the regex; lutc may be any digits.
        assertTrue(lastStarted(), lastStarted().matches("android\\.intent\\.action\\.VIEW "
                + (NEWS + "?utc=" + past.get("start")).replace(".", "\\.").replace("?", "\\?")
                + "&lutc=\\d+ type=video/\\* title=Stand-in News"));
    }

    @Test
    public void fromTheListTheRowsGuideAndExternalPlayer() throws Exception {
        screen = Screen.start("1001");
        screen.key("DPAD_CENTER").key("DPAD_DOWN").key("GUIDE");
        assertEquals("Stand-in Sport EPG", text(R.id.infoText));
        // The guide opened from the list asks for the schedule of the selected row, 102, not of
        // the playing channel.
        assertEquals(1, count("/epg/schedule?channel=102"));
        screen.key("BACK");
        String shown = screen.dump();
        // dump() is the shown view tree; after BACK neither the day arrow nor guideText is left on
        // it.
        assertFalse(shown, shown.contains("day ►") || shown.contains("guideText"));
        ListView channels = screen.activity().findViewById(R.id.channelList);
        assertTrue(channels.isShown());
        assertEquals(0, channels.getSelectedItemPosition());
        // Music has no archive days (chArc "0"): no day arrows, and a past programme does not play.
        screen.key("DPAD_DOWN").key("DPAD_DOWN").key("GUIDE").key("DPAD_UP").key("DPAD_CENTER");
        assertFalse(screen.dump().contains("day ►"));
        assertEquals(0, count("/live/music/index.m3u8?utc="));
        screen.key("BACK");

        // A video file goes out with the playlist of its group's videos; a YouTube link to YouTube.
        for (int i = 0; i < 5; i++) screen.key("DPAD_DOWN");
        screen.key("P");
        String film = "https://iptv.provider.example/vod/film.wav";
        // A video file goes out with the group's videos as video_list and their names as
        // video_list.name; this group has one video.
        assertEquals("android.intent.action.VIEW " + film + " type=video/* title=Stand-in Film (WAV) video_list=["
                + film + "] video_list.name=[Stand-in Film (WAV)]", lastStarted());
        screen.key("DPAD_DOWN").key("P");
        assertEquals("android.intent.action.VIEW https://www.youtube.com/watch?v=aqz-KE-bpKQ VIDEO_ID=aqz-KE-bpKQ", lastStarted());

        // A past programme of Sport's guide from the list plays with Sport's banner.
        for (int i = 0; i < 4; i++) screen.key("DPAD_DOWN");
        screen.key("GUIDE").key("DPAD_UP").key("DPAD_CENTER");
        assertTrue(playing(), playing().startsWith("https://iptv.provider.example/live/sport/stream.ts?utc="));
        assertEquals("Stand-in Sport", text(R.id.channelLabel));
        // The banner shows Sport and the buffer label names Sport's live stream, not News.
        assertEquals("Info - https://iptv.provider.example/live/sport/stream.ts", text(R.id.bufferLabel2));
    }

    /** The row's guide from its info panel and its menu names the row and closes to the list; the time-shift's names the live channel. */
    @Test
    public void guidesNameTheirChannelAndCloseWhereTheyWereOpened() throws Exception {
        screen = Screen.start("1001");
        screen.key("DPAD_CENTER").key("DPAD_DOWN").key("INFO");
        // The request carries the row's name URL-encoded, with "+" for the space.
        assertEquals(1, count("/epg/single?channel=102&ch_name=Stand-in+Sport&"));
        // Green from the info panel opens the row's guide; BACK goes back to the list and gives it
        // the focus.
        screen.key("PROG_GREEN");
        assertEquals("Stand-in Sport EPG", text(R.id.infoText));
        screen.key("BACK");
        assertTrue(screen.activity().findViewById(R.id.channelList).hasFocus());

        // A long OK opens the menu; two DOWNs reach its third entry, the guide, as listed in
        // ChannelListJobsTest.
        screen.key("DPAD_DOWN").key("DPAD_CENTER:long").key("DPAD_DOWN").key("DPAD_DOWN").key("DPAD_CENTER");
        assertEquals("Stand-in Sport EPG", text(R.id.infoText));
        screen.key("BACK");
        assertTrue(screen.activity().findViewById(R.id.channelList).hasFocus());
        assertFalse(screen.activity().findViewById(R.id.descriptionView).isShown());

        // Closing the list and rewinding live starts a time-shift; DOWN then opens a guide named
        // after News.
        screen.key("BACK").key("MEDIA_REWIND").advance(1500).waitIdle();
        screen.key("DPAD_DOWN");
        assertEquals("Stand-in News EPG", text(R.id.infoText));
    }

    /** Holds a key for repeats auto-repeats 300 ms apart; the status text before its release. */
    private String hold(int keyCode, int repeats) {
        // Every event shares one down time and sets its repeat count to the index, so the app sees
        // one held key that auto-repeats; the main looper is idled after each event.
        long down = SystemClock.uptimeMillis();
        for (int repeat = 0; repeat < repeats; repeat++) {
            if (repeat > 0) screen.advance(300);
            screen.activity().dispatchKeyEvent(new KeyEvent(down, SystemClock.uptimeMillis(), KeyEvent.ACTION_DOWN, keyCode, repeat));
            shadowOf(Looper.getMainLooper()).idle();
        }
        // Read before ACTION_UP, as releasing the key may change the status text.
        String status = text(R.id.messageText);
        screen.activity().dispatchKeyEvent(new KeyEvent(down, SystemClock.uptimeMillis(), KeyEvent.ACTION_UP, keyCode, 0));
        return status;
    }

    private static long seconds(String clock) {
        long s = 0;
        // Folds each field as base 60: "01:02:03" gives ((0·60+1)·60+2)·60+3 = 3723 s.
        for (String part : clock.split(":")) s = s * 60 + Long.parseLong(part);
        return s;
    }

    private String lastStarted() {
        List<String> started = screen.startedActivities();
        // An empty string when no activity was started.
        return started.isEmpty() ? "" : started.get(started.size() - 1);
    }

    private String playing() {
        return screen.player().getCurrentMediaItem().localConfiguration.uri.toString();
    }

    /** The second of the recording the archive plays: the URI's utc plus the player's position. */
    private long archiveSecond() {
        String utc = playing().replaceAll(".*[?&]utc=(\\d+).*", "$1");
        // E.g. utc 1000 and a position of 65000 ms give 1065.
        return Long.parseLong(utc) + screen.player().getCurrentPosition() / 1000;
    }

    private static long start(Map row) {
        return Long.parseLong((String) row.get("start"));
    }

    private String text(int id) {
        return ((TextView) screen.activity().findViewById(id)).getText().toString();
    }

    private static String hhmm(long seconds) {
        // Formats in the JVM's default time zone.
        return new SimpleDateFormat("HH:mm").format(new Date(seconds * 1000));
    }

    /** Requests since this test's start (its playlist request). */
    private int count(String pathAndQuery) {
        List<ProviderStandIn.Hit> hits = screen.server().requests();
        int first = 0;
        // The loop keeps the last "/data?" index, so only requests from the latest playlist load
        // on are counted, that one included.
        for (int i = 0; i < hits.size(); i++) if (hits.get(i).path.startsWith("/data?")) first = i;
        int n = 0;
        for (ProviderStandIn.Hit hit : hits.subList(first, hits.size())) if (hit.path.startsWith(pathAndQuery)) n++;
        return n;
    }

    /** The stand-in's answer to a request, as the program gets it. */
    private JSONObject standIn(String hostAndPath) throws Exception {
        // Asks the server on its local port, with the host as the first path segment, and reads
        // the whole body as UTF-8 JSON.
        try (InputStream in = new URL("http://127.0.0.1:" + screen.server().port() + "/" + hostAndPath).openStream()) {
            return new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
        }
    }
}
