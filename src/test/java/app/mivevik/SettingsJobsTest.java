/*
 * Robolectric tests that drive the app through a Screen helper: they press keys, read a text dump
 * of the UI, advance time and check stored LocalStorage values, the current player, started
 * activities, download requests and toasts. Each test opens a Screen with "1001" in
 * try-with-resources so it is always closed. Settings open with PROG_BLUE or a long MENU, and a
 * row is reached by counting DPAD_DOWN presses from the top, so these tests depend on the order of
 * the settings rows.
 */
package app.mivevik;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.provider.Settings;

import androidx.media3.exoplayer.ExoPlayer;
import androidx.media3.exoplayer.trackselection.DefaultTrackSelector;

import app.mivevik.net.LocalStorage;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowToast;

/** Settings, MAC lock, app update, the settings' activities and exit, through the screen. */
@RunWith(RobolectricTestRunner.class)
public class SettingsJobsTest {

    /** LocalStorage keeps its values in a static cache: tests in this JVM start without these. */
    @Before
    @After
    public void forget() {
        // A leftover key would change what the next test reads at start; for example, a stored
        // autoStart "1" would make the first boot broadcast in bootStartsThePlayerWithStartOnBoot
        // start an activity.
        for (String key : new String[] {"currentChannel", "autoStart", "bufferSize", "tunnelingMode", "fsClock", "macLock"}) LocalStorage.remove(key);
    }

    /**
     * With the settings list open, n presses select row n counted from 0: after down(s, 14) the
     * dump reports "selected 14".
     */
    private static void down(Screen s, int n) {
        for (int i = 0; i < n; i++) s.key("DPAD_DOWN");
    }

