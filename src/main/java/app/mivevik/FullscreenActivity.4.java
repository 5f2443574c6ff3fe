package app.mivevik;

import C0.z_2;

import adapter.TrackAdapter;

import app.mivevik.net.ChannelItem;
import util.ChannelSession;
import app.mivevik.net.Logger;
import util.NetUtils;
import app.mivevik.net.VkVideoResolver;

import app.epg.data.LocalEpgCache;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.StateListDrawable;
import android.hardware.display.DisplayManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.View;
import android.view.accessibility.AccessibilityManager;
import android.view.accessibility.CaptioningManager;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;
import androidx.media3.exoplayer.ExoPlayer;
import androidx.media3.exoplayer.source.i_2;

import app.mivevik.common.App;

import com.bumptech.glide.c_2;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import u2.d_2;
import u2.j_2;

public class FullscreenActivity extends Activity implements View.OnClickListener {
    private static int playMode;
    private static i_2 mediaSource;
    public static String currentStreamKey = null;
    public static String currentEpgUrl = null;
    public static boolean stateFlag = false;
    public static String currentTitle = "";
    public static String baseUrl4 = "";
    private static String cachedString = "";
    private static String cachedString2 = "";
    private TextView channelNumberView;
    private LinearLayout bottomBar;
    private TextView channelLabel;
    private String channelName;
    private TextView detailLabelOne;
    private TextView playerLabel;
    private TextView clockLabel;
    private LinearLayout controlsLayout;
    private String channelLogo;
    private Toast toast;
    private TextView clockValue;
    private TextView subtitleView2;
    private String programTitle;
    private TextView authorLabel;
    private AsyncTask archiveTask;
    private Uri streamUri;
    private TextView subtitleView3;
    private String arcUrl;
    private j_2 analyticsTracker;
    private Handler handler;
    private TextView elapsedView;
    private Map epgData;
    private String channelId;
    private AccessibilityManager accessibilityManager;
    private ImageView logoImage;
    private String channelName2;
    private ChannelSession session;
    private ExoPlayer player;
    private String baseUrlFull;
    private String defaultTitle;
    private String baseUrl2;
    private String channelLogo2;
    private ImageButton playButton;
    private SeekBar seekBar;
    private LinearLayout audioTrackLayout;
    private ListView detailList;
    private String epgChannelId;
    private String lastGroupName;
    private FrameLayout overlayFrame;
    private String channelPositionText;
    private String favoritePosition;
    private z_2 trackSelector;
    private String channelNumber2;
    private TextView seekTime;
    private View dimView;
    private String chName;
    private long lastCheckMinutes;
    private TextView seekTime2;
    private LinearLayout controlsLayout2;
    private String baseUrl3;
    private String channelParams;
    private LinearLayout topLayout;
    private FrameLayout playerFrame;
    private TextView goBackView;
    private String currentProgramName;
    private int programStart;
    private LinearLayout bottomBar2;
    private int programEnd;
    private CaptioningManager captioningManager;
    private String dataSourceTag;
    private String currentGroup;
    private String extraSubtitle;
    private int programDuration;
    private ScrollView scrollView;
    private String channelArchiveDays;
    private int lastPosition3;
    private TextView epgProgressLabel;
    private TextView descriptionView2;
    private TextView bufferLabel2;
    private ProgressBar progressBar;
    private Map epgMap2;
    private boolean paused = false;
    private final int flagValue;
    private AsyncTask channelTask;
    private AsyncTask epgTask;
    private AsyncTask loadTask;
    private boolean isPendingRefresh;
    private boolean isBuffering;
    private boolean epgLoaded;
    private List channels;
    private List groupList;
    private boolean menuVisible;
    private boolean connected;
    private List filteredList;
    private List audioTrackList;
    private List favouriteItems;
    private String pendingChannel;
    private int lastIndex2;
    private int defaultAudioIndex;
    private int subtitleIndex;
    private int bufferCount;
    private int selectedTrackType;
    private String lastError;
    private int trackType;
    private int channelIndex;
    private String agent;
    private String referer;
    private String origin;
    private String drmType;
    private String drmKey;
    private int channelAspectValue;
    private long baseEpochSec;
    private long cacheDelay;
    private int elapsedSeconds;
    private boolean busy;
    private Handler uiHandler;
    private Handler hideHandler;
    private Runnable hideControlsTask;
    private Runnable hideControlsTask2;
    private Runnable epgRunnable;
    private Runnable channelRunnable;
    private Runnable hideInfoRunnable;
    private boolean subtitlesEnabled;
    private boolean hasSubtitleTracks;
    private Runnable delayedHideRunnable;
    private boolean onScreenA;
    private boolean onScreenB;
    private boolean controlsVisible;
    private boolean isControlsVisible;
    private final DisplayManager.DisplayListener displayListener;

