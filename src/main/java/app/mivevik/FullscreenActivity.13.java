package app.mivevik;

import guide.EpgSource;

import adapter.ChannelAdapter;
import adapter.ListAdapter;
import app.mivevik.net.LocalStorage;
import app.mivevik.net.Logger;
import app.epg.data.LocalEpgCache;

import media.Drm;
import media.EpgManager;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.hardware.display.DisplayManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
import android.util.ArrayMap;
import android.view.Display;
import android.view.View;
import android.view.accessibility.CaptioningManager;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;
import androidx.media3.common.PlaybackException;
import androidx.media3.exoplayer.ExoPlayer;
import androidx.media3.exoplayer.source.BehindLiveWindowException;
import androidx.media3.exoplayer.source.i_2;
import androidx.media3.ui.PlayerView;
import settings.SettingsStore;

import j$.util.Objects;

import datasource.DataSources;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

public class FullscreenActivity extends Activity implements View.OnClickListener {
    // 0 = live, 1 = archive, 2 = video file
    private static int playbackMode;
    private static BroadcastReceiver broadcastReceiver;
    private static DataSources.Factory dataSourceFactory;
    private static i_2 mediaSource;
    public static String lastStreamUrl = null;
    public static String lastGroupName = "";
    private static String consoleLog = "";
    private static String consoleError = "";
    private String chPar;
    private String chUdp;
    private String chLogo;
    private String chLogoSmall;
    private String chArc;
    private LinearLayout listHeaderPanel;
    private String chAgent;
    private LinearLayout listFooterPanel;
    private String chReferer;
    private String chOrigin;
    private Toast toast;
    private TextView editButtonText;
    private String chDrm;
    private Uri streamUri;
    private String chDrmKey;
    private Map epgData;
    private ListView channelListView;
    private String epgId;
    private PlayerView playerView;
    private ChannelAdapter channelAdapter;
    private LinearLayout detailsPanel;
    private ExoPlayer player;
    private TextView formatLabel;
    private String archiveProgram;
    private EpgManager epgManager;
    private RelativeLayout videoControls;
    private String currentProgram;
    private ListView groupListView;
    private RelativeLayout seekPanel;
    private String archiveUrl;
    private EditText searchField;
    private TextView searchLabel;
    private int lastChannelIndex;
    private boolean playerReleased;
    private ListView epgListView;
    private int playerRetries;
    private ListAdapter listAdapter;
    private int lastPosition;
    private String statusText;
    private SeekBar seekBar;
    private TextView streamInfoLabel;
    private int focusArea;
    private Drm.Factory drmFactory;
    private ProgressBar loadingProgress;
    private TextView formatBadge;
    private String extraInfo;
    private RelativeLayout menuLayout;
    private String archiveStreamUrl;
    private EpgSource epgSource;
    private LinearLayout channelPanel;
    private View dividerView;
    private long requestTime;
    private String channelUrl;
    private SettingsStore settingsStore;
    private LinearLayout epgDetailsPanel;
    private int editStartPosition;
    private LinearLayout infoPanel;
    private FrameLayout webContainer;
    private TextView epgTitleView;
    private TextView epgTimeView;
    private WebView webView;
    private TextView archiveDayLabel;
    private DisplayManager displayManager;
    private RelativeLayout infoBar;
    private View overlayView;
    private LinearLayout menuPanel;
    private int savedPosition;
    private CaptioningManager captioningManager;
    private RelativeLayout infoBarContent;
    private TextView messageView;
    private Map channelMap;
    private ImageView logoView;
    private String savedUrl;
    private String userAgent;
    private Display.Mode[] displayModes;
    private LinearLayout controlsPanel;
    private TextView descriptionView;
    private LinearLayout loadingPanel;
    private String serverUrl;
    private int zoomLevel;
    private ScrollView descriptionScroll;
    private LinearLayout settingsPanel;
    private ProgressBar bufferProgress;
    private String playlistUrl;
    private int aspectMode;
    private Display.Mode originalDisplayMode;
    private String chNr;
    private String chPos;
    private String chUrl;
    private String chName;
    private boolean isPaused;
    private AsyncTask archiveEpgTask;
    private AsyncTask currentEpgTask;
    private AsyncTask backgroundTask;
    private boolean infoWasVisible;
    private boolean groupListVisible;
    private boolean isSeeking;
    /**
     * False while restoreOriginalPositions runs, and favourite edits return early then.
     */
    private boolean channelsReady;
    /**
     * Slot 0 holds the group list. Channel maps follow, with favourites in the last slots.
     */
    private List allItems;
    private List groupList;
    private List favourites;
    private boolean editMode;
    private boolean editing;
    private boolean searchMode;
    /**
     * Integer positions into allItems, trimmed when favourites are removed.
     */
    private List recentPositions;
    private List epgDays;
    private List epgItems;
    private String pendingUrl;
    private boolean streamStarted;
    private boolean showInfoOnStart;
    private int channelIndex;
    private int parentCodeAttempts;
    private int epgSelection;
    private String searchQuery;
    /**
     * Days from today in the EPG list. It is 0 or negative and never below -archiveDays.
     */
    private int dayOffset;
    private int archiveDays;
    private boolean skipReload;
    private int groupCount;
    private int currentGroupIndex;
    private String lastMessage;
    private volatile long epgTime;
    private long archiveStart;
    private long epgDayTime;
    private long archivePosition;
    private int retryAttempts;
    private long lastUpdateTime;
    private int seekOffset;
    private boolean archiveActive;
    private Handler handler;
    private Handler progressHandler;
    private Runnable hideRunnable;
    private Runnable hideControlsRunnable;
    private Runnable progressRunnable;
    private final Runnable clockRunnable;
    private Runnable infoRunnable;
    private Runnable updateRunnable;
    private List audioTracks;
    private int selectedTrack;
    private boolean forceReload;
    private boolean errorShown;
    private boolean autoFrameRate;
    int[] buttonIds;
    private List subtitleTracks;
    private boolean webViewAvailable;
    private float pixelRatio;
    private float frameRate;
    private float zoomScale;
    private boolean zoomed;
    private boolean timelineShown;
    private boolean frameRateLocked;
    private String lastStreamInfo;
    private final String[] cachedValues;
    private final Comparator positionComparator;

