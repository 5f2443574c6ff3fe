package app.mivevik;

import adapter.ChannelAdapter;
import app.mivevik.net.ChannelItem;
import app.mivevik.net.JsonUtils;
import app.mivevik.net.LocalStorage;
import app.mivevik.net.Logger;

import android.app.Activity;
import android.hardware.display.DisplayManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Handler;
import android.text.TextWatcher;
import android.view.Display;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;
import androidx.media3.common.util.Util;
import androidx.media3.exoplayer.ExoPlayer;

import app.mivevik.common.App;
import com.google.android.flexbox.FlexboxLayout;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Formatter;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;

public class FullscreenActivity extends Activity implements View.OnClickListener {
    private static int playMode;
    /**
     * Static, so these values outlive the activity instance and are shared across the package.
     */
    public static List allChannels = new ArrayList<>();
    public static String currentStreamKey = null;
    public static boolean autoStart = false;
    public static String baseUrl = "";
    private static String lastChannelKey = "";
    private String archiveTitle;
    private int resizeMode;
    private ViewGroup.LayoutParams layoutParams;
    private TextView programTitleView;
    private Map programInfo;
    private ScrollView channelScroll;
    private String channelGroup;
    private TextView channelNameText;
    private EditText pinInput;
    private RelativeLayout pinPanel;
    private String programDesc;
    private LinearLayout menuLayout;
    private TextWatcher pinTextWatcher;
    private TextView pinHint;
    private String programStart;
    private TextView channelNumberText;
    private LinearLayout timeLabels;
    private String programEnd;
    private TextView clockLabel;
    private LinearLayout bottomBar;
    private String epgUrl;
    private LinearLayout controlsLayout;
    private Toast toast;
    private TextView favouriteLabel;
    private Uri streamUri;
    private Map archiveEpg;
    private String archiveChannel;
    private boolean controlsEnabled;
    private ChannelAdapter channelAdapter;
    private ExoPlayer player;
    private TextView messageText;
    private boolean isReloading;
    private RelativeLayout loadingPanel;
    private ListView epgList;
    private TextView guideText;
    private RelativeLayout menuPanel;
    private String baseUrl2;
    private LinearLayout channelRow;
    private LinearLayout infoBar;
    private EditText searchInput;
    private TextView channelLabel;
    private ImageButton backButton;
    private FlexboxLayout tagsLayout;
    private SeekBar seekBar;
    private SeekBar brightnessBar;
    private ListView detailListView;
    private TextView durationLabel;
    private String epgId;
    private TextView durationText;
    private TextView statusText;
    private FrameLayout overlayFrame;
    private String pendingChannel;
    private TextView errorLabel;
    private TextView remainingText;
    private String channelNumber2;
    private String currentChannel;
    private View dimView;
    private String chName;
    /**
     * Holds epoch seconds taken from currentTimeMillis() / 1000, not minutes.
     */
    private long lastCheckMinutes;
    private TextView titleView;
    private String ipTvUrl;
    public boolean mcsScrubbing;
    public long mcsSeekTarget;
    private ImageView logoView;
    private int selectedPosition;
    private FrameLayout webContainer;
    private TextView channelNumberView;
    private RelativeLayout infoOverlay;
    private Map cache;
    private int programDuration;
    private Display.Mode displayMode;
    private String userAgent;
    private int bufferState;
    private Display.Mode defaultMode;
    private Map epgMap2;
    private final int bufferMs;
    private int maxProgress;
    private AsyncTask epgTask;
    private AsyncTask channelTask;
    private AsyncTask reloadTask;
    private boolean isMenuOpen;
    private boolean isFullscreen;
    private int lastIndex;
    private boolean allowChannelSwitch;
    private boolean isPaused;
    private boolean isEpgVisible;
    private List channels;
    private List groupList;
    private List favorites;
    private boolean isLocked;
    private boolean hasEpg;
    private boolean isLoading;
    private boolean isSearching;
    private boolean epgDirty;
    private boolean hasSubtitleTracks;
    private List audioTrackList;
    private String selectedTitle;
    private String subtitleKey;
    private int channelCount;
    private boolean archiveAvailable;
    private int columnCount;
    private int channelIndex;
    private int groupIndex;
    private int currentGroupIndex;
    private String ffrwMode;
    private long baseEpochSec;
    private long archiveDay;
    private int retryInterval;
    private int bufferTicks;
    private double frameRate;
    private int retryDelay;
    private int retryCount;
    private long seekPosition;
    private int elapsedSeconds;
    private int seekIncrement;
    private boolean isScrolling;
    private boolean autoHide;
    private Handler uiHandler;
    private Handler hideHandler;
    private Runnable hideControlsRunnable;
    private Runnable channelRunnable;
    private Runnable seekRunnable;
    private Runnable reloadRunnable;
    private final Runnable clockRunnable;
    private Runnable sortRunnable;
    private int zoomMode;
    private boolean seekPending;
    private int videoWidth;
    private int videoHeight;
    private boolean bufferingFlag;
    private float scaleX;
    private float playbackSpeed;
    private boolean isControlsVisible;
    private boolean keepAlive;
    private final NaturalOrderComparator nameComparator;
    private final NaturalOrderComparator numberComparator;
    private final Comparator favComparator;
    private final DisplayManager.DisplayListener displayListener;

