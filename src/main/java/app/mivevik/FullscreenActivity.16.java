package app.mivevik;

import android.app.Activity;
import android.net.Uri;
import android.os.AsyncTask;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import androidx.media3.common.PlaybackException;

import app.epg.data.LocalEpgCache;
import app.mivevik.net.ChannelListMerger;
import app.mivevik.net.LocalStorage;
import app.mivevik.net.Logger;

import e0.B_2;
import e0.G_2;
import e0.K_2;
import e0.O_2;
import e0.t_2;

import java.util.Comparator;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Fullscreen video player activity with EPG support.
 */
public class FullscreenActivity extends Activity implements View.OnClickListener {
    private LinearLayout headerLayout;
    private ViewGroup.LayoutParams layoutParams;
    private TextView titleView;
    private Map channelIndexMap;
    private TextView channelTitle;
    private LinearLayout channelsPanel;
    private TextWatcher pinTextWatcher;
    private TextView channelNumberView;
    private LinearLayout categoryPanel;
    private TextView clockLabel;
    private TextView statusLabel;
    private String currentName;
    private TextView resolutionLabel;
    private LinearLayout categoryPanel2;
    private TextView epgTitleLabel;
    private TextView playerLabel;
    private TextView epgTimeLabel;
    private TextView decimalLabel;
    private LinearLayout controlsLayout;
    private ImageView logoImage;
    private TextView messageText;
    private String groupTitle;
    private RelativeLayout rootLayout;
    private LinearLayout seekRow;
    private RelativeLayout bottomBarContainer;
    private TextView channelLabel;
    private RelativeLayout bottomOverlay;
    private LinearLayout bottomBar2;
    private LinearLayout bottomBar3;
    private String currentCategory;
    private ImageButton playButton;
    private ListView channelList;
    private String lastGroup;
    private ImageButton prevButton;
    private boolean archiveAvailable;
    private ImageButton nextButton;
    private ImageButton backButton;
    private ListView categoryList;
    private Integer selectedCategory;
    private LinearLayout bodyLayout;
    private ListView detailList;
    private String baseUrl;
    private TextView descLabel;
    private int channelIndex;
    private String channelName;
    private TextView durationLabel;
    private String drmType;
    private String drmKey;
    private TextView ageLabel;
    private FrameLayout overlayFrame;
    private String playlistName;
    private FrameLayout videoFrame;
    private TextView authorLabel;
    private RelativeLayout infoBar;
    private LinearLayout infoPanel;
    private TextView hintLabel;
    private TextView infoText;
    private TextView bufferLabel;
    private ImageView logoView;
    private LinearLayout contentPanel;
    private LinearLayout audioTrackLayout;
    private LinearLayout bottomLayout;
    private ImageView iconView;
    private TextView countLabel;
    private TextView guideText;
    private TextView clockValue;
    private TextView favouriteLabel;
    private TextView errorLabel;
    private View dimView;
    private ProgressBar progressBar;
    private RelativeLayout overlayContainer;
    private View overlayView;
    private LinearLayout controlsContainer;
    private RelativeLayout controlsContainerLayout;
    private LinearLayout infoPanel2;
    private ScrollView scrollView;
    private LinearLayout columnLayout;
    private int lastPosition;
    private TextView inputHint;
    private TextView bitrateLabel;
    private int elapsedSeconds;
    private ProgressBar loadingBar;
    private Map epgMap;
    private boolean paused = false;
    private boolean busy = false;
    private final int fadeDurationMs;
    private final int bufferMs;
    private final int retryDelayMs;
    private boolean controlsVisible;
    private int categoryIndex;
    private boolean epgReady;
    private boolean hasError;
    private boolean connected;
    private boolean epgLoaded;
    private List channelItems;
    private List audioTrackList;
    private List favouriteList;
    private boolean infoVisible;
    private boolean autoHide;
    private boolean channelSwitchPending;
    private List epgEntries;
    private List categoryItems;
    private String archiveDate;
    private int refreshInterval;
    private String epgChannelId;
    private boolean endedFlag;
    private int retryCount;
    private String currentUrl;
    private String lastUrl;
    private int groupCount;
    private final String userAgent;
    private int defaultAudioIndex;
    private int defaultSubtitleIndex;
    private String channelKey;
    private double frameRate;
    private int positionOffset;
    private int seekStep;
    private boolean seekComplete;
    private Runnable clockTask;
    private Runnable updateTask;
    private Runnable errorTask;
    private Runnable toastTask;
    private Runnable autoHideTask;
    private Runnable loadRunnable;
    private final Runnable clockRunnable;
    private Runnable bufferCheckTask;
    private Runnable channelRunnable;
    private Runnable exitRunnable;
    private Runnable hideControlsTask;
    int[] columnWidths;
    private boolean playerReady;
    private List ipList;