    /**
     * Returns true only when a new favourite was appended. It returns false when channels aren't
     * ready, when the selection can't be read, or when the channel already was a favourite.
     */
    private boolean addSelectedToFavourites() {
        boolean ready = this.channelsReady;
        boolean added = false;
        if (!ready) {
            return false;
        }
        Map selectedItem;
        try {
            // With no selected row this is null, so the get below throws and the catch turns that
            // into false.
            selectedItem = (Map) channelListView.getSelectedItem();
            chPos = (String) selectedItem.get("pos");
            chNr = (String) selectedItem.get("chNr");
            chName = (String) selectedItem.get("chName");
            chUrl = (String) selectedItem.get("chUrl");
            chUdp = (String) selectedItem.get("chUdp");
            chPar = (String) selectedItem.get("par");
            chLogo = (String) selectedItem.get("logo");
            chLogoSmall = (String) selectedItem.get("logoSmall");
            chArc = (String) selectedItem.get("chArc");
            chAgent = (String) selectedItem.get("agent");
            chReferer = (String) selectedItem.get("referer");
            chOrigin = (String) selectedItem.get("origin");
            chDrm = (String) selectedItem.get("drm");
            chDrmKey = (String) selectedItem.get("drmKey");
        } catch (Throwable e) {
            Logger.log(e);
            return false;
        }
        Map favouritesGroup = new ArrayMap<>();
        if (getGroupList() == null) {
            // no group list yet: create "Channels" and "Favourites"
            List list = new ArrayList<>();
            Map channelsGroup = new ArrayMap<>();
            channelsGroup.put("name", "Channels");
            channelsGroup.put("pos", "0");
            favouritesGroup.put("name", "Favourites");
            // The group's "pos" is the index of the current last item, so with 11 items it is
            // "10".
            favouritesGroup.put("pos", toPosString(allItems.size() - 1));
            favouritesGroup.put("new", "true");
            list.add(0, channelsGroup);
            list.add(1, favouritesGroup);
            allItems.set(0, list);
        }
        // If the list was just created above, its last group is already Favourites and this branch
        // is skipped. Otherwise the group is appended once.
        if (!getGroupValue(getGroupList().size() - 1, "name").contains("Favourites")) {
            List list = getGroupList();
            favouritesGroup.put("name", "Favourites");
            favouritesGroup.put("pos", toPosString(allItems.size() - 1));
            favouritesGroup.put("new", "true");
            list.add(list.size(), favouritesGroup);
            allItems.set(0, list);
        }
        int i = 0;
        while (true) {
            if (i >= favourites.size()) {
                Map favourite = new ArrayMap<>();
                favourite.putAll(selectedItem);
                favourite.put("gr", "Favourites");
                // pos and origPos are the index this entry gets in allItems once added, and favPos
                // is 1-based. With 11 items and 2 favourites this gives pos "11" and favPos "3".
                favourite.put("pos", toPosString(allItems.size()));
                favourite.put("origPos", toPosString(allItems.size()));
                favourite.put("favPos", toPosString(favourites.size() + 1));
                favourites.add(favourite);
                allItems.add(favourite);
                updateGroupCounts();
                added = true;
                break;
            }
            // A favourite matches only when chUrl and chNr are both equal. A null chUrl never
            // matches, so such a channel is always appended again.
            if (chUrl == null || !Objects.equals(getFavouriteValue(Integer.valueOf(i), "chUrl"), chUrl)
                    || !Objects.equals(getFavouriteValue(Integer.valueOf(i), "chNr"), chNr)) {
                i++;
                continue;
            }
            // already a favourite: toggle it off
            if (!searchMode) {
                removeFromFavourites(Boolean.FALSE);
            }
            break;
        }
        // Saved on both the add path and the toggle-off path.
        LocalStorage.putList("favList", favourites);
        return added;
    }