    /**
     * Acts only when playMode is 1. Each call adds one step to seekPosition, the accumulated
     * offset shown to the user, and either seeks within the player, schedules a retry, or switches
     * to baseUrl2 as the live stream.
     */
    private void fastForward() {
        autoHide = true;
        if (playMode == 1) {
            lastCheckMinutes = System.currentTimeMillis() / 1000L;
            // Drops any pending reload or retry so that repeated presses do not stack several
            // seeks.
            uiHandler.removeCallbacks(reloadRunnable);
            uiHandler.removeCallbacks(seekRunnable);
            if (!controlsEnabled) {
                // The compound assignment narrows the double product back to int and drops the
                // fraction. For example, retryDelay 2 and frameRate 1.5 add 3 ticks, so each held
                // press makes the next step larger.
                bufferTicks += retryDelay * frameRate;
            } else {
                hideHandler.post(sortRunnable);
            }
            long stepSeconds = bufferState + bufferTicks;
            // Integer division gives the cap in whole seconds. For example, retryCount 2500 caps
            // the step at 2 s.
            if (stepSeconds > (long) (retryCount / 1000)) {
                stepSeconds = retryCount / 1000;
            }
            seekPosition += stepSeconds;
            long offsetMs = seekPosition * 1000L;
            String offsetText = Util.getStringForTime(new StringBuilder(), new Formatter(), offsetMs);
            // Only positive offsets need the explicit plus sign, because Util.getStringForTime
            // already prefixes negative times with a minus.
            if (seekPosition > 0L) {
                offsetText = "+" + offsetText;
            }
            messageText.setText(offsetText);
            long targetMs = player.j0() + stepSeconds * 1000L;
            if (targetMs <= player.q()) {
                mcsScheduleSeek(targetMs);
                elapsedSeconds += stepSeconds;
            } else {
                // Past the end of the buffer: retry later, or jump back to the live stream
                if (lastCheckMinutes > elapsedSeconds + baseEpochSec + stepSeconds) {
                    elapsedSeconds += stepSeconds + 1L;
                    isScrolling = false;
                    uiHandler.postDelayed(seekRunnable, (long) lastIndex);
                } else {
                    // Puts the position at the live edge: now minus programme start, in seconds.
                    elapsedSeconds = (int) (lastCheckMinutes - baseEpochSec);
                    currentChannel = baseUrl2;
                    streamUri = Uri.parse(currentChannel);
                    isScrolling = true;
                    uiHandler.postDelayed(reloadRunnable, (long) lastIndex);
                    messageText.setText("Live");
                }
            }

            // Restarts the channelRunnable delay so it fires lastIndex ms after the last press,
            // not after the first.
            hideHandler.removeCallbacks(channelRunnable);
            hideHandler.postDelayed(channelRunnable, (long) lastIndex);
            if (infoOverlay.getVisibility() != 0) {
                showInfoOverlay();
            }

            updateProgressDisplay();
            tickCountdown();
        }
    }

