/*
 * Exercises FullscreenActivity's player extras through Screen: the red-key track menu and its
 * per-channel storage, the WAV film's seeking, resume point and continuous play, and volume keys.
 * It also covers the Z aspect cycle, the display-mode choice, and the WebView player with VK
 * links. Tests drive keys and time through Screen and read results from its dump, from
 * LocalStorage, and from the ExoPlayer. They also read private activity fields through field(),
 * setField(), view() and text(). @Before clears every key in KEYS and the static track choices, so
 * earlier tests leave no choice behind; @After closes the screen.
 */
package app.mivevik;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.Display;
import android.view.View;
import android.view.accessibility.CaptioningManager;
import android.webkit.WebView;

import androidx.media3.common.C;
import androidx.media3.common.Format;
import androidx.media3.common.MimeTypes;
import androidx.media3.common.TrackGroup;
import androidx.media3.common.Tracks;
import androidx.media3.exoplayer.DecoderCounters;
import androidx.media3.exoplayer.ExoPlayer;
import androidx.media3.ui.AspectRatioFrameLayout;
import androidx.media3.ui.PlayerView;

import app.mivevik.net.LocalStorage;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDisplay;
import org.robolectric.shadows.ShadowDisplayManager;
import org.robolectric.shadows.ShadowWebView;

import stubs.provider.ProviderStandIn;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

/**
 * Issue 8: track menu, video files, volume, aspect ratio, display mode and the web player, through
 * FullscreenActivity against the provider stand-in (Screen). Rows of the 1001 list ("All
 * channels"): 0 News (101), 1 Sport (102: 3 audio, 2 teletext), 2 Music, 3 Night, 4 ClearKey, 5 Film
 * (WAV, 120 s), 6 YouTube link, 7 VK live, 8 VK clip.
 */
@RunWith(RobolectricTestRunner.class)
public class PlayerExtrasJobsTest {
    /**
     * The film's URL, which URL-encoded is also the storage key of its resume point.
     */
    private static final String FILM = "https://iptv.provider.example/vod/film.wav";
    /**
     * Keys this class writes; FILM stands for its encoded form, which clearStoredState computes.
     */
    private static final String[] KEYS = {"currentChannel", "currentGroup", "favList", "currentVolume", "continuousPlay",
            "frameRate", "audio-102", "subs-102", "ar-101", "ar-102", FILM};

    private Screen screen;

    @Before
    public void clearStoredState() throws Exception {
        // URLEncoder.encode(FILM, "UTF-8") is the same key the resume test reads back.
        for (String key : KEYS) LocalStorage.remove(key.equals(FILM) ? URLEncoder.encode(FILM, "UTF-8") : key);
        FullscreenActivity.audioTrack = null;   // static: the last test's choice stays otherwise
        // Static like audioTrack; the caption test reads and sets it directly.
        FullscreenActivity.subtitleTrack = null;
    }

    @After
    public void close() {
        if (screen != null) screen.close();
    }