    private void initWebView() {
        try {
            // On API 26 and later a null WebView package means no provider is installed, so no
            // view is created.
            if (Build.VERSION.SDK_INT >= 26 && WebView.getCurrentWebViewPackage() == null) {
                webViewAvailable = false;
                return;
            }
            webContainer = (FrameLayout) findViewById(2131362577);
            (webView = new WebView(this)).setLayoutParams(new FrameLayout.LayoutParams(-1, -1));
            webContainer.addView(webView);
            setupWebView();
            webViewAvailable = true;
        } catch (Exception e) {
            webView = null;
            webViewAvailable = false;
        }
    }

    /**
     * Runs only when allItems holds the group list plus at least one item. lastPosition becomes
     * the last index of allItems, and groupList is re-read.
     */
    private void updateGroupCounts() {
        List items = this.allItems;
        if (items != null && items.size() > 1) {
            lastPosition = this.allItems.size() - 1;
            groupCount = (groupList = getGroupList()).size();
        }
    }

    static TextView getEpgTimeView(FullscreenActivity activity) {
        return activity.epgTimeView;
    }

    static long getLastUpdateTime(FullscreenActivity activity) {
        return activity.lastUpdateTime;
    }

    static ListAdapter getListAdapter(FullscreenActivity activity) {
        return activity.listAdapter;
    }

    static void setPendingUrl(FullscreenActivity activity, String pendingUrl) {
        activity.pendingUrl = pendingUrl;
    }

    static void accessStopProgressUpdates(FullscreenActivity activity) {
        activity.stopProgressUpdates();
    }

    static void accessAskParentCode(FullscreenActivity activity, String par, Integer position) {
        activity.askParentCode(par, position);
    }

    /**
     * Day paging is off when this channel's EPG comes from LocalEpgCache.
     */
    private void showPreviousDay(ListView view) {
        Map cached = LocalEpgCache.entries;
        if (cached != null && cached.containsKey(epgId)) {
            return;
        }
        // Leaving today anchors epgDayTime at the start of the current day.
        if (dayOffset == 0) {
            epgDayTime = toDayStart(System.currentTimeMillis());
        }
        int offset = --dayOffset;
        int maxDays = archiveDays;
        // dayOffset never goes below -archiveDays. With archiveDays 3, a fourth step back leaves
        // it at -3 and loads nothing.
        if (offset < maxDays * -1) {
            dayOffset = maxDays * -1;
            return;
        }
        // one day back, in seconds
        epgDayTime -= 86400L;
        // Both loaders are cancelled so only the newest request delivers results to the list.
        AsyncTask currentTask = currentEpgTask;
        if (currentTask != null) {
            currentTask.cancel(true);
        }
        AsyncTask archiveTask = archiveEpgTask;
        if (archiveTask != null) {
            archiveTask.cancel(true);
        }
        archiveEpgTask = new LoadArchiveEpgTask().execute(new Void[0]);
    }

