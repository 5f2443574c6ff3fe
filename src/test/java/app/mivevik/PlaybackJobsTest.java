/*
 * Drives FullscreenActivity end to end through Screen, which starts it for an account id, sends
 * keys by name, advances time, waits for idle and dumps views and player state as text. Each test
 * asserts on that dump, on the requests recorded by Screen's server, and on the current ExoPlayer
 * and its MediaItem. The @Before step wipes the static LocalStorage keys and LocalEpgCache so
 * tests can run in any order, and @After closes the screen. Private members (lastCheckTime,
 * mediaSession, the inner PlayerEventListener) are reached by reflection, so renaming them breaks
 * these tests.
 */
package app.mivevik;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.media.session.MediaSession;
import android.net.ConnectivityManager;
import android.net.Network;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.widget.TextView;

import androidx.media3.common.C;
import androidx.media3.common.MediaItem;
import androidx.media3.common.PlaybackException;
import androidx.media3.common.Player;
import androidx.media3.exoplayer.ExoPlaybackException;
import androidx.media3.exoplayer.ExoPlayer;
import androidx.media3.exoplayer.trackselection.DefaultTrackSelector;

import app.epg.data.LocalEpgCache;
import app.mivevik.common.App;
import app.mivevik.net.LocalStorage;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetwork;

import java.io.File;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import stubs.provider.ProviderStandIn;

/** Issue 5: start, playlist and live playback, through FullscreenActivity against the provider stand-in (Screen). */
@RunWith(RobolectricTestRunner.class)
public class PlaybackJobsTest {

    /**
     * Set by each test and closed in close(); a test that starts the screen again closes the old
     * one first, so only the last instance is left for close().
     */
    private Screen screen;

    @Before
    public void clearStoredState() {
        // LocalStorage and LocalEpgCache are static: what an earlier test stored stays otherwise
        for (String key : new String[] {"currentChannel", "currentGroup", "favList", "epgData", "chData", "chListUpdate", "parentCode", "tunnelingMode"}) {
            LocalStorage.remove(key);
        }
        LocalEpgCache.clear();
        // Static flag that only the media-button test checks; resetting it keeps a true left by an
        // earlier test from passing that check.
        App.mediaButtonUsed = false;
    }

    @After
    public void close() {
        // Null when a test fails before Screen.start returns.
        if (screen != null) screen.close();
    }