    private static class NaturalOrderComparator implements Comparator {

        private final String keyName;
        private final int sortSign;

        NaturalOrderComparator(String key, boolean descending) {
            this.keyName = key;
            // Descending order comes from multiplying every result by -1, and that includes the
            // null ordering.
            this.sortSign = descending ? -1 : 1;
        }

        /**
         * Natural order comparison: digit runs are compared by length, then digit by digit;
         * other characters are compared case-insensitively.
         */
        private int compareNatural(String a, String b) {
            int len1 = a.length();
            int len2 = b.length();
            int i = 0, j = 0;

            while (i < len1 && j < len2) {
                char ca = a.charAt(i);
                char cb = b.charAt(j);

                boolean aDigit = ca >= '0' && ca <= '9';
                boolean bDigit = cb >= '0' && cb <= '9';

                if (aDigit && bDigit) {
                    // Find full numeric sequences
                    int numStartA = i;
                    while (i < len1 && a.charAt(i) >= '0' && a.charAt(i) <= '9') i++;
                    int numStartB = j;
                    while (j < len2 && b.charAt(j) >= '0' && b.charAt(j) <= '9') j++;

                    int digitsA = i - numStartA;
                    int digitsB = j - numStartB;
                    // Longer digit runs sort after shorter ones, so "Ch9" comes before "Ch10".
                    // Leading zeros count toward the length, so "07" sorts after both "7" and "9".
                    if (digitsA != digitsB) return digitsA - digitsB;

                    // Same length: compare digit by digit
                    for (int d = 0; d < digitsA; d++) {
                        char da = a.charAt(numStartA + d);
                        char db = b.charAt(numStartB + d);
                        if (da != db) return da - db;
                    }
                } else {
                    // One is not a digit: compare case-insensitively
                    if (ca >= 'A' && ca <= 'Z') ca = (char) (ca + 32);
                    if (cb >= 'A' && cb <= 'Z') cb = (char) (cb + 32);
                    if (ca != cb) return ca - cb;
                    i++;
                    j++;
                }
            }

            // The loop keeps i and j equal, because both branches advance them by the same count.
            // So comparing full lengths here sorts a string after any prefix of it, as "News"
            // before "News HD".
            return len1 - len2;
        }

        @SuppressWarnings("unchecked")
        public int compareByKey(Map a, Map b) {
            // A value under the key that is not a String throws ClassCastException.
            String valA = (String) a.get(keyName);
            String valB = (String) b.get(keyName);

            // A missing or null value sorts first when ascending and last when descending. Two
            // missing values tie.
            if (valA == null) return valB == null ? 0 : -sortSign;
            if (valB == null) return sortSign;

            return sortSign * compareNatural(valA, valB);
        }

        @Override
        public int compare(Object o1, Object o2) {
            return compareByKey((Map) o1, (Map) o2);
        }
    }

    private class DataLoadTask extends AsyncTask<Void, Object, String> {

        @Override
        protected void onPreExecute() { }

        @Override
        protected String doInBackground(Void... params) {
            // Only OutOfMemoryError and NullPointerException are caught. Any other exception
            // escapes doInBackground.
            try {
                // The EPG cache is read and expanded only when stored EPG data exists. The channel
                // steps below run either way.
                if (LocalStorage.hasKey("epgData")) {
                    LocalEpgCache.load("epgData");
                    LocalEpgCache.generateMulti();
                }

                invokeLoadGroups(FullscreenActivity.this);
                ChannelListMerger.merge(getChannelList(FullscreenActivity.this), getCachedChannels(FullscreenActivity.this));
                refreshEpg(FullscreenActivity.this);
                FullscreenActivity.this.fallbackPlaylist();
                stopTimers(FullscreenActivity.this);

                return "success";

            } catch (OutOfMemoryError | NullPointerException e) {
                Logger.logError(e);
            }
            return "fail";
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            // result is never null, because doInBackground always returns one of two literals.
            if (result.equals("success")) {
                reloadChannels(FullscreenActivity.this);
                refreshSettings(FullscreenActivity.this);
                setStateFlag(FullscreenActivity.this, true);
                hideInfoPanel(FullscreenActivity.this);
            } else {
                // Either caught error lands here, and both show the same message.
                showToast(FullscreenActivity.this, "Out Of Memory! Reduce Data Size!");
                onLoadFailed(FullscreenActivity.this);
            }
        }
    }