    /**
     * Blocks on the POST, and the reply replaces archiveEpg. If encoding or JSON building fails,
     * the error is logged and the partly filled request is still sent.
     */
    private void loadArchiveEpg() {
        JSONObject request = new JSONObject();
        try {
            request.put("channel", URLEncoder.encode(archiveChannel, "UTF-8"));
            request.put("day", archiveDay);
            request.put("epgId", epgId);
            request.put("utc", 0);
        } catch (JSONException | UnsupportedEncodingException e) {
            Logger.logError(e);
        }
        archiveEpg = JsonUtils.toMap(JsonUtils.post("https://iptv.example/epg/archive", request));
    }

    /**
     * Null positions sort first. Otherwise shorter strings sort first, which orders digit strings
     * numerically without parsing: "9" comes before "10", and equal lengths compare character by
     * character, so "12" comes before "21".
     */
    private static int compareByOrigPos(Map channelA, Map channelB) {
        String posA = (String) channelA.get("origPos");
        String posB = (String) channelB.get("origPos");
        if (posA == null) {
            return posB == null ? 0 : -1;
        } else if (posB == null) {
            return 1;
        } else {
            int lengthA = posA.length();
            int lengthB = posB.length();
            if (lengthA != lengthB) {
                return lengthA - lengthB;
            } else {
                return posA.compareTo(posB);
            }
        }
    }

    private void applyLrButtonLayout() {
        if (LocalStorage.hasKey("lrButtonsInMenu")) {
            ffrwMode = LocalStorage.getString("lrButtonsInMenu");
        } else {
            channelRow = (LinearLayout) findViewById(R.id.lrButtonsLayout);
        }

        // "0" selects the top button row, and any other value selects the bottom row.
        if (ffrwMode.equals("0")) {
            channelRow = (LinearLayout) findViewById(R.id.lrButtonsLayout);
        } else {
            channelRow = (LinearLayout) findViewById(R.id.lrButtonsLayoutBottom);
        }

    }

    /**
     * Package-level static accessors give other classes in app.mivevik access to private state.
     */
    static int getProgramDuration(FullscreenActivity activity) {
        return activity.programDuration;
    }

    static AsyncTask getReloadTask(FullscreenActivity activity) {
        return activity.reloadTask;
    }

    static boolean isArchiveAvailable(FullscreenActivity activity) {
        return activity.archiveAvailable;
    }

    static void setSelectedPosition(FullscreenActivity activity, int position) {
        activity.selectedPosition = position;
    }

    static boolean callHasArchive(FullscreenActivity activity) {
        return activity.hasArchive();
    }

    static void callUpdateChannelInfo(FullscreenActivity activity) {
        activity.updateChannelInfo();
    }

    private void togglePlayPause() {
        if (player != null) {
            if (player.r()) {
                pauseArc();
            } else {
                resumePlayer();
            }
        }
    }

    /**
     * Any failure returns "0", including the case where nothing is selected. A selected entry
     * without "start" still returns null.
     */
    private String getSelectedStart() {
        try {
            return (String) ((Map) epgList.getSelectedItem()).get("start");
        } catch (Throwable t) {
            Logger.logError(t);
            return "0";
        }
    }

    private void refreshChannelAdapter() {
        channelAdapter.updateChannels(this.channels, groupList, currentGroupIndex, favorites);
        channelAdapter.notifyDataSetChanged();
        updateSortLabel();
    }

