package app.mivevik;

import C0.z_2;
import adapter.GroupAdapter;
import adapter.MenuAdapter;
import app.epg.data.LocalEpgCache;
import app.mivevik.net.DeviceInfo;
import app.mivevik.net.JsonUtils;
import app.mivevik.net.LocalStorage;
import app.mivevik.net.Logger;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.media.session.MediaSession;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.view.Display;
import android.view.KeyEvent;
import android.view.View;
import android.view.accessibility.AccessibilityManager;
import android.view.accessibility.CaptioningManager;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import androidx.media3.common.util.Util;
import androidx.media3.exoplayer.ExoPlayer;

import app.mivevik.common.App;
import com.google.android.flexbox.FlexboxLayout;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Formatter;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;
import u2.j_2;

public class FullscreenActivity extends Activity implements View.OnClickListener {

    /**
     * Static, so every instance shares it. onKeyUp handles viewMode 0, 1 and 2 differently.
     */
    private static int viewMode;
    private static BroadcastReceiver networkReceiver;
    private LinearLayout optionsLayout;
    private RelativeLayout loadingPanel;
    private String categoryName;
    private TextView channelLabel;
    private TextView nameText;
    private j_2 analyticsTracker;
    private TextView codeText;
    private ListView channelListView;
    private AccessibilityManager accessibilityManager;
    private boolean controlsEnabled;
    private LinearLayout infoLayout;
    private ExoPlayer player;
    private TextView messageText;
    private boolean isReady;
    private ListView categoryList;
    private RelativeLayout infoBar;
    private MenuAdapter menuAdapter;
    private RelativeLayout bottomBar2;
    private ListView epgList;
    private RelativeLayout bottomBar3;
    private LinearLayout bottomRow;
    private LinearLayout rowLayout;
    private int selectedIndex;
    private ListView channelList2;
    private int trackIndex;
    private GroupAdapter streamAdapter;
    private ImageButton menuButton;
    private ListView channelList3;
    private FlexboxLayout hMenu;
    private SeekBar seekBar;
    private SeekBar brightnessBar;
    private LinearLayout audioTrackLayout;
    private TextView channelNumberView;
    private TextView channelNameLabel;
    private TextView durationText;
    private String currentUrl;
    private TextView infoDuration;
    private ProgressBar loadingBar;
    private String channelTitle;
    private TextView hintLabel;
    private FrameLayout overlayFrame;
    private FrameLayout videoFrame;
    private z_2 playerComponent;
    private RelativeLayout rootLayout;
    private View dimView;
    private long lastUpdateTime;
    private TextView titleView;
    private LinearLayout bottomBar4;
    /**
     * Set while a scrub is pending. In viewMode 0 it stops DPAD left and right from changing
     * channel.
     */
    public boolean mcsScrubbing;
    public long mcsSeekTarget;
    private ImageView logoView;
    private int channelIndex;
    private LinearLayout bottomBar5;
    private String epgMode;
    private MediaSession mediaSession;
    private LinearLayout channelLayout;
    private TextView statusView;
    private Display display;
    private RelativeLayout infoOverlay;
    private CaptioningManager captioningManager;
    private RelativeLayout navPanel;
    private Map epgCache;
    private TextView elapsedLabel;
    private LinearLayout controlsBar;
    private ScrollView scrollView;
    private Display.Mode displayMode;
    private boolean paused = false;
    private boolean exitRequested = false;
    private final int accentColor;
    private final int focusedColor;
    private final int normalColor;
    private int maxProgress;
    private boolean epgLoaded;
    private boolean menuOpen;
    private boolean connected;
    private boolean errorShown;
    private List channelList;
    private Map scheduleMap;
    private List audioTracks;
    private boolean playlistUpdate;
    private String lastChannel;
    private int lastPosition;
    private boolean autoPlay;
    private int channelNumber;
    private String pinCode;
    private Handler uiHandler;
    private Handler hideHandler;
    private Runnable clockTask;
    private Runnable hideControlsTask2;
    private Runnable hideInfoTask;
    private Runnable epgRunnable2;
    private Runnable channelRunnable;
    public Runnable mcsSeekRun;
    private Runnable loadRunnable;
    private Runnable autoHideTask;
    private int bufferSize;
    private int bufferMs;
    private boolean isChannelLocked;
    /**
     * retryStream caps this at three.
     */
    private int reloadAttempts;
    private boolean controlsVisible2;
    private boolean videoDecEnabled;
    private boolean preferExtEnabled;
    private boolean tunnelingEnabled;
    private boolean subtitlesOn;
    private boolean captionsEnabled;
    private final int defaultBuffer;