    /**
     * Red key on Sport: its audio and teletext tracks; choosing selects and stores per channel,
     * the stored choice is applied when the channel plays again, Disable turns subtitles off.
     */
    @Test
    public void trackMenuChoosesStoresAndReappliesTracks() {
        LocalStorage.putString("audio-102", "1-1-2-0");   // French, chosen before
        screen = Screen.start("1001");
        // play(1) opens the list and plays row 1, Sport, with its three audio and two teletext
        // tracks.
        play(1);
        assertEquals("fr", selected(C.TRACK_TYPE_AUDIO));
        assertNull(selected(C.TRACK_TYPE_TEXT));
        screen.key("PROG_RED");
        String menu = screen.dump();
        // Eight rows with two headers; row 3, FR, is selected because the stored audio choice was
        // applied when Sport played.
        assertTrue(menu, menu.contains("list detailList (8 rows, selected 3, focused)"));
        // assertRows keeps only item rows, so the two headers are absent from these six labels.
        assertRows(menu, "EN", "DE", "FR", "EN", "DE", "Disable");

        // the English teletext page (row 5; the headers are skipped), then the German audio (row 2)
        screen.key("DPAD_DOWN").key("DPAD_CENTER");
        // From FR on row 3, one DOWN skips the header on row 4 and lands on EN teletext, row 5; OK
        // stores the choice under subs-102.
        assertEquals("3-3-0-0", LocalStorage.getString("subs-102"));
        assertEquals("en", selected(C.TRACK_TYPE_TEXT));
        // the page's subtitle reaches the text output (the page is cleared and written again)
        String cue = null;
        // Up to 20 rounds of 500 ms, 10 s in all, for the first cue to appear.
        for (int i = 0; i < 20 && cue == null; i++) {
            screen.advance(500).waitIdle();
            if (!screen.player().getCurrentCues().cues.isEmpty()) cue = String.valueOf(screen.player().getCurrentCues().cues.get(0).text);
        }
        assertNull(screen.dump(), screen.player().getPlayerError());
        assertTrue(String.valueOf(cue), cue != null && cue.startsWith("Now"));
        // From row 5, UP skips the header to FR on row 3, and UP again reaches DE on row 2.
        screen.key("DPAD_UP").key("DPAD_UP").key("DPAD_CENTER");
        assertEquals("1-1-1-0", LocalStorage.getString("audio-102"));
        assertEquals("de", selected(C.TRACK_TYPE_AUDIO));
        screen.key("BACK");

        // News (its own single track) and back: Sport plays with the stored choices
        screen.key("CHANNEL_DOWN");
        // News has its own English audio track, so the German chosen for Sport is not applied to
        // it.
        assertEquals("en", selected(C.TRACK_TYPE_AUDIO));
        view("backButton").performClick();   // the on-screen button opens the same menu
        screen.waitIdle();
        // News's menu lists only one item, EN.
        assertRows(screen.dump(), "EN");
        screen.key("BACK").key("CHANNEL_UP");
        assertTrue(screen.dump(), screen.dump().contains("live/sport/stream.ts"));
        // Returning to Sport applies both stored choices, German audio and English subtitles.
        assertEquals("de", selected(C.TRACK_TYPE_AUDIO));
        assertEquals("en", selected(C.TRACK_TYPE_TEXT));

        // Disable (row 7): subtitles off, stored as "3-off"
        screen.key("PROG_RED").key("DPAD_DOWN").key("DPAD_DOWN").key("DPAD_DOWN").key("DPAD_DOWN").key("DPAD_CENTER");
        assertEquals("3-off", LocalStorage.getString("subs-102"));
        assertNull(selected(C.TRACK_TYPE_TEXT));
        // Disable is applied by adding the text type to disabledTrackTypes.
        assertTrue(screen.player().getTrackSelectionParameters().disabledTrackTypes.contains(C.TRACK_TYPE_TEXT));
    }