    /** Object-form playlist from the server, groups from row 0, stored favourites as a group, now/next from epg/multi merged with the local guide. */
    @Test
    public void playlistLoadsWithGroupsFavouritesAndNowNext() throws Exception {
        // One stored favourite makes a fourth group, Favourites with 1 channel, which the groups
        // pattern below expects.
        favourites(favourite("Fav News", "https://iptv.provider.example/live/news/index.m3u8", null, null));
        // Guide times are epoch seconds: with now = 1,000,000, Local Now runs 999,400 to 1,000,600
        // and so is current, and Local Next runs 1,000,600 to 1,001,800.
        long now = System.currentTimeMillis() / 1000;
        // The epgData file is written under getFilesDir before the start, so the first load
        // already finds channel 103 in the local guide.
        Files.write(new File(RuntimeEnvironment.getApplication().getFilesDir(), "epgData").toPath(),
                ("[{\"channel\":\"103\",\"start\":\"" + (now - 600) + "\",\"stop\":\"" + (now + 600) + "\",\"title\":\"Local Now\"},"
                        + "{\"channel\":\"103\",\"start\":\"" + (now + 600) + "\",\"stop\":\"" + (now + 1800) + "\",\"title\":\"Local Next\"}]")
                        .getBytes(StandardCharsets.UTF_8));
        screen = Screen.start("1001");

        List<String> sent = requests();
        // last() picks the newest matching request, so a refetch would show here; with no match it
        // returns null and the assertion fails showing both values.
        assertEquals("GET iptv.provider.example /data?cid=1001&keep=1&secret=alpha&arc=0", last(sent, "/data?"));
        // the local guide has 103: it is not asked for
        assertEquals("POST iptv.provider.example /epg/multi {\"epgId\":\"\",\"list\":[\"101\",\"102\",\"104\",\"105\"]}", last(sent, "/epg/multi"));

        // OK opens the channel list; each row dumps as | number | name | now title |, and row 3
        // must carry the title from the local file.
        String list = screen.key("DPAD_CENTER").dump();
        assertTrue(list, list.contains("| 1 | Stand-in News | "));
        assertTrue(list, list.contains("| 3 | Stand-in Music (headers) | Local Now |"));
        // the minute tick regenerates now/next of the local guide
        LocalEpgCache.lastUpdated = 0;
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(Intent.ACTION_TIME_TICK));
        screen.waitIdle();
        // The stamp was zeroed just above, so a positive value shows the time-tick handler rebuilt
        // the local guide.
        assertTrue(LocalEpgCache.lastUpdated > 0);
        // PROG_BLUE on the open list shows the groups; (?s) lets .* cross line breaks, and the
        // pattern fixes both the order of the groups and their channel counts.
        String groups = screen.key("PROG_BLUE").dump();
        assertTrue(groups, groups.matches("(?s).*\\| 1 \\| Info \\| 3 Channels.*\\| 2 \\| Movies \\| 3 Channels.*\\| 3 \\| Web \\| 3 Channels.*\\| 4 \\| Favourites \\| 1 Channels.*"));
        // within the minute the list reopens as it is; a minute later (lastCheckTime one back) now/next is asked again
        screen.key("BACK");
        screen.key("BACK");
        // lastCheckTime holds minutes since the epoch (currentTimeMillis / 60000); setting it to
        // the current minute marks now/next as fresh, so reopening the list must not refetch.
        Field minute = FullscreenActivity.class.getDeclaredField("lastCheckTime");
        minute.setAccessible(true);
        minute.setLong(screen.activity(), System.currentTimeMillis() / 60000);
        // Counts epg/multi requests so far, to compare after the list is reopened within the same
        // minute.
        long multi = requests().stream().filter(r -> r.contains("/epg/multi")).count();
        screen.key("DPAD_CENTER");
        screen.key("BACK");
        assertEquals(multi, requests().stream().filter(r -> r.contains("/epg/multi")).count());
        // One minute back, e.g. 28,000,000 stored against a current 28,000,001, makes the next
        // open of the list request now/next again, adding exactly one epg/multi.
        minute.setLong(screen.activity(), System.currentTimeMillis() / 60000 - 1);
        String again = screen.key("DPAD_CENTER").dump();
        assertEquals(multi + 1, requests().stream().filter(r -> r.contains("/epg/multi")).count());
        assertTrue(again, again.contains("| 3 | Stand-in Music (headers) | Local Now |"));
    }

    /** An object-form list is cached and the next start reads it instead of the server; a cached bare array is fetched again. */
    @Test
    public void cachedPlaylistAndBareArrayPlaylist() {
        // The 1001 list plays its first channel, and bufferLabel2 shows the group name and the
        // stream URL.
        screen = Screen.start("1001");
        assertTrue(screen.dump(), screen.dump().contains("bufferLabel2: \"Info - https://iptv.provider.example/live/news/index.m3u8\""));
        screen.close();
        // mark splits the request log: subList(mark, size) holds only the second start's requests,
        // which must contain no /data? fetch.
        int mark = requests().size();
        screen = Screen.start("1001");
        assertFalse(requests().subList(mark, requests().size()).toString().contains("/data?"));
        assertTrue(screen.dump(), screen.dump().contains("channelLabel: \"Stand-in News\""));
        screen.close();

        // chData is removed so the 1002 start begins without the list that 1001 left stored.
        LocalStorage.remove("chData");
        screen = Screen.start("1002");
        assertTrue(screen.dump(), screen.dump().contains("bufferLabel2: \"Basic - https://iptv.provider.example/live/news/index.m3u8\""));
        screen.close();
        mark = requests().size();
        screen = Screen.start("1002");
        // The bare-array list of 1002 is fetched again on its second start, with the same query as
        // the first.
        assertTrue(requests().subList(mark, requests().size()).contains("GET iptv.provider.example /data?cid=1002&keep=0&secret=beta&arc=0"));
        assertTrue(screen.dump(), screen.dump().contains("bufferLabel2: \"Basic - https://iptv.provider.example/live/news/index.m3u8\""));
    }

    /**
     * No playlist for the account (one entry): NoListActivity opens with its message and the screen
     * finishes; Retry starts the screen again (which, still without a list, hands over again).
     */
    @Test
    public void emptyPlaylistOpensNoListActivity() {
        // Account 9999 gets a single-entry list, which the screen treats as no list and hands over
        // to NoListActivity at once.
        screen = Screen.start("9999");
        FullscreenActivity first = screen.activity();
        assertTrue(first.isFinishing());
        String shown = screen.dump();
        // The dump now shows NoListActivity with the text of R.string.no_list_message and focus on
        // retryButton, so the OK below presses Retry.
        assertTrue(shown, shown.contains("noListMessage: \"" + first.getString(R.string.no_list_message)) && shown.contains("focus: retryButton"));
        screen.key("DPAD_CENTER");
        // Retry starts a new FullscreenActivity, a different instance from first.
        assertNotSame(first, screen.activity());
        String noList = NoListActivity.class.getName() + " nolist=true";
        // startedActivities lists every start in order, with its extras; the second NoList start
        // shows that the restarted screen still had no list.
        assertEquals(List.of(noList, FullscreenActivity.class.getName(), noList), screen.startedActivities());
    }

    /** The stored currentChannel plays first; the info overlay shows its number, name, logo and now/next. */
    @Test
    public void firstPlaybackIsTheStoredChannel() {
        // Stored channel numbers are strings; "3" is the Music channel, whose URL the dump must
        // show.
        LocalStorage.putString("currentChannel", "3");
        screen = Screen.start("1001");
        String d = screen.dump();
        assertTrue(d, d.contains("uri=https://iptv.provider.example/live/music/index.m3u8"));
        // The expected text includes the line breaks, so these three lines must be adjacent and in
        // this order in the dump.
        assertTrue(d, d.contains("channelNumberView: \"3\"\nchannelLabel: \"Stand-in Music (headers)\"\nmessageText: \"Live\"\n"));
        // now: time range, title, minutes left; next: time range, title, duration
        assertTrue(d, d.matches("(?s).*elapsedView: \"\\d\\d:\\d\\d - \\d\\d:\\d\\d\"\nplayerLabel: \"[^\"]+\"\nauthorLabel: \"\\+\\d+\".*"
                + "detailLabelOne: \"\\d\\d:\\d\\d - \\d\\d:\\d\\d\"\nclockValue: \"[^\"]+\"\nclockLabel: \"\\+\\d+\".*"));
        // A non-null drawable shows that the channel logo was loaded into logoImage.
        assertTrue(((android.widget.ImageView) screen.activity().findViewById(R.id.logoImage)).getDrawable() != null);
    }

    /** Live playback: HLS by m3u8, the channel's headers (the stand-in refuses the stream without them), ClearKey from kid:key pairs, DRM by licence URL, status labels. */
    @Test
    public void livePlaybackHeadersDrmAndStatus() {
        // The favourite becomes channel 10, after the nine list channels, and carries a Widevine
        // licence URL.
        favourites(favourite("Fav Licence", "https://iptv.provider.example/live/secure/index.m3u8", "widevine", "https://iptv.provider.example/licence"));
        screen = Screen.start("1001");
        // The first channel's .m3u8 URL gives the HLS MIME type.
        assertEquals("application/x-mpegURL", item().localConfiguration.mimeType);
        // Registered before the zaps, so it records every status text they cause, in order.
        List<String> status = statusTexts();

        // Two CH+ from channel 1 reach channel 3, Music, whose stream reaches READY only with the
        // channel's headers sent.
        screen.key("CHANNEL_UP").key("CHANNEL_UP");
        assertTrue(screen.dump(), screen.dump().contains("player: READY playWhenReady=true")
                && screen.dump().contains("uri=https://iptv.provider.example/live/music/index.m3u8"));
        // a zap shows Connecting... until READY: no stall retry while the new channel starts
        assertTrue(status.toString(), status.contains("Connecting...") && !status.toString().contains("Retrying")
                && status.get(status.size() - 1).equals("Live"));

        // Typed 5 and OK play the ClearKey channel; its keys come with the channel, so no licence
        // URL is set.
        screen.key("5").key("DPAD_CENTER");
        MediaItem.DrmConfiguration drm = item().localConfiguration.drmConfiguration;
        assertEquals(C.CLEARKEY_UUID, drm.scheme);
        assertNull(drm.licenseUri);

        // Typed 1, 0 and OK play the favourite; forceDefaultLicenseUri makes the player use this
        // licence URL even where the stream names another.
        screen.key("1").key("0").key("DPAD_CENTER");
        drm = item().localConfiguration.drmConfiguration;
        assertEquals(C.WIDEVINE_UUID, drm.scheme);
        assertEquals("https://iptv.provider.example/licence", String.valueOf(drm.licenseUri));
        assertTrue(drm.forceDefaultLicenseUri);
    }

    /** A zap starts no stall retry (only a channel that reached READY gets one); a failing stream is retried each time the network comes back, three times, then "Connect failed!". */
    @Test
    public void failingStreamIsRetriedThenConnectFails() {
        // A favourite whose URL the server does not serve, so every attempt to play it fails.
        favourites(favourite("Fav Gone", "https://iptv.provider.example/live/gone/index.m3u8", null, null));
        screen = Screen.start("1001");
        List<String> status = statusTexts();
        // 600 ms after the zap there is still no stall retry, because the failing channel never
        // reached READY.
        screen.key("1").key("0").key("DPAD_CENTER").advance(600).waitIdle();
        assertFalse(status.toString(), status.toString().contains("Retrying"));
        // Each cycle calls onLost then onAvailable; four cycles leave room for the three retries
        // and for the failure that must follow the third.
        for (int i = 0; i < 4; i++) networkBack().advance(300).waitIdle();   // the retry is due 300 ms after it
        assertTrue(status.toString(), status.containsAll(List.of("Retrying 1..", "Retrying 2..", "Retrying 3..")));
        assertTrue(status.toString(), status.indexOf("Retrying 3..") < status.lastIndexOf("Connect failed!"));
    }

    /** A URL that no extractor reads (a parsing error) steps the stream-format fallback: the next play of it gives a format. */
    @Test
    public void parsingErrorStepsTheStreamFormat() {
        // A guide URL that answers with text, which no media extractor reads.
        favourites(favourite("Fav Text", "https://epg.host.example/epg/single?channel=101", null, null));
        screen = Screen.start("1001");
        screen.key("1").key("0").key("DPAD_CENTER");
        assertTrue(screen.dump(), screen.dump().contains("player error: ERROR_CODE_PARSING_CONTAINER_UNSUPPORTED"));
        // The first play sets no MIME type and leaves format detection to the extractors.
        assertNull(item().localConfiguration.mimeType);
        screen.key("1").key("0").key("DPAD_CENTER");   // the same channel again
        // Each failed play of the same URL steps the fallback: no type, then SmoothStreaming, then
        // DASH.
        assertEquals("application/vnd.ms-sstr+xml", item().localConfiguration.mimeType);
        screen.key("1").key("0").key("DPAD_CENTER");
        assertEquals("application/dash+xml", item().localConfiguration.mimeType);
    }

    /** A decoder error (4001-5002) with tunnelling on restarts the stream on a new player without tunnelling (the setting dropped). */
    @Test
    public void decoderErrorRestartsWithoutTunnelling() throws Exception {
        // Tunnelling is stored as "1"; the test reads it back from the first player's
        // DefaultTrackSelector.
        LocalStorage.putString("tunnelingMode", "1");
        screen = Screen.start("1001");
        ExoPlayer before = screen.player();
        assertTrue(((DefaultTrackSelector) before.getTrackSelector()).getParameters().tunnelingEnabled);
        // PlayerEventListener is a non-static inner class, so its constructor takes the enclosing
        // activity; calling onPlayerError directly delivers a decoder-init error without a real
        // failing decoder.
        Constructor<?> listener = Class.forName("app.mivevik.FullscreenActivity$PlayerEventListener").getDeclaredConstructor(FullscreenActivity.class);
        listener.setAccessible(true);
        ((Player.Listener) listener.newInstance(screen.activity())).onPlayerError(
                ExoPlaybackException.createForUnexpected(new IllegalStateException(), PlaybackException.ERROR_CODE_DECODER_INIT_FAILED));
        // The restart is posted, so the test waits for idle before comparing players.
        screen.waitIdle();
        assertNotSame(before, screen.player());
        assertFalse(LocalStorage.hasKey("tunnelingMode"));
        assertFalse(((DefaultTrackSelector) screen.player().getTrackSelector()).getParameters().tunnelingEnabled);
    }

    /** Zapping: CH+/CH-/page keys, left/right, wrap inside the group, the on-screen buttons, typed numbers with OK or pause, 0 and LAST_CHANNEL open the list. */
    @Test
    public void zapping() {
        screen = Screen.start("1001");
        // assertChannel sends the key and checks the expected channel's stream URL; from channel
        // 1, CH+ gives 2 and CH- gives 1 again.
        assertChannel(2, "CHANNEL_UP");
        assertChannel(1, "CHANNEL_DOWN");
        // wraps over all channels (group 0): 9 is a video file, shown in the video controls
        String video = screen.key("PAGE_DOWN").dump();
        assertTrue(video.contains("clockLabel2: \"Stand-in VK clip\"") && !video.contains("channelLabel:"));
        assertChannel(1, "PAGE_UP");
        assertChannel(2, "DPAD_RIGHT");
        assertChannel(1, "DPAD_LEFT");
        // The on-screen buttons act through posted work, so assertChannel gets "wait", which sends
        // no key and only waits for idle.
        screen.activity().findViewById(R.id.nextButton).performClick();
        assertChannel(2, "wait");
        screen.activity().findViewById(R.id.prevButton).performClick();
        assertChannel(1, "wait");
        // playButton toggles playWhenReady: the first click pauses, the second resumes.
        screen.activity().findViewById(R.id.playButton).performClick();
        assertFalse(screen.waitIdle().player().getPlayWhenReady());
        screen.activity().findViewById(R.id.playButton).performClick();
        assertTrue(screen.waitIdle().player().getPlayWhenReady());

        // A typed digit only shows channelNumber; OK or the pause after it commits the number.
        screen.key("3");
        assertTrue(screen.dump().contains("channelNumber: \"3\""));
        assertChannel(3, "DPAD_CENTER");
        screen.key("2").advance(2000);   // or the pause after the last digit
        assertChannel(2, "wait");

        // group Info (channels 1-3): CH+ wraps from 3 to 1
        screen.key("DPAD_CENTER").key("PROG_BLUE").key("DPAD_CENTER").key("DPAD_DOWN").key("DPAD_DOWN").key("DPAD_CENTER");
        // The chain above opens the list, switches to the groups, picks Info and plays its third
        // row, channel 3; CH+ then wraps inside Info to 1 and CH- back to 3.
        assertChannel(1, "CHANNEL_UP");
        assertChannel(3, "CHANNEL_DOWN");

        // Key 0 opens the channel list of the current group, three rows for Info; after BACK,
        // LAST_CHANNEL opens the same list.
        assertTrue(screen.key("0").dump().contains("list channelList (3 rows"));
        assertTrue(screen.key("BACK").key("LAST_CHANNEL").dump().contains("list channelList (3 rows"));
    }

    /** The network coming back reloads the stream (a new player); a media button reaches the media session. */
    @Test
    public void reconnectReloadsAndMediaButtonsReachTheSession() throws Exception {
        screen = Screen.start("1001");
        ExoPlayer before = screen.player();
        // The network cycle makes the screen build a new player and load the stream again; 400 ms
        // covers the delay before it does.
        networkBack().advance(400).waitIdle();
        assertNotSame(before, screen.player());
        assertEquals(ExoPlayer.STATE_READY, screen.player().getPlaybackState());

        // as the system hands a media button to the active session
        Field f = FullscreenActivity.class.getDeclaredField("mediaSession");
        f.setAccessible(true);
        MediaSession session = (MediaSession) f.get(screen.activity());
        // MediaSession's private field mCbStub holds the callback object the system calls;
        // invoking its onMediaButton by name hands the button intent to the session.
        Field stub = MediaSession.class.getDeclaredField("mCbStub");
        stub.setAccessible(true);
        Object cb = stub.get(session);
        Intent button = new Intent(Intent.ACTION_MEDIA_BUTTON).putExtra(Intent.EXTRA_KEY_EVENT,
                new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MEDIA_PLAY));
        cb.getClass().getMethod("onMediaButton", String.class, int.class, int.class, Intent.class, int.class, android.os.ResultReceiver.class)
                .invoke(cb, "com.android.systemui", 0, 1000, button, 0, null);
        screen.waitIdle();
        // The flag was reset in clearStoredState, so true shows that the button reached the app's
        // handling.
        assertTrue(App.mediaButtonUsed);
    }

    /** Behind the live window is the error that re-prepares the stream; others are not. */
    @Test
    public void behindLiveWindowIsTheRePrepareError() {
        // isPlaybackErrorFatal needs both conditions, a BehindLiveWindowException cause and
        // ERROR_CODE_BEHIND_LIVE_WINDOW; each case below changes one of them and gets false.
        assertTrue(FullscreenActivity.isPlaybackErrorFatal(androidx.media3.exoplayer.ExoPlaybackException.createForSource(
                new androidx.media3.exoplayer.source.BehindLiveWindowException(), androidx.media3.common.PlaybackException.ERROR_CODE_BEHIND_LIVE_WINDOW)));
        assertFalse(FullscreenActivity.isPlaybackErrorFatal(androidx.media3.exoplayer.ExoPlaybackException.createForSource(
                new java.io.IOException(), androidx.media3.common.PlaybackException.ERROR_CODE_BEHIND_LIVE_WINDOW)));
        assertFalse(FullscreenActivity.isPlaybackErrorFatal(androidx.media3.exoplayer.ExoPlaybackException.createForSource(
                new androidx.media3.exoplayer.source.BehindLiveWindowException(), androidx.media3.common.PlaybackException.ERROR_CODE_IO_UNSPECIFIED)));
    }

    // helpers ---------------------------------------------------------------------------------

    /** The network is lost and comes back (NetworkMonitor's callbacks). */
    private Screen networkBack() {
        ConnectivityManager cm = (ConnectivityManager) screen.activity().getSystemService(Context.CONNECTIVITY_SERVICE);
        // One Network with id 1 is used for both the loss and the return.
        Network network = ShadowNetwork.newInstance(1);
        // Every callback sees onLost before any sees onAvailable, as one disconnect followed by
        // one reconnect.
        for (ConnectivityManager.NetworkCallback cb : shadowOf(cm).getNetworkCallbacks()) cb.onLost(network);
        for (ConnectivityManager.NetworkCallback cb : shadowOf(cm).getNetworkCallbacks()) cb.onAvailable(network);
        return screen;
    }

    private void assertChannel(int number, String key) {
        // "wait" sends no key and only waits for idle, for actions started by clicks or timers.
        String d = (key.equals("wait") ? screen.waitIdle() : screen.key(key)).dump();
        // The index is the channel number and slot 0 is unused; the leading space and trailing
        // newline keep a path from matching inside a longer URL.
        String[] streams = {null, "news/index.m3u8", "sport/stream.ts", "music/index.m3u8"};
        assertTrue(key + "\n" + d, d.contains(" uri=https://iptv.provider.example/live/" + streams[number] + "\n"));
    }

    private MediaItem item() {
        // Its localConfiguration carries the MIME type and DRM settings the screen chose for the
        // channel.
        return screen.player().getCurrentMediaItem();
    }

    private List<String> requests() {
        List<String> out = new ArrayList<>();
        for (ProviderStandIn.Hit h : screen.server().requests()) {
            // Each request as "METHOD host path", with the body after a space only when it is
            // non-empty, the form the expected strings use.
            out.add(h.method + " " + h.host + " " + h.path + (h.body.isEmpty() ? "" : " " + h.body));
        }
        return out;
    }

    /**
     * Returns the last request containing part, or null when none does.
     */
    private static String last(List<String> requests, String part) {
        String found = null;
        for (String r : requests) if (r.contains(part)) found = r;
        return found;
    }

    /** The texts the status line (messageText) shows from now on. */
    private List<String> statusTexts() {
        List<String> seen = new ArrayList<>();
        TextView status = screen.activity().findViewById(R.id.messageText);
        // The watcher appends each text after it changes; the returned list keeps filling while
        // the screen runs, so tests read it later.
        status.addTextChangedListener(new TextWatcher() {
            @Override public void beforeTextChanged(CharSequence s, int start, int count, int after) { }
            @Override public void onTextChanged(CharSequence s, int start, int before, int count) { }
            @Override public void afterTextChanged(Editable s) {
                seen.add(s.toString());
            }
        });
        return seen;
    }

    /**
     * A row in the stored favourites form: chNr "ext", group Favourites, and drm with drmKey only
     * when drm is given.
     */
    private static Map<String, String> favourite(String name, String url, String drm, String drmKey) {
        Map<String, String> row = new HashMap<>();
        row.put("chNr", "ext");
        row.put("chName", name);
        row.put("chUrl", url);
        row.put("gr", "Favourites");
        if (drm != null) {
            row.put("drm", drm);
            row.put("drmKey", drmKey);
        }
        return row;
    }

    /** Favourites as the list stores them (LocalStorage "favList"). */
    @SafeVarargs
    private static void favourites(Map<String, String>... rows) {
        // List.of gives an unmodifiable list; it is copied into an ArrayList before storing.
        LocalStorage.putList("favList", new ArrayList<>(List.of(rows)));
    }
}
