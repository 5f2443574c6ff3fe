package app.mivevik;

import display.DisplayHelper;

import C0.z_2;

import adapter.ChannelAdapter;
import adapter.GroupAdapter;
import adapter.ProgramAdapter;

import F0.n_2;

import util.AppHelper;
import app.mivevik.net.JsonUtils;
import app.mivevik.net.LocalStorage;
import app.mivevik.net.Logger;
import app.mivevik.net.VkVideoResolver;

import epg.EpgStore;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.text.format.DateFormat;
import android.view.Display;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.accessibility.AccessibilityManager;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import androidx.media3.exoplayer.ExoPlayer;
import androidx.media3.exoplayer.source.i_2;
import androidx.media3.ui.PlayerView;

import app.mivevik.common.App;

import e0.G_2;
import e0.I_2;
import e0.K_2;

import h0.Z_2;

import j0.e_2;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.zip.GZIPOutputStream;

import org.json.JSONException;
import org.json.JSONObject;

import u2.d_2;
import u2.j_2;

public class FullscreenActivity extends Activity implements View.OnClickListener {

    private static final String DATA_URL = "https://iptv.provider.example/data";
    private static final String EPG_URL = "https://iptv.provider.example/epg/multi";
    private static final String INTENT_IDENTIFIER = "android.intent.action.VIEW";
    private static final String DATA_TYPE_VIDEO = "video/*";

    private static int epgMode;
    private static BroadcastReceiver receiver;
    private static e_2.a_2 dataSourceFactory;
    private static i_2 mediaSourceFactory;
    public static String audioTrack = null;
    public static boolean hasExtraEpg = false;
    public static String extraText = "";
    public static String extraLabel = "";
    public static String extraValue = "";
    private static String savedText = "";
    private static String savedLabel = "";
    private static String savedValue = "";
    private TextView programDescText;
    private Map infoMap;
    private int modeSwitchPending;
    private RelativeLayout menuLayout;
    private j_2 tracker;
    private TextView titleText;
    private Map cacheMap;
    private ListView groupListView;
    private LinearLayout headerLayout;
    private String currentTitle;
    private AccessibilityManager accessibilityManager;
    private PlayerView playerView;
    private ImageView logoView;
    private boolean seekHeld;
    private ChannelAdapter channelAdapter;
    private LinearLayout footerLayout;
    private String currentGroupName;
    private AppHelper appHelper;
    private ExoPlayer player;
    private TextView statusText;
    private boolean listReady;
    private ListView channelListView;
    private LinearLayout leftLayout;
    private String currentNumber;
    private n_2 playerConfig;
    private RelativeLayout rootLayout;
    private GroupAdapter groupAdapter;
    private LinearLayout rightLayout;
    private String currentLogo;
    private boolean initialized;
    private RelativeLayout bottomBar2;
    private ListView epgListView;
    private TextView clockText;
    private String currentInfo;
    private int previousGroup;
    private ImageButton playButton;
    private int channelCount;
    private int lastChannelIndex;
    private String userId;
    private int selectedIndex;
    private int firstChannelIndex;
    private String privateList;
    private String epgId;
    private ProgressBar loadingBar;
    private String secret;
    private FrameLayout overlayFrame;
    private String externalChannelId;
    private z_2 mediaHelper;
    private RelativeLayout epgLayout;
    private String channelId;
    private String streamUrl;
    private int itemCount;
    private String streamName;
    private int itemOffset;
    private TextView infoText;
    private Display currentDisplay;
    private WebView webView;
    private RelativeLayout infoOverlay;
    private LinearLayout programInfoPanel;
    private Map programMap;
    private ImageView programColorView;
    private Display.Mode[] displayModes;
    private LinearLayout epgPanel;
    private ProgressBar programProgress;
    private TextView programTitleText;
    private int seekStep;
    private TextView programTimeText;
    private Display.Mode currentMode;
    private TextView programNextText;
    private TextView programExtraText;
    private int launchMode;
    private boolean keepPlayer;
    private boolean showClock;
    private boolean showLogo;
    private boolean autoStart;
    private int startChannel;
    private boolean programInfoShown;
    private boolean listFocused;
    private boolean menuOpen;
    private boolean searchActive;
    private boolean favoritesOnly;
    private boolean firstStart;
    private List channels;
    private List groupChannels;
    private List entries;
    private Map epgChannels;
    private Map epgParams;
    private Map epgData;
    private boolean epgEmpty;
    private boolean showNewChannelFlag;
    private List groupHistory;
    private String pendingCommand;
    private int audioTrackIndex;
    private int audioSelected;
    private int currentGroup;
    private int epgPosition;
    private int groupIndex;
    private int currentGroupIndex;
    private long currentTime;
    private int pendingSeekMs;
    private int seekAcceleration;
    private double accelFactor;
    private int accelStep;
    private int maxSeekMs;
    private long pendingSeekSeconds;
    private Handler seekHandler;
    private Handler uiHandler;
    private Runnable clockRunnable;
    private Runnable progressRunnable;
    private Runnable hideRunnable;
    private final Runnable seekRunnable;
    private Runnable accelRunnable;
    private Runnable modeSwitchRunnable;
    private Runnable retryRunnable;
    private List displayModeIds;
    private int defaultModeIndex;
    private int activeModeIndex;
    private int selectedModeIndex;
    private boolean stopped;
    private int focusIndex;
    private List trackGroups;
    private float youtubeTime;
    private float youtubeDuration;
    private boolean youtubePlaying;
    private boolean youtubeSeeking;