    private class EpgLoadTask extends AsyncTask<Void, Void, String> {

        @Override
        protected void onPreExecute() { }

        @Override
        protected String doInBackground(Void... params) {
            invokeLoadChannels(FullscreenActivity.this);
            return "EPG loaded";
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            updateProgramInfo(FullscreenActivity.this);
            // Removing before posting keeps a single pending hide and restarts its 4-second delay.
            getHandler(FullscreenActivity.this).removeCallbacks(getHideTask(FullscreenActivity.this));
            getHandler(FullscreenActivity.this).postDelayed(getHideTask(FullscreenActivity.this), 4000L);

            // The position is reset only when the offset is zero. Minutes become seconds here, so
            // 30 minutes adds 1800 to the base epoch.
            if (getElapsedOffset(FullscreenActivity.this) == 0) {
                setElapsedSeconds(FullscreenActivity.this, 0);
                setPlaybackPosition(FullscreenActivity.this, getBaseEpoch(FullscreenActivity.this) + getDurationMinutes(FullscreenActivity.this) * 60);
                getHideHandler(FullscreenActivity.this).removeCallbacks(getAutoHideRunnable(FullscreenActivity.this));
                getHideHandler(FullscreenActivity.this).post(getAutoHideRunnable(FullscreenActivity.this));
            }
        }
    }

    public class ChannelGroup {
        public Uri[] uris;
        public String[] names;
    }

    // =========================================================================
    //  MEDIA3 EVENT LISTENER
    // =========================================================================

    private class PlayerEventListener implements e0.C_2.d_2 {

        @Override
        public void L(e0.C_2.e_2 oldPosition, e0.C_2.e_2 newPosition, int reason) {

        }

        @Override
        public void N(K_2 tracks) {
            // A Tracks object identical by reference to the current one is skipped, so a repeated
            // callback applies nothing.
            if (tracks == getCurrentTracks(FullscreenActivity.this)) {
                return;
            }
            applyTrackSelection(FullscreenActivity.this, tracks);
            if (tracks.a(2) && !tracks.f(2, true)) {
                setSelectedPosition(FullscreenActivity.this, 2131886168);
            }
            if (tracks.a(1) && !tracks.f(1, true)) {
                setSelectedPosition(FullscreenActivity.this, 2131886167);
            }
            setSettingsStore(FullscreenActivity.this, tracks);
        }

        @Override
        public void R(G_2 tracks, int reason) {
            tracks.i();
            tracks.p();
        }