    private void resumePlayback() {
        // When neither branch applies, return before touching timers or the button icon.
        if (isPlayerVisible()) {
            sendAction("play");
        } else if (player != null && player.j0() < player.V()) {
            player.j();
        } else {
            return;
        }
        // Restarts the runnable instead of queuing a second copy.
        hideHandler.removeCallbacks(channelRunnable);
        hideHandler.post(channelRunnable);
        uiHandler.removeCallbacks(hideControlsTask2);
        // Controls hide again 4 seconds after playback resumes.
        uiHandler.postDelayed(hideControlsTask2, 4000);
        playButton.setImageResource(R.drawable.play_button_0);
    }

    static Runnable getEpgRunnable(FullscreenActivity activity) {
        return activity.epgRunnable;
    }

    static TextView getSeekTime2(FullscreenActivity activity) {
        return activity.seekTime2;
    }

    static SeekBar getSeekBar(FullscreenActivity activity) {
        return activity.seekBar;
    }

    static void setElapsedSeconds(FullscreenActivity activity, int seconds) {
        activity.elapsedSeconds = seconds;
    }

    static Map channelEntryOf(FullscreenActivity activity, Integer index) {
        return activity.getChannelEntry(index);
    }

    static void invokeRefreshOverlay(FullscreenActivity activity) {
        activity.refreshOverlay();
    }