    /**
     * The menus are built from the stream's tracks: embedded captions (cea-608) follow the system
     * caption setting, unlabelled ones are listed only with captions on; a stored choice is kept.
     */
    @Test
    public void captionTracksFollowTheSystemCaptionSetting() throws Exception {
        screen = Screen.start("1001");
        FullscreenActivity a = screen.activity();
        // An unlabelled CEA-608 format with no language, the case that depends on the caption
        // setting.
        Format cc = new Format.Builder().setSampleMimeType(MimeTypes.APPLICATION_CEA608).build();
        Format teletext = new Format.Builder().setSampleMimeType(MimeTypes.APPLICATION_MEDIA3_CUES).setLanguage("en").build();
        // Three groups: German audio marked selected, plus English teletext and the CC track, both
        // unselected.
        Tracks tracks = new Tracks(List.of(
                new Tracks.Group(new TrackGroup(new Format.Builder().setSampleMimeType(MimeTypes.AUDIO_MPEG).setLanguage("de").build()), false, new int[] {C.FORMAT_HANDLED}, new boolean[] {true}),
                new Tracks.Group(new TrackGroup(teletext), false, new int[] {C.FORMAT_HANDLED}, new boolean[] {false}),
                new Tracks.Group(new TrackGroup(cc), false, new int[] {C.FORMAT_HANDLED}, new boolean[] {false})));

        // Captions on and no stored choice: the build picks the CC track itself and sets
        // subtitleTrack.
        captions(true);
        FullscreenActivity.subtitleTrack = null;
        build(a, tracks);
        assertEquals(List.of("DE"), labels(a, "audioTrackList"));
        assertEquals(List.of("EN", "[CC]"), labels(a, "subtitleTrackList"));
        assertEquals("3-3-1-0", FullscreenActivity.subtitleTrack);

        // With captions off the CC track is left out of the menu and no subtitle is chosen.
        captions(false);
        build(a, tracks);
        assertEquals(List.of("EN"), labels(a, "subtitleTrackList"));
        assertNull(FullscreenActivity.subtitleTrack);

        // A choice that is already set survives the build unchanged.
        FullscreenActivity.subtitleTrack = "3-3-0-0";
        build(a, tracks);
        assertEquals("3-3-0-0", FullscreenActivity.subtitleTrack);
    }

    /**
     * The WAV film: controls and seek bar; pause, play, play/pause; RIGHT/LEFT 10 s, FF 60 s, a
     * held RIGHT scrubs; STOP to the start; the resume point kept and restored; continuous play
     * to the next row at the end.
     */
    @Test
    public void videoFilePlaysSeeksAndResumes() throws Exception {
        screen = Screen.start("1001");
        // Row 5 is the WAV film, 120 s long; its dump shows the video controls and the seek bar.
        play(5);
        ExoPlayer p = screen.player();
        String shown = screen.dump();
        assertTrue(shown, shown.contains("clockLabel2: \"Stand-in Film (WAV)\""));
        assertTrue(shown, shown.contains("seekBar [seek]"));
        assertTrue(shown, shown.contains(FILM));

        screen.key("MEDIA_PAUSE");
        assertFalse(p.getPlayWhenReady());
        screen.key("MEDIA_PLAY");
        assertTrue(p.getPlayWhenReady());
        screen.key("MEDIA_PLAY_PAUSE");
        assertFalse(p.getPlayWhenReady());
        screen.key("MEDIA_PLAY_PAUSE");
        assertTrue(p.getPlayWhenReady());

        // Each seek is checked against the position just before it, with assertNear's 1.5 s slack,
        // since playback moves on while the seek waits.
        long at = p.getCurrentPosition();
        seek("DPAD_RIGHT");
        assertNear(at + 10_000, p.getCurrentPosition());
        at = p.getCurrentPosition();
        seek("MEDIA_FAST_FORWARD");
        assertNear(at + 60_000, p.getCurrentPosition());
        at = p.getCurrentPosition();
        seek("DPAD_LEFT");
        assertNear(at - 10_000, p.getCurrentPosition());
        at = p.getCurrentPosition();
        seek("DPAD_RIGHT:long");   // the press and one repeat: 10 s each
        assertNear(at + 20_000, p.getCurrentPosition());
        assertEquals("Stand-in Film (WAV)", text("videoTitleLabel"));   // not the live channel's banner name
        // STOP seeks to the start; under 1000 ms allows for playback after it.
        screen.key("MEDIA_STOP");
        assertTrue(p.getCurrentPosition() < 1000);

        // the resume point follows the position and is restored when the film plays again
        seek("MEDIA_FAST_FORWARD");
        // 1100 ms after the FF the saving has run; the stored JSON holds total 120000 and a saved
        // position near the current one.
        screen.advance(1100).waitIdle();
        JSONObject saved = new JSONObject(LocalStorage.getString(URLEncoder.encode(FILM, "UTF-8")));
        assertEquals(120_000, saved.getLong("total"));
        assertNear(p.getCurrentPosition(), saved.getLong("saved"));
        // Zapping away and back plays the film again from the saved point.
        screen.key("CHANNEL_UP").key("CHANNEL_DOWN");
        assertTrue(screen.dump(), screen.dump().contains(FILM));
        assertFalse(screen.dump(), view("infoOverlay").isShown());   // no banner of the channel zapped from
        assertNear(saved.getLong("saved"), p.getCurrentPosition());

        // continuous play: the on-screen button stores it (on, off again)
        view("continuousPlayButton").performClick();
        screen.waitIdle();
        // The stored value is read straight after the click, so the click writes it without posted
        // work.
        assertEquals("1", LocalStorage.getString("continuousPlay"));
        assertTrue(screen.dump(), screen.dump().contains("Continuous play On"));
        view("continuousPlayButton").performClick();
        assertEquals("0", LocalStorage.getString("continuousPlay"));
        // without it the end shows the controls, and they stay
        seek("MEDIA_FAST_FORWARD");
        // 6 s covers the rest of the film after the FF, so playback reaches STATE_ENDED.
        screen.advance(6000).waitIdle();
        assertEquals(ExoPlayer.STATE_ENDED, p.getPlaybackState());
        assertTrue(screen.dump(), view("videoControls").isShown());
        // set in the settings, it acts when they close: the end of the film plays the next row
        screen.key("PROG_BLUE");
        // PROG_BLUE opens the settings, seven DOWNs reach the Continuous play row, and RIGHT turns
        // it On.
        for (int i = 0; i < 7; i++) screen.key("DPAD_DOWN");
        assertTrue(screen.key("DPAD_RIGHT").dump().contains("Continuous play | On"));
        // Closing the settings applies the option; STOP returns to 0, and two 60 s FF steps reach
        // the 120 s end, so row 6, the YouTube link, plays next in the WebView.
        screen.key("BACK").key("MEDIA_STOP");
        seek("MEDIA_FAST_FORWARD");
        seek("MEDIA_FAST_FORWARD");
        screen.advance(4000).waitIdle();
        assertEquals(screen.dump(), "Stand-in YouTube link", text("channelLabel"));
        assertTrue(view("webView").isShown());
    }