        /**
         * Cases follow the Media3 playback states: 1 idle, 2 buffering, 3 ready, 4 ended.
         */
        @Override
        public void W(int playbackState) {
            // stateText reaches the search label only when it is non-empty and the player state is
            // not 2. In state 2 the resolution goes to its own view instead.
            String stateText;
            if (getPlayerState() == 0) {
                stateText = "Connecting...";
            } else {
                stateText = "";
            }
            switch (playbackState) {
                case 1:
                    break;

                case 2:
                    setLastPosition(FullscreenActivity.this, 0);
                    getHandler(FullscreenActivity.this).removeCallbacks(getDelayedHideRunnable(FullscreenActivity.this));
                    if (getControlsLayout(FullscreenActivity.this).getVisibility() == View.GONE
                            && getLoadingView(FullscreenActivity.this).getVisibility() == View.GONE
                            && getPlayerState() == 0) {
                        getLoadingView(FullscreenActivity.this).setVisibility(View.VISIBLE);
                    }
                    // The 300 ms delayed hide is queued only when the buffer is also stalled. The
                    // next buffering, ready or ended callback cancels it.
                    if (getParentLocked(FullscreenActivity.this) && getPlayerState() == 0) {
                        if (isBufferStalled(FullscreenActivity.this)) {
                            getHandler(FullscreenActivity.this).postDelayed(getDelayedHideRunnable(FullscreenActivity.this), 300L);
                        }
                        stateText = "Buffering...";
                    }
                    break;

                case 3:
                    getHandler(FullscreenActivity.this).removeCallbacks(getDelayedHideRunnable(FullscreenActivity.this));
                    if (getLoadingView(FullscreenActivity.this).getVisibility() == View.VISIBLE)
                        getLoadingView(FullscreenActivity.this).setVisibility(View.GONE);
                    if (getPlayerState() == 2) {
                        if (!getParentLocked(FullscreenActivity.this))
                            getCategoryLayout(FullscreenActivity.this).setVisibility(View.VISIBLE);
                        invokeUpdateControls(FullscreenActivity.this);
                        if (getPlayer(FullscreenActivity.this).A()) {
                            getPrevButton(FullscreenActivity.this).setImageResource(2131231028);
                            getHandler(FullscreenActivity.this).postDelayed(getHideTask(FullscreenActivity.this), 2000L);
                        } else {
                            getPrevButton(FullscreenActivity.this).setImageResource(2131231029);
                        }
                        if (getChannelListItems(FullscreenActivity.this).size() == 0)
                            getFavouriteButton(FullscreenActivity.this).setVisibility(View.GONE);
                        else
                            getFavouriteButton(FullscreenActivity.this).setVisibility(View.VISIBLE);

                        if (getFavourites(FullscreenActivity.this).size() > 0) {
                            getFavouriteButton(FullscreenActivity.this).setImageResource(2131230994);
                            // Converts 8 dp to pixels, rounding to nearest. At density 2.0,
                            // 8*2+0.5 truncates to 16 px; the 10 dp below gives 20 px.
                            int leftRightPaddingPx = (int) (8 * getResources().getDisplayMetrics().density + 0.5f);
                            getFavouriteButton(FullscreenActivity.this).setPadding(leftRightPaddingPx, 0, leftRightPaddingPx, 0);
                        } else {
                            getFavouriteButton(FullscreenActivity.this).setImageResource(2131230992);
                            int largerPadding = (int) (10 * getResources().getDisplayMetrics().density + 0.5f);
                            getFavouriteButton(FullscreenActivity.this).setPadding(largerPadding, 0, largerPadding, 0);
                        }

                        if (getPlayer(FullscreenActivity.this).l0()) {
                            setPlayMode(0);
                            refreshMenu(FullscreenActivity.this);
                            setCategoryVisible(FullscreenActivity.this, false);
                            reloadContent(FullscreenActivity.this);
                            updateOverlay(FullscreenActivity.this);
                        }
                    }
                    t_2 videoFormat = getPlayer(FullscreenActivity.this).w();
                    // A zero width or height counts as no video size. With an audio-only stream
                    // and a valid size, stateText keeps its earlier value.
                    if (videoFormat != null && videoFormat.v != 0 && videoFormat.w != 0) {
                        if (!isAudioOnly(FullscreenActivity.this)) {
                            stateText = videoFormat.v + "x" + videoFormat.w;
                        }
                        if (getPlayerState() == 2) {
                            getResolutionView(FullscreenActivity.this).setText(stateText);
                            getResolutionView(FullscreenActivity.this).setVisibility(View.VISIBLE);
                        }
                    } else if (getPlayerState() == 2) {
                        getResolutionView(FullscreenActivity.this).setText("");
                        getResolutionView(FullscreenActivity.this).setVisibility(View.GONE);
                        stateText = "Video";
                    } else {
                        stateText = "Live";
                    }

                    // The hide delay restarts on every ready: 2 s with the info panel shown,
                    // otherwise 4 s. No hide is posted while the channel list is visible.
                    getHandler(FullscreenActivity.this).removeCallbacks(getHideTask(FullscreenActivity.this));

                    if (getInfoPanel(FullscreenActivity.this).getVisibility() == View.VISIBLE) {
                        getHandler(FullscreenActivity.this).postDelayed(getHideTask(FullscreenActivity.this), 2000L);
                    } else if (getChannelListLayout(FullscreenActivity.this).getVisibility() != View.VISIBLE) {
                        getHandler(FullscreenActivity.this).postDelayed(getHideTask(FullscreenActivity.this), 4000L);
                    }
                    if (LocalStorage.hasKey("frameRate")) {
                        setRefreshRetries(FullscreenActivity.this, 1);
                        refreshPlayback(FullscreenActivity.this);
                    }
                    // Reaching ready clears the retry bookkeeping, so the retry cap in f0 counts
                    // only failures since the last ready.
                    setParentLocked(FullscreenActivity.this, true);
                    setRetryEnabled(FullscreenActivity.this, true);
                    setRetryCount(FullscreenActivity.this, 0);
                    setBufferReady(FullscreenActivity.this, false);
                    FullscreenActivity.this.stopPendingReload();
                    break;

                case 4:
                    // Ended cancels both pending hide tasks so that neither fires after playback
                    // stops.
                    getHandler(FullscreenActivity.this).removeCallbacks(getDelayedHideRunnable(FullscreenActivity.this));
                    getHideHandler(FullscreenActivity.this).removeCallbacks(getAutoHideRunnable(FullscreenActivity.this));

                    if (getPlayerState() == 2) {
                        onPlaybackEnded(FullscreenActivity.this);
                    } else {
                        setEndedFlag(FullscreenActivity.this, true);
                        onPlaybackStopped(FullscreenActivity.this);
                    }
                    stateText = "Ended";
                    break;

                default:
                    stateText = "Unknown";
                    break;
            }

            if (!stateText.isEmpty() && getPlayerState() != 2) {
                getSearchLabel(FullscreenActivity.this).setText(stateText);
            }
        }