    /**
     * Previews a scrub position without seeking. The result, clamped to 0..totalMs, is left in
     * mcsSeekTarget for whoever commits the seek.
     */
    private void updateSeekDisplay(long currentMs) {
        long totalMs;
        long effectiveMs;
        if (playMode == 1) {
            totalMs = (long) programDuration * 60000L;
            effectiveMs = (long) elapsedSeconds * 1000L;
        } else {
            totalMs = (long) (playbackSpeed * 1000.0f);
            effectiveMs = (long) (scaleX * 1000.0f);
        }

        // The argument is treated as seconds. handleSeekStep passes seekPosition, which counts
        // seconds, so 5 becomes 5000 ms.
        effectiveMs += currentMs * 1000L;
        if (effectiveMs < 0L) {
            effectiveMs = 0L;
        }
        if (effectiveMs > totalMs) {
            effectiveMs = totalMs;
        }
        mcsSeekTarget = effectiveMs;

        // Maps the position onto the bar's range. For example, 30 min of a 60 min programme with
        // maxProgress 1000 gives 500.
        int posvalue = (int) Math.floor(((float) effectiveMs / (float) totalMs) * (float) maxProgress);
        // Formats as h:mm:ss and strips a leading "0:" when under an hour. 65000 ms becomes
        // "01:05", and 3725000 ms stays "1:02:05".
        String startTime = String.format("%1d:%02d:%02d",
                java.util.concurrent.TimeUnit.MILLISECONDS.toHours(effectiveMs),
                java.util.concurrent.TimeUnit.MILLISECONDS.toMinutes(effectiveMs)
                        - java.util.concurrent.TimeUnit.HOURS.toMinutes(java.util.concurrent.TimeUnit.MILLISECONDS.toHours(effectiveMs)),
                java.util.concurrent.TimeUnit.MILLISECONDS.toSeconds(effectiveMs)
                        - java.util.concurrent.TimeUnit.MINUTES.toSeconds(java.util.concurrent.TimeUnit.MILLISECONDS.toMinutes(effectiveMs))
        ).replaceAll("^0:", "");

        long remainMs = totalMs - effectiveMs;
        if (remainMs < 0L) {
            remainMs = 0L;
        }
        String endTime = String.format("%1d:%02d:%02d",
                java.util.concurrent.TimeUnit.MILLISECONDS.toHours(remainMs),
                java.util.concurrent.TimeUnit.MILLISECONDS.toMinutes(remainMs)
                        - java.util.concurrent.TimeUnit.HOURS.toMinutes(java.util.concurrent.TimeUnit.MILLISECONDS.toHours(remainMs)),
                java.util.concurrent.TimeUnit.MILLISECONDS.toSeconds(remainMs)
                        - java.util.concurrent.TimeUnit.MINUTES.toSeconds(java.util.concurrent.TimeUnit.MILLISECONDS.toMinutes(remainMs))
        ).replaceAll("^0:", "");

        durationLabel.setText(startTime);
        durationText.setText(startTime);
        errorLabel.setText(endTime);
        remainingText.setText(endTime);

        // The animated setProgress(int, boolean) overload only exists from API 24.
        if (App.sdkVersion >= 24) {
            seekBar.setProgress(posvalue, true);
            brightnessBar.setProgress(posvalue, true);
        } else {
            seekBar.setProgress(posvalue);
            brightnessBar.setProgress(posvalue);
        }
    }

    static TextView getChannelNumberView(FullscreenActivity activity) {
        return activity.channelNumberView;
    }

    static TextView getProgramTitleView(FullscreenActivity activity) {
        return activity.programTitleView;
    }

    static TextView getStatusText(FullscreenActivity activity) {
        return activity.statusText;
    }

    static void setMenuOpen(FullscreenActivity activity, boolean open) {
        activity.isMenuOpen = open;
    }

    static void callLoadArchiveEpg(FullscreenActivity activity) {
        activity.loadArchiveEpg();
    }

    static void callOpenSelectedProgram(FullscreenActivity activity) {
        activity.openSelectedProgram();
    }

    /**
     * isScrolling is true after fast-forward falls back to live, and in that state the stream URI
     * is not rebuilt.
     */
    private void advanceElapsed() {
        elapsedSeconds++;
        if (!isScrolling) {
            buildStreamUri();
        }
    }

    /**
     * "ext" substitutes pendingChannel. When channelNumber2 is null, selectedTitle keeps its
     * previous value.
     */
    private void resolveSelectedTitle() {
        if (channelNumber2 != null) {
            if (channelNumber2.equals("ext")) {
                selectedTitle = pendingChannel;
            } else {
                selectedTitle = channelNumber2;
            }
        }
    }

    private void reloadChannelsAndRefresh() {
        flushPendingState();
        System.gc();
        // runOnUiThread runs the refresh at once when already on the UI thread, and otherwise
        // posts it.
        runOnUiThread(() -> FullscreenActivity.this.refreshChannelAdapter());
    }

    private void scrollToEnd(ListView listView) {
        listView.setSelection(listView.getCount() - 1);
    }