    public class ChannelGroup {
        public Uri[] uris;
        public String[] names;
    }

    private void loadChannelSettings() {
        userId = LocalStorage.getString("myUzer");
        privateList = LocalStorage.getString("privateList");
        secret = LocalStorage.getString("secret");
        epgId = LocalStorage.getString("epgId");

        JSONObject json = new JSONObject();
        try {
            json.put("cid", userId);
            json.put("keep", privateList);
            json.put("secret", secret);
            json.put("arc", 0);
        } catch (final JSONException e) {
            Logger.logError(e);
        }

        // The cached list is used only when no list update is flagged and both the private list id
        // and a cached copy exist. Otherwise the list comes from the server.
        if (!LocalStorage.hasKey("chListUpdate") && LocalStorage.hasKey("privateList") && LocalStorage.hasKey("chData")) {
            Logger.logInfo("Reading chData from Memory!");
            channels = LocalStorage.getList("chData");

            if (channels.size() > 1) {
                groupChannels = getPrimaryList();
            }

            // Without extra EPG data, the list is fetched again from the server even on the cached
            // path. That copy is not written back to the cache.
            if (!hasExtraEpg) {
                Logger.logInfo("Extra EPG data not found!");
                channels = JsonUtils.readConfig(
                        JsonUtils.postFormStream(DATA_URL, json));
            }
        } else {
            InputStream chStream;
            File spFile;

            Logger.logInfo("Reading chData from Server!");
            chStream = JsonUtils.postFormStream(DATA_URL, json);
            if (chStream != null) {
                spFile = new File(App.applicationContext.getFilesDir() +
                        java.io.File.separator + "chData");
                try (OutputStream outStream = new GZIPOutputStream(
                        new BufferedOutputStream(new FileOutputStream(spFile, false), 32768)) {
                    {
                        // fastest compression for the cached copy
                        def.setLevel(1);
                    }
                }) {
                    // The response is parsed and copied, gzip-compressed, into the chData file in
                    // a single pass. If this fails, the result is an empty list.
                    channels = JsonUtils.readListTee(chStream, outStream);
                } catch (IOException ex) {
                    Logger.logError(ex);
                    channels = new ArrayList<>();
                }
            }

            // A usable playlist has more than one entry. Only then are the update and sort flags
            // cleared, so the next start can read the cache.
            if (channels.size() > 1) {
                groupChannels = getPrimaryList();
                LocalStorage.remove2("chListUpdate");
                LocalStorage.remove2("sortSet");
            } else {
                Logger.logInfo("No playlist on server!");
            }
        }
        if (channels.size() > 1) {
            postChannelFilter();
        }
    }

    private void showLoadingState() {
        buildStreamUri();
        startPlayer();
        // The spinner is shown only when neither the info overlay nor the bottom bar is up. The
        // status text is set in every case.
        if (infoOverlay.getVisibility() == View.GONE && bottomBar2.getVisibility() == View.GONE &&
                loadingBar.getVisibility() == View.GONE) {
            loadingBar.setVisibility(View.VISIBLE);
        }
        statusText.setText(getResources().getText(R.string.main_waiter));
    }