    /** Held UP/DOWN: steps of 5 with the bar, mute bar at 0, FF/REW while the bar is up or as seekKeyMode says; stored and restored. */
    @Test
    public void volumeStepsMutesStoresAndRestores() throws Exception {
        // Stored volume is a percentage: "10" gives player volume 0.10.
        LocalStorage.putString("currentVolume", "10");
        screen = Screen.start("1001");
        assertEquals(0.10f, screen.player().getVolume(), 0.001f);

        // A held DOWN steps 10 to 5, stored as "5", and shows the bar at 5/100; the mute row stays
        // hidden while the level is above 0.
        screen.key("DPAD_DOWN:long");
        assertEquals("5", LocalStorage.getString("currentVolume"));
        assertEquals(0.05f, screen.player().getVolume(), 0.001f);
        assertTrue(screen.dump(), screen.dump().contains("loadingBar2 [progress]: 5/100"));
        assertEquals(View.GONE, view("muteRow").getVisibility());
        // One more step reaches 0: player volume 0 and the mute row shown.
        screen.key("DPAD_DOWN");
        assertEquals("0", LocalStorage.getString("currentVolume"));
        assertEquals(0f, screen.player().getVolume(), 0.001f);
        assertEquals(View.VISIBLE, view("muteRow").getVisibility());
        // With the bar still up, FF acts as volume up (0 to 5) and UP gives 10; REW then steps
        // back to 5.
        screen.key("MEDIA_FAST_FORWARD").key("DPAD_UP");
        assertEquals("10", LocalStorage.getString("currentVolume"));
        assertEquals(View.GONE, view("muteRow").getVisibility());
        screen.key("MEDIA_REWIND");
        assertEquals("5", LocalStorage.getString("currentVolume"));
        // 1600 ms without keys hides the bar.
        screen.advance(1600).waitIdle();
        assertEquals(View.GONE, view("volumeBar").getVisibility());
        screen.key("DPAD_CENTER").key("BACK");   // the list leaves the level row alone
        setField("seekKeyMode", "1");   // FF/REW as volume keys (nothing stores the mode)
        screen.key("MEDIA_FAST_FORWARD");
        // With seekKeyMode "1", FF steps 5 to 10 although no bar is up, and it shows the level
        // row.
        assertEquals("10", LocalStorage.getString("currentVolume"));
        assertEquals(View.VISIBLE, view("volumeLevelRow").getVisibility());
    }