    /**
     * Returns early while scrubbing or while keepAlive is set, so the preview drawn by
     * updateSeekDisplay is not overwritten. It also returns with no player or with a duration of 0
     * or less, which keeps the division below away from zero on the player path.
     */
    private void updateProgressDisplay() {
        if (mcsScrubbing) {
            return;
        }
        if (keepAlive) {
            return;
        }
        long totalMs;
        long effectiveMs;
        if (webContainer != null && webContainer.getVisibility() == 0) {
            totalMs = (long) (playbackSpeed * 1000.0f);
            effectiveMs = (long) (scaleX * 1000.0f);
        } else {
            if (player == null) {
                return;
            }
            // In archive mode the timeline is the programme length in minutes, and the position
            // comes from elapsedSeconds rather than the player.
            if (playMode == 1) {
                totalMs = (long) programDuration * 60000L;
                effectiveMs = (long) elapsedSeconds * 1000L;
            } else {
                totalMs = player.V();
                effectiveMs = player.j0();
            }
            if (totalMs <= 0L) {
                return;
            }
        }
        long remainMs = totalMs - effectiveMs;
        if (effectiveMs < 0L) {
            effectiveMs = 0L;
        }
        if (remainMs < 0L) {
            remainMs = 0L;
        }

        String startTime = String.format("%1d:%02d:%02d",
                java.util.concurrent.TimeUnit.MILLISECONDS.toHours(effectiveMs),
                java.util.concurrent.TimeUnit.MILLISECONDS.toMinutes(effectiveMs)
                        - java.util.concurrent.TimeUnit.HOURS.toMinutes(java.util.concurrent.TimeUnit.MILLISECONDS.toHours(effectiveMs)),
                java.util.concurrent.TimeUnit.MILLISECONDS.toSeconds(effectiveMs)
                        - java.util.concurrent.TimeUnit.MINUTES.toSeconds(java.util.concurrent.TimeUnit.MILLISECONDS.toMinutes(effectiveMs))
        ).replaceAll("^0:", "");
        String endTime = String.format("%1d:%02d:%02d",
                java.util.concurrent.TimeUnit.MILLISECONDS.toHours(remainMs),
                java.util.concurrent.TimeUnit.MILLISECONDS.toMinutes(remainMs)
                        - java.util.concurrent.TimeUnit.HOURS.toMinutes(java.util.concurrent.TimeUnit.MILLISECONDS.toHours(remainMs)),
                java.util.concurrent.TimeUnit.MILLISECONDS.toSeconds(remainMs)
                        - java.util.concurrent.TimeUnit.MINUTES.toSeconds(java.util.concurrent.TimeUnit.MILLISECONDS.toMinutes(remainMs))
        ).replaceAll("^0:", "");

        if (tagsLayout.getVisibility() != 0) {
            tagsLayout.setVisibility(0);
        }
        int posvalue = (int) Math.floor(((float) (totalMs - remainMs) / (float) totalMs) * (float) maxProgress);
        if (App.sdkVersion >= 24) {
            seekBar.setProgress(posvalue, true);
            brightnessBar.setProgress(posvalue, true);
        } else {
            seekBar.setProgress(posvalue);
            brightnessBar.setProgress(posvalue);
        }
        durationLabel.setText(startTime);
        durationText.setText(startTime);
        errorLabel.setText(endTime);
        remainingText.setText(endTime);

        // A position at or past the end is saved as 0, so a finished item restarts from the
        // beginning.
        long savePos = effectiveMs;
        if (savePos >= totalMs) {
            savePos = 0L;
        }

        // Persist resume position
        boolean shouldSave = !isPlayerVisible()
                || (isPlayerVisible() && isControlsVisible);
        // This works out to saving unless the player view is visible while its controls are
        // hidden. The value is stored under the URL-encoded ipTvUrl as {"title", "saved" ms,
        // "total" ms}.
        if (shouldSave) {
            try {
                String jsonValue = "{\"title\":\"" + chName + "\",\"saved\":" + savePos + ",\"total\":" + totalMs + "}";
                LocalStorage.putString2(URLEncoder.encode(ipTvUrl, "UTF-8"), jsonValue);
            } catch (UnsupportedEncodingException e) {
                Logger.logError(e);
            }
        }

        // Pushes channelRunnable back to 1 s after the latest update.
        hideHandler.removeCallbacks(channelRunnable);
        hideHandler.postDelayed(channelRunnable, 1000L);
    }