    private void launchChannel(String channelNr) {
        String videoId = "";
        if (channelNr == null) return;
        refreshChannelInfo();
        // channelNr must be a numeric string. A non-numeric value throws NumberFormatException,
        // and nothing catches it here.
        String url = (String) getChannelEntry(Integer.parseInt(channelNr)).get("chUrl");
        String channelName = (String) getChannelEntry(Integer.parseInt(channelNr)).get("chName");
        String channelType = (String) getChannelEntry(Integer.parseInt(channelNr)).get("chNr");

        Uri uri = Uri.EMPTY;
        String host = "";
        try {
            uri = Uri.parse(url);
            host = uri.getHost();
        } catch (NullPointerException npex) {
            Logger.logError(npex);
        }

        if (url != null && url.contains("http://youtu.be/")) {
            videoId = url.replace("http://youtu.be/", "");
        } else if (url != null && url.contains("https://youtu.be/")) {
            videoId = url.replace("https://youtu.be/", "");
        } else if (url != null && url.contains("youtube.com")) {
            videoId = uri.getQueryParameter("v");
        } else if (url != null && (url.contains("youtube.tvlink.example/li") ||
                url.contains("youtube.tvlink.example/li"))) {
            videoId = uri.getQueryParameter("urlid");
        } else if (url != null && (url.contains("vk.com") || url.contains("vkontakte.com"))) {
            // The resolver's result is read as [name, url]. If the resolved URL points to
            // youtube.com, its "v" parameter becomes the video id.
            String[] result = VkVideoResolver.resolveVideo(url, "avi");
            channelName = result[0];
            uri = Uri.parse(result[1]);
            try {
                host = uri.getHost();
            } catch (NullPointerException npex) {
                Logger.logError(npex);
            }
            if (host != null && host.contains("youtube.com")) {
                try {
                    videoId = uri.getQueryParameter("v");
                } catch (NullPointerException npex) {
                    Logger.logError(npex);
                }
            }
        }

        Intent intent = new Intent(INTENT_IDENTIFIER);
        Intent youtubeVideoIntent = new Intent(INTENT_IDENTIFIER);

        // The YouTube branch needs a host and a non-empty video id. A link that matched but
        // yielded no id, for example a youtube.com URL without "v", falls through to the generic
        // player.
        if (host != null && (videoId != null && !videoId.isEmpty()) && (host.contains("youtube.com") || host.contains("youtu.be") || host.contains("siptv.eu") || host.contains("tvlink.example"))) {
            tracker.f(new d_2().d("Launch").c("Youtube").a());
            intent.putExtra("VIDEO_ID", videoId);
            intent.setData(Uri.parse("https://www.youtube.com/watch?v=" + videoId));
        } else {
            tracker.f(new d_2().d("Launch").c("Player").a());
            Uri[] uriList;
            String[] nameList;
            // The playlist extras are added only for entries whose "chNr" value is "avi" and whose
            // URL is not a YouTube or VK link.
            if (url != null && channelType != null && channelType.equals("avi") &&
                    !url.contains("youtube.com") && !url.contains("youtu.be")
                    && !url.contains("vk.com") && !url.contains("vkontakte.com")) {
                ChannelGroup group = collectSameGroupChannels(Integer.parseInt(channelNr));
                uriList = group.uris;
                nameList = group.names;

                // Playlists longer than 500 entries are not attached, which keeps the extras
                // payload bounded. The player then gets only the single channel.
                if (uriList.length <= 500) {
                    intent.putExtra("video_list", uriList);
                    intent.putExtra("video_list.name", nameList);
                }
            }
            intent.putExtra("title", channelName);
            intent.setDataAndType(uri, DATA_TYPE_VIDEO);
        }
        try {
            startActivity(intent);
        } catch (ActivityNotFoundException e) {
            Logger.logError(e);
        } catch (RuntimeException ex) {
            Logger.logError(ex);
            // retry without the playlist extras
            intent.removeExtra("video_list");
            intent.removeExtra("video_list.name");
            startActivity(intent);
        }
    }