    // Shows the audio and subtitle track picker.
    private void showAudioTrackMenu() {
    // No audio tracks means no picker, even when subtitles exist.
    if (audioTrackList.size() == 0) {
        return;
    } else {
        hideConfirmExit();
        audioTrackLayout.setVisibility(View.VISIBLE);
        audioTrackLayout.announceForAccessibility("Audio");

        final TrackAdapter trackAdapter = new TrackAdapter(audioTrackList, this.favouriteItems);
        this.detailList.setAdapter(trackAdapter);
        // With one audio track and no subtitles there is nothing to choose, so the list gets an
        // empty selector and no preselection.
        if (audioTrackList.size() <= 1 && this.favouriteItems.size() < 1) {
            this.detailList.setSelector(new StateListDrawable());
        } else {
            resetTrackState();
            updateSubtitleLang();
            this.detailList.setSelector(R.drawable.group_list_selector);
            if (currentStreamKey != null) {
                for (int i = 0; i < audioTrackList.size(); i++) {
                    if (currentStreamKey.equals(((ChannelItem) audioTrackList.get(i)).getName())) {
                        lastIndex2 = i;
                    }
                }
            } else if (defaultAudioIndex != -1 && defaultAudioIndex < audioTrackList.size()) {
                lastIndex2 = defaultAudioIndex;
            }
            if (currentEpgUrl != null) {
                for (int i2 = 0; i2 < favouriteItems.size(); i2++) {
                    if (currentEpgUrl.contains("off")) {
                        // With "off" every pass overwrites the index, so it ends one past the last
                        // subtitle row: 3 audio tracks and 2 subtitles give 3 + 1 + 1 = 5.
                        subtitleIndex = audioTrackList.size() + i2 + 1;
                    } else if (currentEpgUrl.equals(((ChannelItem) this.favouriteItems.get(i2)).getName())) {
                        subtitleIndex = audioTrackList.size() + i2;
                    }
                }
            } else if (bufferCount != -1 && bufferCount < this.favouriteItems.size()) {
                subtitleIndex = bufferCount;
            }
            // The +1 and +2 row offsets match the ones the key and click handlers compare against:
            // audio start + 1 and subtitle start + 2.
            if (selectedTrackType != 1) {
                this.detailList.setSelection(subtitleIndex + 2);
            } else {
                this.detailList.setSelection(lastIndex2 + 1);
            }
        }
        this.detailList.requestFocus();
        this.detailList.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View view, int i, KeyEvent keyEvent) {
                // Up/down, X, Enter, Escape, numpad Enter, mute, centre and volume keys return
                // false so the ListView handles them itself. Every other key is consumed while the
                // picker is open.
                if (i != 19 && i != 20 && i != 52 && i != 66 && i != 111 && i != 160 && i != 164) {
                    switch (i) {
                        case 23:
                        case 24:
                        case 25:
                            break;
                        default:
                            // Back, B, Delete and the gamepad buttons act on key-up (action not
                            // 0). Left and right act on key-down, jumping a whole list length in
                            // either direction.
                            if (keyEvent.getAction() != 0) {
                                if (i != 4 && i != 30 && i != 67) {
                                    if (i != 96) {
                                        if (i == 97) {
                                            dismissMenu(FullscreenActivity.this);
                                            return true;
                                        }
                                        if (i != 106 && i != 107) {
                                            return true;
                                        }
                                    }
                                    int hexValue = VkVideoResolver.parseSegment0(getItemKey(FullscreenActivity.this,
                                            getDetailList(FullscreenActivity.this).getSelectedItemPosition()));
                                    // A result of 1 moves the row up unless it is already the
                                    // first audio row; 3 moves it down unless it is the first
                                    // subtitle row. Any other value selects the track and closes
                                    // the picker. The index passed strips the same one- or two-row
                                    // offset.
                                    if (hexValue == 1 && getDetailList(FullscreenActivity.this).getCount() > 2
                                            && getDetailList(FullscreenActivity.this).getSelectedItemPosition()
                                            != getAudioListStart(FullscreenActivity.this) + 1) {
                                        moveItemUp(FullscreenActivity.this,
                                                getItemKey(FullscreenActivity.this,
                                                        getDetailList(FullscreenActivity.this).getSelectedItemPosition()),
                                                getDetailList(FullscreenActivity.this).getSelectedItemPosition() - 1);
                                        trackAdapter.notifyDataSetChanged();
                                    } else if (hexValue == 3 && getDetailList(FullscreenActivity.this).getSelectedItemPosition()
                                            != getSubtitleListStart(FullscreenActivity.this) + 2) {
                                        moveItemDown(FullscreenActivity.this,
                                                getItemKey(FullscreenActivity.this,
                                                        getDetailList(FullscreenActivity.this).getSelectedItemPosition()),
                                                getDetailList(FullscreenActivity.this).getSelectedItemPosition() - 2);
                                        trackAdapter.notifyDataSetChanged();
                                    } else {
                                        setSelectedTrackType(FullscreenActivity.this, hexValue);
                                        dismissMenu(FullscreenActivity.this);
                                    }
                                    return true;
                                }
                                dismissMenu(FullscreenActivity.this);
                                return true;
                            } else if (i != 21) {
                                if (i != 22) {
                                    if (i == 46 || i == 84 || i == 89 || i == 102 || i == 175 || i == 183 || i == 222 || i == 999999999) {
                                        dismissMenu(FullscreenActivity.this);
                                        return true;
                                    }
                                    return true;
                                }
                                moveSelectionBy(FullscreenActivity.this, getDetailList(FullscreenActivity.this),
                                        getDetailList(FullscreenActivity.this).getCount());
                                return true;
                            } else {
                                moveSelectionBy(FullscreenActivity.this, getDetailList(FullscreenActivity.this),
                                        getDetailList(FullscreenActivity.this).getCount() * -1);
                                return true;
                            }
                    }
                }
                return false;
            }
        });
        this.detailList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView adapterView, View view, int sel, long j) {
                int hexValue = VkVideoResolver.parseSegment0(getItemKey(FullscreenActivity.this, sel));
                // Same rules as the key handler, so touch and remote pick tracks the same way.
                if (hexValue == 1 && getDetailList(FullscreenActivity.this).getCount() > 2
                        && sel != getAudioListStart(FullscreenActivity.this) + 1) {
                    moveItemUp(FullscreenActivity.this, getItemKey(FullscreenActivity.this, sel), sel - 1);
                    trackAdapter.notifyDataSetChanged();
                } else if (hexValue == 3 && sel != getSubtitleListStart(FullscreenActivity.this) + 2) {
                    moveItemDown(FullscreenActivity.this, getItemKey(FullscreenActivity.this, sel), sel - 2);
                    trackAdapter.notifyDataSetChanged();
                } else {
                    setSelectedTrackType(FullscreenActivity.this, hexValue);
                    dismissMenu(FullscreenActivity.this);
                }
            }
        });
    }
}
    private void loadEpgForChannel() {
        scrollView.scrollTo(0, 0);
        // "ext" and "avi" mark channels with no guide data; applyChannelData stores "ext" when a
        // channel has no number.
        if (channelNumber2 == null || channelNumber2.equals("ext") || channelNumber2.equals("avi")) {
            this.epgMap2 = null;
            resetInfoPanel();
            return;
        }
        // A cached entry skips the network task entirely.
        if (LocalEpgCache.currentPrograms != null && LocalEpgCache.currentPrograms.containsKey(channelNumber2)) {
            epgMap2 = LocalEpgCache.getSingle(channelNumber2);
            applyCachedEpg();
            return;
        }
        // The earlier lookup is cancelled before a new one starts, so this method leaves at most
        // one pending.
        if (channelTask != null) {
            channelTask.cancel(true);
        }
        channelTask = new EpgSingleTask("infobar").execute(new Void[0]);

    }

    private boolean isListAtFirstItem(ListView listView) {
        return listView.getSelectedItemPosition() == 0;
    }

    private void updateCurrentProgram() {
        scrollView.scrollTo(0, 0);
        System.currentTimeMillis();
        if (epgData != null && !epgData.isEmpty()) {
            Object objQ6 = epgData.get("epg");
            Object objR6 = epgData.get("start");
            Object objS6 = epgData.get("stop");
            Object objT6 = epgData.get("desc");
            if (!(objQ6 instanceof List) || !(objR6 instanceof List) || !(objS6 instanceof List)) {
                resetInfoPanel();
                return;
            }
            List list = (objQ6 instanceof List) ? (List) objQ6 : null;
            List list2 = (objR6 instanceof List) ? (List) objR6 : null;
            List list3 = (objS6 instanceof List) ? (List) objS6 : null;
            List list4 = (objT6 instanceof List) ? (List) objT6 : null;
            if (list != null && list2 != null && list3 != null) {
                for (int k = 0; k < list.size(); k++) {
                    // The entry is picked only when its start equals baseEpochSec exactly; with no
                    // exact match the panel keeps whatever it showed before.
                    if (list2.get(k) != null && (baseEpochSec == ((Number) list2.get(k)).longValue())) {
                        currentProgramName = (String) list.get(k);
                        try {
                            if (list4 != null && k < list4.size()) {
                                // Guide descriptions use "<br />" breaks, turned into newlines for
                                // the TextView. A null description raises NullPointerException and
                                // is shown as empty.
                                currentGroup = ((String) list4.get(k)).replaceAll("<br />", "\n");
                            } else {
                                currentGroup = "";
                            }
                        } catch (NullPointerException e) {
                            currentGroup = "";
                        }
                        programStart = ((Number) list2.get(k)).intValue();
                        programEnd = ((Number) list3.get(k)).intValue();
                        // Whole minutes; e.g. start 3600 and stop 7200 give 60, and with
                        // elapsedSeconds 900 the remaining time is ceil((3600 - 900) / 60) = 45,
                        // so the bar shows floor((60 - 45) / 60 * 100) = 25.
                        programDuration = (programEnd - programStart) / 60;
                        double leftSeconds = (double) ((programDuration * 60) - elapsedSeconds) / 60.0D;
                        lastPosition3 = (int) Math.ceil(leftSeconds);
                        // A negative remaining time means the entry already ended, so the bar is
                        // left as it was.
                        if (lastPosition3 >= 0) {
                            progressBar.setVisibility(View.VISIBLE);
                            progressBar.setProgress((int) Math.floor((float) (programDuration - lastPosition3) / programDuration * 100.0F));
                        }
                        Date startDate = new Date((long) programStart * 1000);
                        // Formatted in the device's default time zone, since the stored times are
                        // epoch seconds.
                        String startTime = new SimpleDateFormat("HH:mm").format(startDate);
                        Date endDate = new Date((long) programEnd * 1000);
                        String endTime = new SimpleDateFormat("HH:mm").format(endDate);

                        detailLabelOne.setText(startTime + " - " + endTime);
                        clockLabel.setText(currentProgramName);
                        epgProgressLabel.setText(currentProgramName);

                        if (!currentGroup.isEmpty()) {
                            descriptionView2.setText(currentGroup);
                            descriptionView2.setVisibility(View.VISIBLE);
                        } else {
                            descriptionView2.setText("");
                            descriptionView2.setVisibility(View.GONE);
                        }

                        // Shows remaining minutes with a leading "+".
                        authorLabel.setText("+" + Integer.toString(lastPosition3));
                        playerLabel.setText("");
                        clockValue.setText("");
                        elapsedView.setText("");
                        break;
                    }
                }
            }
        } else {
            resetInfoPanel();
        }

    }

    private void togglePlayPause() {
        // While the player view is visible, the play state comes from isControlsVisible rather
        // than from the local player.
        if (isPlayerVisible()) {
            if (this.isControlsVisible) {
                pausePlayback();
            } else {
                resumePlayback();
            }
        } else if (player != null) {
            if (player.A()) {
                pausePlayback();
            } else {
                resumePlayback();
            }
        }
    }

    static List getChannels(FullscreenActivity activity) {
        return activity.channels;
    }

    static TextView getSeekTime(FullscreenActivity activity) {
        return activity.seekTime;
    }

    static Runnable getHideInfoRunnable(FullscreenActivity activity) {
        return activity.hideInfoRunnable;
    }

    static void setOnScreenB(FullscreenActivity activity, boolean value) {
        activity.onScreenB = value;
    }

    static Integer invokeResolveChannelIndex(FullscreenActivity activity, Integer index) {
        return activity.resolveChannelIndex(index);
    }

    static void invokeUpdateCurrentProgram(FullscreenActivity activity) {
        activity.updateCurrentProgram();
    }

    /**
     * Closes the track picker and gives focus back to the player controls.
     */
    private void hideChannelNumber() {
        audioTrackLayout.setVisibility(View.GONE);
        focusControls();
    }
    private void applyChannelData() {
        String groupName;
        Map data = getChannelEntry(channelIndex);
        groupList = getPrimaryList();

        if (data != null) {
            groupName = (String) data.get("gr");
            // Missing group, name and URL get visible placeholders so labels never show "null".
            if (groupName == null || groupName.isEmpty()) {
                groupName = "All";
            }
            channelPositionText = (String) data.get("pos");
            favoritePosition = (String) data.get("favPos");
            chName = (String) data.get("chName");
            if (chName == null || chName.isEmpty()) {
                chName = "No name";
            }
            baseUrl3 = (String) data.get("chUrl");
            if (baseUrl3 == null || baseUrl3.isEmpty()) {
                baseUrl3 = "Empty_URL";
            }
            channelNumber2 = (String) data.get("chNr");
            if (channelNumber2 == null || channelNumber2.isEmpty())
                channelNumber2 = "ext";
            channelParams = (String) data.get("par");
            agent = (String) data.get("agent");
            referer = (String) data.get("referer");
            origin = (String) data.get("origin");
            drmType = (String) data.get("drm");
            drmKey = (String) data.get("drmKey");
            dataSourceTag = (String) data.get("logo");
            extraSubtitle = (String) data.get("logoSmall");
            channelArchiveDays = (String) data.get("chArc");
        } else {
            groupName = "All";
            channelPositionText = "0";
            favoritePosition = "";
            chName = "No name";
            baseUrl3 = "Empty_URL";
            channelNumber2 = "ext";
            channelParams = "";
            agent = "";
            referer = "";
            origin = "";
            drmType = "";
            drmKey = "";
            dataSourceTag = "";
            extraSubtitle = "";
            channelArchiveDays = "";
        }
        try {
            // A null "chArc" keeps the previous value; a non-numeric one falls back to 15.
            if (channelArchiveDays != null) {
                channelAspectValue = Integer.parseInt(channelArchiveDays);
            }
        } catch (NumberFormatException e) {
            channelAspectValue = 15;
        }

        // Mode 2 leaves the channel labels and logo unchanged and switches the overlay to live
        // instead.
        if (playMode == 2) {
            switchToLiveMode();
            updateTitleAndSeekBars();
        } else {
            // A favourite position shows the extra bar; plain channels show their list position
            // with the bar hidden.
            if (favoritePosition != null) {
                channelNumberView.setText(favoritePosition);
                bottomBar.setVisibility(View.VISIBLE);

            } else {
                channelNumberView.setText(channelPositionText);
                bottomBar.setVisibility(View.GONE);

            }

            channelLabel.setText(chName);

            // Clears the previous request first so an old logo does not stay on screen while the
            // new one loads.
            c_2.A(App.context).p(logoImage);
            // Logo priority: listed high-resolution icon, then listed normal icon, then the
            // channel's own "logo" URL, then the bundled placeholder.
            Y1.f_2 options = new Y1.f_2().j().g();

            // Wrapping the number in quotes stops partial matches, so channel "12" is not found
            // inside "112". The "ext" placeholder never gets a provider icon.
            if (baseUrl4.contains("\"" + channelNumber2 + "\"") && !channelNumber2.equals("ext")) {
                c_2.A(App.context)
                        .v("https://tv.provider.example/icons/hi/" + channelNumber2 + ".png")
                        .a(options)
                        .C0(logoImage);
            } else if (currentTitle.contains("\"" + channelNumber2 + "\"") && !channelNumber2.equals("ext")) {
                c_2.A(App.context)
                        .v("https://tv.provider.example/icons/" + channelNumber2 + ".png")
                        .a(options)
                        .C0(logoImage);
            } else if (dataSourceTag != null && !dataSourceTag.trim().isEmpty()) {
                c_2.A(App.context)
                        .v(dataSourceTag)
                        .a(options)
                        .C0(logoImage);
            } else {
                c_2.A(App.context)
                        .u(R.drawable.dummy)
                        .a(options)
                        .C0(logoImage);
            }

            bufferLabel2.setText(groupName + " - " + baseUrl3);
        }

        // Only a pending refresh starts routing the stream; otherwise this only updates the
        // labels.
        if (isPendingRefresh) {
            routeStreamUrl();
        }
    }
    private void loadEpgArchive() {
        if (channelNumber2 == null) {
            channelNumber2 = "ext";
        }
        JSONObject json = new JSONObject();
        // If encoding or a put fails, the error is logged and the request is still sent with the
        // fields added so far.
        try {
            json.put("channel", URLEncoder.encode(channelId, "UTF-8"));
            json.put("day", baseEpochSec);
            json.put("epgId", epgChannelId);
            json.put("utc", 0);
        } catch (JSONException | UnsupportedEncodingException e2) {
            Logger.logError(e2);
        }

        epgData = NetUtils.parseMap(NetUtils.postFormString("https://tv.provider.example/epg/archive", json));

    }

    private void updateCurrentChannelInfo() {
        if (defaultTitle != null) {
            channelNumberView.setText(defaultTitle);
            bottomBar.setVisibility(View.VISIBLE);

        } else {
            channelNumberView.setText(baseUrlFull);
            bottomBar.setVisibility(View.GONE);
        }

        channelLabel.setText(channelName2);

        // Without its own logo, the channel falls back to the provider icon built from channelId.
        if (channelLogo2 != null && !channelLogo2.isEmpty()) {
            c_2.A(App.context).v(channelLogo2).C0(logoImage);
        } else {
            c_2.A(App.context).v("https://tv.provider.example/icons/" + channelId + ".png").C0(logoImage);
        }


        bufferLabel2.setText(lastGroupName + " - " + baseUrl2);

    }

    private void launchArchivePlayer(String position,Long timestamp) {
        prepareForArchive();
        // Holds epoch seconds, sent as "lutc" next to the requested "utc" start.
        lastCheckMinutes = System.currentTimeMillis() / 1000L;
        String url = (String) getChannelEntry(Integer.parseInt(position)).get("chUrl");
        String title = (String) getChannelEntry(Integer.parseInt(position)).get("chName");
        String number = (String) getChannelEntry(Integer.parseInt(position)).get("chNr");

        // Appends with "&" when the URL already has a query, otherwise starts one; e.g.
        // "a.m3u8?k=1" becomes "a.m3u8?k=1&utc=5000&lutc=9000".
        Uri streamUri = Uri.parse(
                url.contains("?")
                        ? url + "&utc=" + timestamp + "&lutc=" + lastCheckMinutes
                        : url + "?utc=" + timestamp + "&lutc=" + lastCheckMinutes

        );

        streamUri.getHost();

        Intent internalIntent = new Intent(Intent.ACTION_VIEW);

        analyticsTracker.f(new d_2()
                .d("Launch").c("Player Archive").a());

        internalIntent.putExtra("title", title);
        internalIntent.setDataAndType(streamUri, "video/*");

        try {
            startActivity(internalIntent);
        } catch (RuntimeException ex) {
            Logger.logError(ex);
        }
    }

    static String getChName(FullscreenActivity activity) {
        return activity.chName;
    }

    static Runnable getHideControlsTask(FullscreenActivity activity) {
        return activity.hideControlsTask;
    }

    static LinearLayout getControlsLayout2(FullscreenActivity activity) {
        return activity.controlsLayout2;
    }

    static void setOnScreenA(FullscreenActivity activity, boolean value) {
        activity.onScreenA = value;
    }

    static int invokeFindChannelIndex(FullscreenActivity activity, String key) {
        return activity.findChannelIndex(key);
    }

    static void invokeRefreshPlaylist(FullscreenActivity activity) {
        activity.refreshPlaylist();
    }

    // Jumps to the last or first item when the offset runs past either end of the list.
    private void clampSelection(ListView listView, int offset) {
        // Only a step past either end is clamped; an in-range step leaves the selection alone.
        // Landing exactly on 0 also selects 0.
        if (listView.getSelectedItemPosition() + offset >= listView.getAdapter().getCount()) {
            listView.setSelection(listView.getAdapter().getCount() - 1);
        } else if (listView.getSelectedItemPosition() + offset <= 0) {
            listView.setSelection(0);
        }
    }

    /**
     * Returns null past the end of the list, and callers must handle that; applyChannelData falls
     * back to defaults.
     */
    private Map getChannelEntry(Integer index) {
        if (index.intValue() < channels.size()) {
            return (Map) channels.get(index);
        }
        return null;
    }
}