    /** Z cycles Letterbox/Fullscreen/Zoom per channel (stored "ar-<chNr>"); the channel's mode comes back when it plays again. */
    @Test
    public void aspectRatioCyclesPerChannelAndIsRestored() {
        screen = Screen.start("1001");
        PlayerView playerView = (PlayerView) view("playerView");
        // Z cycles from Letterbox: "2" is Fullscreen (RESIZE_MODE_FILL) and "3" is Zoom
        // (RESIZE_MODE_FIXED_WIDTH), stored under ar-101 for News.
        screen.key("Z");
        assertTrue(screen.dump(), screen.dump().contains("aspectView: \"Fullscreen\""));
        assertEquals(AspectRatioFrameLayout.RESIZE_MODE_FILL, playerView.getResizeMode());
        assertEquals("2", LocalStorage.getString("ar-101"));
        screen.key("Z");
        assertTrue(screen.dump(), screen.dump().contains("aspectView: \"Zoom\""));
        assertEquals(AspectRatioFrameLayout.RESIZE_MODE_FIXED_WIDTH, playerView.getResizeMode());
        assertEquals("3", LocalStorage.getString("ar-101"));

        // Sport has no stored mode and plays in FIT; returning to News restores Zoom.
        screen.key("CHANNEL_UP");
        assertEquals(AspectRatioFrameLayout.RESIZE_MODE_FIT, playerView.getResizeMode());
        screen.key("CHANNEL_DOWN");
        assertEquals(AspectRatioFrameLayout.RESIZE_MODE_FIXED_WIDTH, playerView.getResizeMode());
        // Z from Zoom wraps to Letterbox, which removes ar-101 instead of storing a value.
        screen.key("Z");
        assertTrue(screen.dump(), screen.dump().contains("aspectView: \"Letterbox\""));
        assertEquals(AspectRatioFrameLayout.RESIZE_MODE_FIT, playerView.getResizeMode());
        assertFalse(LocalStorage.hasKey("ar-101"));
        screen.advance(1300).waitIdle();
        assertFalse(screen.dump().contains("aspectView"));
    }