    private void updateIndexesFromGroups() {
        if (currentGroupIndex > 0) {
            showNewChannelFlag = isNewChannel(getChannelValue(
                    currentGroupIndex - 1, "new"));
        } else {
            showNewChannelFlag = false;
        }

        // The group's channel range runs from the "pos" of entry currentGroupIndex-1 to the "pos"
        // of entry currentGroupIndex. When currentGroupIndex equals groupIndex, the range runs to
        // channelCount instead. For example, with pos values 0, 12, 30 and channelCount 40,
        // currentGroupIndex 2 gives the range 12..30.
        if (currentGroupIndex > 0) {
            lastChannelIndex = parseIntOrZero(getChannelValue(
                    currentGroupIndex - 1, "pos"));
            if (currentGroupIndex == groupIndex) {
                firstChannelIndex = channelCount;
            } else {
                firstChannelIndex = parseIntOrZero(getChannelValue(
                        currentGroupIndex, "pos"));
            }
        } else if (showNewChannelFlag) {
            lastChannelIndex = parseIntOrZero(getChannelValue(
                    currentGroupIndex - 1, "pos"));
            if (currentGroupIndex == groupIndex) {
                firstChannelIndex = channelCount;
            } else {
                firstChannelIndex = parseIntOrZero(getChannelValue(
                        currentGroupIndex, "pos"));
            }
        } else {
            // With no group selected, the range starts at 0 and ends at the first entry flagged
            // "new". If no entry is flagged, it ends at channelCount.
            lastChannelIndex = 0;
            firstChannelIndex = channelCount;

            for (int i = 0; i < groupIndex; i++) {
                if (isNewChannel(getChannelValue(i, "new"))) {
                    firstChannelIndex = parseIntOrZero(getChannelValue(i, "pos"));
                    break;
                }
            }
        }
    }

    private int findCurrentProgramIndex(ProgramAdapter adapter, long time) {
        int index = 0;
        for (int i = 0; i < adapter.getCount(); i++) {
            try {
                // In epgMode 1 the field currentTime is the reference, and the time argument is
                // ignored. In other modes the argument is used.
                if (epgMode == 1 && adapter.getItem(i) != null) {
                    long now = this.currentTime;
                    String stop = (String) adapter.getItem(i).get("stop");
                    // A null "stop" value throws and is not caught. A non-numeric one is logged
                    // and that item is skipped.
                    Objects.requireNonNull(stop);
                    if (now < Long.parseLong(stop)) {
                        return i;
                    }
                }
                if (epgMode == 1 || adapter.getItem(i) == null) {
                    continue;
                }
                String stop = (String) adapter.getItem(i).get("stop");
                Objects.requireNonNull(stop);
                if (time >= Long.parseLong(stop)) {
                    continue;
                }
                return i;
            } catch (NumberFormatException e) {
                Logger.logError(e);
            }
        }
        // This returns 0 when every program has already ended or the adapter is empty.
        return index;
    }

    private void saveAudioTrack(String trackId) {
        // External channels store their choice under externalChannelId, so each one keeps its own
        // remembered audio track.
        LocalStorage.putString("audio-" + (channelId.equals("ext") ? externalChannelId : channelId), trackId);
    }

    private void rewind() {
        boolean youtube = isYoutubePlayer();
        if (youtube && !youtubePlaying) {
            sendYoutubeCommand("play");
        } else {
            e0.C_2 basePlayer;
            if (!youtube && (basePlayer = player) != null) {
                if (!basePlayer.A()) {
                    player.a();
                    player.d(true);
                }
            } else if (!youtube) {
                return;
            }
        }
        if (youtube) {
            youtubeSeeking = true;
        }
        // while the key is held the step grows
        if (!seekHeld) {
            // acceleration grows by accelStep * accelFactor, truncated to an int. For example,
            // with step 10, accelStep 5 and accelFactor 1.5, acceleration goes from 0 to 7, and
            // pending moves by -17000 ms.
            this.seekAcceleration = (int) (this.seekAcceleration + accelStep * accelFactor);
        } else {
            uiHandler.post(accelRunnable);
        }
        long pending = pendingSeekMs;
        int step = this.seekStep;
        int acceleration = this.seekAcceleration;
        int newPending = pendingSeekMs = (int) (pending + (step + acceleration) * -1 * 1000L);
        int maxSeek = maxSeekMs;
        // The accumulated rewind never goes past -maxSeekMs.
        if (newPending < maxSeek * -1) {
            pendingSeekMs = maxSeek * -1;
        }
        long seconds = step + acceleration;
        long clampedSeconds = seconds < maxSeek * -1 / 1000 ? maxSeek * -1 / 1000 : seconds;
        pendingSeekSeconds -= clampedSeconds;
        // YouTube seeks are debounced. Each press restarts the 500 ms timer and updates only the
        // preview, so a burst of presses ends in one seek.
        if (youtube) {
            seekHandler.removeCallbacks(seekRunnable);
            updateSeekPreview(pendingSeekSeconds);
            seekHandler.postDelayed(seekRunnable, 500L);
        } else {
            seekBy(pendingSeekMs);
        }
        // The auto-hide is cancelled so the controls stay up while seeking.
        uiHandler.removeCallbacks(hideRunnable);
    }