        @Override
        public void a(O_2 videoSize) {
            String result = videoSize.a + "x" + videoSize.b;
            // Sizes with a zero or negative dimension are ignored.
            if (videoSize.a > 0 && videoSize.b > 0) {
                if (getPlayerState() == 2) {
                    getResolutionView(FullscreenActivity.this).setText(result);
                    getResolutionView(FullscreenActivity.this).setVisibility(View.VISIBLE);
                } else {
                    getSearchLabel(FullscreenActivity.this).setText(result);
                }
            }
        }

        @Override
        public void f0(PlaybackException error) {
            Logger.logInfo("onPlayerError " + error.n + " " + error.a());

            setErrorFlag(FullscreenActivity.this, true);
            // Errors judged fatal return here and skip the code-range checks below.
            if (isPlaybackErrorFatal(error)) {
                refreshFromSelf(FullscreenActivity.this);
                resetPlayer(FullscreenActivity.this);
                return;
            }

            int errorCode = error.n;
            // The range is inclusive. The fallback index moves one step up from the current state
            // code.
            if (errorCode >= 4001 && errorCode <= 5002) {
                incrementRetryDelay(FullscreenActivity.this);
                if (!hasPendingSeek(FullscreenActivity.this)) {
                    setControlsVisibleFlag(FullscreenActivity.this, true);
                } else {
                    setChannelAnimating(FullscreenActivity.this, false);
                    LocalStorage.remove("tunnelingMode");
                }

                setFallbackIndex(FullscreenActivity.this, getStateCode(FullscreenActivity.this) + 1);
                resetPlayer(FullscreenActivity.this);
                setControlsVisibleFlag(FullscreenActivity.this, false);
                setBufferingFlag(FullscreenActivity.this, true);
            } else {
                if (errorCode >= 3001 && errorCode <= 3004) {   //connection errors
                    setRetryEnabled(FullscreenActivity.this, false);
                    // Retries are capped at columnWidths.length. Once the cap is reached, the
                    // fallback index stays where it is until a ready state resets the count.
                    if (getRetryCount(FullscreenActivity.this) < columnWidths.length) {
                        setRetryCount(FullscreenActivity.this, getRetryCount(FullscreenActivity.this) + 1);
                        setFallbackIndex(FullscreenActivity.this, getStateCode(FullscreenActivity.this) - 1);
                    }
                }
                setEndedFlag(FullscreenActivity.this, true);
                FullscreenActivity.this.showLoadingIndicator();
            }
        }

        @Override
        public void s(B_2 cueGroup) {

        }

        @Override
        public void s0(boolean canAdvance) {

        }
    }

    private class YoutubeMessageBridge {
        /**
         * WebView calls this on its own background thread, not on the main thread.
         */
        @JavascriptInterface
        public void receiveMessage(String message) {
            try {
                JSONObject json = new JSONObject(message);
                // getString throws JSONException when a key is missing, so a message without
                // "type" or "event" is logged and dropped. Messages of any other type are ignored.
                if (!"youtube".equals(json.getString("type"))) return;

                // Unknown events fall through the switch and do nothing.
                switch (json.getString("event")) {
                    case "ready":
                        reloadCurrentChannel(FullscreenActivity.this);
                        break;
                    case "stateChange":
                        String name = json.getString("stateName");

                        applyChannelInfo(FullscreenActivity.this, json.getInt("state"), name);

                        break;
                    case "info":
                        boolean isLive = json.getBoolean("isLive");

                        float time = 0, duration = 0;
                        // Live streams keep time and duration at 0 and never read those keys.
                        if (!isLive) {
                            time = (float) json.getDouble("currentTime");
                            duration = (float) json.getDouble("duration");
                        }

                        // Every key here is required. If one is missing, the message is aborted
                        // before anything is shown.
                        String quality = json.getString("quality");
                        int state = json.getInt("state");
                        String title = json.getString("title");
                        String author = json.getString("author");

                        showNowPlaying(FullscreenActivity.this, time, duration, quality, state, title, author);
                        break;
                }

            } catch (JSONException e) {
                Logger.logError(e);
            }
        }
    }
}