    static List getAudioTrackList(FullscreenActivity activity) {
        return activity.audioTrackList;
    }

    static int getVideoHeight(FullscreenActivity activity) {
        return activity.videoHeight;
    }

    static RelativeLayout getMenuPanel(FullscreenActivity activity) {
        return activity.menuPanel;
    }

    static void setFullscreen(FullscreenActivity activity, boolean fullscreen) {
        activity.isFullscreen = fullscreen;
    }

    static String callGetSelectedStart(FullscreenActivity activity) {
        return activity.getSelectedStart();
    }

    static void callCloseProgramDetails(FullscreenActivity activity) {
        activity.closeProgramDetails();
    }

    /**
     * In playMode 0 a rewind turns live viewing into a time shift measured from the programme
     * start. In playMode 1 it steps backwards within the archive, mirroring fastForward.
     */
    private void rewind() {
        autoHide = true;
        if (playMode == 0) {
            if (isFilterMatch()) {
                lastCheckMinutes = System.currentTimeMillis() / 1000L;
                cache = getChannelEntry(channelIndex);
                if (epgMap2 != null) {
                    // start1 must be present and numeric. A missing key becomes the string "null",
                    // and parseLong throws.
                    baseEpochSec = Long.parseLong(String.valueOf(epgMap2.get("start1")));
                } else {
                    // With no EPG entry the base is 0, so elapsedSeconds takes the whole
                    // wall-clock seconds value.
                    baseEpochSec = 0;
                }
                if (!controlsEnabled) {
                    bufferTicks += retryDelay * frameRate;
                } else {
                    hideHandler.post(sortRunnable);
                }
                long stepSeconds = bufferState + bufferTicks;
                elapsedSeconds = (int) (lastCheckMinutes - baseEpochSec - stepSeconds);
                // A shift reaching before the programme start is clamped to its first second.
                if (elapsedSeconds < 0) {
                    elapsedSeconds = 0;
                }
                applyTimeShift(elapsedSeconds);
            }
        } else if (playMode == 1) {
            if (!controlsEnabled) {
                bufferTicks += retryDelay * frameRate;
            } else {
                hideHandler.post(sortRunnable);
            }

            long speedFactor = bufferState + bufferTicks;
            if (speedFactor < (long) (retryCount * -1 / 1000)) {
                speedFactor = (long) (retryCount * -1 / 1000);
            }
            seekPosition -= speedFactor;
            long elapsedMs = seekPosition * 1000L;
            String elapsedText = Util.getStringForTime(new StringBuilder(), new Formatter(), elapsedMs);
            messageText.setText(elapsedText);
            long changePos = player.j0() - speedFactor * 1000L;
            player.q();
            if (isSeekable(changePos)) {
                // The target is floored at 0 even when isSeekable accepts a negative position.
                mcsScheduleSeek(Math.max(0L, changePos));
                elapsedSeconds -= speedFactor;
                if (elapsedSeconds < 0) {
                    elapsedSeconds = 0;
                }
            } else {
                // Steps one extra second back and retries later through seekRunnable.
                // elapsedSeconds never goes below 0.
                elapsedSeconds -= speedFactor + 1L;
                if (elapsedSeconds < 0) {
                    elapsedSeconds = 0;
                }
                uiHandler.removeCallbacks(seekRunnable);
                uiHandler.postDelayed(seekRunnable, (long) lastIndex);
            }

            hideHandler.removeCallbacks(channelRunnable);
            hideHandler.postDelayed(channelRunnable, (long) lastIndex);
            if (infoOverlay.getVisibility() != 0) {
                showInfoOverlay();
            }

            updateProgressDisplay();
            tickCountdown();
        }
    }

    private void loadAudioTrackPref() {
        resolveSelectedTitle();
        if (LocalStorage.hasKey("audio-" + selectedTitle)) {
            currentStreamKey = LocalStorage.getString("audio-" + selectedTitle);
        } else {
            currentStreamKey = null;
        }
    }