    private boolean isBeyondDuration(long positionMs) {
        boolean result = false;
        // Negative positions return false before the player is queried.
        if (positionMs < 0L) {
            return false;
        }
        G_2 timeline = player.W();
        if (timeline.q()) {
            return false;
        }
        G_2.c_2 timelineWindow = new G_2.c_2();
        timeline.n(player.K(), timelineWindow);
        return positionMs >= timelineWindow.e() ? true : result;
    }

    private String formatDay(long timeMs) {
        Calendar instance = Calendar.getInstance();
        instance.setTimeInMillis(timeMs);
        return DateFormat.format("EEE MM/dd", instance).toString();
    }

    private void loadEpg() {
        // The server is asked only when there are EPG channels. Otherwise any existing epgData is
        // kept and only the extra data is merged in.
        if (!epgChannels.isEmpty()) {
            epgData = JsonUtils.readMap(JsonUtils.postMapStream(EPG_URL, epgParams));
        }
        Map extraData = EpgStore.extraData;
        if (extraData != null && !extraData.isEmpty()) {
            epgData = EpgStore.merge(epgData);
        }
        Map map = epgData;
        if (map != null) {
            // The "empty" value is turned into a string first. A missing key gives "null", which
            // parses as false, so the data counts as not empty.
            epgEmpty = Boolean.valueOf(String.valueOf(map.get("empty")));
        } else {
            epgEmpty = true;
        }
    }

    private void selectAudioTrack(String trackId, Integer index) {
        VkVideoResolver.validateTrackId(trackId);
        // The track id carries both the group index and the track index. trackGroups must already
        // hold that group index.
        Integer trackGroupIndex = VkVideoResolver.getGroupIndex(trackId);
        Integer trackIndex = VkVideoResolver.getTrackIndex(trackId);
        e0.C_2 basePlayer = player;
        if (basePlayer != null) {
            basePlayer.I(basePlayer.a0().a().M(new I_2(((K_2.a_2) trackGroups.get(trackGroupIndex.intValue())).a(), trackIndex.intValue())).F());
        }
        audioSelected = 1;
        audioTrack = trackId;
        // index is unboxed here, so a null index throws.
        audioTrackIndex = index;
        saveAudioTrack(trackId);
    }

    private void seekBy(long offset) {
        if (isYoutubePlayer()) {
            // The YouTube target is clamped to 0..youtubeDuration. For example, time 5 with offset
            // -20 seeks to 0.
            float time = youtubeTime + offset;
            if (time < 0.0F) {
                time = 0.0F;
            }
            float duration = this.youtubeDuration;
            callYoutubeFunction("seekTo", "\"time\":" + (time > duration ? duration : time));
        } else {
            e0.C_2 basePlayer = player;
            if (basePlayer == null) {
                Logger.logInfo("No active player for seek");
                // This returns before the reset below, so the pending offsets survive when there
                // is no player.
                return;
            }
            mcsScheduleSeek(basePlayer.j0() + offset);
        }
        // Pending offsets are cleared after every seek so the next key press starts a fresh
        // accumulation.
        pendingSeekMs = 0;
        pendingSeekSeconds = 0L;
    }

    private void clearProgramInfo() {
        programTitleText.setText("");
        programTimeText.setText("");
        programDescText.setText("");
        programNextText.setText("");
        programExtraText.setText("");
        programProgress.setProgress(0);
        programProgress.setVisibility(View.GONE);
        // Color 0 is fully transparent, which clears the program color strip.
        programColorView.setBackgroundColor(0);
    }

    private Map getEntry(Integer index) {
        return (Map) entries.get(index);
    }