    @Test
    public void settingsStepTheirValuesWithEffect() {
        try (Screen s = Screen.start("1001")) {
            ExoPlayer first = s.player();
            // The settings open on row 0, Start on boot, which is the row the following DPAD_RIGHT
            // steps.
            assertTrue(s.key("PROG_BLUE").dump().contains("Buffer size"));
            // Start on boot without overlay permission asks for it; granted, the value steps.
            s.key("DPAD_RIGHT");
            assertEquals("[" + Settings.ACTION_MANAGE_OVERLAY_PERMISSION + "]", s.startedActivities().toString());
            ShadowSettings.setCanDrawOverlays(true);
            // The grant is set before the result is delivered so the activity sees the permission;
            // waitIdle lets the main looper handle the result before autoStart is read.
            shadowOf(s.activity()).receiveResult(new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION), Activity.RESULT_OK, null);
            s.waitIdle();
            assertEquals("1", LocalStorage.getString("autoStart"));
            // Buffer size: stored at once, a new player when the settings close.
            down(s, 1);
            assertTrue(s.key("DPAD_RIGHT").dump().contains("Buffer size | Small"));
            assertEquals("1", LocalStorage.getString("bufferSize"));
            // An identity check: the new buffer size is already stored, but the same player stays
            // until BACK closes the settings.
            assertTrue(s.player() == first);
            s.key("BACK");
            ExoPlayer rebuilt = s.player();
            assertNotSame(first, rebuilt);
            // The rebuilt player is set to play, so closing the settings does not leave playback
            // paused.
            assertTrue(rebuilt.getPlayWhenReady());
            // Tunnelling: a new player with tunnelling 300 ms after the step (long MENU opens).
            s.key("MENU:long");
            down(s, 4);
            // advance(400) runs past the 300 ms delay while the settings are still open, so no
            // BACK is needed for the player to be replaced.
            s.key("DPAD_RIGHT").advance(400);
            assertNotSame(rebuilt, s.player());
            assertTrue(((DefaultTrackSelector) s.player().getTrackSelector()).getParameters().tunnelingEnabled);
            assertEquals("1", LocalStorage.getString("tunnelingMode"));
        }
    }

    @Test
    public void settingsAreReadBackAtStart() {
        // These values are stored before the Screen starts; the dump shows bufferSize "3" as
        // Large, and tunnelingMode "1" gives a tunnelling player from the start.
        LocalStorage.putString("bufferSize", "3");
        LocalStorage.putString("tunnelingMode", "1");
        LocalStorage.putString("fsClock", "on");
        try (Screen s = Screen.start("1001")) {
            assertTrue(((DefaultTrackSelector) s.player().getTrackSelector()).getParameters().tunnelingEnabled);
            String dump = s.key("PROG_BLUE").dump();
            assertTrue(dump, dump.contains("Buffer size | Large"));
            assertTrue(dump, s.activity().findViewById(R.id.clock).isShown());
            // Clock Off in the settings hides it when they close
            down(s, 8);
            s.key("DPAD_RIGHT").key("BACK");
            assertFalse(s.activity().findViewById(R.id.clock).isShown());
        }
    }

    @Test
    public void macLockPinIsEnteredTwiceAndRemovedWith0000() {
        try (Screen s = Screen.start("1001")) {
            s.key("PROG_BLUE");
            // Row 11 is Lock MAC; DPAD_CENTER opens the PIN prompt instead of stepping a value.
            down(s, 11);
            assertTrue(s.key("DPAD_CENTER").dump().contains("4-digit PIN"));
            // split("") yields one string per character, so each digit is sent as its own key.
            for (String d : "1234".split("")) s.key(d);
            assertTrue(s.dump().contains("Please confirm PIN:"));
            // A confirmation that differs from the first PIN ("1235" against "1234") shows the
            // error and stores nothing.
            for (String d : "1235".split("")) s.key(d);
            assertTrue(s.dump().contains("PIN Error!"));
            // Eight digits: after the error, the first four are a new PIN and the last four
            // confirm it.
            for (String d : "12341234".split("")) s.key(d);
            assertEquals("1234", LocalStorage.getString("macLock"));
            assertTrue(s.dump().contains("Lock MAC | On"));
            // With the lock on, DPAD_CENTER prompts again, and entering 0000 removes the stored
            // PIN.
            s.key("DPAD_CENTER");
            for (String d : "0000".split("")) s.key(d);
            assertFalse(LocalStorage.hasKey("macLock"));
            assertTrue(s.dump().contains("Lock MAC | Off"));
            // the server call stays disabled
            assertTrue(s.server().requests().stream().noneMatch(h -> h.path.contains("lock_mac")));
        }
    }

    @Test
    public void appUpdateDownloadsAndInstallsThroughFileProvider() {
        try (Screen s = Screen.start("1001")) {
            s.key("PROG_BLUE");
            // Row 12 starts the app update, which enqueues exactly one DownloadManager request.
            down(s, 12);
            s.key("DPAD_CENTER");
            DownloadManager dm = (DownloadManager) s.activity().getSystemService(Context.DOWNLOAD_SERVICE);
            assertEquals(1, shadowOf(dm).getRequestCount());
            // The shadow may number requests from 0 or from 1, so the test uses whichever index
            // holds the request.
            long id = shadowOf(dm).getRequest(0) != null ? 0 : 1;
            DownloadManager.Request request = shadowOf(dm).getRequest(id);
            assertEquals("https://updates.example", shadowOf(request).getUri().toString());
            assertTrue(shadowOf(request).getDestination().getPath().endsWith("/Download/mivevik.apk"));
            // The status is set to successful before the completion broadcast, the same order as a
            // real finished download.
            shadowOf(request).setStatus(DownloadManager.STATUS_SUCCESSFUL);
            s.activity().sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id));
            String install = s.waitIdle().startedActivities().toString();
            // The installer intent must view the APK through a content URI under the
            // app.mivevik.provider authority, with the package-archive type and NOT_UNKNOWN_SOURCE
            // set.
            assertTrue(install, install.matches("\\[android.intent.action.VIEW content://app\\.mivevik\\.provider/.*mivevik\\.apk "
                    + "type=application/vnd\\.android\\.package-archive android\\.intent\\.extra\\.NOT_UNKNOWN_SOURCE=true\\]"));
            // The activity finishes once the installer is started.
            assertTrue(s.activity().isFinishing());
        }
    }

    @Test
    public void updateFailuresAndRefusedPermission() {
        try (Screen s = Screen.start("1001")) {
            // The permission result is called directly with an empty permission list; a denied
            // result ends with the "Update cancelled!" toast.
            s.activity().onRequestPermissionsResult(0, new String[0], new int[] {PackageManager.PERMISSION_DENIED});
            assertEquals("Update cancelled!", ShadowToast.getTextOfLatestToast());
            // A granted result starts a download, whose request is looked up next.
            s.activity().onRequestPermissionsResult(0, new String[0], new int[] {PackageManager.PERMISSION_GRANTED});
            DownloadManager dm = (DownloadManager) s.activity().getSystemService(Context.DOWNLOAD_SERVICE);
            long id = shadowOf(dm).getRequest(0) != null ? 0 : 1;
            // The request's status is never set to successful, so the completion broadcast leads
            // to "Update failed!" and the activity keeps running.
            s.activity().sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id));
            s.waitIdle();
            assertEquals("Update failed!", ShadowToast.getTextOfLatestToast());
            assertFalse(s.activity().isFinishing());
        }
    }

    /** Each opens its screen over the settings (Playlist settings: the list is to be loaded again); BACK returns. */
    @Test
    public void playlistSettingsAndPrivacyPolicyOpenTheirScreens() {
        try (Screen s = Screen.start("1001")) {
            s.key("PROG_BLUE");
            // Row 14 is Playlist settings; the screen it opens shows the reload message instead of
            // a list.
            down(s, 14);
            String noList = s.key("DPAD_CENTER").dump();
            assertTrue(noList, noList.contains("noListMessage: \"" + s.activity().getString(R.string.no_list_reload)));
            // BACK returns to the same row of the 16-row list, still focused.
            assertTrue(s.key("BACK").dump().contains("(16 rows, selected 14, focused)"));
            assertTrue(s.key("DPAD_DOWN").key("DPAD_CENTER").dump().contains("focus: policyScroll"));
            assertTrue(s.key("BACK").dump().contains("(16 rows, selected 15, focused)"));
            // Both screens were started, in the order their rows were pressed.
            assertEquals("[" + NoListActivity.class.getName() + ", " + PrivacyPolicyActivity.class.getName() + "]",
                    s.startedActivities().toString());
        }
    }

    /** The boot broadcast starts the player while "Start on boot" is stored, and nothing without it. */
    @Test
    public void bootStartsThePlayerWithStartOnBoot() {
        Application app = RuntimeEnvironment.getApplication();
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        // Idling the main looper runs the boot receiver before the started activity is checked;
        // without autoStart nothing starts.
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(shadowOf(app).getNextStartedActivity());
        LocalStorage.putString("autoStart", "1");
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        shadowOf(Looper.getMainLooper()).idle();
        // With autoStart "1" stored, the same broadcast starts FullscreenActivity.
        assertEquals(FullscreenActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void backAsksToConfirmExit() {
        try (Screen s = Screen.start("1001")) {
            // the channel's info bar closes after 4 s; then nothing is open
            assertFalse(s.advance(4500).dump().contains("seekBar"));
            assertTrue(s.key("BACK").dump().contains("Confirm Exit"));
            // The exit prompt closes on its own within 3100 ms.
            assertFalse(s.advance(3100).dump().contains("Confirm Exit"));
            // After the prompt has closed, BACK only shows it again; a second BACK while it is
            // showing finishes the activity.
            s.key("BACK");
            assertFalse(s.activity().isFinishing());
            s.key("BACK");
            assertTrue(s.activity().isFinishing());
        }
    }
}