    /**
     * A fixed mode from the list ("frameRate" 3 = the second mode of the current resolution) is
     * applied at start; the frame-rate row of the settings steps through the modes, and Off brings
     * the default mode back; Auto matches the measured frame rate.
     */
    @Test
    public void displayModeFromTheListAndDefaultRestored() throws Exception {
        LocalStorage.putString("frameRate", "3");
        screen = Screen.start("1001");   // the TV's modes: 1920x1080 at 60 and 50 Hz
        // "3" picks the second rate of the current resolution, 50 Hz with id 71, as the window's
        // preferred mode.
        assertTrue(screen.dump(), screen.dump().contains("preferred display mode: 71 1920x1080 50.0 Hz"));
        // now three refresh rates of its resolution and one larger mode; the screen collects them
        // when it is created
        Display.Mode current = ShadowDisplay.getDefaultDisplay().getMode();
        int w = current.getPhysicalWidth(), h = current.getPhysicalHeight();
        Constructor<Display.Mode> mode = Display.Mode.class.getDeclaredConstructor(int.class, int.class, int.class, float.class);
        mode.setAccessible(true);
        // The modes are the current id at 60 Hz, 71 at 50 Hz, 72 at 24 Hz, and 73 at twice the
        // size; 73 belongs to another resolution and is not among the rates.
        ShadowDisplayManager.setSupportedModes(Display.DEFAULT_DISPLAY, mode.newInstance(current.getModeId(), w, h, 60f),
                mode.newInstance(71, w, h, 50f), mode.newInstance(72, w, h, 24f), mode.newInstance(73, w * 2, h * 2, 60f));
        // recreate() makes the activity collect the new modes, and the stored "3" still maps to
        // 71, the second of 60, 50 and 24.
        screen.activity().recreate();
        screen.waitIdle();
        assertEquals(field("modeIds") + " " + screen.activity(), 71, preferredMode());

        screen.key("PROG_BLUE");
        // Six DOWNs reach the Match frame rate row, which shows 50 Hz for "3".
        for (int i = 0; i < 6; i++) screen.key("DPAD_DOWN");
        String shown = screen.dump();
        assertTrue(shown, shown.matches("(?s).*Match frame rate.*50 Hz.*"));
        screen.key("DPAD_RIGHT");   // 24 Hz, after the 1.2 s debounce
        screen.advance(1300).waitIdle();
        // One RIGHT steps "3" to "4", the third rate, 24 Hz, mode 72; the change waits out the
        // debounce, hence 1300 ms.
        assertEquals("4", LocalStorage.getString("frameRate"));
        assertEquals(72, preferredMode());
        screen.key("DPAD_LEFT").key("DPAD_LEFT").key("DPAD_LEFT").key("DPAD_LEFT");   // 50, 60, Auto, Off
        screen.advance(1300).waitIdle();
        // Off removes the key and restores the mode that was current, the 60 Hz one.
        assertFalse(LocalStorage.hasKey("frameRate"));
        assertEquals(current.getModeId(), preferredMode());

        // Auto ("1"): the rate measured from the rendered video frames (24 between readings a
        // second apart; the stand-in's streams carry no video, so the player reports them) picks 24 Hz
        LocalStorage.putString("frameRate", "1");
        // The activity's player field is swapped for a proxy that forwards every call to the real
        // player except getVideoDecoderCounters. That call adds 24 rendered frames each time, so
        // readings a second apart give 24 fps and Auto picks mode 72.
        ExoPlayer real = screen.player();
        DecoderCounters frames = new DecoderCounters();
        setField("player", java.lang.reflect.Proxy.newProxyInstance(ExoPlayer.class.getClassLoader(), new Class<?>[] {ExoPlayer.class}, (proxy, m, args) -> {
            if (!m.getName().equals("getVideoDecoderCounters")) return m.invoke(real, args);
            frames.renderedOutputBufferCount += 24;
            return frames;
        }));
        // BACK closes the settings; the film then plays under Auto, and 4000 ms leaves time for
        // several readings.
        screen.key("BACK");
        play(5);   // the film: read whole, so no rebuffering restarts the count
        screen.advance(4000).waitIdle();
        assertEquals(72, preferredMode());
    }