    /**
     * Index 0 means all channels. Indices 1..groupIndex wrap around, so going past the last group
     * returns to 1 and going below 1 jumps to groupIndex. Group data is zero-based, hence
     * currentGroupIndex - 1.
     */
    private void applyGroupSelection(ChannelAdapter adapter, ListView listView, boolean showAfter) {
        if (currentGroupIndex != 0) {
            if (currentGroupIndex > groupIndex) {
                currentGroupIndex = 1;
            }

            if (currentGroupIndex < 1) {
                currentGroupIndex = groupIndex;
            }

            String name = getChannelValue(currentGroupIndex - 1, "name");
            isLoading = toBoolean(getChannelValue(currentGroupIndex - 1, "new"));
            titleView.setText(name);

            if (isLoading) {
                logoView.setBackgroundResource(R.drawable.i_edit);
                favouriteLabel.setText("Edit");
            } else {
                logoView.setBackgroundResource(R.drawable.i_sortby);
                favouriteLabel.setText("Favourite");
            }
        } else {
            logoView.setBackgroundResource(R.drawable.i_sortby);
            titleView.setText("All channels");
        }

        adapter.updateChannels(channels, groupList, currentGroupIndex, favorites);
        adapter.notifyDataSetChanged();
        listView.setSelection(0);
        listView.requestFocus();
        // Padding and the scrollbar appear only when the list holds more rows than fit on screen
        // (columnCount).
        if (listView.getCount() <= columnCount) {
            listView.setPadding(0, 0, 0, 0);
            listView.setScrollBarSize(0);
        } else {
            listView.setPadding(0, 0, 12, 0);
            listView.setScrollBarSize(8);
        }

        // The group is stored as a string, and switchGroup compares it with "0".
        LocalStorage.putString2("currentGroup", Integer.toString(currentGroupIndex));
        if (showAfter) {
            showChannelList();
        }
    }

    private void scrollToTop(ListView listView) {
        listView.setSelection(0);
    }

    static ListView getDetailListView(FullscreenActivity activity) {
        return activity.detailListView;
    }

    static String getUserAgent(FullscreenActivity activity) {
        return activity.userAgent;
    }

    static RelativeLayout getLoadingPanel(FullscreenActivity activity) {
        return activity.loadingPanel;
    }

    static void setReloading(FullscreenActivity activity, boolean reloading) {
        activity.isReloading = reloading;
    }

    static String callGetChannelNameAt(FullscreenActivity activity, Integer position) {
        return activity.getChannelNameAt(position);
    }

    static void callScrollToEnd(FullscreenActivity activity, ListView listView) {
        activity.scrollToEnd(listView);
    }

    /**
     * Cancels acceleration and restarts the 4 s timer for hiding the controls.
     */
    private void resetAutoHide() {
        hideHandler.removeCallbacks(sortRunnable);
        bufferTicks = 0;
        retryDelay = 0;
        autoHide = false;
        uiHandler.removeCallbacks(hideControlsRunnable);
        uiHandler.postDelayed(hideControlsRunnable, 4000L);
    }

    private String getChannelNameAt(Integer position) {
        return ((ChannelItem) detailListView.getAdapter().getItem(position)).getName();
    }

    /**
     * State is flushed when the current group is 0 or the stored group was "0". The favourite
     * order is rebuilt only when allowChannelSwitch is set. The view update always runs on the UI
     * thread.
     */
    private void switchGroup(ChannelAdapter adapter, ListView listView, boolean showAfter) {
        if (currentGroupIndex == 0) {
            flushPendingState();
        } else if (LocalStorage.getString("currentGroup").equals("0")) {
            if (allowChannelSwitch) {
                rebuildFavouriteOrder();
            }
            flushPendingState();
        }

        runOnUiThread(() -> applyGroupSelection(adapter, listView, showAfter));
    }

    /**
     * Sets epgDirty before showChannels so the list is rebuilt without the search filter.
     */
    private void resetSearch() {
        isFullscreen = false;
        hasSubtitleTracks = false;
        searchInput.setText("");
        searchInput.setVisibility(8);
        channelLabel.setVisibility(8);
        if (isLoading) {
            logoView.setBackgroundResource(R.drawable.i_edit);
            favouriteLabel.setText("Edit");
        } else {
            logoView.setBackgroundResource(R.drawable.i_sortby);
            favouriteLabel.setText("Favourite");
        }

        controlsLayout.setVisibility(0);
        epgDirty = true;
        showChannels();
    }