    private void hideEpgPanel() {
        // This resets epgPosition as well, unlike hideEpgAndRestoreGroup.
        epgMode = 0;
        epgPosition = 0;
        epgPanel.setVisibility(View.GONE);
        updateChannelView();
    }

    private void stopPlayback() {
        try {
            // URLEncoder with "UTF-8" does not fail in practice. A null streamUrl, however, throws
            // before playback is stopped.
            LocalStorage.remove2(URLEncoder.encode(streamUrl, "UTF-8"));
        } catch (UnsupportedEncodingException e) {
            Logger.logError(e);
        }
        if (isYoutubePlayer()) {
            sendYoutubeCommand("stopVideo");
        } else {
            e0.C_2 basePlayer = player;
            if (basePlayer != null) {
                basePlayer.stop();
            }
        }
        int mode = launchMode;
        // Launch modes 2 and 3 close the player unless keepPlayer is set. Other modes stay open in
        // a stopped state.
        if (mode != 2 && mode != 3 || keepPlayer) {
            // The player info is shown only when no other panel or overlay is visible.
            if (bottomBar2.getVisibility() != View.VISIBLE && epgLayout.getVisibility() != View.VISIBLE
                    && menuLayout.getVisibility() != View.VISIBLE && overlayFrame.getVisibility() != View.VISIBLE) {
                showPlayerInfo();
            }
            resetPlaybackViews();
            uiHandler.removeCallbacks(hideRunnable);
            seekHandler.removeCallbacks(progressRunnable);
            playButton.setImageResource(2131231029);
            stopped = true;
        } else {
            closePlayer();
        }
    }

    private void hideProgramInfo() {
        programInfoPanel.setVisibility(View.GONE);
        afterInfoHidden();
        programInfoShown = false;
        clearProgramInfo();
    }

    private String getEntryValue(Integer index, String key) {
        return (String) ((Map) entries.get(index)).get(key);
    }

    private void hideEpgAndRestoreGroup() {
        epgMode = 0;
        epgPanel.setVisibility(View.GONE);
        seekHandler.removeCallbacks(progressRunnable);
        uiHandler.removeCallbacks(hideRunnable);
        // Index 1 of groupHistory is the group to return to. With fewer than two entries, the
        // current group stays.
        if (groupHistory.size() > 1) {
            previousGroup = currentGroup;
            currentGroup = (Integer) groupHistory.get(1);
        }
        updateChannelView();
    }

    private void switchDisplayMode(int index, Boolean delayed) {
        if (Z_2.a >= 23 || App.modeSwitchSupported) {
            Window window = getWindow();
            WindowManager.LayoutParams attributes = window.getAttributes();
            uiHandler.removeCallbacks(modeSwitchRunnable);
            // Delayed switches are debounced. A new call within 1200 ms replaces the pending one,
            // and modeSwitchPending marks that one is queued.
            if (delayed) {
                modeSwitchPending = 1;
                uiHandler.postDelayed(modeSwitchRunnable, 1200L);
            } else {
                try {
                    modeSwitchPending = 0;
                    currentMode = currentDisplay.getMode();
                    // indexes below 2 fall back to the default mode
                    int modeIndex = index - 2;
                    if (modeIndex < 0) {
                        int activeIndex = this.activeModeIndex;
                        int defaultIndex = this.defaultModeIndex;
                        // The default mode is applied only if a different mode is active, which
                        // avoids a redundant window update.
                        if (activeIndex != defaultIndex) {
                            DisplayHelper.setPreferredMode(attributes, (Integer) displayModeIds.get(defaultIndex));
                            window.setAttributes(attributes);
                            Display.Mode[] modes = this.displayModes;
                            int newIndex = this.defaultModeIndex;
                            currentMode = modes[newIndex];
                            selectedModeIndex = newIndex;
                            this.activeModeIndex = newIndex;
                        }
                    } else if (((Integer) displayModeIds.get(modeIndex)).intValue() != currentMode.getModeId()) {
                        DisplayHelper.setPreferredMode(attributes, (Integer) displayModeIds.get(modeIndex));
                        window.setAttributes(attributes);
                        currentMode = this.displayModes[modeIndex];
                    }
                    uiHandler.removeCallbacks(modeSwitchRunnable);
                } catch (NullPointerException e) {
                    Logger.logError(e);
                }
            }
        }
    }
}