    // ---------------------------------------------------------------
    // Activity lifecycle
    // ---------------------------------------------------------------

    @Override
    public boolean onKeyUp(int i, KeyEvent keyEvent) {
        // The digit keys and the switch below apply only while one of these five views has focus.
        // Otherwise only the back-type keys on rowLayout are handled here.
        if (!videoFrame.isFocused()
                && !navPanel.isFocused()
                && !scrollView.isFocused()
                && !bottomBar4.isFocused()
                && !bottomBar3.isFocused()) {
            if (getCurrentFocus() != null
                    && getCurrentFocus().getParent() == rowLayout
                    && (i == 4 || i == 30 || i == 97 || i == 111)) {
                dismissOverlay();
                return true;
            }
            return super.onKeyUp(i, keyEvent);
        } else if (i > 7 && i <= 16) {
            if (channelNumberView.getVisibility() == 0) {
                channelNumberView.requestFocus();
            }
            return true;
        } else {
            switch (i) {
                // BACK, B and BUTTON_B close a visible panel first. If no panel is visible,
                // viewMode 1 collapses the channel menu and cancels its pending runnable. Any
                // other mode asks before exiting.
                case 4:
                case 30:
                case 97:
                    if (bottomBar2.getVisibility() == 0
                            || infoOverlay.getVisibility() == 0
                            || infoBar.getVisibility() == 0) {
                        dismissOverlay();
                    } else if (viewMode == 1) {
                        isChannelLocked = true;
                        collapseChannelMenu();
                        hideHandler.removeCallbacks(channelRunnable);
                    } else {
                        showExitConfirm();
                    }
                    return true;
                // KEYCODE_0, C and LAST_CHANNEL.
                case 7:
                case 31:
                case 229:
                    toggleMenuVisibility();
                    return true;
                // DPAD_UP, I, BUTTON_Y and INFO. With controls disabled only BUTTON_Y (100) still
                // works. Returning false leaves the key to the system.
                case 19:
                case 37:
                case 100:
                case 165:
                    if (!controlsEnabled && i != 100) {
                        return false;
                    }
                    if (viewMode == 2) {
                        showGroupPanel();
                    } else {
                        showControlsOverlay();
                    }
                    // Whichever panel was shown hides after 4 s.
                    uiHandler.postDelayed(hideControlsTask2, 4000);
                    return true;
                case 20:
                    if (!controlsEnabled) {
                        return false;
                    }
                    if (viewMode == 1) {
                        loadChannelData();
                        return true;
                    }
                    // Track selection needs more than two audio tracks, or more than one in
                    // viewMode 2. For example, two tracks move the selection in viewMode 2 but
                    // toggle the menu in viewMode 0.
                    if (audioTracks.size() <= 2 && (viewMode != 2 || audioTracks.size() <= 1)) {
                        if (viewMode == 2) {
                            hideGroupPanel();
                        } else {
                            toggleMenuVisibility();
                        }
                        return true;
                    }
                    isReady = true;
                    moveSelectionUp();
                    uiHandler.removeCallbacks(hideInfoTask);
                    uiHandler.postDelayed(hideInfoTask, 3000);
                    return true;
                case 21:
                    // In viewMode 0, a focused list gets false so it can navigate itself.
                    // Otherwise the channel moves by one, except while a scrub is pending.
                    if (viewMode == 0) {
                        if (!channelListView.isFocused()
                                && !categoryList.isFocused()
                                && !epgList.isFocused()) {
                            if (controlsEnabled && !mcsScrubbing) {
                                moveChannelIndex(-1);
                            }
                            return true;
                        }
                        return false;
                    }
                    switchPanelFocus();
                    return true;
                case 22:
                    if (viewMode == 0) {
                        if (!channelListView.isFocused()
                                && !categoryList.isFocused()
                                && !epgList.isFocused()) {
                            if (controlsEnabled && !mcsScrubbing) {
                                moveChannelIndex(1);
                            }
                            return true;
                        }
                        return false;
                    }
                    switchPanelFocus();
                    return true;
                // DPAD_CENTER, H, ENTER, BUTTON_A and NUMPAD_ENTER.
                case 23:
                case 36:
                case 66:
                case 96:
                case 160:
                    if (controlsEnabled) {
                        refreshCurrentChannel();
                    }
                    return true;
                // A and MEDIA_PAUSE. The pause action depends on viewMode.
                case 29:
                case 127:
                    if (controlsEnabled) {
                        if (viewMode == 0) {
                            if (isFilterMatch()) {
                                loadStartOffset();
                            }
                            pausePlayback2();
                        } else if (viewMode == 1) {
                            pauseArc();
                        } else if (viewMode == 2) {
                            pausePlayback();
                        }
                    }
                    return true;
                // E, G, BUTTON_X, GUIDE and PROG_GREEN.
                case 33:
                case 35:
                case 99:
                case 172:
                case 184:
                    if (viewMode == 2) {
                        cycleContinuousPlay();
                        showGroupPanel();
                        uiHandler.postDelayed(hideControlsTask2, 4000);
                    } else {
                        loadChannelData();
                    }
                    return true;
                // F, W, MEDIA_REWIND and MEDIA_FAST_FORWARD switch panel focus. In viewMode 0 they
                // return false and go to the system.
                case 34:
                case 51:
                case 89:
                case 90:
                    if (viewMode == 0) {
                        return false;
                    }
                    switchPanelFocus();
                    return true;
                case 40:
                case 186:
                    showSettingsMenu();
                    return true;
                case 41:
                case 82:
                    // With the menu button disabled, L and MENU fall through to the default
                    // handling.
                    if (!App.menuButtonEnabled) {
                        break;
                    }
                    if (controlsEnabled) {
                        loadChannelData();
                    }
                    return true;
                // P and MEDIA_PLAY.
                case 44:
                case 126:
                    if (controlsEnabled) {
                        if (viewMode == 0) {
                            if (!player.r()) {
                                resumeOrPlay();
                            }
                        } else if (viewMode == 1) {
                            resumePlayer();
                        } else if (viewMode == 2) {
                            resumePlayback();
                        }
                    }
                    return true;
                // S, MEDIA_STOP and BUTTON_R2. viewMode 2 seeks to 0 before resetting the channel
                // seek.
                case 47:
                case 86:
                case 105:
                    if (viewMode == 0) {
                        restartPlayback();
                    } else if (viewMode == 1) {
                        isChannelLocked = true;
                        collapseChannelMenu();
                        hideHandler.removeCallbacks(channelRunnable);
                    } else if (viewMode == 2) {
                        if (player != null) {
                            player.seekTo(0L);
                        }
                        resetChannelSeek();
                    }
                    return true;
                // U, SPACE, MEDIA_PLAY_PAUSE, BUTTON_L2 and BUTTON_START.
                case 49:
                case 62:
                case 85:
                case 104:
                case 108:
                    if (controlsEnabled) {
                        if (viewMode == 0) {
                            if (isFilterMatch()) {
                                loadStartOffset();
                            }
                            seekChannelForward();
                        } else if (viewMode == 1) {
                            nextSelection();
                        } else if (viewMode == 2) {
                            togglePlayPause();
                        }
                    }
                    return true;
                // X, DEL and ESCAPE ask to exit whether or not controls are enabled.
                case 52:
                case 67:
                case 111:
                    showExitConfirm();
                    return true;
            }
            return super.onKeyUp(i, keyEvent);
        }
    }

    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        Logger.logInfo("onNewIntent " + this.getClass().getSimpleName()
                + " " + this.getApplicationContext().getPackageName());
    }

    @Override
    public void onPause() {
        super.onPause();
        Logger.logInfo("onPause " + this.getClass().getSimpleName()
                + " " + this.getApplicationContext().getPackageName());
        paused = true;
        // In viewMode 2, playback pauses when the activity leaves the foreground, unless connected
        // is set.
        if (viewMode == 2 && !connected) {
            pausePlayback();
        }
    }

    @Override
    public void onRequestPermissionsResult(
            int permissionRequestCode,
            String[] permissions,
            int[] permissionResults) {
        // Only request code 0 is handled, and only its first result is checked. On grant, the
        // update check runs again with true.
        if (permissionRequestCode == 0) {
            if (permissionResults.length > 0
                    && permissionResults[0] == PackageManager.PERMISSION_GRANTED) {
                Logger.logInfo("Permission granted!");
                checkAppUpdate(Boolean.valueOf(true));
                return;
            }
            Logger.logInfo("Permission denied!");
            showToast("Update cancelled!");
        }
    }

    @Override
    public void onRestart() {
        super.onRestart();
        Logger.logInfo("onRestart " + this.getClass().getSimpleName()
                + " " + this.getApplicationContext().getPackageName());
        // Settings are reloaded before playback restarts, so the restarted playback uses them.
        loadBufferSettings();
        refreshSettings();
        loadFfrwButtonSetting();
        // A list with fewer than two entries leaves through finishToNoList.
        if (channelList != null && channelList.size() > 1) {
            isChannelLocked = true;
            if (rootLayout.getVisibility() == 0) {
                beginChannelPlayback();
            } else if (viewMode == 1) {
                restoreChannelOverlay();
                showControlsOverlay();
                hideHandler.post(channelRunnable);
            } else {
                resetPlayback();
            }
            LocalEpgCache.generateMulti();
        } else {
            finishToNoList();
        }
    }

    @Override
    public void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();
        Logger.logInfo("onResume " + this.getClass().getSimpleName()
                + " " + this.getApplicationContext().getPackageName());
        LocalStorage.putString2("lastState", "fullscreen");
        // This runs only after a pause in viewMode 2. A visible panel gets a fresh 2 s hide;
        // otherwise the group panel is hidden.
        if (viewMode == 2 && paused) {
            if (infoBar.getVisibility() == 0 || rootLayout.getVisibility() == 0) {
                uiHandler.removeCallbacks(hideControlsTask2);
                uiHandler.postDelayed(hideControlsTask2, 2000);
            } else {
                hideGroupPanel();
            }
        }
        paused = false;
        hideSystemUi();
        // Read again on every resume because the system caption setting can change while the
        // activity is away.
        captionsEnabled = captioningManager.isEnabled();
        if (player != null && !player.r()) {
            player.d(true);
        }
        App.inBackground = false;
        accessibilityManager = (AccessibilityManager) getSystemService("accessibility");
        boolean enabled = accessibilityManager.isEnabled();
        if (enabled && loadingPanel.getVisibility() == 0) {
            channelList2.announceForAccessibility("Settings");
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onStart() {
        super.onStart();
        Logger.logInfo("onStart " + this.getClass().getSimpleName()
                + " " + this.getApplicationContext().getPackageName());
        analyticsTracker.i("Live");
        analyticsTracker.f(new u2.g_2().a());
        hideHandler.post(loadRunnable);
        // On SDK 29 and later without overlay permission, the stored autoStart flag is removed. A
        // visible settings list is refreshed so it shows the change.
        if (Util.SDK_INT >= 29 && !Settings.canDrawOverlays(App.applicationContext)
                && LocalStorage.hasKey("autoStart")) {
            LocalStorage.remove2("autoStart");
            if (loadingPanel.getVisibility() == 0) {
                streamAdapter.notifyDataSetChanged();
            }
        }
        if (LocalStorage.hasKey("epgData")) {
            // TIME_TICK arrives once a minute and only reaches receivers registered at runtime.
            // The EPG cache is therefore regenerated each minute while started, but only when
            // epgData is stored.
            networkReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    if (intent.getAction().compareTo("android.intent.action.TIME_TICK") == 0) {
                        LocalEpgCache.generateMulti();
                    }
                }
            };
            try {
                registerReceiver(networkReceiver, new IntentFilter("android.intent.action.TIME_TICK"));
            } catch (Exception ex) {
                Logger.logError(ex);
            }
        }
        if (getIntent().getBooleanExtra("plistUpdate", false)) {
            playlistUpdate = true;
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        Logger.logInfo("onStop " + this.getClass().getSimpleName()
                + " " + this.getApplicationContext().getPackageName());
        // Pending runnables are removed so none of them runs while the activity is stopped.
        overlayFrame.setVisibility(8);
        audioTrackLayout.setVisibility(8);
        channelList3.setVisibility(8);
        hideHandler.removeCallbacks(epgRunnable2);
        hideHandler.removeCallbacks(loadRunnable);
        uiHandler.removeCallbacks(autoHideTask);
        hideHandler.removeCallbacks(channelRunnable);
        // The player is either hidden or released, never both.
        if (isPlayerVisible()) {
            hidePlayerView();
        } else {
            releasePlayer();
        }

        // The field is static and is nulled only after a successful unregister.
        if (networkReceiver != null) {
            try {
                unregisterReceiver(networkReceiver);
                networkReceiver = null;
            } catch (Exception ex) {
                Logger.logError(ex);
            }
        }
    }

    @Override
    public void onVisibleBehindCanceled() {
        Logger.logInfo("onVisibleBehindCanceled " + this.getClass().getSimpleName()
                + " " + this.getApplicationContext().getPackageName());
        if (player != null && player.r()) {
            player.d(false);
        }
        super.onVisibleBehindCanceled();
    }

    // ---------------------------------------------------------------
    // Player option changes: release, read the setting, start again
    // ---------------------------------------------------------------

    public void applyPreferExtensions() {
        // The player is released before the flag changes and started again afterwards, so each of
        // these three settings takes effect on a new player.
        releasePlayer();
        boolean useExtDecoder = LocalStorage.getString("preferExtensions").equals("1");
        this.preferExtEnabled = useExtDecoder;
        startPlayer();
    }

    public void applyTunnelingMode() {
        releasePlayer();
        boolean useTunneling = LocalStorage.getString("tunnelingMode").equals("1");
        this.tunnelingEnabled = useTunneling;
        startPlayer();
    }

    public void applyVideoDecoder() {
        releasePlayer();
        // Unlike the other two settings, videoDecoder also requires the key to exist.
        boolean useExtDecoder = LocalStorage.hasKey("videoDecoder")
                && LocalStorage.getString("videoDecoder").equals("1");
        videoDecEnabled = useExtDecoder;
        startPlayer();
    }

    public void retryStream() {
        Logger.logInfo("retryStream");
        // Up to three retries, each counted only while controlsVisible2 is set. When it is clear,
        // the call does nothing. Once three retries are used, the next call stops reloading and
        // shows the failure for the current viewMode.
        if (reloadAttempts < 3) {
            if (controlsVisible2) {
                reloadAttempts++;
                messageText.setText("Retrying " + reloadAttempts + "..");
                if (player != null) {
                    restartPlayback();
                }
            }
        } else {
            stopPendingReload();
            if (viewMode == 0) {
                messageText.setText("Connect failed!");
                // The failure overlay appears only when no other panel is visible.
                if (infoOverlay.getVisibility() == 8
                        && rootLayout.getVisibility() == 8
                        && loadingPanel.getVisibility() == 8) {
                    infoOverlay.setVisibility(0);
                }
            } else if (viewMode == 2) {
                bottomBar2.setVisibility(8);
                hintLabel.setText("Connect failed!");
                bottomRow.setVisibility(0);
                if (rootLayout.getVisibility() == 8 && loadingPanel.getVisibility() == 8) {
                    infoBar.setVisibility(0);
                }
            }
            loadingBar.setVisibility(8);
            resetErrorState();
        }
    }

    private void mcsScheduleSeek(long targetMs) {
        // Removing before posting keeps a single pending mcsSeekRun, so only the last call within
        // 400 ms fires.
        hideHandler.removeCallbacks(mcsSeekRun);
        hideHandler.postDelayed(mcsSeekRun, 400);
    }

    private void mcsScrub(int direction) {
        if (player == null) return;

        mcsShowControls();

        // The start point is taken only on the first press of a run. Later presses build on
        // mcsSeekTarget until mcsCommitSeek clears the flag.
        if (!mcsScrubbing) {
            mcsSeekTarget = player.j0();
            mcsScrubbing = true;
        }

        long tenSeconds = 10 * 1000L;
        // Each press moves 10 s from the pending target, not from the playing position, so presses
        // add up. From 25000, two presses of -1 give 15000 and then 5000; a third clamps to 0.
        long target = mcsSeekTarget + (tenSeconds * (long) direction);
        if (target < 0) target = 0;

        long duration = player.V();
        // When duration is below 1, nothing after this point runs: the target is not clamped,
        // shown or scheduled.
        if (duration < 1) return;
        if (target > duration) target = duration;
        mcsSeekTarget = target;

        String timeText = Util.getStringForTime(new StringBuilder(), new Formatter(), target);
        durationText.setText(timeText);
        infoDuration.setText(timeText);

        // Dividing in float before scaling keeps a position shorter than the duration from
        // truncating to 0. For example, 30000 of 120000 with maxProgress 1000 gives 250.
        int progress = (int) ((float) target / (float) duration * (float) maxProgress);
        hMenu.setVisibility(View.VISIBLE);
        seekBar.setProgress(progress);
        brightnessBar.setProgress(progress);

        // Debounce: reset the 400ms idle timer on every keypress
        hideHandler.removeCallbacks(mcsSeekRun);
        hideHandler.postDelayed(mcsSeekRun, 400);
    }

    private void mcsShowControls() {
        infoBar.setVisibility(View.VISIBLE);
        bottomBar2.setVisibility(View.GONE);
        channelNameLabel.setText(channelLabel.getText()); // keep name in sync

        uiHandler.removeCallbacks(hideControlsTask2);
        uiHandler.postDelayed(hideControlsTask2, 4000);
    }

    /**
     * Seeks once to the accumulated target, then clears mcsScrubbing so left and right change
     * channels again in viewMode 0.
     */
    public void mcsCommitSeek() {
        if (player != null) {
            player.seekTo(mcsSeekTarget);
        }
        mcsScrubbing = false;
        uiHandler.removeCallbacks(hideControlsTask2);
        uiHandler.postDelayed(hideControlsTask2, 4000);
    }


    /**
     * Posts the channel key and epgId to the schedule endpoint. A null key becomes "ext" before
     * encoding. Encoding or JSON errors are logged, and the fields set so far are still posted. A
     * cancelled task skips the request.
     */
    private class EpgScheduleTask extends AsyncTask {
        protected Boolean runTask(Void... voidArr) {
            if (FullscreenActivity.getChannelKey(FullscreenActivity.this) == null) {
                FullscreenActivity.setChannelKey(FullscreenActivity.this, "ext");
            }
            JSONObject jSONObject = new JSONObject();
            try {
                jSONObject.put("channel", URLEncoder.encode(FullscreenActivity.getChannelKey(FullscreenActivity.this), "UTF-8"));
                jSONObject.put("epgId", FullscreenActivity.getHeaderText(FullscreenActivity.this));
            } catch (JSONException | UnsupportedEncodingException e) {
                Logger.logError(e);
            }
            if (!isCancelled()) {
                FullscreenActivity.applyScheduleData(FullscreenActivity.this,
                        JsonUtils.parseMap(JsonUtils.postFormString("https://epg.host.example/epg/schedule", jSONObject)));
            }
            // The group view refreshes only when the settings map is non-null after the request.
            if (FullscreenActivity.getSettingsMap(FullscreenActivity.this) == null) {
                return Boolean.FALSE;
            }
            return Boolean.TRUE;
        }

        protected void onTaskDone(Boolean bool) {
            super.onPostExecute(bool);
            if (bool) {
                FullscreenActivity.refreshGroupView(FullscreenActivity.this);
            }
        }

        protected void onTaskProgress(Integer... numArr) {
            super.onProgressUpdate(numArr);
        }

        @Override
        protected Object doInBackground(Object[] params) {
            return runTask((Void[]) params);
        }

        @Override
        protected void onPostExecute(Object result) {
            onTaskDone((Boolean) result);
        }

        @Override
        protected void onProgressUpdate(Object[] values) {
            onTaskProgress((Integer[]) values);
        }

        @Override
        protected void onPreExecute() {
        }
    }


    private class MacLockTask extends AsyncTask {
        protected String runTaskDisabled(Void... voidArr) {
            String string = LocalStorage.getString("fcmToken");
            JSONObject jSONObject = new JSONObject();
            try {
                jSONObject.put("mac", DeviceInfo.buildDeviceJson().getString("mac"));
                jSONObject.put("serial", DeviceInfo.buildDeviceJson().getString("serial"));
                jSONObject.put("user", FullscreenActivity.getActiveKey(FullscreenActivity.this));
                jSONObject.put("pin", FullscreenActivity.getPin(FullscreenActivity.this));
                jSONObject.put("secret", FullscreenActivity.getPlaylistName(FullscreenActivity.this));
                jSONObject.put("token", string);
            } catch (JSONException e) {
                Logger.logError(e);
            }
            return JsonUtils.postJson("https://lock.host.example/common/scripts/lock_mac.php", jSONObject);
        }

        protected void onTaskDone(String str) {
            super.onPostExecute(str);
            // Pin "0000" clears the stored macLock. Any other pin is stored under that key.
            if (FullscreenActivity.getPin(FullscreenActivity.this).equals("0000")) {
                LocalStorage.remove2("macLock");
            } else {
                LocalStorage.putString2("macLock", FullscreenActivity.getPin(FullscreenActivity.this));
            }
            FullscreenActivity.onMacLockFinished(FullscreenActivity.this);
        }

        @Override
        protected Object doInBackground(Object[] params) {
            return runTask((Void[]) params);
        }

        @Override
        protected void onPostExecute(Object result) {
            onTaskDone((String) result);
        }

        protected String runTask(Void... voidArr) {
            return null;
        }

        @Override
        protected void onPreExecute() {
        }
    }

    private class TimeCheckTask extends AsyncTask {
        protected Boolean runTask(Void... voidArr) {
            FullscreenActivity.setLoaded(FullscreenActivity.this, false);
            // Whole minutes since the epoch. For example, 125000 ms / 60 gives 2083, and / 1000
            // gives 2, the same as 125000 / 60000. A value above the stored one means a new minute
            // has begun.
            long currentTimeMillis = (System.currentTimeMillis() / 60) / 1000;
            if (currentTimeMillis > FullscreenActivity.getLastUpdateTime(FullscreenActivity.this)) {
                if (!isCancelled()) {
                    FullscreenActivity.invokeClearState(FullscreenActivity.this);
                }
                if (FullscreenActivity.isLoadingState(FullscreenActivity.this)) {
                    // -1 is below every minute value, so the next run repeats the work instead of
                    // waiting for the next minute.
                    FullscreenActivity.setLastLoadTime(FullscreenActivity.this, -1L);
                } else {
                    FullscreenActivity.setLoaded(FullscreenActivity.this, true);
                    FullscreenActivity.setLastLoadTime(FullscreenActivity.this, currentTimeMillis);
                }
            }
            return FullscreenActivity.isChannelDataReady(FullscreenActivity.this);
        }

        protected void onTaskDone(Boolean bool) {
            super.onPostExecute(bool);
            FullscreenActivity.refreshLastCheck(FullscreenActivity.this);
        }

        protected void onTaskProgress(Integer... numArr) {
            super.onProgressUpdate(numArr);
        }

        @Override
        protected Object doInBackground(Object[] params) {
            return runTask((Void[]) params);
        }

        @Override
        protected void onPostExecute(Object result) {
            onTaskDone((Boolean) result);
        }

        @Override
        protected void onProgressUpdate(Object[] values) {
            onTaskProgress((Integer[]) values);
        }

        @Override
        protected void onPreExecute() {
        }
    }

    private class ChannelLoadTask extends AsyncTask {
        protected Boolean runTask(Void... voidArr) {
            // Returns true even when cancelled, so the group view is always refreshed, scrolled
            // and the status view shown.
            if (!isCancelled()) {
                FullscreenActivity.loadChannelsSync(FullscreenActivity.this);
            }
            return Boolean.valueOf(true);
        }

        protected void onTaskDone(Boolean bool) {
            super.onPostExecute(bool);
            FullscreenActivity.refreshGroupView(FullscreenActivity.this);
            FullscreenActivity activity = FullscreenActivity.this;
            FullscreenActivity.invokeScrollToView(activity, FullscreenActivity.getChannelListView(activity));
            FullscreenActivity.getStatusView(FullscreenActivity.this).setVisibility(0);
        }

        protected void onTaskProgress(Integer... numArr) {
            super.onProgressUpdate(numArr);
        }

        @Override
        protected Object doInBackground(Object[] params) {
            return runTask((Void[]) params);
        }

        @Override
        protected void onPostExecute(Object result) {
            onTaskDone((Boolean) result);
        }

        @Override
        protected void onProgressUpdate(Object[] values) {
            onTaskProgress((Integer[]) values);
        }

        @Override
        protected void onPreExecute() {
        }
    }

    /**
     * target picks what refreshes after the fetch: "infobar" or "menu". Any other value fetches
     * without refreshing.
     */
    private class EpgSingleTask extends AsyncTask {
        String target;

        public EpgSingleTask(String str) {
            this.target = str;
        }

        protected Boolean runTask(Void... voidArr) {
            JSONObject jSONObject = new JSONObject();
            try {
                jSONObject.put("channel", URLEncoder.encode(FullscreenActivity.getChannelCode(FullscreenActivity.this), "UTF-8"));
                jSONObject.put("ch_name", URLEncoder.encode(FullscreenActivity.getChannelName(FullscreenActivity.this), "UTF-8"));
                jSONObject.put("epgId", FullscreenActivity.getHeaderText(FullscreenActivity.this));
            } catch (NullPointerException | JSONException | UnsupportedEncodingException e) {
                Logger.logError(e);
            }
            if (!isCancelled()) {
                FullscreenActivity.setChannelMap(FullscreenActivity.this,
                        JsonUtils.parseMap(JsonUtils.postFormString("https://epg.host.example/epg/single", jSONObject)));
            }
            return Boolean.valueOf(true);
        }

        protected void onTaskDone(Boolean bool) {
            super.onPostExecute(bool);
            if (this.target.equals("infobar")) {
                FullscreenActivity.refreshChannelState(FullscreenActivity.this);
            } else if (this.target.equals("menu")) {
                FullscreenActivity.refreshMenuEpg(FullscreenActivity.this);
            }
        }

        protected void onTaskProgress(Integer... numArr) {
            super.onProgressUpdate(numArr);
        }

        @Override
        protected Object doInBackground(Object[] params) {
            return runTask((Void[]) params);
        }

        @Override
        protected void onPostExecute(Object result) {
            onTaskDone((Boolean) result);
        }

        @Override
        protected void onProgressUpdate(Object[] values) {
            onTaskProgress((Integer[]) values);
        }

        @Override
        protected void onPreExecute() {
        }
    }
}