    /**
     * There are three entry cases. With the player view visible and its controls hidden, the
     * "play" action is sent. With the view hidden and a player present, nothing happens once
     * player.j0() has reached player.V(). With the view hidden and no player, the method returns.
     */
    private void handleSeekStep() {
        boolean playerVisible = isPlayerVisible();
        if (playerVisible && !isControlsVisible) {
            sendAction("play");
        } else if (!playerVisible && player != null) {
            if (player.j0() >= player.V()) {
                return;
            }
            if (!player.A()) {
                player.a();
                player.d(true);
            }
        } else if (!playerVisible) {
            return;
        }
        if (playerVisible) {
            // keepAlive suppresses updateProgressDisplay so the player's own position does not
            // overwrite the preview.
            keepAlive = true;
        }
        long seekProgress;
        if (!controlsEnabled) {
            bufferTicks += retryDelay * frameRate;
        } else {
            hideHandler.post(sortRunnable);
        }

        // Accumulates a millisecond offset capped at retryCount. The long sum is narrowed back
        // into the int field. For example, bufferState 10 with no ticks adds 10000 ms.
        retryInterval += (bufferState + bufferTicks) * 1000L;
        if (retryInterval > retryCount) {
            retryInterval = retryCount;
        }
        seekProgress = bufferState + bufferTicks;
        if (seekProgress > (long) (retryCount / 1000)) {
            seekProgress = retryCount / 1000;
        }

        seekPosition += seekProgress;
        if (playerVisible) {
            // Debounces the commit: clockRunnable runs only once presses stop for 500 ms, while
            // the display shows the preview in the meantime.
            uiHandler.removeCallbacks(clockRunnable);
            updateSeekDisplay(seekPosition);
            uiHandler.postDelayed(clockRunnable, 500L);
        } else {
            applySeek(retryInterval);
        }

        hideHandler.removeCallbacks(channelRunnable);
    }

    static ImageButton getBackButton(FullscreenActivity activity) {
        return activity.backButton;
    }

    static String getArchiveTitle(FullscreenActivity activity) {
        return activity.archiveTitle;
    }

    static LinearLayout getInfoBar(FullscreenActivity activity) {
        return activity.infoBar;
    }

    static void setEpgVisible(FullscreenActivity activity, boolean visible) {
        activity.isEpgVisible = visible;
    }

    static void callShowArchiveEpg(FullscreenActivity activity) {
        activity.showArchiveEpg();
    }

    static void callScrollToTop(FullscreenActivity activity, ListView listView) {
        activity.scrollToTop(listView);
    }

    /**
     * Rows are height / columnCount tall. Near the bottom, the selection stays pinned one row
     * above the bottom edge. For example, height 800 with 8 columns gives a top offset of 700.
     * Otherwise it is placed at (offset + 1) rows, so offset 2 gives 300.
     */
    private void moveSelection(ListView listView, int direction) {
        if (listView.getSelectedItemPosition() + direction >= listView.getAdapter().getCount()) {
            listView.setSelection(listView.getAdapter().getCount() + 1);
            if (listView.getSelectedView().findViewById(R.id.statusText).getVisibility() == View.VISIBLE) {
                guideText.setText(getText(R.string.press_ok_for_menu));
            } else {
                guideText.setText(getText(R.string.loading_up_dash));
            }
        } else if (listView.getSelectedItemPosition() + direction < 0) {
            listView.setSelection(0);
        } else if (listView.getSelectedItemPosition() - listView.getFirstVisiblePosition() > columnCount - 2) {
            listView.setSelectionFromTop(listView.getSelectedItemPosition() + direction, listView.getHeight() - listView.getHeight() / columnCount);
        } else {
            listView.setSelectionFromTop(listView.getSelectedItemPosition() + direction, (listView.getHeight() / columnCount) * (listView.getSelectedItemPosition() - listView.getFirstVisiblePosition() + 1));
        }
    }

    private boolean toBoolean(String value) {
        return Boolean.valueOf(value);
    }

    /**
     * Cancelling first stops toasts from queueing. toast must already exist. Gravity 83 is BOTTOM
     * | LEFT, offset by 252, 153 px.
     */
    private void showToast(String message) {
        toast.cancel();
        toast = Toast.makeText(this, message, Toast.LENGTH_LONG);
        toast.setGravity(83, 252, 153);
        toast.show();
    }
}