    /**
     * editMode is the target state. Enabling records the start position and, outside focus area 0,
     * moves focus to area 3 without a list refresh. Disabling saves favList and sets forceReload
     * so the next play refreshes channel info.
     */
    private void toggleEditMode() {
        boolean enable = editMode;
        int refresh = 0;
        if (enable) {
            editing = true;
            editStartPosition = channelListView.getSelectedItemPosition();
            editButtonText.setText("Remove");
            channelListView.setSelector(2131231047);
            if (focusArea != 0) {
                focusArea = 3;
                updateFocus();
            } else {
                refresh = 1;
            }
        } else {
            editing = false;
            editButtonText.setText("Edit");
            channelListView.setSelector(2131231045);
            LocalStorage.putList("favList", favourites);
            forceReload = true;
            refresh = 1;
        }
        ChannelAdapter adapter = channelAdapter;
        if (adapter != null) {
            adapter.setEditing(editing);
            if (refresh != 0) {
                channelAdapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Replaces every occurrence, not just the first.
     */
    private String insertVideoId(String template, String videoId) {
        return template.replace("{{VIDEO_ID}}", videoId);
    }

    /**
     * Resets all per-stream state and cancels timers, callbacks, tasks and the toast before
     * choosing what to play. This keeps anything from the previous stream from acting on the new
     * one.
     */
    private void playSelectedChannel() {
        archiveStart = 0L;
        archivePosition = 0L;
        timelineShown = false;
        frameRate = 0.0F;
        pixelRatio = 0.0F;
        isSeeking = false;
        errorShown = false;
        streamStarted = false;
        pendingUrl = null;
        showInfoOnStart = true;
        archiveActive = false;
        isPaused = false;
        stopTimers();
        handler.removeCallbacks(infoRunnable);
        progressHandler.removeCallbacks(updateRunnable);
        cancelPendingTasks();
        toast.cancel();
        Map channel = getChannelAt(channelIndex);
        String par;
        String number;
        if (channel != null) {
            par = (String) channel.get("par");
            number = (String) channel.get("chNr");
        } else {
            // A missing channel counts as unlocked and plays as live.
            par = "";
            number = "";
        }
        // A chNr of "avi" selects video-file mode 2, and anything else plays as live.
        if (number != null && number.equals("avi")) {
            playbackMode = 2;
        } else {
            playbackMode = 0;
        }
        // A non-empty "par" requires the parent code unless the parentCode setting is on. After
        // three attempts the channel is refused and selection jumps to channel index 1 in group 0
        // without playing.
        if (par != null && !par.isEmpty() && !LocalStorage.getBoolean("parentCode")) {
            if (parentCodeAttempts < 3) {
                askParentCode(par, channelIndex);
            } else {
                showToast("Channel locked!");
                channelIndex = 1;
                currentGroupIndex = 0;
            }
        } else {
            stopPlayback();
            resetPlayerState();
            if (playbackMode == 2) {
                startVideo();
            } else {
                startStream();
            }
            // Replaying the same channel without forceReload only schedules hiding the controls
            // after 4 s. A different channel or a forced reload refreshes the channel info.
            if (channelIndex == lastChannelIndex && !forceReload) {
                handler.postDelayed(hideControlsRunnable, 4000L);
            } else {
                if (playbackMode == 2) {
                    showVideoControls();
                }
                updateChannelInfo();
            }
            // forceReload applies to one play only.
            forceReload = false;
        }
    }

    static TextView getEpgTitleView(FullscreenActivity activity) {
        return activity.epgTitleView;
    }

    static int getRetryAttempts(FullscreenActivity activity) {
        return activity.retryAttempts;
    }

    static ListView getEpgListView(FullscreenActivity activity) {
        return activity.epgListView;
    }

    static void setEpgSelection(FullscreenActivity activity, int selection) {
        activity.epgSelection = selection;
    }

    static void accessHideMenus(FullscreenActivity activity) {
        activity.hideMenus();
    }

    static void accessRefreshEpg(FullscreenActivity activity) {
        activity.refreshEpg();
    }

    private void showNextDay(ListView view) {
        Map cached = LocalEpgCache.entries;
        if (cached != null && cached.containsKey(epgId)) {
            return;
        }
        // dayOffset never rises above 0. At 0 the current EPG is loaded instead of an archive day,
        // even when the view is already on today.
        if (++dayOffset >= 0) {
            dayOffset = 0;
        }
        if (dayOffset == 0) {
            // back to today
            epgDayTime = 0L;
            archiveDayLabel.setVisibility(View.GONE);
            AsyncTask currentTask = currentEpgTask;
            if (currentTask != null) {
                currentTask.cancel(true);
            }
            AsyncTask archiveTask = archiveEpgTask;
            if (archiveTask != null) {
                archiveTask.cancel(true);
            }
            currentEpgTask = new LoadCurrentEpgTask().execute(new Void[0]);
        } else {
            epgDayTime += 86400L;
            AsyncTask currentTask = currentEpgTask;
            if (currentTask != null) {
                currentTask.cancel(true);
            }
            AsyncTask archiveTask = archiveEpgTask;
            if (archiveTask != null) {
                archiveTask.cancel(true);
            }
            archiveEpgTask = new LoadArchiveEpgTask().execute(new Void[0]);
        }
    }

    private void moveFavourite(int fromPosition, int toPosition) {
        if (!this.channelsReady) {
            return;
        }
        Map fromItem;
        Map toItem;
        try {
            fromItem = (Map) channelListView.getItemAtPosition(fromPosition);
            toItem = (Map) channelListView.getItemAtPosition(toPosition);
            if (fromItem == null || toItem == null) {
                throw new NullPointerException("One of the channel objects is null");
            }
        } catch (Throwable e) {
            Logger.log(e);
            return;
        }
        try {
            int fromFav = parseNumber((String) fromItem.get("favPos"));
            int toFav = parseNumber((String) toItem.get("favPos"));
            // favPos is 1-based. If either value falls outside 1..favourites.size(), the list
            // stays as it is, but the renumbering below still runs.
            if (fromFav > 0 && fromFav <= this.favourites.size() && toFav > 0 && toFav <= this.favourites.size()) {
                List list = this.favourites;
                fromFav--;
                // Removing first and then inserting at the target index moves the entry. For
                // [A,B,C,D], moving favPos 1 to 3 gives [B,C,A,D].
                list.remove(fromFav);
                List list1 = this.favourites;
                toFav--;
                list1.add(toFav, fromItem);
            }
        } catch (NumberFormatException e) {
            Logger.log(e);
            return;
        }
        if (!this.favourites.isEmpty()) {
            // renumber favourites at the end of the item list
            int next;
            for (int i = 0; i < this.favourites.size(); i = next) {
                Map favourite = getFavouriteAt(i);
                // Favourites always fill the last favourites.size() slots of allItems, so pos and
                // origPos equal each entry's own index. With 15 items and 3 favourites they get
                // pos 12, 13, 14 and favPos 1, 2, 3.
                favourite.put("pos", toPosString(this.allItems.size() - this.favourites.size() + i));
                favourite.put("origPos", toPosString(this.allItems.size() - this.favourites.size() + i));
                next = i + 1;
                favourite.put("favPos", toPosString(next));
                List items = this.allItems;
                // Writing each favourite back into its slot makes allItems follow the new
                // favourites order.
                items.set(i + (items.size() - this.favourites.size()), favourite);
            }
            updateGroupCounts();
            channelAdapter.setItems(this.allItems, groupList, currentGroupIndex, this.favourites);
            channelAdapter.notifyDataSetChanged();
        }
    }

    /**
     * True only for error code 1002 whose cause chain, at any depth, holds a
     * BehindLiveWindowException.
     */
    private static boolean isBehindLiveWindow(PlaybackException e) {
        if (e.errorCode != 1002) {
            return false;
        }
        for (Throwable cause = e.getCause(); cause != null; cause = cause.getCause()) {
            if (cause instanceof BehindLiveWindowException) {
                return true;
            }
        }
        return false;
    }

    /**
     * Does nothing when no player exists, so a second call has no effect. Subtitle cues are
     * cleared, playerReleased is set and progress updates are stopped before the player is
     * dropped.
     */
    private void releasePlayer() {
        if (player != null) {
            playerView.getSubtitleView().setCues(null);
            playerReleased = true;
            stopProgressUpdates();
            player.b();
            player = null;
            epgManager = null;
        }
    }

    /**
     * action is inserted without escaping, so it must not contain quotes or backslashes.
     */
    private void sendWebAction(String action) {
        postWebMessage("{\"action\":\"" + action + "\"}");
    }

    static Runnable getHideRunnable(FullscreenActivity activity) {
        return activity.hideRunnable;
    }

    static long getEpgTime(FullscreenActivity activity) {
        return activity.epgTime;
    }

    static ProgressBar getLoadingProgress(FullscreenActivity activity) {
        return activity.loadingProgress;
    }

    static void setStatusText(FullscreenActivity activity, String text) {
        activity.statusText = text;
    }

    static void accessToggleMenu(FullscreenActivity activity) {
        activity.toggleMenu();
    }

    static void accessReloadChannel(FullscreenActivity activity) {
        activity.reloadChannel();
    }

    private void closeEpgPanel() {
        epgDetailsPanel.setVisibility(View.GONE);
        archiveDayLabel.setVisibility(View.GONE);
        detailsPanel.setVisibility(View.GONE);
        // When the panel was opened from the channel list, closing returns to that list instead of
        // hiding the whole menu.
        if (!groupListVisible) {
            menuLayout.setVisibility(View.GONE);
        } else {
            groupListView.setVisibility(View.GONE);
            channelPanel.setVisibility(View.VISIBLE);
            listHeaderPanel.setVisibility(View.VISIBLE);
            listFooterPanel.setVisibility(View.VISIBLE);
            channelListView.setVisibility(View.VISIBLE);
            channelListView.announceForAccessibility("Channels");
            channelListView.requestFocus();
            updateSelection();
        }
        if (searchMode) {
            searchField.setVisibility(View.VISIBLE);
        }
        if (infoWasVisible) {
            restoreInfoPanel();
        }
        // Cleared last, because the branch above reads it.
        groupListVisible = false;
    }

    /**
     * Removes the matching favourite from favourites and allItems, renumbers the rest and trims
     * recentPositions. It returns early while channelsReady is false or when the selection can't
     * be read.
     */
    private void removeFromFavourites(Boolean byPosition) {
        if (!this.channelsReady) {
            return;
        }
        Map selectedItem;
        try {
            selectedItem = (Map) channelListView.getSelectedItem();
        } catch (Throwable e) {
            Logger.log(e);
            return;
        }
        boolean matchByPosition = byPosition;
        int i = 0;
        int removedPos;
        int removed;
        found: {
            // With byPosition the selected row is matched by its "pos". Otherwise it is matched by
            // chUrl and chNr together, the same rule used when adding.
            if (matchByPosition) {
                int j = 0;
                removedPos = 0;
                while (true) {
                    if (j >= favourites.size()) {
                        removed = 0;
                        break found;
                    }
                    removedPos = parseNumber((String) selectedItem.get("pos"));
                    if (Objects.equals(getFavouriteValue(Integer.valueOf(j), "pos"), toPosString(removedPos))) {
                        favourites.remove(j);
                        break;
                    }
                    j++;
                }
            } else {
                String number = (String) selectedItem.get("chNr");
                String url = (String) selectedItem.get("chUrl");
                int j = 0;
                while (true) {
                    if (j >= favourites.size()) {
                        removed = 0;
                        removedPos = 0;
                        break found;
                    }
                    if (Objects.equals(getFavouriteValue(Integer.valueOf(j), "chUrl"), url)
                            && Objects.equals(getFavouriteValue(Integer.valueOf(j), "chNr"), number)) {
                        removedPos = parseNumber(getFavouriteValue(j, "pos"));
                        favourites.remove(j);
                        break;
                    }
                    j++;
                }
            }
            removed = 1;
        }
        // The list is saved even when no entry matched.
        LocalStorage.putList("favList", favourites);
        if (removed != 0) {
            // removedPos is an int, so this removes by index. Passing it as an Integer would call
            // remove(Object) instead and remove nothing.
            this.allItems.remove(removedPos);
        }
        if (!favourites.isEmpty()) {
            // renumber favourites at the end of the item list
            int next;
            for (int j = 0; j < favourites.size(); j = next) {
                Map favourite = getFavouriteAt(j);
                // allItems lost one entry above, so these indices end up one lower than before.
                // With 14 items left and 2 favourites they become 12 and 13.
                favourite.put("pos", toPosString(this.allItems.size() - favourites.size() + j));
                favourite.put("origPos", toPosString(this.allItems.size() - favourites.size() + j));
                next = j + 1;
                favourite.put("favPos", toPosString(next));
                List items = this.allItems;
                items.set(j + (items.size() - favourites.size()), favourite);
            }
            updateGroupCounts();
            channelAdapter.setItems(this.allItems, groupList, currentGroupIndex, favourites);
            channelAdapter.notifyDataSetChanged();
        } else {
            // last favourite removed: drop the "Favourites" group
            getGroupList().remove(getGroupList().size() - 1);
            updateGroupCounts();
            if (byPosition) {
                showGroup(channelListView, channelAdapter, 1, false);
            } else {
                channelAdapter.setItems(this.allItems, groupList, currentGroupIndex, favourites);
                channelAdapter.notifyDataSetChanged();
            }
        }
        for (; i < recentPositions.size(); i++) {
            // Drops entries equal to the removed position or past the new last position. When
            // nothing matched, removedPos is 0, so an entry of 0 is dropped as well.
            if (((Integer) recentPositions.get(i)).equals(removedPos) || ((Integer) recentPositions.get(i)).intValue() > lastPosition) {
                recentPositions.remove(i);
                // Stepping back after a removal keeps the entry that shifted into slot i from
                // being skipped.
                i--;
            }
        }
    }

    private boolean isWebViewVisible() {
        View container = this.webContainer;
        return container != null && container.getVisibility() == View.VISIBLE;
    }

    private void restoreFocus() {
        if (searchMode) {
            if (searchLabel.getVisibility() == View.VISIBLE) {
                focusSearch();
            } else {
                channelListView.requestFocus();
            }
        } else {
            menuLayout.requestFocus();
        }
    }

    /**
     * data must be JSON members without braces. Action "play" with data "\"t\":5" gives
     * {"action":"play","t":5}.
     */
    private void sendWebActionWithData(String action, String data) {
        postWebMessage("{\"action\":\"" + action + "\"," + data + "}");
    }

    static View getOverlayView(FullscreenActivity activity) {
        return activity.overlayView;
    }

    static SettingsStore getSettingsStore(FullscreenActivity activity) {
        return activity.settingsStore;
    }

    static List getEpgItems(FullscreenActivity activity) {
        return activity.epgItems;
    }

    static void setBackgroundTask(FullscreenActivity activity, AsyncTask task) {
        activity.backgroundTask = task;
    }

    static boolean accessAddSelectedToFavourites(FullscreenActivity activity) {
        return activity.addSelectedToFavourites();
    }

    static void accessLoadPlaylist(FullscreenActivity activity) {
        activity.loadPlaylist();
    }

    /**
     * A non-zero withOffset resumes at archiveStart + seekOffset. Zero restarts at archiveStart
     * and clears seekOffset.
     */
    private void playArchive(int withOffset) {
        // In seconds.
        requestTime = System.currentTimeMillis() / 1000L;
        playbackMode = 1;
        progressHandler.removeCallbacks(progressRunnable);
        if (withOffset != 0) {
            archivePosition = archiveStart + seekOffset;
        } else {
            seekOffset = 0;
            archivePosition = archiveStart;
        }
        updateSelection();
        currentProgram = archiveProgram;
        // The separator depends on channelUrl, not archiveUrl. With archivePosition 1000 and
        // requestTime 4600 the suffix is "?utc=1000&lutc=4600", or "&utc=1000&lutc=4600" when
        // channelUrl already has a query.
        if (channelUrl.contains("?")) {
            archiveStreamUrl = archiveUrl + "&utc=" + archivePosition + "&lutc=" + requestTime;
        } else {
            archiveStreamUrl = archiveUrl + "?utc=" + archivePosition + "&lutc=" + requestTime;
        }
        streamUri = Uri.parse(archiveStreamUrl);
        Map cached = LocalEpgCache.entries;
        if (cached != null && cached.containsKey(epgId)) {
            epgData = LocalEpgCache.get(epgId);
        } else {
            loadArchiveEpg();
        }
        buildMediaItem();
        startPlayback();
        // skipReload keeps the current track lists for one call only, since it is always cleared
        // below.
        if (!skipReload) {
            clearTrackLists();
            loadTrackLists();
        }
        skipReload = false;
        // Makes the next playSelectedChannel refresh channel info even for the same channel.
        forceReload = true;
        if (archiveActive) {
            if (infoBar.getVisibility() != View.VISIBLE) {
                showInfoBar();
            }
            refreshInfoBar();
        } else {
            startStream();
        }
    }

    /**
     * In video mode, focus goes to the seek bar only when its controls are shown, and they hide
     * again after 4 s.
     */
    private void focusControls() {
        if (playbackMode == 2) {
            if (videoControls.getVisibility() == View.VISIBLE) {
                seekPanel.requestFocus();
                seekBar.setSelected(true);
                handler.postDelayed(hideControlsRunnable, 4000L);
            }
        } else if (infoBar.getVisibility() == View.VISIBLE) {
            infoBarContent.requestFocus();
        }
    }

    private void updateVideoInfo(float frameRate, float pixelRatio, String format, String details, String resolution) {
        // Non-positive frame rates are ignored. While frameRateLocked is set, the stored rate and
        // ratio stay unchanged.
        if (frameRate > 0.0F && !frameRateLocked) {
            this.pixelRatio = pixelRatio;
            this.frameRate = frameRate;
            refreshInfoBar();
        }
        if (format != null && !format.isEmpty() && !format.equals("unknown")) {
            formatLabel.setText(format.toUpperCase());
            formatBadge.setText(format.toUpperCase());
            if (formatBadge.getVisibility() == View.GONE) {
                formatBadge.setVisibility(View.VISIBLE);
            }
        }
        // details must not be null. The label is only rewritten when the text changes, e.g.
        // "1920x1080 / 5 Mbps".
        String info = resolution + (!details.isEmpty() ? " / " + details : "");
        if (!info.equals(lastStreamInfo)) {
            streamInfoLabel.setText(info);
            lastStreamInfo = info;
        }
    }

    /**
     * channelsReady stays false while this runs, so favourite edits return early in the meantime.
     * Slot 0, which holds the group list, is skipped.
     */
    private synchronized void restoreOriginalPositions() {
        int i = 0;
        channelsReady = false;
        List list = getItemsRange(1, this.allItems.size());
        // The flag is restored on this early exit too.
        if (list == null) {
            channelsReady = true;
            return;
        }
        Collections.sort(list, positionComparator);
        if (cachedValues[1] == null) {
            loadCachedValues();
        }
        int favCount = 0;
        while (i < list.size()) {
            Object item = list.get(i);
            if (item instanceof Map) {
                Map map = (Map) item;
                String origPos = (String) map.get("origPos");
                if (origPos != null && !origPos.equals(map.get("pos"))) {
                    map.put("pos", origPos);
                }
                // favPos is renumbered 1, 2, 3 and so on in sorted order, which closes any gaps.
                if (map.get("favPos") != null) {
                    favCount++;
                    String favPos = toFavPosString(favCount);
                    if (!favPos.equals(map.get("favPos"))) {
                        map.put("favPos", favPos);
                    }
                }
                i++;
                continue;
            }
            i++;
        }
        channelsReady = true;
    }
}