    /**
     * The YouTube row plays in the WebView page made from the template; its messages drive the
     * overlay and the keys post commands to it. VK links resolve to their HLS streams.
     */
    @Test
    public void webPlayerAndVkLinks() throws Exception {
        screen = Screen.start("1001");
        // Row 6 is the YouTube link: it loads an HTML page into webView with loadDataWithBaseURL
        // and hides playerView.
        play(6);
        WebView web = (WebView) view("webView");
        ShadowWebView shadow = shadowOf(web);
        ShadowWebView.LoadDataWithBaseURL page = shadow.getLastLoadDataWithBaseURL();
        assertEquals("https://www.youtube.com", page.baseUrl);
        // The template's {{VIDEO_ID}} placeholder must be replaced by the link's id.
        assertTrue(page.data.contains("videoId: \"aqz-KE-bpKQ\""));
        assertFalse(page.data.contains("{{VIDEO_ID}}"));
        assertTrue(web.isShown());
        assertFalse(view("playerView").isShown());

        // The activity registers a JavaScript interface named Android; calling its receiveMessage
        // acts as a message from the page.
        Object bridge = shadow.getJavascriptInterface("Android");
        Method receive = bridge.getClass().getMethod("receiveMessage", String.class);
        // A ready event makes the activity post a play command to the page, which the shadow
        // records as the last evaluated JavaScript.
        receive.invoke(bridge, "{\"type\":\"youtube\",\"event\":\"ready\"}");
        screen.waitIdle();
        assertEquals("javascript:window.postMessage({\"action\":\"play\"}, '*');", shadow.getLastEvaluatedJavascript());
        // The info event fills the labels, title and author joined with " - " and quality
        // upper-cased; the stateChange to playing sets webPlaying.
        receive.invoke(bridge, "{\"type\":\"youtube\",\"event\":\"info\",\"isLive\":false,\"currentTime\":12.5,\"duration\":634,"
                + "\"quality\":\"hd720\",\"state\":1,\"title\":\"Big Buck Bunny\",\"author\":\"Blender\"}");
        receive.invoke(bridge, "{\"type\":\"youtube\",\"event\":\"stateChange\",\"state\":1,\"stateName\":\"playing\"}");
        screen.waitIdle();
        assertEquals("Big Buck Bunny - Blender", text("videoTitleLabel"));
        assertEquals("HD720", text("qualityLabel"));
        assertEquals(true, field("webPlaying"));
        screen.key("MEDIA_PAUSE");
        assertEquals("javascript:window.postMessage({\"action\":\"pause\"}, '*');", shadow.getLastEvaluatedJavascript());
        // A held DOWN lowers the web player's volume by one step of 5 from 100 and sends setVolume
        // 95 to the page.
        screen.key("DPAD_DOWN:long");
        assertEquals("javascript:window.postMessage({\"action\":\"setVolume\",\"volume\":95}, '*');", shadow.getLastEvaluatedJavascript());
        screen.advance(1600).waitIdle();   // the volume bar closes

        // VK live: hls_live of the resolver's reply; VK clip ("avi"): its hls, as a video (mode 2)
        screen.key("CHANNEL_UP");
        // Row 7, VK live, plays the news HLS URL from the resolver's reply; leaving the web player
        // stops the video and loads about:blank.
        assertTrue(screen.dump(), screen.dump().contains("uri=https://iptv.provider.example/live/news/index.m3u8"));
        assertFalse(web.isShown());
        assertEquals("javascript:window.postMessage({\"action\":\"stopVideo\"}, '*');", shadow.getLastEvaluatedJavascript());
        assertEquals("about:blank", shadow.getLastLoadedUrl());
        // The resolver request is a POST to vk.com whose body ends with &video=-1_2.
        assertTrue(vkRequested("-1_2"));
        // Row 8, the VK clip, plays its hls URL with a utc query and sets playMode to 2.
        screen.key("CHANNEL_UP");
        assertTrue(screen.dump(), screen.dump().contains("uri=https://iptv.provider.example/live/sport/index.m3u8?utc="));
        assertEquals(2, field("playMode"));
        assertTrue(vkRequested("-1_3"));
    }

    // helpers ----------------------------------------------------------------------------------

    /** Opens the list on "All channels" and plays the row (from row 0, down). */
    private void play(int row) {
        // OK opens the channel list on its first row, each DOWN moves one row, and OK plays the
        // row.
        screen.key("DPAD_CENTER");
        for (int i = 0; i < row; i++) screen.key("DPAD_DOWN");
        screen.key("DPAD_CENTER");
    }

    /** A seek key, then the 400 ms the seek waits for more presses. */
    private void seek(String key) {
        screen.key(key).advance(500).waitIdle();
    }

    private static void assertNear(long expected, long actual) {
        // The 1500 ms slack covers playback continuing between the key and the reading.
        assertTrue("expected about " + expected + " but was " + actual, Math.abs(expected - actual) < 1500);
    }

    private static void assertRows(String dump, String... labels) {
        List<String> rows = new ArrayList<>();
        for (String line : dump.split("\n")) {
            // Only lines indented two spaces that split on | into exactly two cells with a
            // non-blank label count; header rows fail this, which is why eight rows give six
            // labels.
            String[] cells = line.split("\\|");
            if (line.startsWith("  ") && cells.length == 2 && !cells[1].trim().isEmpty()) rows.add(cells[1].trim());
        }
        assertEquals(List.of(labels), rows);
    }

    /** The language of the selected track of a type, null when none is selected. */
    private String selected(int type) {
        for (Tracks.Group g : screen.player().getCurrentTracks().getGroups()) {
            // Returns the language of track 0 of the first selected group of that type.
            if (g.getType() == type && g.isSelected()) return g.getTrackFormat(0).language;
        }
        return null;
    }

    private int preferredMode() {
        return screen.activity().getWindow().getAttributes().preferredDisplayModeId;
    }

    /** The VK page request for a video id reached the stand-in. */
    private boolean vkRequested(String id) {
        for (ProviderStandIn.Hit hit : screen.server().requests()) {
            // Matches POST requests to vk.com whose body ends with &video= followed by the id.
            if (hit.method.equals("POST") && hit.host.equals("vk.com") && hit.body.endsWith("&video=" + id)) return true;
        }
        return false;
    }

    private void captions(boolean on) {
        CaptioningManager cm = (CaptioningManager) screen.activity().getSystemService("captioning");
        // The switch is set on the shadow CaptioningManager and onResume is called directly; the
        // test relies on the activity reading the setting there.
        shadowOf(cm).setEnabled(on);
        screen.activity().onResume();
    }

    /** The menus built again from tracks, as for a new stream. */
    private static void build(FullscreenActivity a, Tracks tracks) throws Exception {
        // clearTrackLists is private and is called by reflection to empty the lists, as before a
        // new stream; then the static buildTrackListsFor fills them again.
        Method clear = FullscreenActivity.class.getDeclaredMethod("clearTrackLists");
        clear.setAccessible(true);
        clear.invoke(a);
        FullscreenActivity.buildTrackListsFor(a, tracks);
    }

    private static List<String> labels(FullscreenActivity a, String list) throws Exception {
        Field f = FullscreenActivity.class.getDeclaredField(list);
        f.setAccessible(true);
        List<String> labels = new ArrayList<>();
        // Each entry is a ChannelItem; getLabel gives the shown text, such as "EN" or "[CC]".
        for (Object item : (List<?>) f.get(a)) labels.add(((app.mivevik.net.ChannelItem) item).getLabel());
        return labels;
    }

    private Object field(String name) {
        try {
            Field f = FullscreenActivity.class.getDeclaredField(name);
            f.setAccessible(true);
            return f.get(screen.activity());
        } catch (ReflectiveOperationException e) {
            // Reflection failures become AssertionError, so callers need not declare checked
            // exceptions.
            throw new AssertionError(e);
        }
    }

    private void setField(String name, Object value) throws ReflectiveOperationException {
        Field f = FullscreenActivity.class.getDeclaredField(name);
        f.setAccessible(true);
        // Overwrites the field on the live activity; used for seekKeyMode and for the player
        // proxy.
        f.set(screen.activity(), value);
    }

    private View view(String name) {
        // Views are read from the activity's private fields by field name, not by view id.
        return (View) field(name);
    }

    private String text(String name) {
        // String.valueOf turns the CharSequence into a String and gives "null" for a null text.
        return String.valueOf(((android.widget.TextView) field(name)).getText());
    }
}
