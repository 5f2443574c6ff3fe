package app.mivevik;
import adapter.EpgAdapter;
import adapter.SettingsAdapter;
import android.app.AlertDialog;
import android.content.Context;
import android.text.Html;
import android.view.Display;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.EditText;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.media3.common.C;
import androidx.media3.common.Format;
import androidx.media3.common.MediaItem;
import androidx.media3.common.Player;
import androidx.media3.common.Timeline;
import androidx.media3.common.TrackSelectionOverride;
import androidx.media3.common.Tracks;
import androidx.media3.common.util.Util;
import androidx.media3.exoplayer.DefaultLoadControl;
import androidx.media3.exoplayer.DefaultRenderersFactory;
import androidx.media3.exoplayer.analytics.AnalyticsListener;
import androidx.media3.exoplayer.drm.DefaultDrmSessionManagerProvider;
import androidx.media3.exoplayer.drm.DrmSessionManager;
import androidx.media3.exoplayer.drm.FrameworkMediaDrm;
import androidx.media3.exoplayer.drm.HttpMediaDrmCallback;
import androidx.media3.exoplayer.drm.LocalMediaDrmCallback;
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory;
import androidx.media3.exoplayer.source.LoadEventInfo;
import androidx.media3.exoplayer.source.MediaLoadData;
import androidx.media3.exoplayer.trackselection.DefaultTrackSelector;
import androidx.media3.exoplayer.upstream.DefaultAllocator;
import androidx.media3.extractor.ExtractorsFactory;
import app.charset.TsExtractorFactory;
import app.epg.data.LocalEpgCache;
import app.mivevik.net.JsonUtils;
import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.google.android.gms.analytics.HitBuilders;
import java.util.Objects;

import adapter.ChannelAdapter;
import adapter.EpgAdapter;
import adapter.GroupAdapter;
import adapter.SettingsAdapter;
import adapter.TrackAdapter;
import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.DownloadManager;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.database.DataSetObserver;
import android.graphics.Bitmap;
import android.graphics.drawable.StateListDrawable;
import android.hardware.display.DisplayManager;
import android.media.session.MediaSession;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.StrictMode;
import android.provider.Settings;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.format.DateFormat;
import android.util.ArrayMap;
import android.view.Display;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.accessibility.AccessibilityManager;
import android.view.accessibility.CaptioningManager;
import android.view.inputmethod.EditorInfo;
import android.webkit.ConsoleMessage;
import android.webkit.CookieManager;
import android.webkit.JavascriptInterface;
import android.webkit.PermissionRequest;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextClock;
import android.widget.TextView;
import android.widget.Toast;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;
import androidx.media3.common.Format;
import androidx.media3.common.MediaItem;
import androidx.media3.common.PlaybackException;
import androidx.media3.common.Timeline;
import androidx.media3.common.TrackSelectionOverride;
import androidx.media3.common.Tracks;
import androidx.media3.common.VideoSize;
import androidx.media3.common.util.Util;
import androidx.media3.datasource.DataSource;
import androidx.media3.exoplayer.ExoPlayer;
import androidx.media3.exoplayer.drm.DefaultDrmSessionManager;
import androidx.media3.exoplayer.drm.LocalMediaDrmCallback;
import androidx.media3.exoplayer.source.BehindLiveWindowException;
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory;
import androidx.media3.exoplayer.trackselection.DefaultTrackSelector;
import androidx.media3.ui.AspectRatioFrameLayout;
import androidx.media3.ui.PlayerView;
import app.epg.data.LocalEpgCache;
import app.mivevik.common.App;
import app.mivevik.net.ChannelItem;
import app.mivevik.net.ChannelListMerger;
import app.mivevik.net.DeviceInfo;
import app.mivevik.net.JsonUtils;
import app.mivevik.net.LocalStorage;
import app.mivevik.net.Logger;
import app.mivevik.net.NetworkMonitor;
import app.mivevik.net.VkVideoResolver;
import com.bumptech.glide.Glide;
import com.google.android.flexbox.FlexboxLayout;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import display.DisplayHelper;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.Formatter;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.TimeUnit;
import java.util.zip.GZIPOutputStream;
import org.json.JSONException;
import org.json.JSONObject;

public class FullscreenActivity extends Activity implements View.OnClickListener {
    private static final String DATA_URL = "https://iptv.provider.example/data";
    private static final String EPG_URL = "https://iptv.provider.example/epg/multi";
    private static final String INTENT_IDENTIFIER = "android.intent.action.VIEW";
    private static final String DATA_TYPE_VIDEO = "video/*";
    /**
     * Play mode
     * Holds the value 2 when videoControls is used in place of infoOverlay and descriptionPanel.
     * Static, so the value is shared by every instance of this activity and survives recreation
     * within the process.
     * Static, so every instance shares it. onKeyUp handles playMode 0, 1 and 2 differently.
     */
    // 0 = live, 1 = archive, 2 = video file
    private static int playMode;
    /**
     * Static, so these values outlive the activity instance and are shared across the package.
     */
    // Archive rules of the playlist ("archive": channel numbers and the URL parts that have one).
    public static List archiveRules = new ArrayList<>();
    private static BroadcastReceiver timeTickReceiver;
    private static DataSource.Factory dataSourceFactory;
    private static DefaultMediaSourceFactory mediaSourceFactory;
    public static String audioTrack = null;
    public static String subtitleTrack = null;
    public static boolean hasExtraEpg = false;
    /**********************
     * Channel ids with a small icon on the server
     */
    public static String iconsSmall = "";
    /**********************
     * Channel ids with a high resolution small icon on the server
     */
    public static String iconsSmallHi = "";
    // Channel ids with an icon in "icons/" and in "icons/hi/" (JSON-array text, readConfig).
    public static String icons = "";
    public static String iconsHi = "";
    public static String extraValue = "";
    private static String cachedUserAgent = "";
    private static String cachedReferer = "";
    private static String cachedHeaderValue = "";
    private static String fourthCachedValue = "";
    private String chPar;
    private LinearLayout contentPanel;
    private LinearLayout searchBar;
    private TextView channelInfoDescription;
    /**
     * Previous reading used by updatePlaybackRefreshRate. Readings below 24 are treated as 0
     * there.
     */
    private int lastRenderedFrames;
    private Map epgSchedule;
    /**
     * Counts calls to updatePlaybackRefreshRate since the last display mode switch. Automatic
     * matching only runs on calls 3 to 10.
     */
    private int refreshRateChecks;
    private ViewGroup.LayoutParams contentPanelParams;
    private TextView macLockLabel;
    private Map programInfo = new HashMap();
    private ScrollView channelInfoScroll;
    private String chUdp;
    private TextView channelNumberView;
    private EditText macLockInput;
    private RelativeLayout settingsPanel;
    private String channelLogo;
    private LinearLayout favouriteMarker;
    private TextWatcher pinTextWatcher;
    private TextView statusText;
    private String channelLogoSmall;
    private TextView channelLabel;
    private String chArc;
    private LinearLayout categoryLayout2;
    private TextView nextTimeLabel;
    private LinearLayout archiveRow;
    private String chAgent;
    private TextView nowTitleLabel;
    private LinearLayout categoryPanel;
    private String chReferer;
    private TextView nextDurationLabel;
    private LinearLayout controlsLayout;
    private String chOrigin;
    private Toast toast;
    private TextView nextTitleLabel;
    private TextView favouriteLabel;
    private String chDrm;
    private TextView nowLeftLabel;
    private AsyncTask loadTask;
    private Uri streamUri;
    private String chDrmKey;
    private TextView channelTitle;
    private String arcUrl;
    private Tracker analyticsTracker;
    private Handler mainHandler;
    private TextView nowTimeLabel;
    private Map epgData;
    private ListView channelList;
    private LinearLayout groupListHeader;
    private String channelId;
    private AccessibilityManager accessibilityManager;
    private PlayerView playerView;
    private ImageView logoImage;
    private boolean isFirstKeyPress;
    /**
     * List adapter
     */
    private ChannelAdapter channelAdapter;
    private LinearLayout epgHeader;
    private NetworkMonitor networkMonitor;
    private String epgChName;
    // Main player
    private ExoPlayer player;
    private TextView messageText;
    private boolean isReady;
    private ListView categoryList;
    private LinearLayout prevButtonRow;
    private String epgChPos;
    private DefaultTrackSelector trackSelector;
    private RelativeLayout videoControls;
    private String archiveChPos;
    private GroupAdapter groupAdapter;
    private LinearLayout categoryLayout;
    private String currentLogo;
    private boolean initialized;
    private RelativeLayout compactProgressPanel;
    private ListView epgList;
    private String currentUrl;
    private TextView listHint;
    private RelativeLayout infoRow;
    private EpgAdapter epgAdapter;
    private String epgChUrl;
    private LinearLayout bottomRow;
    private LinearLayout channelRow;
    private String lastGroup;
    private LinearLayout compactProgressRow;
    private EditText searchField;
    private String lastGroup2;
    private Runnable searchRunnable;
    private ImageButton prevButton;
    private String epgChLogo;
    private TextView noResultsLabel;
    private int previousRecentChannel;
    private boolean playerReleased;
    private int previousIndex;
    private String epgChLogoSmall;
    private boolean overlayShown;
    private ImageButton playButton;
    private ListView settingsList;
    private String epgChArc;
    private int formatRetries;
    private ImageButton nextButton;
    // Whether the shown channel has an archive
    private boolean archiveAvailable;
    private long pauseTime;
    private SettingsAdapter settingsAdapter;
    private ImageButton continuousPlayButton;
    private int channelCount;
    private String statusText2;
    private ListView displayModeList;
    private ImageButton backButton;
    private ListView recordingsList;
    private FlexboxLayout scrubPositionPanel;
    private String expectedPin;
    private SeekBar seekBar;
    private Integer pinChannel;
    private SeekBar compactSeekBar;
    private int bufferSizeMs;
    private TextClock clock;
    private LinearLayout audioTrackLayout;
    private TextView channelNumber;
    private ListView trackList;
    private int modeIndex2;
    private int trackIndex;
    private int listTop;
    private String firstPin;
    private TextView videoTitleLabel;
    private int focusIndex;
    private String favId;
    private int groupStartIndex;
    private String userId;
    private int pendingModeIndex;
    private TextView positionLabel;
    private int groupEndIndex;
    private String privateList;
    private String epgId;
    private TextView compactPositionLabel;
    private String lastGroupName;
    private ProgressBar loadingBar;
    private String secret;
    private TextView qualityLabel;
    private FrameLayout overlayFrame;
    private String channelPos;
    private FrameLayout videoFrame;
    private String favPos;
    private TextView endTimeLabel;
    private View emptyView;
    private RelativeLayout listPanel;
    private TextView secondaryLabel;
    private View overlayBottom;
    private String channelNr;
    private String archiveStreamUrl;
    private LinearLayout channelListHeader;
    private TextView seekTime;
    private View dimView;
    private String chName;
    /**
     * Holds epoch seconds taken from currentTimeMillis() / 1000, not minutes.
     */
    private long nowEpochSec;
    private TextView titleView;
    // The resume-point key of the playing video (its chUrl); "" until a video plays, so the
    // progress save and stopPlayback can encode it.
    private String resumeKey = "";
    private TextView previousRowEpgLabel;
    private LinearLayout volumeBar;
    private String channelUrl;
    private String parentalCode;
    private Tracks currentTracks;
    /**
     * Set while a scrub is pending. In playMode 0 it stops DPAD left and right from changing
     * channel.
     */
    public boolean mcsScrubbing;
    public long mcsSeekTarget;
    private ImageView logoView;
    private int selectedPosition;
    private LinearLayout volumeLevelRow;
    private String streamName;
    private int editStartPosition;
    private MediaSession mediaSession;
    private LinearLayout infoColumn;
    private LinearLayout muteRow;
    private FrameLayout webContainer;
    private ImageView iconView;
    private TextView rowEpgLabel;
    private TextView aspectView;
    private TextView infoText;
    private TextView errorView;
    private TextView exitConfirmLabel;
    private String currentProgramName;
    private Display display;
    private WebView webView;
    private TextView epgDayLabel;
    private View dimView2;
    private ProgressBar volumeLevelBar;
    private int programStart;
    private DisplayManager displayManager;
    private RelativeLayout infoOverlay;
    private View overlayView;
    private LinearLayout channelInfoPanel;
    private int programEnd;
    private CaptioningManager captioningManager;
    private RelativeLayout bottomOverlay;
    private TextView messageView;
    private Map cache;
    private ImageView channelInfoLogo;
    private String logo;
    private String programDescription;
    private Display.Mode[] displayModes;
    private LinearLayout descriptionPanel;
    private TextView statusView;
    private LinearLayout contentLayout;
    private String logoSmall;
    private int programDuration;
    private ScrollView descriptionScroll;
    private LinearLayout parentalPinPanel;
    private ProgressBar channelInfoProgress;
    private String channelArchiveDays;
    private int minutesLeft;
    private Display.Mode currentMode;
    private String userAgent;
    private TextView epgProgressLabel;
    private LinearLayout parentalPinRow;
    private TextView channelInfoNow;
    private String selectedChNr;
    // Seek step in seconds; the key handlers set 10 or 60 before each seek.
    private int seekStepSeconds = 10;
    private TextView descriptionView;
    private EditText parentalPinField;
    private TextView channelInfoNext;
    private String chPos;
    /**
     * Kept so clearPinInput and showPinEntry can remove the watcher before another is added.
     */
    private TextWatcher pinEntryWatcher;
    private Display.Mode newMode;
    private TextView groupUrlLabel;
    private String chUrl;
    private TextView channelInfoNowTime;
    private ProgressBar progressBar;
    private RelativeLayout macLockPanel;
    private Map nowNextEpg;
    private TextView channelInfoNextTime;
    private String selectedChName;
    private boolean isPaused;
    private boolean paused = false;
    private boolean lastPlaying = false;
    // Delay in ms before the first-row hint of the channel list shows.
    private final int firstRowHintDelayMs = 2000;
    private boolean menuOpen;
    // Range of both seek bars.
    private int maxProgress = 1000;
    private int launchMode;
    private int continuousMode;
    private boolean keepPlayer;
    private AsyncTask epgTask2;
    private AsyncTask episodeTask;
    private AsyncTask channelTask;
    private AsyncTask epgTask;
    private AsyncTask backgroundTask;
    private AsyncTask archiveTask;
    private boolean isPendingRefresh;
    private boolean playbackReady;
    private boolean epgFromList;
    // Delay in ms after a trick-play step before the archive is reloaded or the clock restarts.
    private int trickPlayDelayMs = 1000;
    private int savedOffset;
    private boolean allowChannelSwitch;
    private boolean channelInfoShown;
    private boolean epgToLoad;
    private int jumpStep;
    /**
     * False while restoreOriginalPositions runs, and favourite edits return early then.
     */
    private boolean channelsReady = true;
    /** A channel switch from the EPG or a reminder is under way (not the favourites flag). */
    private boolean channelSwitchPending;
    private boolean exitConfirmShown;
    private boolean hasChannels;
    private boolean favoritesOnly;
    private boolean firstStart;
    /**
     * Slot 0 holds the group list. Channel maps follow, with favourites in the last slots.
     */
    private List channels;
    private List groupList;
    private List groupChannels;
    private List favorites = new ArrayList();
    private boolean isLocked;
    private boolean hasEpg;
    private Map epgChannels = new HashMap();
    private Map epgParams = new HashMap();
    private Map multiEpg;
    private boolean epgReady;
    private boolean inFavourites;
    private List filteredList = new ArrayList();
    private boolean editMode;
    private boolean controlsVisible;
    private boolean autoHide2;
    private boolean epgDirty;
    private boolean hasSubtitles;
    private Map epgMap;
    private boolean searchActive;
    private boolean showNewChannelFlag;
    private Map cacheMap = new HashMap();
    private List recentChannels = new ArrayList();
    // Reminders {pos: [start s, ...]}, kept in LocalStorage "allTimers".
    private Map reminders = LocalStorage.getMap("allTimers");
    private boolean playlistUpdate;
    private List audioTrackList = new ArrayList();
    private List subtitleTrackList = new ArrayList();
    private String trackPrefKey;
    private String subtitleKey;
    private int audioIndex;
    private int defaultAudioIndex;
    private int subtitleIndex;
    private boolean streamTypeLocked;
    private int defaultSubtitleIndex;
    /**
     * screenRows is used both as the number of rows that fit on screen and as a divisor, so it
     * must be positive before showEpg runs.
     */
    private int screenRows = 9;
    private int trackMenuType;
    private int streamFormat;
    private boolean searchMode;
    /**
     * Integer positions into channels, trimmed when favourites are removed. The same list as
     * recentChannels (the recent channels, newest first).
     */
    private List recentPositions = recentChannels;
    private List epgItems = new ArrayList();
    private String pendingChNr;
    private int audioTrackIndex;
    /** Rows per screen moveSelection uses while searching (a divisor: as many as screenRows). */
    private int largeRows = screenRows;
    private boolean showInfoOnStart;
    private int channelIndex = 1;
    private String vkUserAgent;
    private int recentChannel;
    /** Rows per page for LEFT/RIGHT paging of the lists: as many rows as fit on screen. */
    private int pageRows = screenRows;
    private String searchQuery;
    private int pinAttempts;
    /**
     * Days from today in the EPG list. It is 0 or negative and never below -chArcDays.
     */
    private int epgDayOffset;
    private boolean skipReload;
    private String agent;
    private int groupCount;
    private String referer;
    private String origin;
    private String drmType;
    private int currentGroupIndex;
    private long currentTime;
    private String drmKey;
    // "lrButtonsInMenu" ("0" when not stored); onCreate reads it before applyLrButtonLayout runs.
    private String lrButtonsInMenu = "0";
    private int channelStepValue;
    // Full volume until "currentVolume" is stored.
    private int volumePercent = 100;
    private int shownGroupIndex;
    private int chArcDays;
    // "0": FF/REW seek; any other value makes them volume keys.
    private String seekKeyMode = "0";
    private String errorMessage;
    private int pendingSeekMs;
    private volatile long lastCheckTime;
    private long baseEpochSec;
    private long archiveDay;
    private long epgDay;
    private int retryInterval;
    private String lastChannelName;
    private int seekExtraSeconds;
    // Acceleration factor of a held seek key (step grows by seekAcceleration * seekAccelerationFactor per repeat).
    private double seekAccelerationFactor = 1.0;
    private int seekAcceleration;
    // Cap of one seek step and of the pending web-player offset, in ms.
    private int maxSeekStepMs = 600000;
    private long archivePosition;
    private Handler seekHandler = new Handler(Looper.getMainLooper());
    private int retryAttempts;
    private int elapsedSeconds;
    private String pendingChannel2;
    private long seekPosition;
    private int seekIncrement;
    private boolean busy;
    private int channelNumber3;
    private String pinCode;
    private boolean autoHide;
    // Handlers and tasks
    // One main-looper Handler under every name: a Runnable may be posted through one name and
    // removed through another (hideHandler/updateHandler, uiHandler/seekHandler).
    private Handler uiHandler = seekHandler;
    private Handler hideHandler = seekHandler;
    private Handler updateHandler = seekHandler;
    // Mute bar timeout: the volume bar closes and shows its level row again.
    private Runnable hideMuteBarTask = () -> {
        volumeBar.setVisibility(View.GONE);
        muteRow.setVisibility(View.GONE);
        volumeLevelRow.setVisibility(View.VISIBLE);
    };
    private Runnable hideControlsRunnable = this::dismissOverlay;
    private Runnable hideControlsTask = this::dismissOverlay;
    private final Handler mainHandler2 = seekHandler;
    private Runnable controlsAutoHideTask = this::dismissOverlay;
    private Runnable aspectRunnable = () -> aspectView.setVisibility(View.GONE);
    private Runnable epgRunnable2;
    private Runnable hideRunnable = this::dismissOverlay;
    private Runnable exitRunnable = this::hideConfirmExit;
    // Clears the audio-track name cycleAudioTrack shows.
    private Runnable hideTrackNameTask = () -> aspectView.setVisibility(View.GONE);
    private Runnable dismissOverlayTask = this::dismissOverlay;
    // Marquee of the selected channel row's now-title once it is ellipsized.
    private Runnable rowMarqueeRunnable = () -> {
        if (rowEpgLabel != null) {
            rowEpgLabel.setEllipsize(TextUtils.TruncateAt.MARQUEE);
            rowEpgLabel.setSelected(true);
        }
    };
    // The 1 s progress tick (updateProgressDisplay posts it again); in archive it also moves the
    // elapsed clock.
    private Runnable progressTickRunnable = () -> {
        if (playMode == 1) {
            advanceElapsed();
        }
        updateProgressDisplay();
    };
    public Runnable mcsSeekRun = this::mcsCommitSeek;
    // A trick-play step went past the buffer: the archive is requested again at the new offset.
    private Runnable archiveReloadRunnable = () -> {
        buildStreamUri();
        startPlayer();
    };
    private boolean subtitlesEnabled;
    private boolean hasSubtitleTracks2;
    // Fast-forward reached now: the live stream (streamUri) plays again.
    private Runnable liveResumeRunnable = () -> {
        playMode = 0;
        startPlayer();
    };
    // Refreshes the EPG text of the controls overlay while it is shown.
    private Runnable epgRefreshRunnable = () -> {
        if (playMode == 1) {
            updateCurrentProgram();
        } else {
            updateEpgInfo();
        }
        if (infoOverlay.getVisibility() == View.VISIBLE) {
            hideHandler.postDelayed(this.epgRefreshRunnable, 60000L);
        }
    };
    /** Commits the previewed web-player seek once the seek keys rest for 500 ms. */
    private final Runnable commitWebSeekRunnable = () -> {
        seekBy(archivePosition);
        timelineShown = false;
    };
    // Grows the seek acceleration step every second while a seek key is held; resetAutoHide
    // removes it and zeroes the step.
    private Runnable seekAccelerationRunnable = () -> {
        seekAcceleration++;
        hideHandler.postDelayed(this.seekAccelerationRunnable, 1000L);
    };
    private Runnable preferExtensionsRunnable = this::applyPreferExtensions;
    // Start-up refresh after onStart: now/next of the local EPG and the info bar.
    private Runnable startupEpgRunnable = () -> {
        LocalEpgCache.generateMulti();
        updateEpgInfo();
    };
    private Runnable autoHideTask = this::dismissOverlay;
    private Runnable modeSwitchRunnable = () -> switchDisplayMode(pendingModeIndex, false);
    private Runnable tunnelingRunnable = this::applyTunnelingMode;
    // Next frame-rate sample.
    private Runnable refreshRateRunnable = this::updatePlaybackRefreshRate;
    // Stalled or reconnected stream: retry it.
    private Runnable retryRunnable = this::retryStream;
    // Shows the first-row hint of the channel list.
    private Runnable firstRowHintRunnable = () -> {
        setFirstRowHintShown(this, true);
        dimView.setVisibility(View.VISIBLE);
    };
    private List modeIds = new ArrayList();
    private int defaultModeIndex;
    private int activeModeIndex;
    private boolean channelLoadRequested;
    private int selectedModeIndex;
    // 1-based index into formatOrder (the stream-format fallback order).
    private int streamTypeIndex = 1;
    /**
     * retryStream caps this at three.
     */
    private int reloadAttempts;
    private boolean retryEnabled;
    private boolean videoDecEnabled;
    /**
     * -1 blocks the next display mode switch. updatePlaybackRefreshRate sets it once retries pass
     * 10.
     */
    private int lastModeIndex;
    private boolean preferExtensions;
    // One-shot "release / force reload" request of the next play (not the preferExtensions
    // setting).
    private boolean forceReload;
    private boolean tunnelingMode;
    private boolean isEmulator;
    // Stream-format fallback order: 3 = let the factory sniff, 2 HLS, 0 DASH, 1 SmoothStreaming.
    int[] formatOrder = {3, 2, 0, 1};
    private List subtitleTracks = new ArrayList();
    private boolean webViewAvailable;
    // The system caption setting, read on every resume (buildTrackLists).
    private boolean captionsEnabled;
    // "zapType" ("0" when not stored).
    private String zapType = "0";
    private int videoHeight;
    private int backBufferMs;
    private boolean bufferingFlag;
    private float pixelRatio;
    private float videoFrameRate;
    private List audioGroups;
    private List subtitleGroups;
    private float youtubeTime;
    private float youtubeDuration;
    private boolean webPlaying;
    private boolean timelineShown;
    private final NaturalOrderComparator nameComparator = new NaturalOrderComparator("chName", false);
    private final NaturalOrderComparator numberComparator = new NaturalOrderComparator("chNr", false);
    private boolean frameRateLocked;
    private String lastStreamInfo;
    private final String[] numberTexts = new String[5001];
    private final Comparator positionComparator = (a, b) -> compareByOrigPos((Map) a, (Map) b);
    private final DisplayManager.DisplayListener displayListener = new DisplayManager.DisplayListener() {
        @Override
        public void onDisplayAdded(int displayId) {
            // Only mode changes of the current display matter.
        }

        @Override
        public void onDisplayRemoved(int displayId) {
            // Only mode changes of the current display matter.
        }

        @Override
        public void onDisplayChanged(int displayId) {
            if (display != null && display.getDisplayId() == displayId) {
                currentMode = display.getMode();
            }
        }
    };
    private int channelIndex2;
    // Volume bar timeout.
    private Runnable hideVolumeBarTask = () -> volumeBar.setVisibility(View.GONE);
    private int lastPosition2;
    private int typedChannel;
    private long lastSwitchTime;
    private ImageButton extraButton;

    /**
     * Acts only when playMode is 1. Each call adds one step to archivePosition, the accumulated
     * offset shown to the user, and either seeks within the player, schedules a retry, or switches
     * to epgChUrl as the live stream.
     */
    private void fastForward() {
        autoHide = true;
        if (playMode == 1) {
            nowEpochSec = System.currentTimeMillis() / 1000L;
            // Drops any pending reload or retry so that repeated presses do not stack several
            // seeks.
            uiHandler.removeCallbacks(liveResumeRunnable);
            uiHandler.removeCallbacks(archiveReloadRunnable);
            if (!isFirstKeyPress) {
                // The compound assignment narrows the double product back to int and drops the
                // fraction. For example, seekAcceleration 2 and seekAccelerationFactor 1.5 add 3 ticks, so each held
                // press makes the next step larger.
                seekExtraSeconds += seekAcceleration * seekAccelerationFactor;
            } else {
                hideHandler.post(seekAccelerationRunnable);
            }
            long stepSeconds = seekStepSeconds + seekExtraSeconds;
            // Integer division gives the cap in whole seconds. For example, maxSeekStepMs 2500 caps
            // the step at 2 s.
            if (stepSeconds > maxSeekStepMs / 1000) {
                stepSeconds = maxSeekStepMs / 1000;
            }
            archivePosition += stepSeconds;
            long offsetMs = archivePosition * 1000L;
            String offsetText = Util.getStringForTime(new StringBuilder(), new Formatter(), offsetMs);
            // Only positive offsets need the explicit plus sign, because Util.getStringForTime
            // already prefixes negative times with a minus.
            if (archivePosition > 0L) {
                offsetText = "+" + offsetText;
            }
            messageText.setText(offsetText);
            long targetMs = (mcsScrubbing ? mcsSeekTarget : player.getCurrentPosition()) + stepSeconds * 1000L;
            if (targetMs <= player.getBufferedPosition()) {
                mcsScheduleSeek(targetMs);
                elapsedSeconds += stepSeconds;
            } else {
                // Past the end of the buffer: retry later, or jump back to the live stream
                if (nowEpochSec > elapsedSeconds + baseEpochSec + stepSeconds) {
                    elapsedSeconds += stepSeconds + 1L;
                    busy = false;
                    uiHandler.postDelayed(archiveReloadRunnable, trickPlayDelayMs);
                } else {
                    // Puts the position at the live edge: now minus programme start, in seconds.
                    elapsedSeconds = (int) (nowEpochSec - baseEpochSec);
                    archiveStreamUrl = epgChUrl;
                    streamUri = Uri.parse(archiveStreamUrl);
                    busy = true;
                    uiHandler.postDelayed(liveResumeRunnable, trickPlayDelayMs);
                    messageText.setText("Live");
                }
            }

            // Restarts the progressTickRunnable delay so it fires trickPlayDelayMs ms after the last press,
            // not after the first.
            hideHandler.removeCallbacks(progressTickRunnable);
            hideHandler.postDelayed(progressTickRunnable, trickPlayDelayMs);
            if (infoOverlay.getVisibility() != View.VISIBLE) {
                showControlsOverlay();
            }

            updateProgressDisplay();
            updateCurrentProgram();
        }
    }

    /**
     * Blocks on the POST, and the reply replaces epgData. If encoding or JSON building fails,
     * the error is logged and the partly filled request is still sent.
     */
    private void loadArchiveEpg() {
        JSONObject request = new JSONObject();
        try {
            request.put("channel", URLEncoder.encode(channelId, "UTF-8"));
            request.put("day", archiveDay);
            request.put("epgId", epgId);
            request.put("utc", 0);
        } catch (JSONException | UnsupportedEncodingException e) {
            Logger.logError(e);
        }
        epgData = JsonUtils.toMap(JsonUtils.parseObject(JsonUtils.postFormString("https://iptv.example/epg/archive", request)));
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
            lrButtonsInMenu = LocalStorage.getString("lrButtonsInMenu");
        } else {
            channelRow = (LinearLayout) findViewById(R.id.channelRow);
        }

        // "0" selects the top button row, and any other value selects the bottom row.
        if (lrButtonsInMenu.equals("0")) {
            channelRow = (LinearLayout) findViewById(R.id.channelRow);
        } else {
            channelRow = (LinearLayout) findViewById(R.id.channelRow2);
        }

    }

    /**
     * Package-level static accessors give other classes in app.mivevik access to private state.
     */
    static int getProgramDuration(FullscreenActivity activity) {
        return activity.programDuration;
    }

    static AsyncTask getReloadTask(FullscreenActivity activity) {
        return activity.backgroundTask;
    }

    static boolean isStreamTypeLocked(FullscreenActivity activity) {
        return activity.streamTypeLocked;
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

    private void toggleArchivePause() {
        if (player != null) {
            if (player.getPlayWhenReady()) {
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
    private void updateSeekDisplay(long offsetSeconds) {
        long totalMs;
        long effectiveMs;
        if (playMode == 1) {
            totalMs = (long) programDuration * 60000L;
            effectiveMs = (long) elapsedSeconds * 1000L;
        } else {
            totalMs = (long) (youtubeDuration * 1000.0f);
            effectiveMs = (long) (youtubeTime * 1000.0f);
        }

        // The argument is treated as seconds. handleSeekStep passes archivePosition, which counts
        // seconds, so 5 becomes 5000 ms.
        effectiveMs += offsetSeconds * 1000L;
        if (effectiveMs < 0L) {
            effectiveMs = 0L;
        }
        if (effectiveMs > totalMs) {
            effectiveMs = totalMs;
        }
        mcsSeekTarget = effectiveMs;

        // Maps the position onto the bar's range. For example, 30 min of a 60 min programme with
        // maxProgress 1000 gives 500.
        int progress = (int) Math.floor(((float) effectiveMs / (float) totalMs) * (float) maxProgress);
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

        positionLabel.setText(startTime);
        compactPositionLabel.setText(startTime);
        endTimeLabel.setText(endTime);
        secondaryLabel.setText(endTime);

        // The animated setProgress(int, boolean) overload only exists from API 24.
        if (App.sdkVersion >= 24) {
            seekBar.setProgress(progress, true);
            compactSeekBar.setProgress(progress, true);
        } else {
            seekBar.setProgress(progress);
            compactSeekBar.setProgress(progress);
        }
    }

    static TextView getAspectView(FullscreenActivity activity) {
        return activity.aspectView;
    }

    static TextView getMacLockLabel(FullscreenActivity activity) {
        return activity.macLockLabel;
    }

    static TextView getQualityLabel(FullscreenActivity activity) {
        return activity.qualityLabel;
    }

    static void setPendingRefresh(FullscreenActivity activity, boolean pendingRefresh) {
        activity.isPendingRefresh = pendingRefresh;
    }

    static void callLoadArchiveEpg(FullscreenActivity activity) {
        activity.loadArchiveEpg();
    }

    static void callShowDescriptionPanel(FullscreenActivity activity) {
        activity.showDescriptionPanel();
    }

    /**
     * busy is true after fast-forward falls back to live, and in that state the stream URI
     * is not rebuilt.
     */
    private void advanceElapsed() {
        elapsedSeconds++;
        if (!busy) {
            buildStreamUri();
        }
    }

    /**
     * "ext" substitutes channelPos. When channelNr is null, trackPrefKey keeps its
     * previous value.
     */
    private void resolveTrackPrefKey() {
        if (channelNr != null) {
            if (channelNr.equals("ext")) {
                trackPrefKey = channelPos;
            } else {
                trackPrefKey = channelNr;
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
     * Returns early while scrubbing or while timelineShown is set, so the preview drawn by
     * updateSeekDisplay is not overwritten. It also returns with no player or with a duration of 0
     * or less, which keeps the division below away from zero on the player path.
     */
    private void updateProgressDisplay() {
        if (mcsScrubbing) {
            return;
        }
        if (timelineShown) {
            return;
        }
        long totalMs;
        long effectiveMs;
        if (webContainer != null && webContainer.getVisibility() == 0) {
            totalMs = (long) (youtubeDuration * 1000.0f);
            effectiveMs = (long) (youtubeTime * 1000.0f);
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
                totalMs = player.getDuration();
                effectiveMs = player.getCurrentPosition();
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

        if (scrubPositionPanel.getVisibility() != View.VISIBLE) {
            scrubPositionPanel.setVisibility(View.VISIBLE);
        }
        int progress = (int) Math.floor(((float) (totalMs - remainMs) / (float) totalMs) * (float) maxProgress);
        if (App.sdkVersion >= 24) {
            seekBar.setProgress(progress, true);
            compactSeekBar.setProgress(progress, true);
        } else {
            seekBar.setProgress(progress);
            compactSeekBar.setProgress(progress);
        }
        positionLabel.setText(startTime);
        compactPositionLabel.setText(startTime);
        endTimeLabel.setText(endTime);
        secondaryLabel.setText(endTime);

        // A position at or past the end is saved as 0, so a finished item restarts from the
        // beginning.
        long savePos = effectiveMs;
        if (savePos >= totalMs) {
            savePos = 0L;
        }

        // Persist resume position
        boolean shouldSave = !isWebViewVisible()
                || (isWebViewVisible() && webPlaying);
        // This works out to saving unless the player view is visible while its controls are
        // hidden. The value is stored under the URL-encoded resumeKey as {"title", "saved" ms,
        // "total" ms}.
        if (shouldSave) {
            try {
                String jsonValue = "{\"title\":" + JSONObject.quote(chName) + ",\"saved\":" + savePos + ",\"total\":" + totalMs + "}";
                LocalStorage.putString(URLEncoder.encode(resumeKey, "UTF-8"), jsonValue);
            } catch (UnsupportedEncodingException e) {
                Logger.logError(e);
            }
        }

        // Pushes progressTickRunnable back to 1 s after the latest update.
        hideHandler.removeCallbacks(progressTickRunnable);
        hideHandler.postDelayed(progressTickRunnable, 1000L);
    }

    static List getAudioTrackList(FullscreenActivity activity) {
        return activity.audioTrackList;
    }

    static int getVideoHeight(FullscreenActivity activity) {
        return activity.videoHeight;
    }

    static RelativeLayout getInfoRow(FullscreenActivity activity) {
        return activity.infoRow;
    }

    static void setEpgFromList(FullscreenActivity activity, boolean epgFromList) {
        activity.epgFromList = epgFromList;
    }

    static String callGetSelectedStart(FullscreenActivity activity) {
        return activity.getSelectedStart();
    }

    static void callHideChannelInfoPanel(FullscreenActivity activity) {
        activity.hideChannelInfoPanel();
    }

    /**
     * In playMode 0 a rewind turns live viewing into a time shift measured from the programme
     * start. In playMode 1 it steps backwards within the archive, mirroring fastForward.
     */
    private void seekBackward() {
        autoHide = true;
        if (playMode == 0) {
            if (hasArchive()) {
                nowEpochSec = System.currentTimeMillis() / 1000L;
                cache = getChannelEntry(channelIndex);
                if (nowNextEpg != null) {
                    // start1 must be present and numeric. A missing key becomes the string "null",
                    // and parseLong throws.
                    baseEpochSec = Long.parseLong(String.valueOf(nowNextEpg.get("start1")));
                } else {
                    // With no EPG entry the base is 0, so elapsedSeconds takes the whole
                    // wall-clock seconds value.
                    baseEpochSec = 0;
                }
                if (!isFirstKeyPress) {
                    seekExtraSeconds += seekAcceleration * seekAccelerationFactor;
                } else {
                    hideHandler.post(seekAccelerationRunnable);
                }
                long stepSeconds = seekStepSeconds + seekExtraSeconds;
                elapsedSeconds = (int) (nowEpochSec - baseEpochSec - stepSeconds);
                // A shift reaching before the programme start is clamped to its first second.
                if (elapsedSeconds < 0) {
                    elapsedSeconds = 0;
                }
                applyTimeShift(elapsedSeconds);
            }
        } else if (playMode == 1) {
            if (!isFirstKeyPress) {
                seekExtraSeconds += seekAcceleration * seekAccelerationFactor;
            } else {
                hideHandler.post(seekAccelerationRunnable);
            }

            long stepSeconds = seekStepSeconds + seekExtraSeconds;
            if (stepSeconds > maxSeekStepMs / 1000) {
                stepSeconds = maxSeekStepMs / 1000;
            }
            archivePosition -= stepSeconds;
            long offsetMs = archivePosition * 1000L;
            String offsetText = Util.getStringForTime(new StringBuilder(), new Formatter(), offsetMs);
            messageText.setText(offsetText);
            long targetMs = (mcsScrubbing ? mcsSeekTarget : player.getCurrentPosition()) - stepSeconds * 1000L;
            player.getBufferedPosition();
            if (!isBeyondDuration(targetMs)) {
                // The target is floored at 0, since isBeyondDuration lets negative positions pass.
                mcsScheduleSeek(Math.max(0L, targetMs));
                elapsedSeconds -= stepSeconds;
                if (elapsedSeconds < 0) {
                    elapsedSeconds = 0;
                }
            } else {
                // Steps one extra second back and retries later through archiveReloadRunnable.
                // elapsedSeconds never goes below 0.
                elapsedSeconds -= stepSeconds + 1L;
                if (elapsedSeconds < 0) {
                    elapsedSeconds = 0;
                }
                uiHandler.removeCallbacks(archiveReloadRunnable);
                uiHandler.postDelayed(archiveReloadRunnable, trickPlayDelayMs);
            }

            hideHandler.removeCallbacks(progressTickRunnable);
            hideHandler.postDelayed(progressTickRunnable, trickPlayDelayMs);
            if (infoOverlay.getVisibility() != View.VISIBLE) {
                showControlsOverlay();
            }

            updateProgressDisplay();
            updateCurrentProgram();
        }
    }

    private void loadAudioTrackPref() {
        resolveTrackPrefKey();
        if (LocalStorage.hasKey("audio-" + trackPrefKey)) {
            audioTrack = LocalStorage.getString("audio-" + trackPrefKey);
        } else {
            audioTrack = null;
        }
    }

    /**
     * Index 0 means all channels. Indices 1..groupCount wrap around, so going past the last group
     * returns to 1 and going below 1 jumps to groupCount. Group data is zero-based, hence
     * currentGroupIndex - 1.
     */
    private void applyGroupSelection(ChannelAdapter adapter, ListView listView, boolean showAfter) {
        if (currentGroupIndex != 0) {
            if (currentGroupIndex > groupCount) {
                currentGroupIndex = 1;
            }

            if (currentGroupIndex < 1) {
                currentGroupIndex = groupCount;
            }

            String name = getChannelValue(currentGroupIndex - 1, "name");
            inFavourites = toBoolean(getChannelValue(currentGroupIndex - 1, "new"));
            titleView.setText(name);

            if (inFavourites) {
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
        // (screenRows).
        if (listView.getCount() <= screenRows) {
            listView.setPadding(0, 0, 0, 0);
            listView.setScrollBarSize(0);
        } else {
            listView.setPadding(0, 0, 12, 0);
            listView.setScrollBarSize(8);
        }

        // The group is stored as a string, and switchGroup compares it with "0".
        LocalStorage.putString("currentGroup", Integer.toString(currentGroupIndex));
        if (showAfter) {
            showChannelList();
        }
    }

    private void scrollToTop(ListView listView) {
        listView.setSelection(0);
    }

    static ListView getTrackList(FullscreenActivity activity) {
        return activity.trackList;
    }

    static String getUserAgent(FullscreenActivity activity) {
        return activity.userAgent;
    }

    static RelativeLayout getVideoControls(FullscreenActivity activity) {
        return activity.videoControls;
    }

    static void setReady(FullscreenActivity activity, boolean ready) {
        activity.isReady = ready;
    }

    static String callGetTrackNameAt(FullscreenActivity activity, Integer position) {
        return activity.getTrackNameAt(position);
    }

    static void callScrollToEnd(FullscreenActivity activity, ListView listView) {
        activity.scrollToEnd(listView);
    }

    /**
     * Cancels acceleration and restarts the 4 s timer for hiding the controls.
     */
    private void resetAutoHide() {
        hideHandler.removeCallbacks(seekAccelerationRunnable);
        seekExtraSeconds = 0;
        seekAcceleration = 0;
        autoHide = false;
        uiHandler.removeCallbacks(hideControlsRunnable);
        uiHandler.postDelayed(hideControlsRunnable, 4000L);
    }

    private String getTrackNameAt(Integer position) {
        return ((ChannelItem) trackList.getAdapter().getItem(position)).getName();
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
                restoreOriginalPositions();
            }
            flushPendingState();
        }

        runOnUiThread(() -> applyGroupSelection(adapter, listView, showAfter));
    }

    /**
     * Sets epgDirty before showChannels so the list is rebuilt without the search filter.
     */
    private void resetSearch() {
        epgFromList = false;
        searchActive = false;
        searchField.setText("");
        searchField.setVisibility(View.GONE);
        noResultsLabel.setVisibility(View.GONE);
        if (inFavourites) {
            logoView.setBackgroundResource(R.drawable.i_edit);
            favouriteLabel.setText("Edit");
        } else {
            logoView.setBackgroundResource(R.drawable.i_sortby);
            favouriteLabel.setText("Favourite");
        }

        controlsLayout.setVisibility(View.VISIBLE);
        epgDirty = true;
        showChannels();
    }

    /**
     * There are three entry cases. With the player view visible and its controls hidden, the
     * "play" action is sent. With the view hidden and a player present, nothing happens once
     * the position has reached a known duration. With the view hidden and no player, the method returns.
     */
    private void handleSeekStep() {
        boolean playerVisible = isWebViewVisible();
        if (playerVisible && !webPlaying) {
            sendWebAction("play");
        } else if (!playerVisible && player != null) {
            if (player.getDuration() != C.TIME_UNSET && player.getCurrentPosition() >= player.getDuration()) {
                return;
            }
            if (!player.isPlaying()) {
                player.prepare();
                player.setPlayWhenReady(true);
            }
        } else if (!playerVisible) {
            return;
        }
        if (playerVisible) {
            // timelineShown suppresses updateProgressDisplay so the player's own position does not
            // overwrite the preview.
            timelineShown = true;
        }
        long stepSeconds;
        if (!isFirstKeyPress) {
            seekExtraSeconds += seekAcceleration * seekAccelerationFactor;
        } else {
            hideHandler.post(seekAccelerationRunnable);
        }

        // Accumulates a millisecond offset capped at maxSeekStepMs. The long sum is narrowed back
        // into the int field. For example, seekStepSeconds 10 with no ticks adds 10000 ms.
        pendingSeekMs += (seekStepSeconds + seekExtraSeconds) * 1000L;
        if (pendingSeekMs > maxSeekStepMs) {
            pendingSeekMs = maxSeekStepMs;
        }
        stepSeconds = seekStepSeconds + seekExtraSeconds;
        if (stepSeconds > maxSeekStepMs / 1000) {
            stepSeconds = maxSeekStepMs / 1000;
        }

        archivePosition += stepSeconds;
        if (playerVisible) {
            // Debounces the commit: commitWebSeekRunnable runs only once presses stop for 500 ms, while
            // the display shows the preview in the meantime.
            uiHandler.removeCallbacks(commitWebSeekRunnable);
            updateSeekDisplay(archivePosition);
            uiHandler.postDelayed(commitWebSeekRunnable, 500L);
        } else {
            seekBy(pendingSeekMs);
        }

        hideHandler.removeCallbacks(progressTickRunnable);
    }

    static ImageButton getPlayButton(FullscreenActivity activity) {
        return activity.playButton;
    }

    static String readChPar(FullscreenActivity activity) {
        return activity.chPar;
    }

    static LinearLayout getCompactProgressRow(FullscreenActivity activity) {
        return activity.compactProgressRow;
    }

    static void setChannelsReady(FullscreenActivity activity, boolean channelsReady) {
        activity.channelsReady = channelsReady;
    }

    static void callShowEpg(FullscreenActivity activity) {
        activity.showEpg();
    }

    static void callScrollToTop(FullscreenActivity activity, ListView listView) {
        activity.scrollToTop(listView);
    }

    private boolean toBoolean(String value) {
        return Boolean.valueOf(value);
    }

    /**
     * The live channel at channelIndex offers time-shift when its "chArc" (archive days) is set
     * and not "0", or when an archive rule lists its number and one of the rule's check strings
     * occurs in its URL, as EpgAdapter decides the archive rows.
     */
    private boolean hasArchive() {
        Map entry = getChannelEntry(channelIndex);
        if (entry == null) {
            return false;
        }
        String days = (String) entry.get("chArc");
        if (days != null && !days.isEmpty() && !days.equals("0")) {
            return true;
        }
        String number = (String) entry.get("chNr");
        String url = (String) entry.get("chUrl");
        for (Object item : archiveRules) {
            if (url != null && item instanceof Map) {
                Object check = ((Map) item).get("check");
                Object listed = ((Map) item).get("channels");
                if (check instanceof List && listed instanceof List && ((List) listed).contains(number)) {
                    for (Object part : (List) check) {
                        if (url.contains(String.valueOf(part))) {
                            return true;
                        }
                    }
                }
            }
        }
        return false;
    }

    /**
     * Starts the catch-up of the current programme seconds after its start. The caller has put
     * the programme start (start1) in baseEpochSec, as seekBackward does.
     */
    private void applyTimeShift(int seconds) {
        // The archive source is the live channel itself, as loadStartOffset sets it.
        epgChUrl = channelUrl;
        channelId = channelNr;
        epgChName = chName;
        elapsedSeconds = seconds;
        playArchive(1);
    }

    /**
     * In archive mode streamUri is the archive of the playing channel at baseEpochSec +
     * elapsedSeconds, with lutc the current time; otherwise it is the channel's live route.
     */
    private void buildStreamUri() {
        if (playMode == 1) {
            long now = System.currentTimeMillis() / 1000L;
            // The separator follows the URL it is appended to.
            archiveStreamUrl = epgChUrl + (epgChUrl.contains("?") ? "&" : "?")
                    + "utc=" + (baseEpochSec + elapsedSeconds) + "&lutc=" + now;
            streamUri = Uri.parse(archiveStreamUrl);
        } else {
            routeStreamUrl();
        }
    }

    /**
     * Pauses archive playback. Stopping progressTickRunnable stops the elapsed clock, so
     * elapsedSeconds keeps the paused position and streamUri is rebuilt for it.
     */
    private void pauseArc() {
        if (player != null && player.getPlayWhenReady()) {
            player.setPlayWhenReady(false);
            hideHandler.removeCallbacks(progressTickRunnable);
            buildStreamUri();
            messageText.setText("Paused");
            if (infoOverlay.getVisibility() != View.VISIBLE) {
                showControlsOverlay();
            }
        }
    }

    /**
     * Resumes archive playback. A player still holding the paused stream plays on; otherwise the
     * archive is reloaded at the paused position. The elapsed clock restarts either way.
     */
    private void resumePlayer() {
        if (player != null && player.getPlaybackState() == ExoPlayer.STATE_READY) {
            player.setPlayWhenReady(true);
        } else {
            buildStreamUri();
            startPlayer();
        }
        messageText.setText("");
        hideHandler.removeCallbacks(progressTickRunnable);
        hideHandler.post(progressTickRunnable);
        uiHandler.removeCallbacks(controlsAutoHideTask);
        uiHandler.postDelayed(controlsAutoHideTask, 4000L);
    }

    /**
     * Shows the info overlay of the live channel that starts (applyChannelData has filled its
     * banner; a video file has its own controls), then loads its now/next programme.
     */
    private void updateChannelInfo() {
        if (playMode != 2) showControlsOverlay();
        loadEpgForChannel();
    }

    /**
     * Refreshes the list header after the channel data or the sort order changed, as
     * applyGroupSelection sets it: the group name with its Edit/Favourite label, or "All
     * channels", followed by the sort order ("sortSet" 1 by name, 2 by number; list order shows
     * none). The search header stays while a search is active.
     */
    private void updateSortLabel() {
        if (searchActive) {
            return;
        }
        int sortType = getSortType(this);
        String sortLabel = sortType == 1 ? " · by name" : sortType == 2 ? " · by number" : "";
        if (currentGroupIndex != 0) {
            inFavourites = toBoolean(getChannelValue(currentGroupIndex - 1, "new"));
            titleView.setText(getChannelValue(currentGroupIndex - 1, "name") + sortLabel);
            favouriteLabel.setText(inFavourites ? "Edit" : "Favourite");
        } else {
            titleView.setText("All channels" + sortLabel);
        }
    }

    /**
     * Saves the favourites ("favList") before the list is rebuilt, so edits are not lost. A list
     * not loaded yet is left alone, since storing null would remove the saved one.
     */
    private void flushPendingState() {
        if (favorites != null) {
            LocalStorage.putList("favList", favorites);
        }
    }
    private void showSearchMode() {
        searchActive = true;
        channelRow.setVisibility(View.GONE);
        searchField.setVisibility(View.VISIBLE);
        listPanel.announceForAccessibility("Search");
        controlsLayout.setVisibility(View.GONE);
        logoView.setBackgroundResource(R.drawable.ic_search);
        titleView.setText("Search");
        favouriteLabel.setText("Favourite");
        searchField.requestFocus();
        // The watcher of an earlier entry is removed, so the filter runs once per edit.
        searchField.removeTextChangedListener(channelSearchWatcher);
        searchField.addTextChangedListener(channelSearchWatcher = new TextWatcher() {
            public void beforeTextChanged(final CharSequence s,
                                          final int start,
                                          final int count,
                                          final int after) {

            }

            public void onTextChanged(final CharSequence s,
                                      final int start,
                                      final int before,
                                      final int count) {
                // Debounce: drop any filter still waiting so only the last edit within the delay
                // runs, and typing quickly filters once rather than once per character.
                if (FullscreenActivity.getSearchRunnable(FullscreenActivity.this) != null) {
                    FullscreenActivity.getHandler(FullscreenActivity.this)
                            .removeCallbacks(FullscreenActivity.getSearchRunnable(FullscreenActivity.this));
                }
                // The new runnable is stored even when it is not posted, so a later edit can still
                // find and cancel it.
                FullscreenActivity.setSearchRunnable(FullscreenActivity.this, () -> applyFilter(s));
                // Outside an active search the text is kept but nothing is filtered.
                if (FullscreenActivity.isSearchActive(FullscreenActivity.this)) {
                    FullscreenActivity.getHandler(FullscreenActivity.this)
                            .postDelayed(FullscreenActivity.getSearchRunnable(FullscreenActivity.this),
                            FullscreenActivity.getSearchDelayMs(FullscreenActivity.this));
                }
            }

            public void afterTextChanged(final Editable s) {
            }

            private void applyFilter(final CharSequence s) {
                // Filtering runs asynchronously, and the callback runs after the adapter holds the
                // filtered result.
                FullscreenActivity.getListAdapter(FullscreenActivity.this).getFilter()
                        .filter(s.toString(), count -> updateEmptyState(count));
            }

            // The count passed in is ignored; the adapter's own count decides which view is shown.
            private void updateEmptyState(final int count) {
                // No matches hides the list and shows the empty label instead.
                if (FullscreenActivity.getListAdapter(FullscreenActivity.this).getCount() == 0) {
                    FullscreenActivity.getChannelListView(FullscreenActivity.this).setVisibility(View.GONE);
                    FullscreenActivity.getEmptyLabel(FullscreenActivity.this).setVisibility(View.VISIBLE);
                } else {
                    if (FullscreenActivity.isSearchActive(FullscreenActivity.this)) {
                        // Jumps back to the first match so the highlight does not stay on a row
                        // that has moved.
                        FullscreenActivity.getChannelListView(FullscreenActivity.this).setSelection(0);
                    }
                    FullscreenActivity.getChannelListView(FullscreenActivity.this).setVisibility(View.VISIBLE);
                    FullscreenActivity.getEmptyLabel(FullscreenActivity.this).setVisibility(View.GONE);
                }
            }
        });

        searchField.setOnKeyListener(new View.OnKeyListener() {
            public boolean onKey(final View v,
                                 final int keyCode,
                                 final KeyEvent event) {
                // Back, down and dismiss keys act on release only; their press events fall through
                // to the return below.
                if (event.getAction() == KeyEvent.ACTION_UP) {
                    if (keyCode == KeyEvent.KEYCODE_BACK) {
                        FullscreenActivity.handleSearchDismiss(FullscreenActivity.this);
                        return true;
                    }

                    if (keyCode == KeyEvent.KEYCODE_DPAD_DOWN) {
                        FullscreenActivity.getChannelListView(FullscreenActivity.this).requestFocus();
                        return true;
                    }

                    if (keyCode == KeyEvent.KEYCODE_BUTTON_B
                            || keyCode == KeyEvent.KEYCODE_ESCAPE) {
                        FullscreenActivity.handleSearchDismiss(FullscreenActivity.this);
                        return true;
                    }

                }
                // Swallow media, paging and channel keys while typing, and the press of ESC, which
                // the window would otherwise take to clear the focus before its release arrives
                return keyCode == KeyEvent.KEYCODE_ESCAPE
                        || keyCode == KeyEvent.KEYCODE_MEDIA_REWIND
                        || keyCode == KeyEvent.KEYCODE_MEDIA_FAST_FORWARD
                        || keyCode == KeyEvent.KEYCODE_PAGE_UP
                        || keyCode == KeyEvent.KEYCODE_PAGE_DOWN
                        || keyCode == KeyEvent.KEYCODE_BUTTON_L2
                        || keyCode == KeyEvent.KEYCODE_BUTTON_R2
                        || keyCode == KeyEvent.KEYCODE_CHANNEL_UP
                        || keyCode == KeyEvent.KEYCODE_CHANNEL_DOWN;
            }
        });

        searchField.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Only these two actions submit, but every editor action is consumed because the
                // method always returns true.
                if (actionId == EditorInfo.IME_ACTION_PREVIOUS
                        || actionId == EditorInfo.IME_ACTION_SEARCH) {
                    FullscreenActivity.handleSearchSubmit(FullscreenActivity.this);
                }
                return true;

            }
        });
    }

    /**
     * Static accessors give the listener classes access to private fields.
     */
    static TextView getMessageText(FullscreenActivity activity) {
        return activity.messageText;
    }

    static String getChannelArchiveDays(FullscreenActivity activity) {
        return activity.channelArchiveDays;
    }

    static LinearLayout getBottomRow(FullscreenActivity activity) {
        return activity.bottomRow;
    }

    /**
     * The value is stored as given, with no range check.
     */
    static void setPinAttempts(FullscreenActivity activity, int pinAttempts) {
        activity.pinAttempts = pinAttempts;
    }

    static void callApplyChannelData(FullscreenActivity activity) {
        activity.applyChannelData();
    }

    static void handleSearchDismiss(FullscreenActivity activity) {
        activity.resetSearch();
    }

    /**
     * Debounce of the channel search filter, in ms.
     */
    private static final int SEARCH_DELAY_MS = 300;

    private TextWatcher channelSearchWatcher;

    static Runnable getSearchRunnable(FullscreenActivity activity) {
        return activity.searchRunnable;
    }

    static boolean isSearchActive(FullscreenActivity activity) {
        return activity.searchActive;
    }

    static long getSearchDelayMs(FullscreenActivity activity) {
        return SEARCH_DELAY_MS;
    }

    static TextView getEmptyLabel(FullscreenActivity activity) {
        return activity.noResultsLabel;
    }

    /**
     * IME search/previous: focus moves to the first row of the filtered list and the keyboard
     * closes.
     */
    static void handleSearchSubmit(FullscreenActivity activity) {
        ListView listView = getChannelListView(activity);
        listView.setSelection(0);
        listView.requestFocus();
        InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(activity.searchField.getWindowToken(), 0);
    }
    private void showEpg() {
        // These are cleared because they point into rows of the list that is about to get a new
        // adapter.
        previousTitleLabel = null;
        overlayView = null;
        toast.cancel();

        // For these channel numbers the EPG is not shown. The toast is still cancelled and the
        // previous row references are still cleared above.
        if (channelNr.equals("ext") || channelNr.equals("avi") || channelNr.equals("live")) {
            /*********** Nothing to do ***********/

        } else {

            // The time is read once in seconds and used below to put the focus on the program
            // airing now.
            long currentTimeSec = System.currentTimeMillis() / 1000L;

            /**********************
             * Stop the pending callbacks
             */

            uiHandler.removeCallbacks(controlsAutoHideTask);
            // Pending tasks are removed before the panels change, so callbacks queued for the
            // earlier screen state cannot run over the EPG.
            hideHandler.removeCallbacks(epgRunnable2);

            /**********************
             * Remove views
             */

            compactProgressPanel.setVisibility(View.GONE);
            // playMode 2 uses videoControls; every other mode uses infoOverlay and descriptionPanel.
            if (playMode == 2) {
                videoControls.setVisibility(View.GONE);
            } else {
                infoOverlay.setVisibility(View.GONE);
                descriptionPanel.setVisibility(View.GONE);
            }

            // volumeBar is only touched when there are groups.
            if (volumePercent > 0) {
                volumeBar.setVisibility(View.GONE);
            }

            /**********************
             * Hide channel search views
             */

            if (searchActive) {
                searchField.setVisibility(View.GONE);
                noResultsLabel.setVisibility(View.GONE);
            }

            /**********************
             * Show EPG
             */

            listPanel.setVisibility(View.VISIBLE);
            channelListHeader.setVisibility(View.GONE);
            muteRow.setVisibility(View.VISIBLE);

            /**********************
             * Update the EPG header
             */

            if (iconsSmallHi.contains("\"" + channelId + "\"") && !channelId.equals("ext")) {
                // iconsSmallHi is checked before iconsSmall, so an id found in both takes
                // this path. The id is matched with double quotes around it, so "12" does not
                // match inside "112". Both strings must therefore hold quoted ids.
                iconView.setVisibility(View.VISIBLE);
                Glide.with(App.applicationContext).load("https://iptv.provider.example/icons/hi/small/" + channelId + ".png").into(iconView);

            } else if (iconsSmall.contains("\"" + channelId + "\"") && !channelId.equals("ext")) {
                iconView.setVisibility(View.VISIBLE);
                Glide.with(App.applicationContext).load("https://iptv.provider.example/icons/small/" + channelId + ".png").into(iconView);

            } else {

                /**********************
                 * Otherwise load the channel logo
                 * from its own url
                 */

                if (epgChLogoSmall != null && !epgChLogoSmall.isEmpty()) {
                    iconView.setVisibility(View.VISIBLE);
                    // epgChLogoSmall is tried before epgChLogo, and both calls pass the same
                    // drawable resource id.
                    Glide.with(App.applicationContext).load(epgChLogoSmall).error(R.drawable.app_logo).into(iconView);

                } else if (epgChLogo != null && !epgChLogo.isEmpty()) {
                    iconView.setVisibility(View.VISIBLE);
                    Glide.with(App.applicationContext).load(epgChLogo).error(R.drawable.app_logo).into(iconView);

                } else {
                    // Hiding the icon keeps an earlier channel's logo from staying on screen.
                    iconView.setVisibility(View.GONE);
                }

            }

            /**********************
             * Update the EPG title
             */

            infoText.setText(epgChName + " EPG");

            /**********************
             * Show the epg list view
             */

            channelList.setVisibility(View.GONE);
            epgList.setVisibility(View.VISIBLE);

            epgList.announceForAccessibility("Program");

            /**********************
             * Fill the epg adapter
             */

            epgAdapter = new EpgAdapter(FullscreenActivity.this, epgSchedule, archiveRules, channelId, epgChUrl, Boolean.TRUE, epgChPos, reminders, epgChArc, baseEpochSec, playMode);
            // A new adapter is built on every call, so the list always reflects the current
            // reminders, epgChArc and baseEpochSec.
            epgList.setAdapter(epgAdapter);

            /**********************
             * Show the scroll bar only when
             * the list doesn't fit on the screen
             */

            if (epgList.getCount() <= screenRows) {

                // When all programs fit within screenRows rows, the scroll bar and its right
                // padding are dropped. With screenRows 7, five programs get none, while twenty
                // get 12 pixels of padding and an 8 pixel bar.
                epgList.setPadding(0, 0, 0, 0);
                epgList.setScrollBarSize(0);

            } else {

                epgList.setPadding(0, 0, 12, 0);
                epgList.setScrollBarSize(8);

            }

            try {
                Map firstProgram = (Map) epgList.getAdapter().getItem(0);

                // Archive days (epgChArc, not "0") turn the archive rows on without looking at
                // the program list. Otherwise the "arc" value of the first program decides.
                if (epgChArc != null && !epgChArc.isEmpty() && !epgChArc.equals("0")) {
                    this.archiveAvailable = true;
                } else {
                    this.archiveAvailable = toBoolean((String) firstProgram.get("arc"));
                }

            } catch (NullPointerException e) {
                // A missing adapter item or a missing "arc" value ends here with the archive rows
                // hidden. Any other exception from getItem is not caught.
                Logger.logError(e);
                this.archiveAvailable = false;
            }

            /**********************
             * If it has archive
             * e.g: Tv Show
             */

            if (this.archiveAvailable) {
                // Programs with an archive show the archive row and the previous-button row;
                // categoryPanel is hidden either way.
                this.archiveRow.setVisibility(View.VISIBLE);
                this.categoryPanel.setVisibility(View.GONE);
                categoryLayout.setVisibility(View.VISIBLE);
                prevButtonRow.setVisibility(View.VISIBLE);

            } else {
                /**********************
                 * If it doesn't archive
                 * e.g: Tv Channel
                 */
                this.archiveRow.setVisibility(View.GONE);
                categoryLayout.setVisibility(View.GONE);
                prevButtonRow.setVisibility(View.GONE);
                this.categoryPanel.setVisibility(View.GONE);

            }

            // epgHeader is shown whether or not there is an archive.
            this.epgHeader.setVisibility(View.VISIBLE);

            /**********************
             * Put the focus on the current time program
             */

            if (accessibilityManager.isEnabled()) {
                epgList.setSelectionFromTop(findCurrentProgramIndex(epgAdapter, currentTimeSec), 0);
            } else {
                // The offset places the current program near the middle of the list: each row is
                // taken as getHeight() / screenRows pixels and screenRows / 2 rows are skipped,
                // both by integer division. With a height of 700 and screenRows 7, rows are 100
                // pixels and the offset is 300, the fourth slot. A list not yet laid out has
                // height 0, so the offset falls to 0, and screenRows must be positive or the
                // division throws.
                epgList.setSelectionFromTop(findCurrentProgramIndex(epgAdapter, currentTimeSec), (epgList.getHeight() / screenRows) * (screenRows / 2));
            }

            // Focus moves to the list so that D-pad keys reach the listener below.
            epgList.requestFocus();

            /*********************
             * Program listener for the dpad
             * keys
             */

            epgList.setOnKeyListener(new View.OnKeyListener() {
                @Override
                public boolean onKey(View v, int keyCode, KeyEvent event) {

                    /**********************
                     * Keys left to the list's
                     * own handling
                     */

                    switch (keyCode) {
                        // Returning false lets the ListView move its selection on up and down. It
                        // also lets center and enter raise onItemClick, and volume keys reach the
                        // system. These keys are let through on both press and release.
                        case KeyEvent.KEYCODE_DPAD_UP:
                        case KeyEvent.KEYCODE_DPAD_DOWN:
                        case KeyEvent.KEYCODE_DPAD_CENTER:
                        case KeyEvent.KEYCODE_VOLUME_UP:
                        case KeyEvent.KEYCODE_VOLUME_DOWN:
                        case KeyEvent.KEYCODE_X:
                        case KeyEvent.KEYCODE_ENTER:
                        case KeyEvent.KEYCODE_ESCAPE:
                        case KeyEvent.KEYCODE_NUMPAD_ENTER:
                        case KeyEvent.KEYCODE_VOLUME_MUTE:
                            return false;
                    }

                    /**********************
                     * Keys handled when released
                     */

                    if (event.getAction() != KeyEvent.ACTION_DOWN) {
                        // Every action other than ACTION_DOWN is handled here, so these keys act
                        // when released.
                        switch (keyCode) {
                            // These keys all fall through to the shared refresh after the switch.
                            case KeyEvent.KEYCODE_BACK:
                            case KeyEvent.KEYCODE_B:
                            case KeyEvent.KEYCODE_E:
                            case KeyEvent.KEYCODE_G:
                            case KeyEvent.KEYCODE_DEL:
                            case KeyEvent.KEYCODE_BUTTON_B:
                            case KeyEvent.KEYCODE_BUTTON_X:
                            case KeyEvent.KEYCODE_GUIDE:
                            case KeyEvent.KEYCODE_PROG_GREEN:
                                break;

                            case KeyEvent.KEYCODE_DPAD_RIGHT:
                                // Released RIGHT arms the forward paging that its press waits for.
                                setReady(FullscreenActivity.this, true);
                                return true;

                            case KeyEvent.KEYCODE_L:
                            case KeyEvent.KEYCODE_MEDIA_FAST_FORWARD:
                            case KeyEvent.KEYCODE_PAGE_DOWN:
                            case KeyEvent.KEYCODE_BUTTON_R1:
                            case KeyEvent.KEYCODE_CHANNEL_DOWN:
                            case KeyEvent.KEYCODE_PROG_BLUE:

                                if (isArchiveAvailable(FullscreenActivity.this) && getEpgDayOffset(FullscreenActivity.this) != 0) {
                                    showNextDay(epgList);
                                } else if (keyCode == KeyEvent.KEYCODE_BUTTON_R1) {
                                    closeEpgPanel();

                                } else if (keyCode == KeyEvent.KEYCODE_BUTTON_R1) {
                                    closeEpgPanel();

                                }

                                return true;

                            case KeyEvent.KEYCODE_M:
                            case KeyEvent.KEYCODE_MENU:
                                // When the menu key is disabled it is consumed with no effect.
                                // Otherwise it falls through to the refresh.
                                if (!App.menuButtonEnabled) {
                                    return true;
                                }
                                break;

                            case KeyEvent.KEYCODE_P:
                            case KeyEvent.KEYCODE_U:
                            case KeyEvent.KEYCODE_SPACE:
                            case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE:
                            case KeyEvent.KEYCODE_BUTTON_L2:
                            case KeyEvent.KEYCODE_BUTTON_START:
                            case KeyEvent.KEYCODE_MEDIA_PLAY: {

                                long currentTimeSec = System.currentTimeMillis() / 1000L;
                                // Long.parseLong throws NumberFormatException when the start time
                                // text is not a plain number. Nothing here catches it.
                                long startTime = Long.parseLong(callGetSelectedStart(FullscreenActivity.this));

                                /**********************
                                 * Playing the program in the
                                 * external player
                                 */

                                if (currentTimeSec > startTime && isArchiveAvailable(FullscreenActivity.this)) {
                                    // The external-playback flag and label are set only for a
                                    // program that qualifies.
                                    setExternalPlayback(FullscreenActivity.this, true);
                                    getMessageText(FullscreenActivity.this).setText("External player");
                                    // This branch is taken when a channel is being selected, its
                                    // title is non-empty and no "parentCode" is stored. Below page
                                    // index 3 it opens that channel; from page 3 on it only shows
                                    // the lock message. Integer.parseInt throws if the current url
                                    // is not numeric.
                                    if (isEpgFromList(FullscreenActivity.this) && getChPar(FullscreenActivity.this) != null && !getChPar(FullscreenActivity.this).isEmpty() && !LocalStorage.hasKey("parentCode")) {

                                        if (getPinAttempts(FullscreenActivity.this) < 3) {
                                            accessAskParentCode(FullscreenActivity.this, getChPar(FullscreenActivity.this), Integer.parseInt(getEpgChPos(FullscreenActivity.this)));
                                        } else {
                                            showTitleMessage(FullscreenActivity.this, "Channel locked!");
                                        }

                                    } else {
                                        // The program's start time is handed over as the archive
                                        // position.
                                        launchArchivePlayer(getEpgChPos(FullscreenActivity.this), startTime);
                                    }
                                }

                                return true;
                            }

                            case KeyEvent.KEYCODE_Y:
                            case KeyEvent.KEYCODE_MEDIA_REWIND:
                            case KeyEvent.KEYCODE_PAGE_UP:
                            case KeyEvent.KEYCODE_BUTTON_L1:
                            case KeyEvent.KEYCODE_CHANNEL_UP:
                            case KeyEvent.KEYCODE_PROG_YELLOW:

                                if (isArchiveAvailable(FullscreenActivity.this)) {
                                    showPreviousDay(epgList);
                                }

                                // The first use of a page key is stored once as "1". The App flag
                                // keeps it from being written again.
                                if (!App.pageButtonUsed) {
                                    App.pageButtonUsed = true;
                                    LocalStorage.putString("pageButton", "1");
                                }

                                return true;

                            case KeyEvent.KEYCODE_BUTTON_A:
                            case KeyEvent.KEYCODE_BUTTON_THUMBL:
                            case KeyEvent.KEYCODE_BUTTON_THUMBR: {
                                long currentTimeSec = System.currentTimeMillis() / 1000L;
                                long startTime = Long.parseLong(callGetSelectedStart(FullscreenActivity.this));

                                /**********************
                                 * Playing the current program
                                 */

                                if (currentTimeSec > startTime && isArchiveAvailable(FullscreenActivity.this)) {
                                    if (isEpgFromList(FullscreenActivity.this) && getChPar(FullscreenActivity.this) != null && !getChPar(FullscreenActivity.this).isEmpty() && !LocalStorage.hasKey("parentCode")) {

                                        if (getPinAttempts(FullscreenActivity.this) < 3) {
                                            accessAskParentCode(FullscreenActivity.this, getChPar(FullscreenActivity.this), Integer.parseInt(getEpgChPos(FullscreenActivity.this)));
                                        } else {
                                            showTitleMessage(FullscreenActivity.this, "Channel locked!");
                                        }

                                    } else {
                                        // As a click on a row does: the EPG's channel becomes
                                        // current and the row's start the playback position.
                                        if (isEpgFromList(FullscreenActivity.this)) {
                                            selectChannel(FullscreenActivity.this, (Map) getChannelListView(FullscreenActivity.this).getSelectedItem());
                                        } else {
                                            selectChannel(FullscreenActivity.this, channelEntryOf(FullscreenActivity.this, invokeFindChannelIndex(FullscreenActivity.this, getEpgChPos(FullscreenActivity.this))));
                                        }
                                        setBaseEpochSec(FullscreenActivity.this, startTime);
                                        setChannelSwitchPending(FullscreenActivity.this, false);
                                        closeEpgPanel();
                                        playArchive(0);
                                    }
                                }

                                return true;
                            }

                            // Unlisted keys are consumed on release so they never reach the list.
                            default:
                                return true;
                        }

                        // This is reached only by the keys that break out of the release switch.
                        closeEpgPanel();
                        return true;
                    }

                    /**********************
                     * Keys handled when pressed
                     */

                    switch (keyCode) {
                        // startTracking lets the framework follow a long press. setFirstKeyPress
                        // receives true only for the first press, where repeatCount is 0, and
                        // false for auto-repeats.
                        case KeyEvent.KEYCODE_DPAD_LEFT:
                            event.startTracking();
                            setFirstKeyPress(FullscreenActivity.this, event.getRepeatCount() == 0);
                            // The step is negated, so left seeks backwards by the same amount that
                            // right seeks forwards.
                            applyListSelection(FullscreenActivity.this, epgList, getPageRows(FullscreenActivity.this) * -1);
                            return true;

                        case KeyEvent.KEYCODE_DPAD_RIGHT:
                            event.startTracking();
                            setFirstKeyPress(FullscreenActivity.this, event.getRepeatCount() == 0);

                            if (isReady(FullscreenActivity.this)) {
                                // Seeking forwards waits for isReady; seeking backwards does not.
                                applyListSelection(FullscreenActivity.this, epgList, getPageRows(FullscreenActivity.this));
                            }
                            return true;

                        case KeyEvent.KEYCODE_F:
                        case KeyEvent.KEYCODE_MEDIA_NEXT:
                            // The selection jumps to the last program; F and next do the opposite
                            // of W and previous below.
                            epgList.setSelection(epgList.getAdapter().getCount() - 1);
                            return true;

                        case KeyEvent.KEYCODE_W:
                        case KeyEvent.KEYCODE_MEDIA_PREVIOUS:
                            epgList.setSelection(0);
                            return true;

                        case KeyEvent.KEYCODE_R:
                        case KeyEvent.KEYCODE_SEARCH:
                        case KeyEvent.KEYCODE_PROG_RED:

                            // Only upcoming programs react. KEYCODE_SEARCH acts on its press only;
                            // its release is consumed.
                            if (getEpgAdapter(FullscreenActivity.this).isUpcoming(epgList.getSelectedItemPosition())) {
                                final Map program = (Map) epgList.getAdapter().getItem(epgList.getSelectedItemPosition());
                                final long startTime = parseLongOrZero((String) program.get("start"));

                                // Update the live indicator of the selected row
                                if (epgList.getSelectedView() != null) {
                                    View indicatorLayout = epgList.getSelectedView().findViewById(R.id.imgIndicatorLayout);
                                    if (indicatorLayout != null) {
                                        boolean reminderAdded = toggleTimer(getEpgChPos(FullscreenActivity.this), startTime);
                                        if (reminderAdded) {
                                            indicatorLayout.setVisibility(View.VISIBLE);

                                        } else {
                                            indicatorLayout.setVisibility(View.GONE);
                                        }
                                    }
                                }
                                runMoveSelection(FullscreenActivity.this, epgList, 1);
                            }

                            return true;

                        default:
                            return true;
                    }
                }
            });


            /*****************
             * Program listener for the program
             * onclick function
             */

            epgList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

                @Override
                public void onItemClick(AdapterView parent, View view, int position, long id) {

                    long currentTimeSec = System.currentTimeMillis() / 1000L;
                    final Map program = (Map) parent.getAdapter().getItem(position);
                    long startTime = parseLongOrZero((String) program.get("start"));

                    // Only a program whose start time has already passed can be played from a
                    // click, and only when the guide's channel has an archive.
                    if (currentTimeSec > startTime && isArchiveAvailable(FullscreenActivity.this)) {
                        if (isEpgFromList(FullscreenActivity.this) && getChPar(FullscreenActivity.this) != null && !getChPar(FullscreenActivity.this).isEmpty() && !LocalStorage.hasKey("parentCode")) {

                            if (getPinAttempts(FullscreenActivity.this) < 3) {
                                accessAskParentCode(FullscreenActivity.this, getChPar(FullscreenActivity.this), Integer.parseInt(getEpgChPos(FullscreenActivity.this)));
                            } else {
                                showTitleMessage(FullscreenActivity.this, "Channel locked!");
                            }

                        } else {
                            /**********************
                             * Playing the current program
                             */

                            if (isEpgFromList(FullscreenActivity.this)) {
                                // While a channel is being selected the group list's selected item
                                // is played; otherwise the channel found from the current url is
                                // played.
                                selectChannel(FullscreenActivity.this, (Map) getChannelListView(FullscreenActivity.this).getSelectedItem());
                            } else {
                                selectChannel(FullscreenActivity.this, channelEntryOf(FullscreenActivity.this, invokeFindChannelIndex(FullscreenActivity.this, getEpgChPos(FullscreenActivity.this))));
                            }

                            setBaseEpochSec(FullscreenActivity.this, startTime);
                            setChannelSwitchPending(FullscreenActivity.this, false);
                            closeEpgPanel();
                            playArchive(0);
                        }
                    }

                    // Upcoming rows are handled apart from playback: their live indicator is
                    // recomputed and the selection moves one row down.
                    if (epgAdapter.isUpcoming(position)) {
                        // Update the live indicator of the clicked row

                        if (view != null) {
                            View indicatorLayout = view.findViewById(R.id.imgIndicatorLayout);
                            if (indicatorLayout != null) {
                                boolean reminderAdded = toggleTimer(getEpgChPos(FullscreenActivity.this), startTime);
                                if (reminderAdded) {
                                    indicatorLayout.setVisibility(View.VISIBLE);
                                } else {
                                    indicatorLayout.setVisibility(View.GONE);
                                }
                            }
                        }

                        runMoveSelection(FullscreenActivity.this, epgList, 1);

                    }
                }
            });


            /*****************
             * Program listener for
             * on long click item
             */

            epgList.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
                @Override
                public boolean onItemLongClick(AdapterView parent, View view, int position, long id) {
                    long currentTimeSec = System.currentTimeMillis() / 1000L;
                    final Map program = (Map) parent.getAdapter().getItem(position);
                    final long startTime = parseLongOrZero((String) program.get("start"));

                    /**********************
                     * Playing the program in the
                     * external player
                     */
                    if (currentTimeSec > startTime && isArchiveAvailable(FullscreenActivity.this)) {
                        // As with the play keys, the external player flag and label are set only
                        // for a program that qualifies.
                        setExternalPlayback(FullscreenActivity.this, true);
                        getMessageText(FullscreenActivity.this).setText("External player");

                        if (isEpgFromList(FullscreenActivity.this) && getChPar(FullscreenActivity.this) != null && !getChPar(FullscreenActivity.this).isEmpty() && !LocalStorage.hasKey("parentCode")) {

                            if (getPinAttempts(FullscreenActivity.this) < 3) {
                                accessAskParentCode(FullscreenActivity.this, getChPar(FullscreenActivity.this), Integer.parseInt(getEpgChPos(FullscreenActivity.this)));
                            } else {
                                showTitleMessage(FullscreenActivity.this, "Channel locked!");
                            }

                        } else {
                            launchArchivePlayer(getEpgChPos(FullscreenActivity.this), startTime);
                        }

                    }

                    if (epgAdapter.isUpcoming(position)) {

                        // Update the live indicator of the clicked row
                        if (view != null) {
                            View indicatorLayout = view.findViewById(R.id.imgIndicatorLayout);
                            if (indicatorLayout != null) {
                                boolean reminderAdded = toggleTimer(getEpgChPos(FullscreenActivity.this), startTime);
                                if (reminderAdded) {
                                    indicatorLayout.setVisibility(View.VISIBLE);
                                } else {
                                    indicatorLayout.setVisibility(View.GONE);
                                }
                            }
                        }

                        runMoveSelection(FullscreenActivity.this, epgList, 1);

                    }
                    // Returning true consumes the long press, so onItemClick is not delivered for
                    // the same touch.
                    return true;
                }
            });

            /*****************
             * Epg selected item listener
             */

            epgList.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView parent, View view, int position, long id) {

                    /**********************
                     * Reset the previously selected row
                     */

                    if (getPreviousTitleLabel(FullscreenActivity.this) != null) {
                        getPreviousTitleLabel(FullscreenActivity.this).setEllipsize(TextUtils.TruncateAt.END);
                    }
                    if (getPreviousOverlayView(FullscreenActivity.this) != null) {
                        getPreviousOverlayView(FullscreenActivity.this).setVisibility(View.GONE);
                    }

                    if (view != null) {

                        setEpgTitleLabel(FullscreenActivity.this, (TextView) view.findViewById(R.id.name));
                        setFocusedView(FullscreenActivity.this, view.findViewById(R.id.scroller));
                        // Any pending marquee start is removed before one may be posted, so at
                        // most one is ever queued.
                        getHandler(FullscreenActivity.this).removeCallbacks(getMarqueeRunnable(FullscreenActivity.this));

                        /**********************
                         * Restart the title animation
                         * when the title doesn't fit
                         */

                        if (getEpgTitleLabel(FullscreenActivity.this) != null && getEpgTitleLabel(FullscreenActivity.this).getLayout() != null && getEpgTitleLabel(FullscreenActivity.this).getLayout().getEllipsisCount(1) > 0) {
                            // Line index 1 of the layout, the second line, is checked for
                            // ellipsis. The title animation starts 600 ms later only when text is
                            // cut there.
                            getHandler(FullscreenActivity.this).postDelayed(getMarqueeRunnable(FullscreenActivity.this), 600L);
                        }

                        /**********************
                         * Show overlay
                         */

                        if (getOverlayView(FullscreenActivity.this) != null && getEpgAdapter(FullscreenActivity.this).isUpcoming(position)) {
                            getOverlayView(FullscreenActivity.this).setVisibility(View.VISIBLE);
                        }

                        setPreviousTitleLabel(FullscreenActivity.this, getEpgTitleLabel(FullscreenActivity.this));
                        setSelectedView(FullscreenActivity.this, getOverlayView(FullscreenActivity.this));

                        /**********************
                         * Set watch label title
                         */

                        if (view.findViewById(R.id.imgIndicatorLayout).getVisibility() == View.VISIBLE) {
                            // Every row must contain imgIndicatorLayout, or findViewById returns
                            // null and the call above throws. The label follows whether that
                            // indicator is showing.
                            getListHint(FullscreenActivity.this).setText(getText(R.string.epg_hint_remove_reminder));
                        } else {
                            getListHint(FullscreenActivity.this).setText(getText(R.string.epg_hint_set_reminder));
                        }
                    }
                }

                @Override
                public void onNothingSelected(AdapterView parent) {
                    Logger.logInfo("onNothingSelected");
                }
            });
        }
    }

    private List getChannelRange(int startIndex, int endIndex) {
        try {
            // subList throws IllegalArgumentException when startIndex is greater than endIndex,
            // and that case returns null. For example (5, 3) gives null. An index outside the list
            // throws IndexOutOfBoundsException, which is not caught here, so callers must handle
            // both a null result and that exception.
            return channels.subList(startIndex, endIndex);
        } catch (IllegalArgumentException e) {
            Logger.logError(e);
            return null;
        }
    }

    private boolean isLastItemSelected(ListView listView) {
        int selectedPosition = listView.getSelectedItemPosition();
        int itemCount = listView.getCount();
        // With an empty list nothing is selected, so the position is ListView.INVALID_POSITION
        // (-1) and the count is 0. -1 equals 0 - 1, so an empty list counts as having its last
        // item selected.
        return selectedPosition == itemCount - 1;
    }

    private void postYoutubeMessage(String message) {
        if (webView != null && webContainer.getVisibility() == View.VISIBLE) {
            // The message is placed into the script as a raw JavaScript expression, not as a
            // quoted string, so it must already be a valid literal such as an object or quoted
            // text.
            String js = "javascript:window.postMessage(" + message + ", '*');";
            webView.evaluateJavascript(js, null);
        } else {
            // When the player view is missing or its container is hidden, the message is dropped
            // and only logged.
            Logger.logInfo("WARNING: youtubePlayerView is null or not visible");
        }
    }

    /**
     * Title label of the EPG row selected before the current one; its marquee is stopped when
     * another row is selected.
     */
    private TextView previousTitleLabel;

    /**
     * Set when a programme is sent to an external player.
     */
    private boolean externalPlayerRequested;

    /**
     * Starts the marquee of the selected EPG row's title; posted 600 ms after a selection whose
     * title does not fit.
     */
    private final Runnable marqueeRunnable = () -> {
        TextView title = getEpgTitleLabel(this);
        if (title != null) {
            title.setEllipsize(TextUtils.TruncateAt.MARQUEE);
            title.setSelected(true);
        }
    };

    /**
     * Makes the channel of the given row current before its archive is played from the EPG: its
     * index from "pos" and its number, URL, name and archive days. Row 0 (the group list) and a
     * missing row are ignored.
     */
    static void selectChannel(FullscreenActivity activity, Map channel) {
        if (channel == null) {
            return;
        }
        int index = invokeFindChannelIndex(activity, (String) channel.get("pos"));
        if (index > 0) {
            activity.channelIndex = index;
            activity.loadCurrentChannelData();
        }
    }

    static int getEpgDayOffset(FullscreenActivity activity) {
        return activity.epgDayOffset;
    }

    static void setExternalPlayback(FullscreenActivity activity, boolean requested) {
        activity.externalPlayerRequested = requested;
    }

    /**
     * True when the EPG was opened from the channel list for the selected channel, the case in
     * which closeEpgPanel returns to the list.
     */
    static boolean isEpgFromList(FullscreenActivity activity) {
        return activity.epgFromList;
    }

    static String getChPar(FullscreenActivity activity) {
        return activity.chPar;
    }

    /**
     * Parental PIN attempts; setPinAttempts writes the same counter.
     */
    static int getPinAttempts(FullscreenActivity activity) {
        return activity.pinAttempts;
    }

    static void setFirstKeyPress(FullscreenActivity activity, boolean firstPress) {
        activity.isFirstKeyPress = firstPress;
    }

    static int getPageRows(FullscreenActivity activity) {
        return activity.pageRows;
    }

    static TextView getPreviousTitleLabel(FullscreenActivity activity) {
        return activity.previousTitleLabel;
    }

    static View getPreviousOverlayView(FullscreenActivity activity) {
        return activity.overlayView;
    }

    static void setPreviousTitleLabel(FullscreenActivity activity, TextView label) {
        activity.previousTitleLabel = label;
    }

    static TextView getEpgTitleLabel(FullscreenActivity activity) {
        return activity.epgTitleLabel;
    }

    // Title of the selected EPG row (its marquee); epgDayLabel is the day label of the EPG header.
    private TextView epgTitleLabel;

    static Runnable getMarqueeRunnable(FullscreenActivity activity) {
        return activity.marqueeRunnable;
    }

    static TextView getListHint(FullscreenActivity activity) {
        return activity.listHint;
    }
    private void resumePlayback() {
        // When neither branch applies, return before touching timers or the button icon.
        if (isWebViewVisible()) {
            sendWebAction("play");
        } else if (player != null && (player.getDuration() == C.TIME_UNSET || player.getCurrentPosition() < player.getDuration())) {
            player.play();
        } else {
            return;
        }
        // Restarts the runnable instead of queuing a second copy.
        hideHandler.removeCallbacks(progressTickRunnable);
        hideHandler.post(progressTickRunnable);
        uiHandler.removeCallbacks(controlsAutoHideTask);
        // Controls hide again 4 seconds after playback resumes.
        uiHandler.postDelayed(controlsAutoHideTask, 4000);
        playButton.setImageResource(R.drawable.play_button_0);
    }

    static Runnable getDismissOverlayTask(FullscreenActivity activity) {
        return activity.dismissOverlayTask;
    }

    static TextView getTitleView(FullscreenActivity activity) {
        return activity.titleView;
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

    static void invokeUpdateCurrentChannelInfo(FullscreenActivity activity) {
        activity.updateCurrentChannelInfo();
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

        final TrackAdapter trackAdapter = new TrackAdapter(audioTrackList, this.subtitleTrackList);
        this.trackList.setAdapter(trackAdapter);
        // With one audio track and no subtitles there is nothing to choose, so the list gets an
        // empty selector and no preselection.
        if (audioTrackList.size() <= 1 && this.subtitleTrackList.size() < 1) {
            this.trackList.setSelector(new StateListDrawable());
        } else {
            loadAudioTrackPref();
            updateSubtitleLang();
            this.trackList.setSelector(R.drawable.group_list_selector);
            if (audioTrack != null) {
                for (int i = 0; i < audioTrackList.size(); i++) {
                    if (audioTrack.equals(((ChannelItem) audioTrackList.get(i)).getName())) {
                        audioIndex = i;
                    }
                }
            } else if (defaultAudioIndex != -1 && defaultAudioIndex < audioTrackList.size()) {
                audioIndex = defaultAudioIndex;
            }
            if (subtitleTrack != null) {
                for (int i = 0; i < subtitleTrackList.size(); i++) {
                    if (subtitleTrack.contains("off")) {
                        // With "off" every pass overwrites the index, so it ends one past the last
                        // subtitle row: 3 audio tracks and 2 subtitles give 3 + 1 + 1 = 5.
                        subtitleIndex = audioTrackList.size() + i + 1;
                    } else if (subtitleTrack.equals(((ChannelItem) this.subtitleTrackList.get(i)).getName())) {
                        subtitleIndex = audioTrackList.size() + i;
                    }
                }
            } else {
                // Nothing chosen: buildTrackLists has turned subtitles off, so "Disable" is the
                // current row (the track the player picked by default before that is not shown).
                subtitleIndex = audioTrackList.size() + this.subtitleTrackList.size();
            }
            // The +1 and +2 row offsets match the ones the key and click handlers compare against:
            // audio start + 1 and subtitle start + 2. The subtitle row is preselected only after a
            // subtitle choice (type 3).
            if (trackMenuType == 3) {
                this.trackList.setSelection(subtitleIndex + 2);
            } else {
                this.trackList.setSelection(audioIndex + 1);
            }
        }
        this.trackList.requestFocus();
        this.trackList.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View view, int keyCode, KeyEvent event) {
                // Up/down, X, Enter, Escape, numpad Enter, mute, centre and volume keys return
                // false so the ListView handles them itself. Every other key is consumed while the
                // picker is open.
                if (keyCode != KeyEvent.KEYCODE_DPAD_UP && keyCode != KeyEvent.KEYCODE_DPAD_DOWN && keyCode != KeyEvent.KEYCODE_X && keyCode != KeyEvent.KEYCODE_ENTER && keyCode != KeyEvent.KEYCODE_ESCAPE && keyCode != KeyEvent.KEYCODE_NUMPAD_ENTER && keyCode != KeyEvent.KEYCODE_VOLUME_MUTE) {
                    switch (keyCode) {
                        case KeyEvent.KEYCODE_DPAD_CENTER:
                        case KeyEvent.KEYCODE_VOLUME_UP:
                        case KeyEvent.KEYCODE_VOLUME_DOWN:
                            break;
                        default:
                            // Back, B, Delete and the gamepad buttons act on key-up (action not
                            // 0). Left and right act on key-down, jumping a whole list length in
                            // either direction.
                            if (event.getAction() != KeyEvent.ACTION_DOWN) {
                                if (keyCode != KeyEvent.KEYCODE_BACK && keyCode != KeyEvent.KEYCODE_B && keyCode != KeyEvent.KEYCODE_DEL) {
                                    if (keyCode != KeyEvent.KEYCODE_BUTTON_A) {
                                        if (keyCode == KeyEvent.KEYCODE_BUTTON_B) {
                                            dismissMenu(FullscreenActivity.this);
                                            return true;
                                        }
                                        if (keyCode != KeyEvent.KEYCODE_BUTTON_THUMBL && keyCode != KeyEvent.KEYCODE_BUTTON_THUMBR) {
                                            return true;
                                        }
                                    }
                                    int trackType = VkVideoResolver.parseSegment0(getItemKey(FullscreenActivity.this,
                                            trackListOf(FullscreenActivity.this).getSelectedItemPosition()));
                                    // A result of 1 moves the row up unless it is already the
                                    // first audio row; 3 moves it down unless it is the first
                                    // subtitle row. Any other value selects the track and closes
                                    // the picker. The index passed strips the same one- or two-row
                                    // offset.
                                    if (trackType == 1 && trackListOf(FullscreenActivity.this).getCount() > 2
                                            && trackListOf(FullscreenActivity.this).getSelectedItemPosition()
                                            != getAudioIndex(FullscreenActivity.this) + 1) {
                                        selectAudioTrackFor(FullscreenActivity.this,
                                                getItemKey(FullscreenActivity.this,
                                                        trackListOf(FullscreenActivity.this).getSelectedItemPosition()),
                                                trackListOf(FullscreenActivity.this).getSelectedItemPosition() - 1);
                                        trackAdapter.notifyDataSetChanged();
                                    } else if (trackType == 3 && trackListOf(FullscreenActivity.this).getSelectedItemPosition()
                                            != getSubtitleIndex(FullscreenActivity.this) + 2) {
                                        selectSubtitleTrackFor(FullscreenActivity.this,
                                                getItemKey(FullscreenActivity.this,
                                                        trackListOf(FullscreenActivity.this).getSelectedItemPosition()),
                                                trackListOf(FullscreenActivity.this).getSelectedItemPosition() - 2);
                                        trackAdapter.notifyDataSetChanged();
                                    } else {
                                        setSelectedTrackType(FullscreenActivity.this, trackType);
                                        dismissMenu(FullscreenActivity.this);
                                    }
                                    return true;
                                }
                                dismissMenu(FullscreenActivity.this);
                                return true;
                            } else if (keyCode != KeyEvent.KEYCODE_DPAD_LEFT) {
                                if (keyCode != KeyEvent.KEYCODE_DPAD_RIGHT) {
                                    if (keyCode == KeyEvent.KEYCODE_R || keyCode == KeyEvent.KEYCODE_SEARCH || keyCode == KeyEvent.KEYCODE_MEDIA_REWIND || keyCode == KeyEvent.KEYCODE_BUTTON_L1 || keyCode == KeyEvent.KEYCODE_CAPTIONS || keyCode == KeyEvent.KEYCODE_PROG_RED || keyCode == KeyEvent.KEYCODE_MEDIA_AUDIO_TRACK || keyCode == 999999999) {
                                        dismissMenu(FullscreenActivity.this);
                                        return true;
                                    }
                                    return true;
                                }
                                moveSelectionBy(FullscreenActivity.this, trackListOf(FullscreenActivity.this),
                                        trackListOf(FullscreenActivity.this).getCount());
                                return true;
                            } else {
                                moveSelectionBy(FullscreenActivity.this, trackListOf(FullscreenActivity.this),
                                        trackListOf(FullscreenActivity.this).getCount() * -1);
                                return true;
                            }
                    }
                }
                return false;
            }
        });
        this.trackList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView parent, View view, int position, long id) {
                int trackType = VkVideoResolver.parseSegment0(getItemKey(FullscreenActivity.this, position));
                // Same rules as the key handler, so touch and remote pick tracks the same way.
                if (trackType == 1 && trackListOf(FullscreenActivity.this).getCount() > 2
                        && position != getAudioIndex(FullscreenActivity.this) + 1) {
                    selectAudioTrackFor(FullscreenActivity.this, getItemKey(FullscreenActivity.this, position), position - 1);
                    trackAdapter.notifyDataSetChanged();
                } else if (trackType == 3 && position != getSubtitleIndex(FullscreenActivity.this) + 2) {
                    selectSubtitleTrackFor(FullscreenActivity.this, getItemKey(FullscreenActivity.this, position), position - 2);
                    trackAdapter.notifyDataSetChanged();
                } else {
                    setSelectedTrackType(FullscreenActivity.this, trackType);
                    dismissMenu(FullscreenActivity.this);
                }
            }
        });
    }
}

    static void dismissMenu(FullscreenActivity activity) {
        activity.hideTrackPicker();
    }

    static ListView trackListOf(FullscreenActivity activity) {
        return getTrackList(activity);
    }

    static String getItemKey(FullscreenActivity activity, int position) {
        return callGetTrackNameAt(activity, position);
    }

    static int getAudioIndex(FullscreenActivity activity) {
        return activity.audioIndex;
    }

    static int getSubtitleIndex(FullscreenActivity activity) {
        return activity.subtitleIndex;
    }

    static void selectAudioTrackFor(FullscreenActivity activity, String trackId, int index) {
        activity.selectAudioTrack(trackId, index);
    }

    static void selectSubtitleTrackFor(FullscreenActivity activity, String trackId, int index) {
        activity.selectSubtitleTrack(trackId, index);
    }

    static void setSelectedTrackType(FullscreenActivity activity, int type) {
        activity.trackMenuType = type;
    }

    static void moveSelectionBy(FullscreenActivity activity, ListView listView, int offset) {
        activity.clampSelection(listView, offset);
    }

    // Reads the stored subtitle choice of the playing channel, under the key saveSubtitleSetting
    // writes; null when none is stored.
    private void updateSubtitleLang() {
        String key = "subs-" + (channelNr.equals("ext") ? channelPos : channelNr);
        if (LocalStorage.hasKey(key)) {
            subtitleTrack = LocalStorage.getString(key);
        } else {
            subtitleTrack = null;
        }
    }

    private void loadEpgForChannel() {
        descriptionScroll.scrollTo(0, 0);
        // "ext" and "avi" mark channels with no guide data; applyChannelData stores "ext" when a
        // channel has no number.
        if (channelNr == null || channelNr.equals("ext") || channelNr.equals("avi")) {
            this.nowNextEpg = null;
            resetInfoPanel();
            return;
        }
        // A cached entry skips the network task entirely.
        if (LocalEpgCache.currentPrograms != null && LocalEpgCache.currentPrograms.containsKey(channelNr)) {
            nowNextEpg = LocalEpgCache.getSingle(channelNr);
            updateEpgInfo();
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
        descriptionScroll.scrollTo(0, 0);
        System.currentTimeMillis();
        if (epgData != null && !epgData.isEmpty()) {
            Object epgValue = epgData.get("epg");
            Object startValue = epgData.get("start");
            Object stopValue = epgData.get("stop");
            Object descValue = epgData.get("desc");
            if (!(epgValue instanceof List) || !(startValue instanceof List) || !(stopValue instanceof List)) {
                resetInfoPanel();
                return;
            }
            List titles = (epgValue instanceof List) ? (List) epgValue : null;
            List starts = (startValue instanceof List) ? (List) startValue : null;
            List stops = (stopValue instanceof List) ? (List) stopValue : null;
            List descriptions = (descValue instanceof List) ? (List) descValue : null;
            if (titles != null && starts != null && stops != null) {
                for (int k = 0; k < titles.size(); k++) {
                    // The entry is picked only when its start equals baseEpochSec exactly; with no
                    // exact match the panel keeps whatever it showed before.
                    if (starts.get(k) != null && (baseEpochSec == ((Number) starts.get(k)).longValue())) {
                        currentProgramName = (String) titles.get(k);
                        try {
                            if (descriptions != null && k < descriptions.size()) {
                                // Guide descriptions use "<br />" breaks, turned into newlines for
                                // the TextView. A null description raises NullPointerException and
                                // is shown as empty.
                                programDescription = ((String) descriptions.get(k)).replaceAll("<br />", "\n");
                            } else {
                                programDescription = "";
                            }
                        } catch (NullPointerException e) {
                            programDescription = "";
                        }
                        programStart = ((Number) starts.get(k)).intValue();
                        programEnd = ((Number) stops.get(k)).intValue();
                        // Whole minutes; e.g. start 3600 and stop 7200 give 60, and with
                        // elapsedSeconds 900 the remaining time is ceil((3600 - 900) / 60) = 45,
                        // so the bar shows floor((60 - 45) / 60 * 100) = 25.
                        programDuration = (programEnd - programStart) / 60;
                        double leftMinutes = (double) ((programDuration * 60) - elapsedSeconds) / 60.0D;
                        minutesLeft = (int) Math.ceil(leftMinutes);
                        // A negative remaining time means the entry already ended, so the bar is
                        // left as it was.
                        if (minutesLeft >= 0) {
                            progressBar.setVisibility(View.VISIBLE);
                            progressBar.setProgress((int) Math.floor((float) (programDuration - minutesLeft) / programDuration * 100.0F));
                        }
                        Date startDate = new Date((long) programStart * 1000);
                        // Formatted in the device's default time zone, since the stored times are
                        // epoch seconds.
                        String startTime = new SimpleDateFormat("HH:mm").format(startDate);
                        Date endDate = new Date((long) programEnd * 1000);
                        String endTime = new SimpleDateFormat("HH:mm").format(endDate);

                        nextTimeLabel.setText(startTime + " - " + endTime);
                        nextDurationLabel.setText(currentProgramName);
                        epgProgressLabel.setText(currentProgramName);

                        if (!programDescription.isEmpty()) {
                            descriptionView.setText(programDescription);
                            descriptionView.setVisibility(View.VISIBLE);
                        } else {
                            descriptionView.setText("");
                            descriptionView.setVisibility(View.GONE);
                        }

                        // Shows remaining minutes with a leading "+".
                        nowLeftLabel.setText("+" + Integer.toString(minutesLeft));
                        nowTitleLabel.setText("");
                        nextTitleLabel.setText("");
                        nowTimeLabel.setText("");
                        break;
                    }
                }
            }
        } else {
            resetInfoPanel();
        }

    }

    private void togglePlayPause() {
        // While the player view is visible, the play state comes from webPlaying rather
        // than from the local player.
        if (isWebViewVisible()) {
            if (this.webPlaying) {
                pausePlayback();
            } else {
                resumePlayback();
            }
        } else if (player != null) {
            if (player.isPlaying()) {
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

    static Runnable getArchiveReloadRunnable(FullscreenActivity activity) {
        return activity.archiveReloadRunnable;
    }

    static void setTunnelingMode(FullscreenActivity activity, boolean value) {
        activity.tunnelingMode = value;
    }

    static Integer invokeGetTrackItemId(FullscreenActivity activity, Integer index) {
        return activity.getTrackItemId(index);
    }

    static void invokeUpdateCurrentProgram(FullscreenActivity activity) {
        activity.updateCurrentProgram();
    }

    /**
     * Closes the track picker and gives focus back to the player controls.
     */
    private void hideTrackPicker() {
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
            channelPos = (String) data.get("pos");
            favPos = (String) data.get("favPos");
            chName = (String) data.get("chName");
            if (chName == null || chName.isEmpty()) {
                chName = "No name";
            }
            channelUrl = (String) data.get("chUrl");
            if (channelUrl == null || channelUrl.isEmpty()) {
                channelUrl = "Empty_URL";
            }
            channelNr = (String) data.get("chNr");
            if (channelNr == null || channelNr.isEmpty())
                channelNr = "ext";
            parentalCode = (String) data.get("par");
            agent = (String) data.get("agent");
            referer = (String) data.get("referer");
            origin = (String) data.get("origin");
            drmType = (String) data.get("drm");
            drmKey = (String) data.get("drmKey");
            logo = (String) data.get("logo");
            logoSmall = (String) data.get("logoSmall");
            channelArchiveDays = (String) data.get("chArc");
        } else {
            groupName = "All";
            channelPos = "0";
            favPos = "";
            chName = "No name";
            channelUrl = "Empty_URL";
            channelNr = "ext";
            parentalCode = "";
            agent = "";
            referer = "";
            origin = "";
            drmType = "";
            drmKey = "";
            logo = "";
            logoSmall = "";
            channelArchiveDays = "";
        }
        try {
            // A null "chArc" keeps the previous value; a non-numeric one falls back to 15.
            if (channelArchiveDays != null) {
                chArcDays = Integer.parseInt(channelArchiveDays);
            }
        } catch (NumberFormatException e) {
            chArcDays = 15;
        }

        // Mode 2 leaves the channel labels and logo unchanged and switches the overlay to live
        // instead.
        if (playMode == 2) {
            switchToLiveMode();
            updateTitleAndSeekBars();
        } else {
            // A favourite position shows the extra bar; plain channels show their list position
            // with the bar hidden.
            if (favPos != null) {
                channelNumberView.setText(favPos);
                favouriteMarker.setVisibility(View.VISIBLE);

            } else {
                channelNumberView.setText(channelPos);
                favouriteMarker.setVisibility(View.GONE);

            }

            channelLabel.setText(chName);

            // Clears the previous request first so an old logo does not stay on screen while the
            // new one loads.
            Glide.with(App.applicationContext).clear(logoImage);
            // Logo priority: listed high-resolution icon, then listed normal icon, then the
            // channel's own "logo" URL, then the bundled placeholder.
            RequestOptions options = new RequestOptions().fitCenter().dontAnimate();

            // Wrapping the number in quotes stops partial matches, so channel "12" is not found
            // inside "112". The "ext" placeholder never gets a provider icon.
            if (iconsSmallHi.contains("\"" + channelNr + "\"") && !channelNr.equals("ext")) {
                Glide.with(App.applicationContext)
                        .load("https://tv.provider.example/icons/hi/" + channelNr + ".png")
                        .apply(options)
                        .into(logoImage);
            } else if (iconsSmall.contains("\"" + channelNr + "\"") && !channelNr.equals("ext")) {
                Glide.with(App.applicationContext)
                        .load("https://tv.provider.example/icons/" + channelNr + ".png")
                        .apply(options)
                        .into(logoImage);
            } else if (logo != null && !logo.trim().isEmpty()) {
                Glide.with(App.applicationContext)
                        .load(logo)
                        .apply(options)
                        .into(logoImage);
            } else {
                Glide.with(App.applicationContext)
                        .load(R.drawable.dummy)
                        .apply(options)
                        .into(logoImage);
            }

            groupUrlLabel.setText(groupName + " - " + channelUrl);
        }

        // Only a pending refresh starts routing the stream; otherwise this only updates the
        // labels.
        if (isPendingRefresh) {
            routeStreamUrl();
        }
    }

    /**
     * A channel applied while a video file plays (mode 2): another video keeps mode 2, anything
     * else leaves video mode, so it plays live and the video controls go away.
     */
    private void switchToLiveMode() {
        if (channelNr.equals("avi")) {
            return;
        }
        playMode = 0;
        uiHandler.removeCallbacks(hideRunnable);
        compactProgressPanel.setVisibility(View.GONE);
    }

    private void loadEpgArchive() {
        if (channelId == null) {
            channelId = "ext";
        }
        JSONObject json = new JSONObject();
        // If encoding or a put fails, the error is logged and the request is still sent with the
        // fields added so far.
        try {
            json.put("channel", URLEncoder.encode(channelId, "UTF-8"));
            json.put("day", baseEpochSec);
            json.put("epgId", epgId);
            json.put("utc", 0);
        } catch (JSONException | UnsupportedEncodingException e) {
            Logger.logError(e);
        }

        epgData = JsonUtils.parseMap(JsonUtils.postFormString("https://tv.provider.example/epg/archive", json));

    }

    private void updateCurrentChannelInfo() {
        if (archiveChPos != null) {
            channelNumberView.setText(archiveChPos);
            favouriteMarker.setVisibility(View.VISIBLE);

        } else {
            channelNumberView.setText(epgChPos);
            favouriteMarker.setVisibility(View.GONE);
        }

        channelLabel.setText(epgChName);

        // Without its own logo, the channel falls back to the provider icon built from channelId.
        if (epgChLogo != null && !epgChLogo.isEmpty()) {
            Glide.with(App.applicationContext).load(epgChLogo).into(logoImage);
        } else {
            Glide.with(App.applicationContext).load("https://tv.provider.example/icons/" + channelId + ".png").into(logoImage);
        }


        groupUrlLabel.setText(lastGroupName + " - " + epgChUrl);

    }

    /**
     * Stops the internal playback before an external player takes over; unlike stopPlayback it
     * keeps the resume point and the screen.
     */
    private void prepareForArchive() {
        if (isWebViewVisible()) {
            sendWebAction("stopVideo");
        } else if (player != null) {
            player.stop();
        }
    }

    private void launchArchivePlayer(String position,Long timestamp) {
        Map entry = getChannelEntry(Integer.parseInt(position));
        if (entry == null || entry.get("chUrl") == null) return;
        prepareForArchive();
        // Holds epoch seconds, sent as "lutc" next to the requested "utc" start.
        nowEpochSec = System.currentTimeMillis() / 1000L;
        String url = (String) entry.get("chUrl");
        String title = (String) entry.get("chName");

        // Appends with "&" when the URL already has a query, otherwise starts one; e.g.
        // "a.m3u8?k=1" becomes "a.m3u8?k=1&utc=5000&lutc=9000".
        Uri streamUri = Uri.parse(
                url.contains("?")
                        ? url + "&utc=" + timestamp + "&lutc=" + nowEpochSec
                        : url + "?utc=" + timestamp + "&lutc=" + nowEpochSec

        );

        streamUri.getHost();

        Intent intent = new Intent(Intent.ACTION_VIEW);

        analyticsTracker.send(new HitBuilders.EventBuilder()
                .setCategory("Launch").setAction("Player Archive").build());

        intent.putExtra("title", title);
        intent.setDataAndType(streamUri, DATA_TYPE_VIDEO);

        try {
            startActivity(intent);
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

    static LinearLayout getVolumeBar(FullscreenActivity activity) {
        return activity.volumeBar;
    }

    static void setChannelLoadRequestedFor(FullscreenActivity activity, boolean value) {
        activity.channelLoadRequested = value;
    }

    static int invokeFindChannelIndex(FullscreenActivity activity, String pos) {
        return activity.findChannelIndex(pos);
    }

    static void invokeRefreshPlaylist(FullscreenActivity activity) {
        activity.refreshPlaylist();
    }

    // Index in channels of the row whose "pos" is pos; -1 when there is none.
    private int findChannelIndex(String pos) {
        for (int i = 0; i < channels.size(); i++) {
            Object entry = channels.get(i);
            if (entry instanceof Map && pos != null && pos.equals(((Map) entry).get("pos"))) {
                return i;
            }
        }
        return -1;
    }

    // Flags the list for update, so loadChannelSettings bypasses the cache, and loads it again.
    private void refreshPlaylist() {
        LocalStorage.putString("chListUpdate", "1");
        if (loadTask != null) {
            loadTask.cancel(true);
        }
        loadTask = new DataLoadTask().execute();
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

            // A cached bare array (no icon lists or archive rules) is fetched again from the
            // server; that copy is not written back to the cache, and a failed fetch keeps the
            // cached list.
            if (!hasExtraEpg) {
                Logger.logInfo("Extra EPG data not found!");
                List fresh = JsonUtils.readConfig(
                        JsonUtils.postFormStream(DATA_URL, json));
                if (fresh.size() > 1) {
                    channels = fresh;
                    groupChannels = getPrimaryList();
                }
            }
        } else {
            InputStream chStream;
            File cacheFile;

            Logger.logInfo("Reading chData from Server!");
            chStream = JsonUtils.postFormStream(DATA_URL, json);
            if (chStream != null) {
                cacheFile = new File(App.applicationContext.getFilesDir() +
                        java.io.File.separator + "chData");
                try (OutputStream outStream = new GZIPOutputStream(
                        new BufferedOutputStream(new FileOutputStream(cacheFile, false), 32768)) {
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
            } else {
                channels = new ArrayList<>();
            }

            // A usable playlist has more than one entry. Only then are the update and sort flags
            // cleared, so the next start can read the cache.
            if (channels.size() > 1) {
                groupChannels = getPrimaryList();
                LocalStorage.remove("chListUpdate");
                LocalStorage.remove("sortSet");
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
        if (infoOverlay.getVisibility() == View.GONE && compactProgressPanel.getVisibility() == View.GONE &&
                loadingBar.getVisibility() == View.GONE) {
            loadingBar.setVisibility(View.VISIBLE);
        }
        messageText.setText(getResources().getText(R.string.main_waiter));
    }

    private void launchChannel(String channelNr) {
        String videoId = "";
        if (channelNr == null) return;
        prepareForArchive();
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

        // The YouTube branch needs a host and a non-empty video id. A link that matched but
        // yielded no id, for example a youtube.com URL without "v", falls through to the generic
        // player.
        if (host != null && (videoId != null && !videoId.isEmpty()) && (host.contains("youtube.com") || host.contains("youtu.be") || host.contains("siptv.eu") || host.contains("tvlink.example"))) {
            analyticsTracker.send(new HitBuilders.EventBuilder().setCategory("Launch").setAction("Youtube").build());
            intent.putExtra("VIDEO_ID", videoId);
            intent.setData(Uri.parse("https://www.youtube.com/watch?v=" + videoId));
        } else {
            analyticsTracker.send(new HitBuilders.EventBuilder().setCategory("Launch").setAction("Player").build());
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
            showNewChannelFlag = toBoolean(getChannelValue(
                    currentGroupIndex - 1, "new"));
        } else {
            showNewChannelFlag = false;
        }

        // The group's channel range runs from the "pos" of entry currentGroupIndex-1 to the "pos"
        // of entry currentGroupIndex. When currentGroupIndex equals groupCount, the range runs to
        // channelCount instead. For example, with pos values 0, 12, 30 and channelCount 40,
        // currentGroupIndex 2 gives the range 12..30.
        if (currentGroupIndex > 0) {
            groupStartIndex = parseIntOrZero(getChannelValue(
                    currentGroupIndex - 1, "pos"));
            if (currentGroupIndex == groupCount) {
                groupEndIndex = channelCount;
            } else {
                groupEndIndex = parseIntOrZero(getChannelValue(
                        currentGroupIndex, "pos"));
            }
        } else if (showNewChannelFlag) {
            groupStartIndex = parseIntOrZero(getChannelValue(
                    currentGroupIndex - 1, "pos"));
            if (currentGroupIndex == groupCount) {
                groupEndIndex = channelCount;
            } else {
                groupEndIndex = parseIntOrZero(getChannelValue(
                        currentGroupIndex, "pos"));
            }
        } else {
            // With no group selected, the range starts at 0 and ends at the first entry flagged
            // "new". If no entry is flagged, it ends at channelCount.
            groupStartIndex = 0;
            groupEndIndex = channelCount;

            for (int i = 0; i < groupCount; i++) {
                if (toBoolean(getChannelValue(i, "new"))) {
                    groupEndIndex = parseIntOrZero(getChannelValue(i, "pos"));
                    break;
                }
            }
        }
    }

    private int findCurrentProgramIndex(EpgAdapter adapter, long time) {
        for (int i = 0; i < adapter.getCount(); i++) {
            try {
                // In playMode 1 the archive clock (programme start + elapsed) is the reference, and
                // the time argument is ignored. In other modes the argument is used.
                if (playMode == 1 && adapter.getItem(i) != null) {
                    long now = baseEpochSec + elapsedSeconds;
                    String stop = (String) adapter.getItem(i).get("stop");
                    // A null "stop" value throws and is not caught. A non-numeric one is logged
                    // and that item is skipped.
                    Objects.requireNonNull(stop);
                    if (now < Long.parseLong(stop)) {
                        return i;
                    }
                }
                if (playMode == 1 || adapter.getItem(i) == null) {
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
        return 0;
    }

    private void saveAudioTrack(String trackId) {
        // External channels store their choice under their row position, so each one keeps its own
        // remembered audio track.
        LocalStorage.putString("audio-" + (channelNr.equals("ext") ? channelPos : channelNr), trackId);
    }

    private void archiveSeekBackward() {
        boolean youtube = isWebViewVisible();
        if (youtube && !webPlaying) {
            sendWebAction("play");
        } else {
            Player basePlayer;
            if (!youtube && (basePlayer = player) != null) {
                if (!basePlayer.isPlaying()) {
                    player.prepare();
                    player.setPlayWhenReady(true);
                }
            } else if (!youtube) {
                return;
            }
        }
        if (youtube) {
            timelineShown = true;
        }
        // while the key is held the step grows
        if (!isFirstKeyPress) {
            // acceleration grows by seekAcceleration * seekAccelerationFactor, truncated to an int. For example,
            // with step 10, seekAcceleration 5 and seekAccelerationFactor 1.5, acceleration goes from 0 to 7, and
            // pending moves by -17000 ms.
            this.seekExtraSeconds = (int) (this.seekExtraSeconds + seekAcceleration * seekAccelerationFactor);
        } else {
            uiHandler.post(seekAccelerationRunnable);
        }
        int step = this.seekStepSeconds;
        int acceleration = this.seekExtraSeconds;
        int newPending = pendingSeekMs = (int) (pendingSeekMs + (step + acceleration) * -1 * 1000L);
        int maxSeek = maxSeekStepMs;
        // The accumulated rewind never goes past -maxSeekStepMs.
        if (newPending < maxSeek * -1) {
            pendingSeekMs = maxSeek * -1;
        }
        long seconds = step + acceleration;
        long clampedSeconds = seconds > maxSeek / 1000 ? maxSeek / 1000 : seconds;
        archivePosition -= clampedSeconds;
        // YouTube seeks are debounced. Each press restarts the 500 ms timer and updates only the
        // preview, so a burst of presses ends in one seek.
        if (youtube) {
            seekHandler.removeCallbacks(commitWebSeekRunnable);
            updateSeekDisplay(archivePosition);
            seekHandler.postDelayed(commitWebSeekRunnable, 500L);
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
        Timeline timeline = player.getCurrentTimeline();
        if (timeline.isEmpty()) {
            return false;
        }
        Timeline.Window timelineWindow = new Timeline.Window();
        timeline.getWindow(player.getCurrentMediaItemIndex(), timelineWindow);
        return positionMs >= timelineWindow.getDurationMs() ? true : result;
    }

    private String formatDay(long timeMs) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(timeMs);
        return DateFormat.format("EEE MM/dd", calendar).toString();
    }

    private void loadEpg() {
        // The server is asked only when there are EPG channels. Otherwise any existing epgData is
        // kept and only the extra data is merged in.
        if (!epgChannels.isEmpty()) {
            multiEpg = JsonUtils.parseMap(JsonUtils.postMap(EPG_URL, epgParams));
        }
        Map extraData = LocalEpgCache.currentPrograms;
        if (extraData != null && !extraData.isEmpty()) {
            multiEpg = LocalEpgCache.getMulti(multiEpg);
        }
        if (multiEpg != null) {
            // The "empty" value is turned into a string first. A missing key gives "null", which
            // parses as false, so the data counts as not empty.
            epgDirty = Boolean.valueOf(String.valueOf(multiEpg.get("empty")));
        } else {
            epgDirty = true;
        }
    }

    private void selectAudioTrack(String trackId, Integer index) {
        VkVideoResolver.parseSegment1(trackId);
        // The track id carries both the group index and the track index. audioGroups must already
        // hold that group index.
        Integer trackGroupIndex = VkVideoResolver.parseSegment2(trackId);
        Integer trackIndex = VkVideoResolver.parseSegment3(trackId);
        if (player != null) {
            player.setTrackSelectionParameters(player.getTrackSelectionParameters().buildUpon().setOverrideForType(new TrackSelectionOverride(((Tracks.Group) audioGroups.get(trackGroupIndex.intValue())).getMediaTrackGroup(), trackIndex.intValue())).build());
        }
        // The picker's type (1 audio) and audio row, read back by showAudioTrackMenu.
        trackMenuType = 1;
        audioTrack = trackId;
        // index is unboxed here, so a null index throws.
        audioIndex = index;
        saveAudioTrack(trackId);
    }

    private void seekBy(long offset) {
        if (isWebViewVisible()) {
            // The YouTube target is clamped to 0..youtubeDuration. For example, time 5 with offset
            // -20 seeks to 0.
            float time = youtubeTime + offset;
            if (time < 0.0F) {
                time = 0.0F;
            }
            float duration = this.youtubeDuration;
            sendWebActionWithData("seekTo", "\"time\":" + (time > duration ? duration : time));
        } else {
            if (player == null) {
                Logger.logInfo("No active player for seek");
                // This returns before the reset below, so the pending offsets survive when there
                // is no player.
                return;
            }
            mcsScheduleSeek(player.getCurrentPosition() + offset);
        }
        // Pending offsets are cleared after every seek so the next key press starts a fresh
        // accumulation.
        pendingSeekMs = 0;
        archivePosition = 0L;
    }

    private void clearProgramInfo() {
        epgProgressLabel.setText("");
        descriptionView.setText("");
        channelInfoDescription.setText("");
        groupUrlLabel.setText("");
        channelInfoNowTime.setText("");
        channelInfoProgress.setProgress(0);
        channelInfoProgress.setVisibility(View.GONE);
        // Color 0 is fully transparent, which clears the program color strip.
        channelInfoLogo.setBackgroundColor(0);
    }

    private Map getFavouriteEntry(Integer index) {
        return (Map) favorites.get(index);
    }

    private void hideEpgPanel() {
        // This resets epgDayOffset as well, unlike hideEpgAndRestoreGroup.
        playMode = 0;
        epgDayOffset = 0;
        descriptionPanel.setVisibility(View.GONE);
        showChannels();
    }

    private void stopPlayback() {
        // The video's resume point stays: playing it again resumes there (restoreSavedPosition).
        if (isWebViewVisible()) {
            sendWebAction("stopVideo");
        } else {
            if (player != null) {
                player.stop();
            }
        }
        // Launch modes 2 and 3 close the player unless keepPlayer is set. Other modes stay open in
        // a stopped state.
        if (launchMode != 2 && launchMode != 3 || keepPlayer) {
            // The player info is shown only when no other panel or overlay is visible.
            if (compactProgressPanel.getVisibility() != View.VISIBLE && listPanel.getVisibility() != View.VISIBLE
                    && settingsPanel.getVisibility() != View.VISIBLE && overlayFrame.getVisibility() != View.VISIBLE) {
                showVideoControls();
            }
            resetPlaybackViews();
            uiHandler.removeCallbacks(hideRunnable);
            seekHandler.removeCallbacks(controlsAutoHideTask);
            playButton.setImageResource(R.drawable.play_button_1);
            preferExtensions = true;
        } else {
            finish();
        }
    }

    /**
     * Clears what the last playback left on the controls: the time labels, both seek bars, the
     * resolution label and the pending seek offsets.
     */
    private void resetPlaybackViews() {
        positionLabel.setText("");
        compactPositionLabel.setText("");
        endTimeLabel.setText("");
        secondaryLabel.setText("");
        seekBar.setProgress(0);
        compactSeekBar.setProgress(0);
        getResolutionView(this).setText("");
        getResolutionView(this).setVisibility(View.GONE);
        pendingSeekMs = 0;
        archivePosition = 0L;
    }

    private void hideChannelInfoPanel() {
        channelInfoPanel.setVisibility(View.GONE);
        focusControls();
        channelInfoShown = false;
        clearProgramInfo();
    }

    private String getEntryValue(Integer index, String key) {
        return (String) ((Map) favorites.get(index)).get(key);
    }

    private void hideEpgAndRestoreGroup() {
        playMode = 0;
        descriptionPanel.setVisibility(View.GONE);
        seekHandler.removeCallbacks(controlsAutoHideTask);
        uiHandler.removeCallbacks(hideRunnable);
        // Index 1 of recentPositions is the group to return to. With fewer than two entries, the
        // current group stays.
        if (recentPositions.size() > 1) {
            previousRecentChannel = recentChannel;
            recentChannel = (Integer) recentPositions.get(1);
        }
        showChannels();
    }

    private void switchDisplayMode(int index, Boolean delayed) {
        if (Util.SDK_INT >= 23 || App.hasFireTvFeature) {
            Window window = getWindow();
            WindowManager.LayoutParams attributes = window.getAttributes();
            uiHandler.removeCallbacks(modeSwitchRunnable);
            // Delayed switches are debounced. A new call within 1200 ms replaces the pending one,
            // and refreshRateChecks marks that one is queued.
            if (delayed) {
                refreshRateChecks = 1;
                // modeSwitchRunnable switches to this index when the delay ends.
                pendingModeIndex = index;
                uiHandler.postDelayed(modeSwitchRunnable, 1200L);
            } else {
                try {
                    refreshRateChecks = 0;
                    newMode = display.getMode();
                    // indexes below 2 fall back to the default mode
                    int targetIndex = index - 2;
                    if (targetIndex < 0) {
                        int activeIndex = this.activeModeIndex;
                        int defaultIndex = this.defaultModeIndex;
                        // The default mode is applied only if a different mode is active, which
                        // avoids a redundant window update.
                        if (activeIndex != defaultIndex) {
                            DisplayHelper.setPreferredMode(attributes, (Integer) modeIds.get(defaultIndex));
                            window.setAttributes(attributes);
                            Display.Mode[] modes = this.displayModes;
                            int newIndex = this.defaultModeIndex;
                            // The indexes count the modes of modeIds, so the Mode is found by its id.
                            for (Display.Mode mode : modes) if (mode.getModeId() == (Integer) modeIds.get(newIndex)) newMode = mode;
                            selectedModeIndex = newIndex;
                            this.activeModeIndex = newIndex;
                        }
                    } else if (((Integer) modeIds.get(targetIndex)).intValue() != newMode.getModeId()) {
                        DisplayHelper.setPreferredMode(attributes, (Integer) modeIds.get(targetIndex));
                        window.setAttributes(attributes);
                        for (Display.Mode mode : this.displayModes) if (mode.getModeId() == (Integer) modeIds.get(targetIndex)) newMode = mode;
                        this.activeModeIndex = targetIndex;
                    }
                    uiHandler.removeCallbacks(modeSwitchRunnable);
                } catch (NullPointerException e) {
                    Logger.logError(e);
                }
            }
        }
    }

    private void showChannelInfoPanel() {
        channelInfoPanel.setVisibility(View.VISIBLE);
        channelInfoShown = true;
        channelInfoScroll.requestFocus();
        channelInfoScroll.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                if (event.getAction() != KeyEvent.ACTION_DOWN) {
                    switch (keyCode) {
                        // Back keys
                        case KeyEvent.KEYCODE_BACK:
                        case KeyEvent.KEYCODE_B:
                        case KeyEvent.KEYCODE_I:
                        case KeyEvent.KEYCODE_DEL:
                        case KeyEvent.KEYCODE_BUTTON_B:
                        case KeyEvent.KEYCODE_BUTTON_L1:
                        case KeyEvent.KEYCODE_ESCAPE:
                        case KeyEvent.KEYCODE_INFO:
                            closeChannelInfoPanel(FullscreenActivity.this);
                            return true;
                        case KeyEvent.KEYCODE_DPAD_RIGHT:
                        case KeyEvent.KEYCODE_E:
                        case KeyEvent.KEYCODE_G:
                        case KeyEvent.KEYCODE_BUTTON_R1:
                        case KeyEvent.KEYCODE_GUIDE:
                        case KeyEvent.KEYCODE_PROG_GREEN:
                            break;
                        case KeyEvent.KEYCODE_DPAD_CENTER:
                        case KeyEvent.KEYCODE_ENTER:
                        case KeyEvent.KEYCODE_NUMPAD_ENTER:
                            setChannelInfoShown(FullscreenActivity.this, false);
                            if (!isEpgReady(FullscreenActivity.this)) {
                                closeChannelInfoPanel(FullscreenActivity.this);
                                setBusyFor(FullscreenActivity.this, true);
                                if (isChannelInfoShown(FullscreenActivity.this)) {
                                    showEpgView(FullscreenActivity.this);
                                }
                            }
                            return true;
                        // Menu keys
                        case KeyEvent.KEYCODE_M:
                        case KeyEvent.KEYCODE_MENU:
                            if (!App.menuButtonEnabled) {
                                return false;
                            }
                            break;
                        default:
                            return false;
                    }
                    closeChannelInfoPanel(FullscreenActivity.this);
                    setBusyFor(FullscreenActivity.this, true);
                    if (isChannelInfoShown(FullscreenActivity.this)) {
                        showEpgView(FullscreenActivity.this);
                    }
                    return true;
                }

                switch (keyCode) {
                    case KeyEvent.KEYCODE_BACK:
                    case KeyEvent.KEYCODE_B:
                    case KeyEvent.KEYCODE_BUTTON_B:
                    case KeyEvent.KEYCODE_ESCAPE:
                    case KeyEvent.KEYCODE_DEL:
                        return true;
                    case KeyEvent.KEYCODE_DPAD_UP:
                        getChannelInfoScroll(FullscreenActivity.this).arrowScroll(View.FOCUS_UP);
                        return true;
                    case KeyEvent.KEYCODE_DPAD_DOWN:
                        getChannelInfoScroll(FullscreenActivity.this).arrowScroll(View.FOCUS_DOWN);
                        return true;
                    case KeyEvent.KEYCODE_DPAD_CENTER:
                    case KeyEvent.KEYCODE_ENTER:
                    case KeyEvent.KEYCODE_NUMPAD_ENTER:
                        event.startTracking();
                        if (!isReadyFor(FullscreenActivity.this)) {
                            setFirstKeyPress(FullscreenActivity.this, event.getRepeatCount() == 0);
                        } else {
                            setFirstKeyPress(FullscreenActivity.this, true);
                        }
                        return true;
                    default:
                        return false;
                }
            }
        });
    }

    // Closes the channel-info panel and gives the focus back to the channel list.
    static void closeChannelInfoPanel(FullscreenActivity activity) {
        activity.channelInfoPanel.setVisibility(View.GONE);
        activity.channelList.requestFocus();
    }

    // The info panel's "shown" flag: OK clears it, so only the EPG keys open the EPG on closing.
    static void setChannelInfoShown(FullscreenActivity activity, boolean value) {
        activity.channelInfoShown = value;
    }

    static boolean isChannelInfoShown(FullscreenActivity activity) {
        return activity.channelInfoShown;
    }

    static boolean isEpgReady(FullscreenActivity activity) {
        return activity.epgReady;
    }

    static void showEpgView(FullscreenActivity activity) {
        showDetails(activity);
    }

    static boolean isReadyFor(FullscreenActivity activity) {
        return activity.isReady;
    }

    /**
     * The info panel for a channel without guide data: logo and name only, then the panel opens
     * as with a guide.
     */
    private void showEmptyEpg() {
        if (channelLogoSmall != null && !channelLogoSmall.isEmpty()) {
            channelInfoLogo.setVisibility(View.VISIBLE);
            Glide.with(App.applicationContext).load(channelLogoSmall).into(channelInfoLogo);
        } else if (channelLogo != null && !channelLogo.isEmpty()) {
            channelInfoLogo.setVisibility(View.VISIBLE);
            Glide.with(App.applicationContext).load(channelLogo).into(channelInfoLogo);
        } else {
            channelInfoLogo.setVisibility(View.GONE);
        }
        channelInfoNow.setText(selectedChName);
        channelInfoNowTime.setText("");
        channelInfoProgress.setVisibility(View.GONE);
        channelInfoNext.setText("");
        channelInfoNextTime.setText("");
        channelInfoDescription.setText("");
        showChannelInfoPanel();
    }

    private List getPrimaryList() {
        return (List) channels.get(0);
    }

    private void showToast(String message) {
        toast.cancel();
        toast = Toast.makeText(FullscreenActivity.this, message, Toast.LENGTH_LONG);
        toast.show();
    }

    private void saveSubtitleSetting(String value) {
        String channelKey = channelNr.equals("ext") ? channelPos : channelNr;
        LocalStorage.putString("subs-" + channelKey, value);
    }

    static ChannelAdapter getListAdapter(FullscreenActivity activity) {
        return activity.channelAdapter;
    }

    static Runnable getFirstRowHintRunnable(FullscreenActivity activity) {
        return activity.firstRowHintRunnable;
    }

    static void setEpgTitleLabel(FullscreenActivity activity, TextView label) {
        activity.epgTitleLabel = label;
    }

    static void setSearchRunnable(FullscreenActivity activity, Runnable runnable) {
        activity.searchRunnable = runnable;
    }

    static void scrollListByFor(FullscreenActivity activity, ListView list, int amount) {
        activity.scrollListBy(list, amount);
    }

    static void updateGroupCountsFor(FullscreenActivity activity) {
        // The channel and group counts of the loaded list bound group switching and zapping.
        activity.updateGroupCounts();
        activity.updateSortLabel();
    }

    private void loadChannelInfo() {
        if (!readSelectedChannel()) return;
        if (channelNr != null && channelNr.equals("ext")) {
            showEmptyEpg();
            return;
        }
        channelInfoScroll.scrollTo(0, 0);

        Map currentPrograms = LocalEpgCache.currentPrograms;

        if (currentPrograms == null || !currentPrograms.containsKey(this.channelNr)) {
            if (channelTask != null) channelTask.cancel(true);
            channelTask = new EpgSingleTask("menu").execute();
        } else {
            nowNextEpg = LocalEpgCache.getSingle(this.channelNr);
            showChannelInfo();
        }
    }

    private String getChannelValue(Integer index, String field) {
        Map channelMap = (Map) getPrimaryList().get(index);
        return (String) channelMap.get(field);
    }

    private void showMacLock() {
        analyticsTracker.send(
                new HitBuilders.EventBuilder().setCategory("Launch").setAction("Lock MAC").build());
        macLockPanel.setVisibility(View.VISIBLE);

        int messageId;
        if (LocalStorage.hasKey("uuid")) {
            messageId = R.string.pin_dialog_owner;
        }
        else {
            messageId = R.string.pin_dialog_default;
        }

        macLockLabel.setText(messageId);

        ViewGroup.LayoutParams layoutParams = macLockPanel.getLayoutParams();
        layoutParams.height = settingsList.getHeight();
        layoutParams.width = settingsList.getWidth();
        macLockPanel.setLayoutParams(layoutParams);

        macLockInput.requestFocus();

        macLockInput.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View view, int keyCode, KeyEvent event) {
                if (event.getAction() != KeyEvent.ACTION_DOWN) {
                    switch (keyCode) {
                        case KeyEvent.KEYCODE_BACK:
                        case KeyEvent.KEYCODE_B:
                        case KeyEvent.KEYCODE_BUTTON_B:
                        case KeyEvent.KEYCODE_ESCAPE:
                            hidePinDialog(FullscreenActivity.this);
                            return true;
                    }
                    return false;
                }
                // Left key deletes the last digit
                if (keyCode != KeyEvent.KEYCODE_DPAD_LEFT) {
                    return false;
                }
                int length = getMacLockInput(FullscreenActivity.this).getText().length();
                if (length > 0) {
                    getMacLockInput(FullscreenActivity.this).getText().delete(length - 1, length);
                }
                return true;
            }
        });

        pinTextWatcher = new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable editable) {
                if (getMacLockInput(FullscreenActivity.this).getText().toString().isEmpty()) return;


                if (getMacLockInput(FullscreenActivity.this).getText().length() == 4) {
                    setPinAttemptsFor(FullscreenActivity.this, pinAttemptsOf(FullscreenActivity.this) + 1);

                    if (!getMacLockInput(FullscreenActivity.this).getText().toString().equals("0000")) {
                        if (pinAttemptsOf(FullscreenActivity.this) != 2 ||
                                !getMacLockInput(FullscreenActivity.this).getText().toString().equals(getPin(FullscreenActivity.this))) {

                            if (pinAttemptsOf(FullscreenActivity.this) == 1) {
                                setFirstPin(FullscreenActivity.this, getMacLockInput(FullscreenActivity.this).getText().toString());
                                getPinLabel(FullscreenActivity.this).setText("Please confirm PIN:");
                                getMacLockInput(FullscreenActivity.this).setText("");

                            } else if (pinAttemptsOf(FullscreenActivity.this) == 2) {
                                getPinLabel(FullscreenActivity.this).setText("PIN Error!");
                                getPinLabel(FullscreenActivity.this).postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        getPinLabel(FullscreenActivity.this).setText(messageId);
                                    }
                                }, 1500);
                                getMacLockInput(FullscreenActivity.this).setText("");
                                setPinAttemptsFor(FullscreenActivity.this, 0);
                            }
                            return;
                        }
                    }

                    if (getMacLockInput(FullscreenActivity.this).getText().toString().equals("0000")) {
                        setFirstPin(FullscreenActivity.this, "0000");
                        LocalStorage.remove("macLock");
                    }

                    if (getPinTask(FullscreenActivity.this) != null) getPinTask(FullscreenActivity.this).cancel(true);
                    setPinTask(FullscreenActivity.this, new MacLockTask().execute());
                }
            }
        };

        macLockInput.addTextChangedListener(pinTextWatcher);
        macLockInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_PREVIOUS) {
                    hidePinDialog(FullscreenActivity.this);
                }
                return false;
            }
        });
    }

    static void hidePinDialog(FullscreenActivity activity) {
        activity.resetPinDialog();
    }

    static EditText getMacLockInput(FullscreenActivity activity) {
        return activity.macLockInput;
    }

    static int pinAttemptsOf(FullscreenActivity activity) {
        return activity.pinAttempts;
    }

    static void setPinAttemptsFor(FullscreenActivity activity, int value) {
        activity.pinAttempts = value;
    }

    static String getPin(FullscreenActivity activity) {
        return activity.firstPin;
    }

    static void setFirstPin(FullscreenActivity activity, String pin) {
        activity.firstPin = pin;
    }

    static TextView getPinLabel(FullscreenActivity activity) {
        return activity.macLockLabel;
    }

    static AsyncTask getPinTask(FullscreenActivity activity) {
        return activity.backgroundTask;
    }

    static void setPinTask(FullscreenActivity activity, AsyncTask task) {
        activity.backgroundTask = task;
    }

    private void selectSubtitleTrack(String trackId, Integer position) {
        // Track type 3 is the text (subtitle) track
        if (trackId.equals("3-off")) {
            if (player != null) {
                player.setTrackSelectionParameters(
                        player.getTrackSelectionParameters().buildUpon()
                                .setTrackTypeDisabled(C.TRACK_TYPE_TEXT, true)
                                .build()
                );
            }
        } else {
            VkVideoResolver.parseSegment1(trackId);
            Integer groupIndex = VkVideoResolver.parseSegment2(trackId);
            Integer trackIndex = VkVideoResolver.parseSegment3(trackId);

            if (player != null) {
                player.setTrackSelectionParameters(
                        player.getTrackSelectionParameters().buildUpon()
                                .setOverrideForType(new TrackSelectionOverride(
                                        ((Tracks.Group) subtitleGroups.get(groupIndex)).getMediaTrackGroup(),
                                        trackIndex
                                ))
                                .setTrackTypeDisabled(C.TRACK_TYPE_TEXT, false)
                                .build()
                );
            }
        }

        // The picker's type (3 text) and subtitle row, read back by showAudioTrackMenu.
        trackMenuType = 3;
        subtitleTrack = trackId;
        subtitleIndex = position;
        saveSubtitleSetting(trackId);
    }

    static List getGroupList(FullscreenActivity activity) {
        return activity.groupList;
    }

    static ListView getDisplayModeList(FullscreenActivity activity) {
        return activity.displayModeList;
    }

    static void setSelectedView(FullscreenActivity activity, View v) {
        activity.overlayView = v;
    }

    static void setBusy(FullscreenActivity activity, boolean value) {
        activity.busy = value;
    }

    static void showGroupListFor(FullscreenActivity activity) {
        activity.showGroupList();
    }

    static void showSettingsMenuFor(FullscreenActivity activity) {
        activity.showSettingsMenu();
    }

    /**
     * Opens the settings panel on its first row: LEFT/RIGHT step the selected option, OK opens an
     * action row (MAC lock, update, restart, playlist settings, privacy policy), BACK closes the
     * panel.
     */
    private void showSettingsMenu() {
        if (settingsAdapter == null) {
            settingsAdapter = new SettingsAdapter(this, displayModes, modeIds);
        }
        settingsList.setAdapter(settingsAdapter);
        settingsPanel.setVisibility(View.VISIBLE);
        settingsList.requestFocus();
        settingsList.setSelection(0);
        settingsList.announceForAccessibility("Settings");
        settingsList.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                switch (keyCode) {
                    case KeyEvent.KEYCODE_BACK:
                    case KeyEvent.KEYCODE_B:
                    case KeyEvent.KEYCODE_BUTTON_B:
                    case KeyEvent.KEYCODE_ESCAPE:
                        // Closes on release; the press is consumed so nothing else acts on it.
                        if (event.getAction() != KeyEvent.ACTION_DOWN) {
                            hideSettings();
                        }
                        return true;
                    case KeyEvent.KEYCODE_DPAD_LEFT:
                    case KeyEvent.KEYCODE_DPAD_RIGHT:
                        if (event.getAction() == KeyEvent.ACTION_DOWN) {
                            stepSettingValue(settingsList, keyCode == KeyEvent.KEYCODE_DPAD_LEFT ? -1 : 1);
                        }
                        return true;
                    default:
                        return false;
                }
            }
        });
        settingsList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                String key = settingsAdapter.getKey(position);
                if (key.equals("macLock")) {
                    showMacLock();
                } else if (key.equals("newVersion")) {
                    requestStoragePermission(0);
                } else if (key.equals("appRestart")) {
                    recreate();
                } else if (key.equals("settings")) {
                    openSettings();
                } else if (key.equals("privacyPolicy")) {
                    openPrivacyPolicy();
                }
            }
        });
    }

    // Closes the settings panel (and a PIN dialog left open on it); the focus returns to the player.
    // The settings are read again as at the start (loadSettings: buffer size, zap type, LEFT/RIGHT mode,
    // continuous play, clock ...), and a playing stream restarts on a new player built with them.
    private void hideSettings() {
        macLockPanel.setVisibility(View.GONE);
        settingsPanel.setVisibility(View.GONE);
        loadSettings();
        if (forceReload && player != null) {
            releasePlayerIfBuffering();
            startPlayer();
        }
        videoFrame.requestFocus();
        focusControls();
    }

    private void showChannelInfo() {
        long currentTime = System.currentTimeMillis() / 1000L;

        if (nowNextEpg == null) {
            showEmptyEpg();
            return;
        }

        if (iconsSmallHi.contains("\"" + selectedChNr + "\"") && !selectedChNr.equals("ext")) {
            channelInfoLogo.setVisibility(View.VISIBLE);
            Glide.with(App.applicationContext)
                    .load("https://iptv.tvservice.example/icons/hi/small/" + channelNr + ".png")
                    .into(channelInfoLogo);
        } else if (iconsSmall.contains("\"" + selectedChNr + "\"") && !selectedChNr.equals("ext")) {
            channelInfoLogo.setVisibility(View.VISIBLE);
            Glide.with(App.applicationContext)
                    .load("https://iptv.tvservice.example/icons/small/" + channelNr + ".png")
                    .into(channelInfoLogo);
        } else if (channelLogoSmall != null && !channelLogoSmall.isEmpty()) {
            channelInfoLogo.setVisibility(View.VISIBLE);
            Glide.with(App.applicationContext)
                    .load(channelLogoSmall)
                    .into(channelInfoLogo);
        } else if (channelLogo != null && !channelLogo.isEmpty()) {
            channelInfoLogo.setVisibility(View.VISIBLE);
            Glide.with(App.applicationContext)
                    .load(channelLogo)
                    .into(channelInfoLogo);
        } else {
            channelInfoLogo.setVisibility(View.GONE);
        }

        String epg1 = Objects.toString(nowNextEpg.get("epg1"), "");
        String epg2 = Objects.toString(nowNextEpg.get("epg2"), "");
        String description = Objects.toString(nowNextEpg.get("description"), "")
                .replaceAll("<br />", "\n");

        if (epg1.isEmpty()) {
            showEmptyEpg();
            return;
        }

        int start1 = ((Number) nowNextEpg.get("start1")).intValue();
        int start2 = ((Number) nowNextEpg.get("start2")).intValue();

        int stop1 = ((Number) nowNextEpg.get("start2")).intValue();
        int stop2 = ((Number) nowNextEpg.get("stop2")).intValue();

        int fullDuration = ((stop1 - start1) / 60);

        int remaining = (int) Math.ceil((stop1 - currentTime) / 60.0F);
        int duration = (int) Math.ceil((stop2 - start2) / 60.0F);

        if (remaining > 0) {
            channelInfoProgress.setVisibility(View.VISIBLE);

            int progress = fullDuration - remaining;
            float progressPercent = (float) progress / fullDuration;
            int percent = Math.round(progressPercent * 100);
            channelInfoProgress.setProgress(percent);
        } else {
            channelInfoProgress.setVisibility(View.GONE);
        }

        String nowTimeText = new SimpleDateFormat("HH:mm")
                .format(new Date(start1 * 1000L)) + " - " +
                new SimpleDateFormat("HH:mm")
                        .format(new Date(stop1 * 1000L)) + " / " +
                fullDuration + " min" + " / " +
                "+" + Integer.toString(remaining);

        String nextTimeText = new SimpleDateFormat("HH:mm")
                .format(new Date(start2 * 1000L)) + " - " +
                new SimpleDateFormat("HH:mm")
                        .format(new Date(stop2 * 1000L)) + " / " +
                (duration >= 0 ? duration : 0) + " min";

        channelInfoNowTime.setText(nowTimeText);
        channelInfoNextTime.setText(nextTimeText);
        channelInfoNow.setText(epg1);
        channelInfoNext.setText(epg2);

        if (!description.isEmpty()) {
            channelInfoDescription.setText(description);
        } else {
            channelInfoDescription.setText("");
        }

        showChannelInfoPanel();
    }

    private Integer getTrackItemId(Integer index) {
        return Long.valueOf(trackList.getAdapter().getItemId(index)).intValue();
    }

    private void resetPinDialog() {
        pinAttempts = 0;
        firstPin = "";
        macLockLabel.setText(R.string.pin_dialog_default);
        macLockInput.setText("");
        macLockPanel.setVisibility(View.GONE);
        settingsList.requestFocus();

        try {
            TextView textView = settingsList.getSelectedView().findViewById(R.id.menu_value);

            if (LocalStorage.hasKey("macLock")) {
                textView.setText("On");
            }
            else {
                textView.setText("Off");
            }

        }
        catch (NullPointerException e) {
            Logger.logError(e);
        }
        skipReload = true;
        macLockInput.removeTextChangedListener(pinTextWatcher);
        hideKeyboard(getApplicationContext(), macLockInput);
        hideSystemUi();
    }

    private void hideKeyboard(Context context, EditText editText) {
        InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(editText.getWindowToken(), 0);
    }

    // Full screen: status and navigation bars hidden, shown again only by a swipe.
    private void hideSystemUi() {
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                | View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION);
    }

    private boolean toggleTimer(String channel, Long timestamp) {
        List timers = new ArrayList();
        Boolean added = false;
        Object stored = reminders.get(channel);

        if (stored instanceof List) {
            timers = (List) stored;
        }

        String timestampText = Long.toString(timestamp.longValue());

        Iterator iterator = timers.iterator();
        while (true) {
            if (!iterator.hasNext()) {
                // Not scheduled yet: add the timer
                timers.add(timestamp);
                reminders.put(channel, timers);
                added = true;
                break;
            }
            if (String.valueOf(iterator.next()).equals(timestampText)) {
                for (int i = 0; i < timers.size(); i++) {
                    if (String.valueOf(timers.get(i)).equals(timestampText)) {
                        timers.remove(i);
                        break;
                    }
                }
                break;
            }
        }

        if (channelAdapter != null) {
            channelAdapter.notifyDataSetChanged();
        }

        LocalStorage.putMap("allTimers", reminders);

        return added;
    }

    static ListView getChannelListView(FullscreenActivity activity) {
        return activity.channelList;
    }

    static ScrollView getChannelInfoScroll(FullscreenActivity activity) {
        return activity.channelInfoScroll;
    }

    static void setFocusedView(FullscreenActivity activity, View v) {
        activity.overlayView = v;
    }

    static void setTunnelingModeFor(FullscreenActivity activity, boolean value) {
        activity.tunnelingMode = value;
    }

    static void showChannelListFor(FullscreenActivity activity) {
        activity.showChannelList();
    }

    static void hideSettingsFor(FullscreenActivity activity) {
        activity.hideSettings();
    }

    private void recordRecentChannel() {
        int index = recentChannels.indexOf(channelIndex);
        if (index != -1) {
            recentChannels.remove(index);
        }

        recentChannels.add(0, channelIndex);

        if (recentChannels.size() > 12) {
            recentChannels.remove(recentChannels.size() - 1);
        }
    }

    private int parseIntOrZero(String s) {
        if (s != null && !s.isEmpty()) {
            try {
                return Integer.parseInt(s);
            } catch (NumberFormatException e) {
                return 0;
            }
        } else {
            return 0;
        }
    }

    private void showSelectedItemInfo(ListView listView, Boolean show) {
        if (show) {
            View selectedView = listView.getSelectedView();
            if (selectedView == null) return;

            View timerView;
            timerView = (TextView) selectedView.findViewById(R.id.timerIcon);
            View iconView = selectedView.findViewById(R.id.main_icon);

            LinearLayout.LayoutParams layoutParams =
                    new LinearLayout.LayoutParams(timerView.getWidth(), timerView.getHeight());
            iconView.setLayoutParams(layoutParams);
            timerView.setVisibility(View.GONE);
            iconView.setVisibility(View.VISIBLE);
        }
    }

    private void checkTimers() {
        if (reminders.isEmpty()) return;
        long currentTime = System.currentTimeMillis() / 1000L;
        String emptyKey = "";

        for (String key : (Set<String>) reminders.keySet()) {
            Object value = reminders.get(key);
            if (value instanceof List) {
                List list = (List) value;
                if (list.isEmpty()) emptyKey = key;
                for (int i = 0; i < list.size(); ++i) {
                    try {
                        long timestamp = Long.parseLong(String.valueOf(list.get(i)));
                        // A reminder whose start came within the last minute (one TIME_TICK) fires
                        // once and is removed; an older one is in the past and is only removed.
                        if (timestamp <= currentTime) {
                            list.remove(i);
                            --i;
                            reminders.put(key, list);
                            LocalStorage.putMap("allTimers", reminders);
                            if (timestamp <= currentTime - 60L) {
                                continue;
                            }
                            int index = Integer.parseInt(key);
                            previousIndex = channelIndex;
                            channelIndex = index;
                            uiHandler.removeCallbacks(controlsAutoHideTask);
                            uiHandler.removeCallbacks(hideControlsRunnable);

                            qualityLabel.setVisibility(View.GONE);
                            hideDisplayModeList();
                            loadCurrentChannelData();
                            channelSwitchPending = false;
                            playCurrentChannel();
                            updateCurrentChannelInfo();
                            LocalStorage.putString("currentChannel", Integer.toString(channelIndex));
                            uiHandler.removeCallbacks(autoHideTask);
                            uiHandler.postDelayed(autoHideTask, 1000);
                        }
                    } catch (NumberFormatException e) {
                        Logger.logError(e);
                    }
                }
            }
        }

        if (!emptyKey.isEmpty()) {
            reminders.remove(emptyKey);
            LocalStorage.putMap("allTimers", reminders);
        }
    }

    static RelativeLayout getListPanel(FullscreenActivity activity) {
        return activity.listPanel;
    }

    static String getChannelPos(FullscreenActivity activity) {
        return activity.channelPos;
    }

    static void setChannelSwitchPending(FullscreenActivity activity, boolean value) {
        activity.channelSwitchPending = value;
    }

    static void setEpgReady(FullscreenActivity activity, boolean value) {
        activity.epgReady = value;
    }

    static void postPlaybackUpdateFor(FullscreenActivity activity, float position, float duration, String quality, int state, String title, String author) {
        activity.postPlaybackUpdate(position, duration, quality, state, title, author);
    }

    static void stepSettingValueFor(FullscreenActivity activity, ListView list, int delta) {
        activity.stepSettingValue(list, delta);
    }

    private void moveSelection(ListView listView, int offset) {
        int visibleRows;

        if (searchActive) {
            visibleRows = largeRows;
        }
        else {
            visibleRows = screenRows;
        }

        if (listView.getSelectedItemPosition() + offset >= listView.getAdapter().getCount()) {
            listView.setSelection(listView.getAdapter().getCount() - 1);
            // The hint follows the row's statusText (EPG rows); rows without one leave it as it is.
            View lastRow = listView.getSelectedView();
            if (lastRow != null && lastRow.findViewById(R.id.statusText) != null) {
                if (lastRow.findViewById(R.id.statusText).getVisibility() == View.VISIBLE) {
                    listHint.setText(getText(R.string.press_ok_for_menu));
                } else {
                    listHint.setText(getText(R.string.loading_up_dash));
                }
            }
        }
        else if (listView.getSelectedItemPosition() + offset < 0) {
            listView.setSelection(0);

        } else {

            if (listView.getSelectedItemPosition() - listView.getFirstVisiblePosition() > visibleRows - 2) {
                listView.setSelectionFromTop(listView.getSelectedItemPosition() + offset, listView.getHeight() - (listView.getHeight() / visibleRows));
            }
            else {
                listView.setSelectionFromTop(listView.getSelectedItemPosition() + offset, listView.getHeight() / visibleRows * (1 + listView.getSelectedItemPosition() - listView.getFirstVisiblePosition()));
            }
        }
    }

    private long parseLongOrZero(String s) {
        long result = 0L;
        if (s != null && !s.isEmpty()) {
            try {
                result = Long.parseLong(s);
            } catch (NumberFormatException ignored) {
            }
        }

        return result;
    }

    private void refreshCurrentChannel() {
        if (currentGroupIndex != shownGroupIndex) {
            epgDirty = true;
        }
        if (System.currentTimeMillis() / 60L / 1000L == lastCheckTime) {
            showChannels();
        }
        else {
            if (epgTask != null) epgTask.cancel(true);
            epgTask = new FullscreenActivity.TimeCheckTask().execute();
        }
    }

    private void updateTitleAndSeekBars() {
        videoTitleLabel.setText(chName);
        // Both seek bars share maxProgress, so their ranges always match.
        seekBar.setMax(maxProgress);
        compactSeekBar.setMax(maxProgress);
    }

    /**
     * The static accessors below let code outside this class read and change its private state.
     */
    static LinearLayout getDescriptionPanel(FullscreenActivity activity) {
        return activity.descriptionPanel;
    }

    static int getTypedChannel(FullscreenActivity activity) {
        return activity.typedChannel;
    }

    static void setBaseEpochSec(FullscreenActivity activity, long baseEpochSec) {
        activity.baseEpochSec = baseEpochSec;
    }

    static void setBufferingFlag(FullscreenActivity activity, boolean value) {
        activity.bufferingFlag = value;
    }

    static void showTitleMessage(FullscreenActivity activity, String message) {
        activity.showToast(message);
    }

    private void playCurrentChannel() {
        channelLoadRequested = true;
        isPendingRefresh = true;
        // Saves the index before switching, so it is kept even if playback then fails.
        LocalStorage.putString("currentChannel", Integer.toString(channelIndex));
        applyChannelData();
        // The loading bar is shown only while the controls are hidden, so it does not appear over
        // them.
        if (infoOverlay.getVisibility() == View.GONE && loadingBar.getVisibility() == View.GONE) {
            loadingBar.setVisibility(View.VISIBLE);
        }
        updateChannelInfo();
        startPlayback();
    }

    /**
     * A null selection or an entry of another type is logged and gives false instead of throwing.
     */
    private boolean readSelectedChannel() {
        try {
            Map<String, String> item = (Map<String, String>) channelList.getSelectedItem();
            channelNr = selectedChNr = item.get("chNr");
            chUrl = item.get("chUrl");
            selectedChName = item.get("chName");
            chPos = item.get("pos");
            chPar = item.get("par");
            channelLogo = item.get("logo");
            channelLogoSmall = item.get("logoSmall");
            chArc = item.get("chArc");
            lastGroupName = item.get("gr");
            return true;
        } catch (Throwable t) {
            Logger.logError(t);
            return false;
        }
    }

    /**
     * Clamps the level to 0..100 before it is shown, applied or saved, so repeated steps of 5
     * never leave that range.
     */
    private void changeVolume(Integer levelDelta) {
        volumePercent += levelDelta;
        if (volumePercent < 0) volumePercent = 0;
        if (volumePercent > 100) volumePercent = 100;
        if (volumeBar.getVisibility() == View.GONE)
            volumeBar.setVisibility(View.VISIBLE);
        // At level 0, muteRow replaces volumeLevelRow; any level above 0 swaps them back.
        if (volumePercent == 0) {
            if (muteRow.getVisibility() == View.GONE) {
                muteRow.setVisibility(View.VISIBLE);
                volumeLevelRow.setVisibility(View.GONE);
            }
            // Both tasks are cancelled before one is posted, so only one of them runs, 1500 ms
            // after the last change.
            uiHandler.removeCallbacks(hideVolumeBarTask);
            uiHandler.removeCallbacks(hideMuteBarTask);
            uiHandler.postDelayed(hideMuteBarTask, 1500);
        } else {
            if (muteRow.getVisibility() == View.VISIBLE) {
                muteRow.setVisibility(View.GONE);
                volumeLevelRow.setVisibility(View.VISIBLE);
            }
            uiHandler.removeCallbacks(hideVolumeBarTask);
            uiHandler.removeCallbacks(hideMuteBarTask);
            uiHandler.postDelayed(hideVolumeBarTask, 1500);
        }
        volumeBar.requestFocus();
        // The listener is set again on every call; each call replaces the previous one.
        volumeBar.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View view, int keyCode, KeyEvent event) {
                int action = event.getAction();
                // Back-type keys are consumed on press and hide the volume bar only on release,
                // so one press does not also reach other handlers.
                if (action == KeyEvent.ACTION_DOWN) {
                    switch (keyCode) {
                        case KeyEvent.KEYCODE_BACK:
                        case KeyEvent.KEYCODE_B:
                        case KeyEvent.KEYCODE_DEL:
                        case KeyEvent.KEYCODE_BUTTON_B:
                        case KeyEvent.KEYCODE_ESCAPE:
                            return true;
                        case KeyEvent.KEYCODE_DPAD_DOWN:
                        case KeyEvent.KEYCODE_MEDIA_REWIND:
                            adjustVolume(FullscreenActivity.this, -5);
                            return true;
                        case KeyEvent.KEYCODE_DPAD_UP:
                        case KeyEvent.KEYCODE_MEDIA_FAST_FORWARD:
                            adjustVolume(FullscreenActivity.this, +5);
                            return true;
                    }
                } else {
                    switch (keyCode) {
                        case KeyEvent.KEYCODE_BACK:
                        case KeyEvent.KEYCODE_B:
                        case KeyEvent.KEYCODE_DEL:
                        case KeyEvent.KEYCODE_BUTTON_B:
                        case KeyEvent.KEYCODE_ESCAPE:
                            FullscreenActivity.volumeBarOf(FullscreenActivity.this).setVisibility(View.GONE);
                            return true;
                        case KeyEvent.KEYCODE_DPAD_UP:
                        case KeyEvent.KEYCODE_DPAD_DOWN:
                            return true;
                    }
                }
                return false;
            }
        });
        volumeLevelBar.setProgress(volumePercent);
        if (player != null) {
            // The player takes a 0..1 gain, so level 35 becomes 0.35.
            player.setVolume(volumePercent / 100F);
        }
        if (isWebViewVisible()) {
            setPlayerVolume(volumePercent);
        }
        // Saved as a string, the same way as the current channel index.
        LocalStorage.putString("currentVolume", Integer.toString(volumePercent));
    }

    static ScrollView getDescriptionScroll(FullscreenActivity activity) {
        return activity.descriptionScroll;
    }

    static Runnable hideControlsTaskOf(FullscreenActivity activity) {
        return activity.hideControlsTask;
    }

    static void setBusyFor(FullscreenActivity activity, boolean value) {
        activity.busy = value;
    }

    static void setEpgReadyFor(FullscreenActivity activity, boolean value) {
        activity.epgReady = value;
    }

    private void selectChannel(int channel) {
        // playMode is static and shared by all instances. Cancelling digitEntryRunnable keeps a
        // pending digit-entry switch from firing after this explicit choice.
        playMode = 0;
        uiHandler.removeCallbacks(digitEntryRunnable);
        channelIndex = channel;
        playSelectedChannel();
    }

    private String getChannelNumber(int position) {
        // Positions 0..5000 are looked up in numberTexts; any other value, including negatives, is
        // returned as its decimal text.
        return position >= 0 && position <= 5000 ? numberTexts[position] : String.valueOf(position);
    }

    private void loadCurrentChannelData() {
        // Indices run from 1, so going past channelCount wraps back to the first channel, and
        // going below 1 (entry 0 is the group list) wraps to the last one.
        if (channelIndex > channelCount) channelIndex = 1;
        if (channelIndex < 1) channelIndex = channelCount;
        listPanel.setVisibility(View.GONE);
        channelNr = (String) getChannelEntry(channelIndex).get("chNr");
        channelUrl = (String) getChannelEntry(channelIndex).get("chUrl");
        chName = (String) getChannelEntry(channelIndex).get("chName");
        channelPos = (String) getChannelEntry(channelIndex).get("pos");
        channelArchiveDays = (String) getChannelEntry(channelIndex).get("chArc");
    }

    static void adjustVolume(FullscreenActivity activity, int levelDelta) {
        activity.changeVolume(levelDelta);
    }

    static LinearLayout volumeBarOf(FullscreenActivity activity) {
        return activity.volumeBar;
    }

    /**
     * Sends the level (0..100) to the web player, which mutes at 0.
     */
    private void setPlayerVolume(int level) {
        sendWebActionWithData("setVolume", "\"volume\":" + level);
    }

    private void startPlayback() {
        startPlayer();
    }
    /**
     * Private methods
     */
    private void showChannels() {
        // A list with zero or one entry counts as no list. The activity hands over to
        // NoListActivity and finishes, and nothing below runs.
        if (channels == null || channels.size() <= 1) {
            startActivity(new Intent(this, NoListActivity.class));
            finish();
            return;
        }
        previousRowEpgLabel = null;
        toast.cancel();      // dismiss any visible Toast notification
        // Pending hide and update callbacks are dropped so they cannot run while the channel list
        // is open.
        hideHandler.removeCallbacks(hideRunnable);
        updateHandler.removeCallbacks(progressTickRunnable);
        compactProgressPanel.setVisibility(View.GONE);
        // In play mode 2 only the info bar is hidden. Other modes hide the controls and the body
        // instead.
        if (playMode == 2) {
            videoControls.setVisibility(View.GONE);
        } else {
            infoOverlay.setVisibility(View.GONE);
            descriptionPanel.setVisibility(View.GONE);
        }
        // volumeBar is hidden only when groups exist.
        if (volumePercent > 0) volumeBar.setVisibility(View.GONE);
        hideConfirmExit();
        // previousIndex keeps the channel that was current when the list was opened.
        previousIndex = channelIndex;
        // The adapter is built only once and reused on later calls, so the constructor arguments
        // are captured only on the first call. Later changes arrive through setEpgData and
        // updateChannels.
        // The observer registered at the end is added only together with a new adapter.
        boolean newAdapter = channelAdapter == null;
        if (channelAdapter == null) {
            channelAdapter = new ChannelAdapter(this, channels, groupList, iconsSmall, iconsSmallHi, multiEpg, currentGroupIndex, archiveRules, favorites, reminders);
        }
        // The adapter is attached only when the list has none yet.
        if (channelList.getAdapter() == null) {
            channelList.setAdapter(channelAdapter);
        }

        // epgDirty is cleared only after updateChannels has run. While searchActive (search)
        // is set it stays true, so a later call repeats the update. epgReady is not cleared here.
        if (epgReady || epgDirty) {
            if (epgReady) {
                channelAdapter.setEpgData(multiEpg);
            }
            if (epgDirty && !searchActive) {
                channelAdapter.updateChannels(channels, groupList, currentGroupIndex, favorites);
                epgDirty = false;
            }
            channelAdapter.notifyDataSetChanged();
        }
        // currentGroupIndex 0 means all channels. Group N is read at index N - 1. At 0,
        // inFavourites keeps its previous value.
        if (currentGroupIndex != 0) {
            String isNew = getChannelValue(currentGroupIndex - 1, "new");
            inFavourites = toBoolean(isNew);
        }
        if (!searchActive) {
            if (currentGroupIndex == 0) {
                logoView.setBackgroundResource(R.drawable.ic_logo_usa);
                titleView.setText("All channels");
            } else {
                titleView.setText(getChannelValue(currentGroupIndex - 1, "name"));
                if (inFavourites) {
                    logoView.setBackgroundResource(R.drawable.ic_nl);
                    favouriteLabel.setText("Edit");
                } else {
                    logoView.setBackgroundResource(R.drawable.ic_logo_usa);
                    favouriteLabel.setText("Favourite");
                }
            }
        }
        muteRow.setVisibility(View.GONE);
        channelListHeader.setVisibility(View.VISIBLE);
        epgList.setVisibility(View.GONE);
        channelList.setVisibility(View.VISIBLE);
        listPanel.setVisibility(View.VISIBLE);
        listPanel.announceForAccessibility("Channels");
        archiveRow.setVisibility(View.VISIBLE);
        categoryPanel.setVisibility(View.VISIBLE);
        int targetIndex;
        if (!searchActive) {
            if (currentGroupIndex == 0) {
                // "All channels" root view
                targetIndex = channelIndex - 1;
            } else {
                // Filtered group view — adjust by the group's position offset
                if (groupList != null) {
                    int groupPos = parseIntOrZero(getChannelValue(currentGroupIndex - 1, "pos"));
                    // Example: channelIndex 15 in a group whose "pos" is "10" gives row (15 - 1) -
                    // 10 = 4, the fifth row of the group.
                    targetIndex = (channelIndex - 1) - groupPos;
                } else {
                    targetIndex = 0;
                }
            }
            // When every row fits within screenRows, the padding and scrollbar are removed.
            // Otherwise a 12 px right padding and an 8 px scrollbar are set; both values are raw
            // pixels.
            if (channelList.getCount() <= screenRows) {
                channelList.setPadding(0, 0, 0, 0);
                channelList.setScrollBarSize(0);
            } else {
                int rightPadding = 12;
                channelList.setPadding(0, 0, rightPadding, 0);
                channelList.setScrollBarSize(8);
            }
            // With accessibility enabled, the row is selected without a pixel offset.
            if (accessibilityManager.isEnabled()) {
                channelList.setSelection(targetIndex);
            } else {
                // The offset is computed with integer division. Example: height 900 and screenRows
                // 9 give 100 * 4 = 400 px from the top; screenRows 1 gives an offset of 0.
                channelList.setSelectionFromTop(targetIndex, channelList.getHeight() / Math.max(screenRows, 1) * (screenRows / 2));
            }
        }
        channelList.requestFocus();
        // Each call replaces the list's key, click, long-click, selection, focus and scroll
        // listeners, because these setters keep a single listener.
        channelList.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                int selectedPosition = getChannelListView(FullscreenActivity.this).getSelectedItemPosition();
                // These keys are left to the list, except moving up from the first row into the search box
                navigation:
                {
                    // Keys outside this set and the three extra cases skip to the action handling
                    // below. Keys inside it either move the list or return false, except the
                    // DPAD_UP case that moves focus to the search box and then falls through.
                    if (keyCode != KeyEvent.KEYCODE_DPAD_UP && keyCode != KeyEvent.KEYCODE_DPAD_DOWN && keyCode != KeyEvent.KEYCODE_X && keyCode != KeyEvent.KEYCODE_ENTER && keyCode != KeyEvent.KEYCODE_ESCAPE && keyCode != KeyEvent.KEYCODE_NUMPAD_ENTER && keyCode != KeyEvent.KEYCODE_VOLUME_MUTE) {
                        switch (keyCode) {
                            case KeyEvent.KEYCODE_DPAD_CENTER:
                            case KeyEvent.KEYCODE_VOLUME_UP:
                            case KeyEvent.KEYCODE_VOLUME_DOWN:
                                break;
                            default:
                                break navigation;
                        }
                    }
                    if (keyCode != KeyEvent.KEYCODE_DPAD_UP || !searchActiveOf(FullscreenActivity.this) || selectedPosition != 0 || event.getAction() != KeyEvent.ACTION_DOWN) {
                        if (keyCode == KeyEvent.KEYCODE_DPAD_UP && isListAtFirstItemOf(FullscreenActivity.this, getChannelListView(FullscreenActivity.this)) && event.getAction() == KeyEvent.ACTION_DOWN) {
                            scrollToEndFor(FullscreenActivity.this, getChannelListView(FullscreenActivity.this));
                            return true;
                        }
                        if (keyCode == KeyEvent.KEYCODE_DPAD_DOWN && isLastItemSelectedOf(FullscreenActivity.this, getChannelListView(FullscreenActivity.this)) && event.getAction() == KeyEvent.ACTION_DOWN) {
                            scrollToTopFor(FullscreenActivity.this, getChannelListView(FullscreenActivity.this));
                            return true;
                        }
                        // Returning false lets the ListView handle the key itself, so ENTER,
                        // DPAD_CENTER and the other keys in this set get no action from the
                        // switches below.
                        return false;
                    }
                    getSearchBox(FullscreenActivity.this).requestFocus();
                }
                // Actions run on key release. The key-down switch further on only handles moving,
                // paging and long-press tracking.
                if (event.getAction() != KeyEvent.ACTION_DOWN) {
                    switch (keyCode) {
                        case KeyEvent.KEYCODE_BACK:
                        case KeyEvent.KEYCODE_B:
                        case KeyEvent.KEYCODE_H:
                        case KeyEvent.KEYCODE_DEL:
                        case KeyEvent.KEYCODE_BUTTON_B:
                            if (editModeOf(FullscreenActivity.this)) {
                                setEditModeFor(FullscreenActivity.this, false);
                                toggleEditModeFor(FullscreenActivity.this);
                            } else if (searchActiveOf(FullscreenActivity.this)) {
                                if (getSearchBox(FullscreenActivity.this).isFocused()) {
                                    handleSearchDismiss(FullscreenActivity.this);
                                } else {
                                    getSearchBox(FullscreenActivity.this).requestFocus();
                                }
                            } else {
                                setChannelIndex(FullscreenActivity.this, previousIndexOf(FullscreenActivity.this));
                                updateCurrentGroupFor(FullscreenActivity.this);
                                prepareForPlayback(FullscreenActivity.this);
                            }
                            return true;
                        case KeyEvent.KEYCODE_E:
                        case KeyEvent.KEYCODE_G:
                        case KeyEvent.KEYCODE_BUTTON_R1:
                        case KeyEvent.KEYCODE_GUIDE:
                        case KeyEvent.KEYCODE_PROG_GREEN:
                            break;
                        case KeyEvent.KEYCODE_I:
                        case KeyEvent.KEYCODE_BUTTON_L1:
                        case KeyEvent.KEYCODE_INFO:
                            handleOptionsKey(FullscreenActivity.this);
                            return true;
                        case KeyEvent.KEYCODE_L:
                        case KeyEvent.KEYCODE_BUTTON_X:
                        case KeyEvent.KEYCODE_PROG_BLUE:
                            showGroupListFor(FullscreenActivity.this);
                            return true;
                        case KeyEvent.KEYCODE_M:
                        case KeyEvent.KEYCODE_MENU:
                            // While the menu button is disabled, these keys are consumed with no
                            // effect. Otherwise they break to the shared handling after the
                            // switch.
                            if (!App.menuButtonEnabled) {
                                return true;
                            }
                            break;
                        case KeyEvent.KEYCODE_U:
                        case KeyEvent.KEYCODE_SPACE:
                        case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE:
                        case 999999999:
                            if (isEpgReady(FullscreenActivity.this)) {
                                showGroupListFor(FullscreenActivity.this);
                            } else if (readSelectedChannelFor(FullscreenActivity.this)) {
                                // The locked path applies when chPar (the channel's PIN) is non-empty and no
                                // "parentCode" is stored. At PIN attempt 3 or above this key does
                                // nothing.
                                if (chParOf(FullscreenActivity.this) != null && !chParOf(FullscreenActivity.this).isEmpty() && !LocalStorage.hasKey("parentCode")) {
                                    if (getPinAttempts(FullscreenActivity.this) < 3) {
                                        // Integer.parseInt throws NumberFormatException unless the
                                        // channel number is a plain integer string.
                                        accessAskParentCode(FullscreenActivity.this, chParOf(FullscreenActivity.this), Integer.parseInt(getChPos(FullscreenActivity.this)));
                                    }
                                } else {
                                    setExternalPlayback(FullscreenActivity.this, true);
                                    getMessageText(FullscreenActivity.this).setText("External player");
                                    launchExternalPlayer(FullscreenActivity.this, getChPos(FullscreenActivity.this));
                                }
                            }
                            return true;
                        case KeyEvent.KEYCODE_BUTTON_A:
                        case KeyEvent.KEYCODE_BUTTON_THUMBL:
                        case KeyEvent.KEYCODE_BUTTON_THUMBR:
                            if (isEpgReady(FullscreenActivity.this)) {
                                if (readSelectedChannelOf(FullscreenActivity.this)) {
                                    if (getChParFor(FullscreenActivity.this) != null && !getChParFor(FullscreenActivity.this).isEmpty() && !LocalStorage.hasKey("parentCode")) {
                                        if (getPinAttempts(FullscreenActivity.this) < 3) {
                                            accessAskParentCode(FullscreenActivity.this, getChParFor(FullscreenActivity.this), Integer.parseInt(getChPos(FullscreenActivity.this)));
                                        }
                                    } else if (getSelectedChNr(FullscreenActivity.this).equals("avi")) {
                                        launchExternalPlayer(FullscreenActivity.this, getChPos(FullscreenActivity.this));
                                    } else {
                                        prepareForPlayback(FullscreenActivity.this);
                                        playChannel(FullscreenActivity.this, Integer.parseInt(getChPos(FullscreenActivity.this)));
                                    }
                                }
                            } else {
                                setPendingRefresh(FullscreenActivity.this, true);
                                // With no row selected the menu opens without markers, as on long click.
                                if (getChannelListView(FullscreenActivity.this).getSelectedView() == null || getChannelListView(FullscreenActivity.this).getSelectedView().findViewById(R.id.AI).getVisibility() != View.VISIBLE && getChannelListView(FullscreenActivity.this).getSelectedView().findViewById(R.id.activity_name).getVisibility() != View.VISIBLE) {
                                    showChannelMenuFor(FullscreenActivity.this, false);
                                } else {
                                    showChannelMenuFor(FullscreenActivity.this, true);
                                }
                            }
                            return true;
                        default:
                            // Any other released key is consumed.
                            return true;
                    }
                    // Keys that break out of the release switch end here. With a loaded list they
                    // open details when callReadSelectedChannel allows it; otherwise they open the options.
                    if (isEpgReady(FullscreenActivity.this)) {
                        if (callReadSelectedChannel(FullscreenActivity.this)) {
                            showDetails(FullscreenActivity.this);
                        }
                    } else {
                        handleOptionsKey(FullscreenActivity.this);
                    }
                    return true;
                }
                switch (keyCode) {
                    case KeyEvent.KEYCODE_DPAD_LEFT:
                        if (selectedPosition == 0) {
                            getHandler(FullscreenActivity.this).removeCallbacks(getFirstRowHintRunnable(FullscreenActivity.this));
                            getHandler(FullscreenActivity.this).postDelayed(getFirstRowHintRunnable(FullscreenActivity.this), getFirstRowHintDelayMs(FullscreenActivity.this));
                        }
                        // Paging applies only when the lrButtonsInMenu field is "1" and no search is
                        // active. Page 1 is first reset to 0, so startLoadingListOf receives -1; page 3
                        // passes 2.
                        if (getLrButtonsInMenu(FullscreenActivity.this).equals("1") && !searchActiveOf(FullscreenActivity.this)) {
                            if (getCurrentGroupIndex(FullscreenActivity.this) == 1) {
                                setCurrentGroupIndex(FullscreenActivity.this, 0);
                            }
                            startLoadingListOf(FullscreenActivity.this, getChannelListView(FullscreenActivity.this), getListAdapter(FullscreenActivity.this), getCurrentGroupIndex(FullscreenActivity.this) - 1, false);
                        } else if (isFirstRowHintShown(FullscreenActivity.this)) {
                            if (!searchActiveOf(FullscreenActivity.this)) {
                                getHandler(FullscreenActivity.this).removeCallbacks(getFirstRowHintRunnable(FullscreenActivity.this));
                                showSearchModeFor(FullscreenActivity.this);
                            }
                        } else {
                            // Otherwise the selection moves back by the selection step, given as a
                            // negative amount.
                            applyListSelection(FullscreenActivity.this, getChannelListView(FullscreenActivity.this), getPageRows(FullscreenActivity.this) * -1);
                        }
                        return true;
                    case KeyEvent.KEYCODE_DPAD_RIGHT:
                        if (getLrButtonsInMenu(FullscreenActivity.this).equals("1") && !searchActiveOf(FullscreenActivity.this)) {
                            startLoadingListOf(FullscreenActivity.this, getChannelListView(FullscreenActivity.this), getListAdapter(FullscreenActivity.this), getCurrentGroupIndex(FullscreenActivity.this) + 1, false);
                        } else {
                            applyListSelection(FullscreenActivity.this, getChannelListView(FullscreenActivity.this), getPageRows(FullscreenActivity.this));
                        }
                        return true;
                    case KeyEvent.KEYCODE_E:
                    case KeyEvent.KEYCODE_G:
                    case KeyEvent.KEYCODE_U:
                    case KeyEvent.KEYCODE_SPACE:
                    case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE:
                    case KeyEvent.KEYCODE_BUTTON_A:
                    case KeyEvent.KEYCODE_BUTTON_X:
                    case KeyEvent.KEYCODE_BUTTON_THUMBL:
                    case KeyEvent.KEYCODE_BUTTON_THUMBR:
                    case KeyEvent.KEYCODE_GUIDE:
                    case KeyEvent.KEYCODE_PROG_GREEN:
                        break;
                    case KeyEvent.KEYCODE_F:
                    case KeyEvent.KEYCODE_MEDIA_NEXT:
                        // These keys jump to the last row; the keys handled further down jump to
                        // the first.
                        getChannelListView(FullscreenActivity.this).setSelection(getChannelListView(FullscreenActivity.this).getAdapter().getCount() - 1);
                        return true;
                    case KeyEvent.KEYCODE_M:
                    case KeyEvent.KEYCODE_MENU:
                        if (!App.menuButtonEnabled) {
                            return true;
                        }
                        break;
                    case KeyEvent.KEYCODE_P:
                    case KeyEvent.KEYCODE_BUTTON_START:
                    case KeyEvent.KEYCODE_MEDIA_PLAY:
                        if (readSelectedChannelFor(FullscreenActivity.this)) {
                            if (chParOf(FullscreenActivity.this) != null && !chParOf(FullscreenActivity.this).isEmpty() && !LocalStorage.hasKey("parentCode")) {
                                if (getPinAttempts(FullscreenActivity.this) < 3) {
                                    accessAskParentCode(FullscreenActivity.this, chParOf(FullscreenActivity.this), Integer.parseInt(getChPos(FullscreenActivity.this)));
                                }
                            } else {
                                setExternalPlayback(FullscreenActivity.this, true);
                                getMessageText(FullscreenActivity.this).setText("External player");
                                launchExternalPlayer(FullscreenActivity.this, getChPos(FullscreenActivity.this));
                            }
                        }
                        return true;
                    case KeyEvent.KEYCODE_R:
                    case KeyEvent.KEYCODE_SEARCH:
                    case KeyEvent.KEYCODE_PROG_RED:
                        if (isInFavourites(FullscreenActivity.this) && !searchActiveOf(FullscreenActivity.this)) {
                            if (editModeOf(FullscreenActivity.this)) {
                                removeFromFavouritesFor(FullscreenActivity.this, true);
                            } else {
                                setEditModeFor(FullscreenActivity.this, true);
                                toggleEditModeFor(FullscreenActivity.this);
                            }
                        } else {
                            if (addSelectedToFavouritesFor(FullscreenActivity.this)) {
                                setItemFavourite(FullscreenActivity.this, getChannelListView(FullscreenActivity.this), true);
                            } else {
                                setItemFavourite(FullscreenActivity.this, getChannelListView(FullscreenActivity.this), false);
                            }
                            moveSelectionFor(FullscreenActivity.this, getChannelListView(FullscreenActivity.this), 1);
                        }
                        return true;
                    case KeyEvent.KEYCODE_S:
                        showSearchModeFor(FullscreenActivity.this);
                        return true;
                    case KeyEvent.KEYCODE_W:
                    case KeyEvent.KEYCODE_MEDIA_PREVIOUS:
                        getChannelListView(FullscreenActivity.this).setSelection(0);
                        return true;
                    case KeyEvent.KEYCODE_Y:
                    case KeyEvent.KEYCODE_BUTTON_Y:
                    case KeyEvent.KEYCODE_PROG_YELLOW:
                        if (!searchActiveOf(FullscreenActivity.this)) {
                            // The sort type only goes up here. It is not wrapped in this method.
                            setSortType(FullscreenActivity.this, getSortType(FullscreenActivity.this) + 1);
                            applySortOrder(FullscreenActivity.this);
                        }
                        return true;
                    case KeyEvent.KEYCODE_MINUS:
                    case KeyEvent.KEYCODE_MEDIA_REWIND:
                    case KeyEvent.KEYCODE_PAGE_UP:
                    case KeyEvent.KEYCODE_BUTTON_L2:
                    case KeyEvent.KEYCODE_CHANNEL_UP:
                        // "pageButton" is written only while App.pageButtonUsed is false. After the
                        // first press the flag stays set and the write is skipped.
                        if (!App.pageButtonUsed) {
                            App.pageButtonUsed = true;
                            LocalStorage.putString("pageButton", "1");
                        }

                        // On the first row, pressing this key restarts the pending runnable's
                        // delay instead of leaving the old schedule in place.
                        if (selectedPosition == 0) {
                            getHandler(FullscreenActivity.this).removeCallbacks(getFirstRowHintRunnable(FullscreenActivity.this));
                            getHandler(FullscreenActivity.this).postDelayed(getFirstRowHintRunnable(FullscreenActivity.this), getFirstRowHintDelayMs(FullscreenActivity.this));
                        }

                        // This is the mirror of DPAD left/right: these keys page when the lrButtonsInMenu
                        // field is not "1", and step the selection when it is.
                        if (!getLrButtonsInMenu(FullscreenActivity.this).equals("1") && !searchActiveOf(FullscreenActivity.this)) {
                            if (getCurrentGroupIndex(FullscreenActivity.this) == 1) {
                                setCurrentGroupIndex(FullscreenActivity.this, 0);
                            }
                            startLoadingListOf(FullscreenActivity.this, getChannelListView(FullscreenActivity.this), getListAdapter(FullscreenActivity.this), getCurrentGroupIndex(FullscreenActivity.this) - 1, false);
                        } else {
                            applyListSelection(FullscreenActivity.this, getChannelListView(FullscreenActivity.this), getPageRows(FullscreenActivity.this) * -1);
                            if (isFirstRowHintShown(FullscreenActivity.this)) {
                                Logger.logInfo("Search!");
                                if (!searchActiveOf(FullscreenActivity.this)) {
                                    getHandler(FullscreenActivity.this).removeCallbacks(getFirstRowHintRunnable(FullscreenActivity.this));
                                    showSearchModeFor(FullscreenActivity.this);
                                }
                            }
                        }
                        return true;
                    case KeyEvent.KEYCODE_EQUALS:
                    case KeyEvent.KEYCODE_MEDIA_FAST_FORWARD:
                    case KeyEvent.KEYCODE_PAGE_DOWN:
                    case KeyEvent.KEYCODE_BUTTON_R2:
                    case KeyEvent.KEYCODE_CHANNEL_DOWN:
                        if (!getLrButtonsInMenu(FullscreenActivity.this).equals("1") && !searchActiveOf(FullscreenActivity.this)) {
                            startLoadingListOf(FullscreenActivity.this, getChannelListView(FullscreenActivity.this), getListAdapter(FullscreenActivity.this), getCurrentGroupIndex(FullscreenActivity.this) + 1, false);
                        } else {
                            applyListSelection(FullscreenActivity.this, getChannelListView(FullscreenActivity.this), getPageRows(FullscreenActivity.this));
                        }
                        return true;
                    default:
                        // Any other pressed key is consumed without starting long-press tracking.
                        return true;
                }
                // Only keys that break out of the key-down switch reach this point. Tracking them
                // allows a long press to be reported for them later, and the repeat flag is set
                // only on the first press (repeat count 0).
                event.startTracking();
                setFirstKeyPress(FullscreenActivity.this, event.getRepeatCount() == 0);
                return true;
            }
        });
        channelList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView parent, View view, int position, long id) {
                Map item = (Map) parent.getAdapter().getItem(position);
                // Header rows do nothing on click.
                if ("true".equals(getListAdapter(FullscreenActivity.this).getItem(position).get("isHeader"))) return;
                String chNr = (String) item.get("chNr");
                String pos = (String) item.get("pos");
                String par = (String) item.get("par");
                // The pending value is set before the lock check, so a click that ends at the lock
                // also sets it.
                setPendingChNr(FullscreenActivity.this, chNr);
                // A non-empty "par" locks the row unless "parentCode" is stored. Below PIN attempt
                // 3 the lock flow opens; at 3 or above only a message is shown.
                if (par != null && !par.isEmpty() && !LocalStorage.hasKey("parentCode")) {
                    if (getPinAttempts(FullscreenActivity.this) < 3) {
                        accessAskParentCode(FullscreenActivity.this, par, invokeFindChannelIndex(FullscreenActivity.this, pos));
                    } else {
                        showTitleMessage(FullscreenActivity.this, "Channel locked!");
                    }
                } else if (editModeOf(FullscreenActivity.this)) {
                    // The adapter is refreshed here only when the sort order was left unchanged
                    boolean notifyNeeded = true;
                    // Any non-zero sort type is forced to 3 and re-applied. In that case the
                    // explicit notify below is skipped.
                    if (getSortType(FullscreenActivity.this) != 0) {
                        setSortType(FullscreenActivity.this, 3);
                        applySortOrder(FullscreenActivity.this);
                        notifyNeeded = false;
                    }
                    // Each click while search is shown toggles the group-seeking mode, and the
                    // adapter highlight follows that mode.
                    if (!isMovingFavourite(FullscreenActivity.this)) {
                        setMovingFavourite(FullscreenActivity.this, true);
                        setEditStartPosition(FullscreenActivity.this, getChannelListView(FullscreenActivity.this).getSelectedItemPosition());
                    } else {
                        setMovingFavourite(FullscreenActivity.this, false);
                    }
                    if (getListAdapter(FullscreenActivity.this) != null) {
                        getListAdapter(FullscreenActivity.this).setHighlightEnabled(isMovingFavourite(FullscreenActivity.this));
                        if (notifyNeeded) {
                            getListAdapter(FullscreenActivity.this).notifyDataSetChanged();
                        }
                    }
                } else {
                    // Only an "avi" row that can be played externally goes to the external player.
                    // Every other row is prepared and played internally.
                    if (chNr != null && chNr.equals("avi") && canPlayExternally(FullscreenActivity.this)) {
                        launchExternalPlayer(FullscreenActivity.this, pos);
                    } else {
                        prepareForPlayback(FullscreenActivity.this);
                        playChannel(FullscreenActivity.this, invokeFindChannelIndex(FullscreenActivity.this, pos));
                    }
                }
            }
        });
        channelList.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView parent, View itemView, int position, long id) {
                setPendingRefresh(FullscreenActivity.this, true);
                // getSelectedView returns null when nothing is selected, which leads to the
                // NullPointerException caught below. In that case the update falls back to false.
                try {
                    if (getChannelListView(FullscreenActivity.this).getSelectedView().findViewById(R.id.AI).getVisibility() != View.VISIBLE && getChannelListView(FullscreenActivity.this).getSelectedView().findViewById(R.id.activity_name).getVisibility() != View.VISIBLE) {
                        showChannelMenuFor(FullscreenActivity.this, false);
                    } else {
                        showChannelMenuFor(FullscreenActivity.this, true);
                    }
                } catch (NullPointerException e) {
                    Logger.logError(e);
                    showChannelMenuFor(FullscreenActivity.this, false);
                }
                return true;
            }
        });
        channelList.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView parent, View view, int pos, long id) {
                getHandler(FullscreenActivity.this).removeCallbacks(getFirstRowHintRunnable(FullscreenActivity.this));
                // On the first row the pending runnable is rescheduled. On any other row the hint
                // and the dim view are hidden.
                if (pos == 0) {
                    getHandler(FullscreenActivity.this).postDelayed(getFirstRowHintRunnable(FullscreenActivity.this), getFirstRowHintDelayMs(FullscreenActivity.this));
                } else {
                    setFirstRowHintShown(FullscreenActivity.this, false);
                    if (getDimView(FullscreenActivity.this).getVisibility() != View.GONE) {
                        getDimView(FullscreenActivity.this).setVisibility(View.GONE);
                    }
                }
                setEditCurrentPosition(FullscreenActivity.this, pos);
                getListAdapter(FullscreenActivity.this).setHighlightPosition(pos);

                if (getPreviousRowEpgLabel(FullscreenActivity.this) != null) {
                    getPreviousRowEpgLabel(FullscreenActivity.this).setEllipsize(TextUtils.TruncateAt.END);
                }
                if (view != null) {
                    setRowEpgLabel(FullscreenActivity.this, (TextView) view.findViewById(R.id.lines));
                    getHandler(FullscreenActivity.this).removeCallbacks(getRowMarqueeRunnable(FullscreenActivity.this));
                    // The tick runnable is posted after 600 ms only when the info view's second
                    // line (line index 1) is ellipsized. It is removed first so that selections
                    // made in quick succession leave at most one pending.
                    if (getRowEpgLabel(FullscreenActivity.this) != null && getRowEpgLabel(FullscreenActivity.this).getLayout() != null && getRowEpgLabel(FullscreenActivity.this).getLayout().getEllipsisCount(1) > 0) {
                        getHandler(FullscreenActivity.this).postDelayed(getRowMarqueeRunnable(FullscreenActivity.this), 600L);
                    }
                    if (isMovingFavourite(FullscreenActivity.this)) {
                        moveFavouriteFor(FullscreenActivity.this, getEditStartPosition(FullscreenActivity.this), getEditCurrentPosition(FullscreenActivity.this));
                    }
                    setPreviousRowEpgLabel(FullscreenActivity.this, getRowEpgLabel(FullscreenActivity.this));
                    setEditStartPosition(FullscreenActivity.this, getEditCurrentPosition(FullscreenActivity.this));
                }
            }

            @Override
            public void onNothingSelected(AdapterView parent) {

            }
        });
        channelList.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                // The selector is drawn only while the list has focus and is transparent
                // otherwise, so an unfocused list shows no highlighted row. Edit mode keeps its own
                // selector.
                if (hasFocus) {
                    getChannelListView(FullscreenActivity.this).setSelector(isEditMode(FullscreenActivity.this) ? R.drawable.selection_background_edit : R.drawable.selection_background);
                    getHandler(FullscreenActivity.this).removeCallbacks(getFirstRowHintRunnable(FullscreenActivity.this));
                    if (isListAtFirstItemOf(FullscreenActivity.this, getChannelListView(FullscreenActivity.this))) {
                        getHandler(FullscreenActivity.this).postDelayed(getFirstRowHintRunnable(FullscreenActivity.this), getFirstRowHintDelayMs(FullscreenActivity.this));
                    }
                } else {
                    getChannelListView(FullscreenActivity.this).setSelector(android.R.color.transparent);

                    getHandler(FullscreenActivity.this).removeCallbacks(getFirstRowHintRunnable(FullscreenActivity.this));
                    setFirstRowHintShown(FullscreenActivity.this, false);
                    if (getDimView(FullscreenActivity.this).getVisibility() != View.GONE) {
                        getDimView(FullscreenActivity.this).setVisibility(View.GONE);
                    }
                    if (getRowEpgLabel(FullscreenActivity.this) != null) {
                        getRowEpgLabel(FullscreenActivity.this).setEllipsize(TextUtils.TruncateAt.END);
                    }
                }
            }
        });
        channelList.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
            }
            @Override
            public void onScroll(AbsListView absListView, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

            }
        });
        // Every notifyDataSetChanged on the adapter reschedules the pending runnable, but only
        // while isListAtFirstItemOf holds. One observer per adapter.
        if (newAdapter) channelAdapter.registerDataSetObserver(new DataSetObserver() {
            @Override
            public void onChanged() {
                super.onChanged();
                getHandler(FullscreenActivity.this).removeCallbacks(getFirstRowHintRunnable(FullscreenActivity.this));
                if (isListAtFirstItemOf(FullscreenActivity.this, getChannelListView(FullscreenActivity.this))) {
                    getHandler(FullscreenActivity.this).postDelayed(getFirstRowHintRunnable(FullscreenActivity.this), getFirstRowHintDelayMs(FullscreenActivity.this));
                }
            }
        });
    }


    // --- Channel list: state and accessors used by the listeners of showChannels ---
    /** The first-row hint (LEFT on the first row opens the search) is showing. */
    private boolean firstRowHintShown;
    /** Edit mode: a clicked favourite follows the selection ("move" mode). */
    private boolean movingFavourite;
    /** Row the selection is on while moving a favourite; editStartPosition is the row it left. */
    private int editCurrentPosition;

    static boolean searchActiveOf(FullscreenActivity activity) {
        return activity.searchActive;
    }

    static boolean isListAtFirstItemOf(FullscreenActivity activity, ListView listView) {
        return activity.isListAtFirstItem(listView);
    }

    static void scrollToEndFor(FullscreenActivity activity, ListView listView) {
        activity.scrollToEnd(listView);
    }

    static boolean isLastItemSelectedOf(FullscreenActivity activity, ListView listView) {
        return activity.isLastItemSelected(listView);
    }

    static void scrollToTopFor(FullscreenActivity activity, ListView listView) {
        activity.scrollToTop(listView);
    }

    static boolean editModeOf(FullscreenActivity activity) {
        return activity.editMode;
    }

    static void setEditModeFor(FullscreenActivity activity, boolean editMode) {
        activity.editMode = editMode;
    }

    static void toggleEditModeFor(FullscreenActivity activity) {
        activity.toggleEditMode();
    }

    static int previousIndexOf(FullscreenActivity activity) {
        return activity.previousIndex;
    }

    static void setChannelIndex(FullscreenActivity activity, int index) {
        activity.channelIndex = index;
    }

    static void updateCurrentGroupFor(FullscreenActivity activity) {
        activity.updateCurrentGroup();
    }

    static void prepareForPlayback(FullscreenActivity activity) {
        // The channel list and the group list close before the chosen channel plays.
        activity.hideDisplayModeList();
        activity.listPanel.setVisibility(View.GONE);
    }

    static void handleOptionsKey(FullscreenActivity activity) {
        activity.loadChannelInfo();
    }

    static boolean readSelectedChannelFor(FullscreenActivity activity) {
        return activity.readSelectedChannel();
    }

    static boolean readSelectedChannelOf(FullscreenActivity activity) {
        return activity.readSelectedChannel();
    }

    static boolean callReadSelectedChannel(FullscreenActivity activity) {
        return activity.readSelectedChannel();
    }

    static String chParOf(FullscreenActivity activity) {
        return activity.chPar;
    }

    static String getChParFor(FullscreenActivity activity) {
        return activity.chPar;
    }

    static String getSelectedChNr(FullscreenActivity activity) {
        return activity.selectedChNr;
    }

    static String getChPos(FullscreenActivity activity) {
        return activity.chPos;
    }

    static void launchExternalPlayer(FullscreenActivity activity, String pos) {
        activity.launchChannel(pos);
    }

    static void playChannel(FullscreenActivity activity, int index) {
        activity.selectChannel(index);
    }

    static boolean canPlayExternally(FullscreenActivity activity) {
        // "avi" rows go to the external player while the key "aviExternal" is stored.
        return LocalStorage.hasKey("aviExternal");
    }

    /**
     * EPG of the row selected in the list (read by readSelectedChannel): its id, name, URL,
     * position, logos and archive days; closing the EPG returns to the list.
     */
    static void showDetails(FullscreenActivity activity) {
        activity.epgFromList = true;
        activity.channelId = activity.selectedChNr;
        activity.epgChName = activity.selectedChName;
        activity.epgChUrl = activity.chUrl;
        activity.epgChPos = activity.chPos;
        activity.epgChLogo = activity.channelLogo;
        activity.epgChLogoSmall = activity.channelLogoSmall;
        activity.epgChArc = activity.chArc;
        activity.loadChannelData();
    }

    static int getFirstRowHintDelayMs(FullscreenActivity activity) {
        return activity.firstRowHintDelayMs;
    }

    static void setFirstRowHintShown(FullscreenActivity activity, boolean visible) {
        activity.firstRowHintShown = visible;
    }

    static boolean isFirstRowHintShown(FullscreenActivity activity) {
        return activity.firstRowHintShown;
    }

    static View getDimView(FullscreenActivity activity) {
        return activity.dimView;
    }

    static String getLrButtonsInMenu(FullscreenActivity activity) {
        return activity.lrButtonsInMenu;
    }

    static int getCurrentGroupIndex(FullscreenActivity activity) {
        return activity.currentGroupIndex;
    }

    static void setCurrentGroupIndex(FullscreenActivity activity, int groupIndex) {
        activity.currentGroupIndex = groupIndex;
    }

    static void startLoadingListOf(FullscreenActivity activity, ListView listView, ChannelAdapter adapter, int groupIndex, boolean movePlaybackWithView) {
        activity.startLoadingList(listView, adapter, groupIndex, movePlaybackWithView);
    }

    static void showSearchModeFor(FullscreenActivity activity) {
        activity.showSearchMode();
    }

    static void removeFromFavouritesFor(FullscreenActivity activity, boolean byPosition) {
        activity.removeFromFavourites(byPosition);
    }

    static boolean addSelectedToFavouritesFor(FullscreenActivity activity) {
        return activity.addSelectedToFavourites();
    }

    static void setItemFavourite(FullscreenActivity activity, ListView listView, boolean favourite) {
        // The heart of the selected row changes at once, before the adapter redraws the row.
        View row = listView.getSelectedView();
        if (row != null) row.findViewById(R.id.AI).setVisibility(favourite ? View.VISIBLE : View.GONE);
    }

    static void moveSelectionFor(FullscreenActivity activity, ListView listView, int offset) {
        activity.moveSelection(listView, offset);
    }

    static int getSortType(FullscreenActivity activity) {
        return activity.parseIntOrZero(LocalStorage.getString("sortSet"));
    }

    static void setSortType(FullscreenActivity activity, int sortType) {
        LocalStorage.putString("sortSet", Integer.toString(sortType));
    }

    static void applySortOrder(FullscreenActivity activity) {
        activity.applySortOrder();
    }

    /**
     * Sort types: 0 list order, 1 by name, 2 by number. A type past 2 (Y stepping on, or the 3 a
     * click in edit mode sets) goes back to 0, so favourites are moved in list order. "sortSet" is
     * cleared when a new playlist arrives.
     */
    private void applySortOrder() {
        int sortType = getSortType(this);
        if (sortType > 2) {
            sortType = 0;
            setSortType(this, sortType);
        }
        List rows = channelAdapter.updateChannels(channels, groupList, currentGroupIndex, favorites);
        if (sortType != 0) {
            final Comparator comparator = sortType == 1 ? nameComparator : numberComparator;
            Collections.sort(rows, (x, y) -> comparator.compare(channels.get((Integer) x), channels.get((Integer) y)));
        }
        channelAdapter.notifyDataSetChanged();
        updateSortLabel();
    }

    static boolean isMovingFavourite(FullscreenActivity activity) {
        return activity.movingFavourite;
    }

    static void setMovingFavourite(FullscreenActivity activity, boolean moving) {
        activity.movingFavourite = moving;
    }

    static void setEditStartPosition(FullscreenActivity activity, int position) {
        activity.editStartPosition = position;
    }

    static void setEditCurrentPosition(FullscreenActivity activity, int position) {
        activity.editCurrentPosition = position;
    }

    static int getEditStartPosition(FullscreenActivity activity) {
        return activity.editStartPosition;
    }

    static int getEditCurrentPosition(FullscreenActivity activity) {
        return activity.editCurrentPosition;
    }

    static void moveFavouriteFor(FullscreenActivity activity, int fromPosition, int toPosition) {
        activity.moveFavourite(fromPosition, toPosition);
    }

    static TextView getPreviousRowEpgLabel(FullscreenActivity activity) {
        return activity.previousRowEpgLabel;
    }

    static void setRowEpgLabel(FullscreenActivity activity, TextView label) {
        activity.rowEpgLabel = label;
    }

    static TextView getRowEpgLabel(FullscreenActivity activity) {
        return activity.rowEpgLabel;
    }

    static void setPreviousRowEpgLabel(FullscreenActivity activity, TextView label) {
        activity.previousRowEpgLabel = label;
    }

    static Runnable getRowMarqueeRunnable(FullscreenActivity activity) {
        return activity.rowMarqueeRunnable;
    }

    /**
     * Context menu of the selected row (long press, or A while the group list is closed).
     * markersShown: the row shows its favourite or reminder marker, so it may be a favourite
     * already. A locked row asks for the PIN before the external player, as the P key does.
     */
    private void showChannelMenu(Boolean markersShown) {
        if (!readSelectedChannel()) return;
        View row = channelList.getSelectedView();
        boolean favourite = markersShown && row != null && row.findViewById(R.id.AI).getVisibility() == View.VISIBLE;
        String[] items = {favourite ? "Remove from favourites" : "Add to favourites", "External player", "Programme guide"};
        new AlertDialog.Builder(this)
                .setTitle(selectedChName)
                .setItems(items, (dialog, which) -> {
                    if (which == 0) {
                        setItemFavourite(this, channelList, addSelectedToFavourites());
                    } else if (which == 1) {
                        if (chPar != null && !chPar.isEmpty() && !LocalStorage.hasKey("parentCode")) {
                            if (getPinAttempts(this) < 3) accessAskParentCode(this, chPar, Integer.parseInt(chPos));
                        } else {
                            launchChannel(chPos);
                        }
                    } else {
                        showDetails(this);
                    }
                })
                .show();
    }

    /**
     * Number text to int; null or text that is not a number gives 0.
     */
    private int parseNumber(String s) {
        return parseIntOrZero(s);
    }
    // Rebuilds the player for a new "videoDecoder" value, 300 ms after the last step.
    private final Runnable videoDecoderRunnable = this::applyVideoDecoder;

    private void stepSettingValue(final ListView listView, int delta) {
        // Steps the selected setting's option index by delta, stores it (SettingsAdapter
        // storeOption) and shows the new option text. Most keys wrap around: with 4 options,
        // index 3 plus 1 becomes 0, and index 0 minus 1 becomes 3.
        int pos = listView.getSelectedItemPosition();
        // -1 means nothing is selected in the list, so there is no setting to step.
        if (pos == -1) return;
        final Integer listSize = settingsAdapter.getOptionCount(pos);
        // A setting with no options has no text to show, so stepping stops here.
        if (listSize == 0) return;
        TextView title = (TextView) listView.getSelectedView().findViewById(R.id.title);
        Integer currentItemValue = settingsAdapter.getValueIndex(pos);
        Integer newValue = currentItemValue + delta;
        // For autoStart without overlay permission, the overlay permission screen opens instead of
        // changing the value, with request code 1.
        if (settingsAdapter.getKey(pos).equals("autoStart") && Util.SDK_INT >= 29 && !Settings.canDrawOverlays(this)) {
            final Intent intent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION);
            intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            try {
                startActivityForResult(intent, 1);
            } catch (ActivityNotFoundException e) {
                Logger.logError(e);
                // If no activity handles the permission screen, the user gets manual directions
                // instead.
                showToast("Go to device Settings -> Apps/Privacy -> Special app access -> Display over other apps -> Allow for Smart IPTV and try again");
            }
        } else {
            if (settingsAdapter.getKey(pos).equals("bufferSize")) {
                // Marks the player for release, which releasePlayerIfBuffering carries out when the
                // settings close.
                forceReload = true;
                // bufferSize wraps only when accessibility is enabled. Otherwise stepping past
                // either end does nothing, so 3 plus 1 with 4 options stays at 3.
                if (accessibilityManager.isEnabled()) {
                    if (newValue < 0) newValue = listSize - 1;
                    if (newValue > listSize - 1) newValue = 0;
                } else {
                    if (newValue < 0 || newValue > listSize - 1) {
                        return;
                    }
                }
            } else if (settingsAdapter.getKey(pos).equals("newVersion") | settingsAdapter.getKey(pos).equals("appRestart")) {
                // These keys are actions, not stepped values, so left and right do nothing on
                // them.
                return;
            } else {
                if (newValue < 0) newValue = listSize - 1;
                if (newValue > listSize - 1) newValue = 0;
                if (settingsAdapter.getKey(pos).equals("zapType")) forceReload = true;
                if (settingsAdapter.getKey(pos).equals("preferExtensions")) {
                    // Removing before posting collapses quick presses into one run, 300 ms after
                    // the last press.
                    uiHandler.removeCallbacks(preferExtensionsRunnable);
                    uiHandler.postDelayed(preferExtensionsRunnable, 300);
                }
                if (settingsAdapter.getKey(pos).equals("tunnelingMode")) {
                    uiHandler.removeCallbacks(tunnelingRunnable);
                    uiHandler.postDelayed(tunnelingRunnable, 300);
                }
                if (settingsAdapter.getKey(pos).equals("videoDecoder")) {
                    uiHandler.removeCallbacks(videoDecoderRunnable);
                    uiHandler.postDelayed(videoDecoderRunnable, 300);
                }
            }
            String readableValue = settingsAdapter.storeOption(pos, newValue);
            // The frame rate is applied at once, before the title text changes.
            if (settingsAdapter.getKey(pos).equals("frameRate")) switchDisplayMode(newValue, true);
            title.setText(readableValue);
            listView.announceForAccessibility(readableValue);
        }
    }

    static boolean isControlsVisible(FullscreenActivity activity) {
        return activity.controlsVisible;
    }

    static int getElapsedSeconds(FullscreenActivity activity) {
        return activity.elapsedSeconds;
    }

    static void setEpgFromListFor(FullscreenActivity activity, boolean epgFromList) {
        activity.epgFromList = epgFromList;
    }

    static void stepForwardDayFor(FullscreenActivity activity, ListView listView) {
        activity.showNextDay(listView);
    }

    static void startPlayerFor(FullscreenActivity activity) {
        activity.startPlayer();
    }

    static void closeEpgPanelFor(FullscreenActivity activity) {
        activity.closeEpgPanel();
    }

    // --- Permissions ---
    private void requestStoragePermission(int requestCode) {
        // If the permission is already granted, the update check runs right away. Otherwise only
        // the request is made and this method returns without checking. From API 30 on the
        // permission is never granted, and the download folder (getExternalFilesDir) needs none.
        int permissionCheck = ContextCompat.checkSelfPermission(FullscreenActivity.this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (permissionCheck != PackageManager.PERMISSION_GRANTED && Build.VERSION.SDK_INT < Build.VERSION_CODES.R) {
            Logger.logInfo("Permission is not granted");
            ActivityCompat.requestPermissions(FullscreenActivity.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
            Logger.logInfo("Request permission");
        } else {
            Logger.logInfo("Permission has already been granted");
            checkAppUpdate(true);
        }
    }

    // --- Track selection ---
    private void buildTrackLists(Tracks tracks) {
        // Builds the audio and subtitle menus once per track set. Nothing is rebuilt while either
        // list still has entries.
        if (tracks.isEmpty()) {
            return;
        }
        if (audioTrackList.isEmpty() & subtitleTrackList.isEmpty()) {
            audioGroups = new ArrayList<>();
            subtitleGroups = new ArrayList<>();
            // The group counters count only groups of their own type. This lets a key's group
            // number index audioGroups (audio) or subtitleGroups (subtitles) directly.
            int audioGroupIndex = 0, textGroupIndex = 0;

            //fill track list
            Iterator iterator = tracks.getGroups().iterator();
            while (iterator.hasNext()) {
                Tracks.Group trackGroup = (Tracks.Group) iterator.next();
                int trackType = trackGroup.getType();
                for (int j = 0; j < trackGroup.length; j++) {
                    String itemName;
                    boolean isSupported = trackGroup.isTrackSupported(j);
                    boolean isSelected = trackGroup.isTrackSelected(j);
                    // A track without a MIME type gets an empty one.
                    Format format = trackGroup.getTrackFormat(j);
                    String mimeType = format.sampleMimeType == null ? "" : format.sampleMimeType;
                    if (trackType == C.TRACK_TYPE_AUDIO) {
                        //try to get name from track info
                        String language = format.language, codec = mimeType.replace("audio/", "").replace("vnd.", ""), key;
                        // Labels of "und", "Non", empty, or containing "?" or "`" are rejected. A
                        // fallback is then used: "Audio n" for the n-th audio row.
                        if (language != null && !language.equals("und") && !language.equals("Non") && !language.equals("") && !language.contains("?") && !language.contains("`"))
                            itemName = (format.channelCount > 2 ? language + " " + codec : language).toUpperCase();
                        else
                            itemName = format.channelCount > 2 ? codec.toUpperCase() : "Audio " + (audioTrackList.size() + 1);
                        //set default audio track (its row in audioTrackList)
                        if (isSelected) defaultAudioIndex = audioTrackList.size();
                        // Audio key format is "1-1-group-track": group 1, track 2 gives "1-1-1-2".
                        // The same key is stored in audioTrack when chosen.
                        key = "1" + "-" + trackType + "-" + audioGroupIndex + "-" + j;
                        audioTrackList.add(new ChannelItem(itemName, key));
                    }
                    if (trackType == C.TRACK_TYPE_TEXT) {
                        //try to get name from track info
                        String language = format.language, label = format.label, formatName = mimeType.replace("application/", "");
                        String key = "3" + "-" + trackType + "-" + textGroupIndex + "-" + j;
                        // Embedded cea- captions follow captionsEnabled. When it is on and
                        // nothing is chosen, this track becomes the choice. When it is off, a
                        // stored choice of this track is dropped.
                        if (formatName.contains("cea-")) {
                            if (captionsEnabled) {
                                if (subtitleTrack == null) subtitleTrack = key;
                            } else if (subtitleTrack != null && subtitleTrack.equals(key)) {
                                subtitleTrack = null;
                            }
                        }
                        // Subtitle tracks without a label are listed only when captionsEnabled
                        // is set.
                        if (language != null || captionsEnabled) {
                            // The display name falls back to the language in upper case, then to
                            // the format without "application/", and then to "[CC]" for cea-
                            // captions.
                            if (label == null) {
                                if (language != null) {
                                    label = language.toUpperCase();
                                } else if (!formatName.contains("cea-")) {
                                    label = formatName.toUpperCase();
                                } else if (formatName.contains("cea-")) {
                                    label = "[CC]";
                                } else {
                                    label = "";
                                }
                            }
                            if (label.equals("") || label.contains("?") || label.contains("`"))
                                label = "Subs " + (subtitleTrackList.size() + 1);
                            itemName = label;
                            //set default text track (its row in subtitleTrackList)
                            if (isSelected) defaultSubtitleIndex = subtitleTrackList.size();
                            label = trackType + "-" + textGroupIndex + "-" + j;
                            // Subtitle key format is "3-3-group-track", the format subtitleTrack
                            // is compared against.
                            subtitleTrackList.add(new ChannelItem(itemName, "3" + "-" + label));
                        }
                    }
                }
                // Groups are recorded after their tracks, so the list position matches the group
                // number already used in the keys.
                if (trackType == C.TRACK_TYPE_AUDIO) {
                    audioGroups.add(trackGroup);
                    audioGroupIndex++;
                } else if (trackType == C.TRACK_TYPE_TEXT) {
                    subtitleGroups.add(trackGroup);
                    textGroupIndex++;
                }
            }
            //set selected audio track if user selected manually
            if (audioTrack != null) {
                Integer groupIndex = VkVideoResolver.parseSegment2(audioTrack);
                Integer trackIndex = VkVideoResolver.parseSegment3(audioTrack);
                if (player != null && groupIndex < audioGroups.size()) {
                    try {
                        player.setTrackSelectionParameters(player.getTrackSelectionParameters().buildUpon().setOverrideForType(new TrackSelectionOverride(((Tracks.Group) audioGroups.get(groupIndex)).getMediaTrackGroup(), trackIndex)).build());
                    } catch (IndexOutOfBoundsException e) {
                        Logger.logError(e);
                    }
                }
            }
            //set selected subtitle track if user selected manually
            if (subtitleTrack != null && !subtitleTrack.contains("off")) {
                Integer groupIndex = VkVideoResolver.parseSegment2(subtitleTrack);
                Integer trackIndex = VkVideoResolver.parseSegment3(subtitleTrack);
                if (player != null && groupIndex < subtitleGroups.size()) {
                    try {
                        player.setTrackSelectionParameters(player.getTrackSelectionParameters().buildUpon().setOverrideForType(new TrackSelectionOverride(((Tracks.Group) subtitleGroups.get(groupIndex)).getMediaTrackGroup(), trackIndex)).setTrackTypeDisabled(C.TRACK_TYPE_TEXT, false).build());
                    } catch (IndexOutOfBoundsException e) {
                        Logger.logError(e);
                    }
                } else {
                    if (player != null && !player.getTrackSelectionParameters().disabledTrackTypes.contains(C.TRACK_TYPE_TEXT)) {
                        player.setTrackSelectionParameters(player.getTrackSelectionParameters().buildUpon().setTrackTypeDisabled(C.TRACK_TYPE_TEXT, true).build());
                    }
                    subtitleTrack = null;
                }
            } else if (player != null && !player.getTrackSelectionParameters().disabledTrackTypes.contains(C.TRACK_TYPE_TEXT)) {
                player.setTrackSelectionParameters(player.getTrackSelectionParameters().buildUpon().setTrackTypeDisabled(C.TRACK_TYPE_TEXT, true).build());
            }
        }
    }

    // --- Channel selection ---
    private void showNumberEntry() {
        // Digits are collected on key down. Their key up is consumed, so they never reach other
        // handlers. Enter, numpad enter or center on key up submits the number. All other keys
        // return false and keep their normal handling.
        hideConfirmExit();
        channelNumber.setVisibility(View.VISIBLE);
        channelNumber.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                if (event.getAction() == KeyEvent.ACTION_DOWN) {
                    if (keyCode >= KeyEvent.KEYCODE_0 && keyCode <= KeyEvent.KEYCODE_9) {
                        // Handle digits by adding them to the channel number
                        appendChannelDigit(FullscreenActivity.this, keyCode - KeyEvent.KEYCODE_0);
                        return true;
                    }
                } else {
                    // Setup to change channel on key up
                    if (keyCode >= KeyEvent.KEYCODE_0 && keyCode <= KeyEvent.KEYCODE_9) {
                        return true;
                    } else if (keyCode == KeyEvent.KEYCODE_ENTER || keyCode == KeyEvent.KEYCODE_DPAD_CENTER || keyCode == KeyEvent.KEYCODE_NUMPAD_ENTER) {
                        // The pending digit timeout is cancelled first, so it cannot fire after the
                        // channel switch.
                        getHandler(FullscreenActivity.this).removeCallbacks(digitEntryRunnable);
                        // Submit the typed number and switch the channel
                        switchToChannel(FullscreenActivity.this, getTypedChannel(FullscreenActivity.this));
                        return true;
                    }
                }
                return false;
            }
        });
    }

    // --- Webview ---
    private void setupYoutubeView() {
        // Prepare WebView visibility
        prepareYoutubeView();

        // prepareYoutubeView can leave webView null, and nothing below may run then.
        if (webView == null) {
            Logger.logInfo("setupYoutubeView: youtubePlayerView is null, aborting");
            return;
        }

        @SuppressLint("SetJavaScriptEnabled") WebSettings webSettings = webView.getSettings();
        webSettings.setJavaScriptEnabled(true);
        webSettings.setDomStorageEnabled(true);
        webSettings.setAllowFileAccess(true);
        // File access stays enabled, but pages from file URLs cannot reach other origins.
        webSettings.setAllowUniversalAccessFromFileURLs(false);
        webSettings.setLoadWithOverviewMode(true);
        webSettings.setUseWideViewPort(true);
        // Embedded video can start without a tap, as a remote control gives no touch gesture.
        webSettings.setMediaPlaybackRequiresUserGesture(false);
        webSettings.setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
        // The page gets the same user agent as VkVideoResolver.userAgent.
        webSettings.setUserAgentString(VkVideoResolver.userAgent);

        // Enable third-party cookies
        CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true);

        // Add JavaScript interface for communication with the embed player
        webView.addJavascriptInterface(new YoutubeMessageBridge(), "Android");

        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public boolean onConsoleMessage(ConsoleMessage consoleMessage) {
                Logger.logInfo("[WebView JS] " + consoleMessage.message() +
                        " -- Line " + consoleMessage.lineNumber() +
                        " of " + consoleMessage.sourceId());
                // Returning true keeps console output out of the default log, so it appears only
                // through Logger.
                return true;
            }

            @Override
            public Bitmap getDefaultVideoPoster() {
                // Provide a tiny solid black image as the default poster
                Bitmap poster = Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888);
                poster.eraseColor(0xFF000000);
                return poster;
            }

            @Override
            public android.view.View getVideoLoadingProgressView() {
                // No loading progress view
                return null;
            }

            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                // This runs on many progress callbacks. The __parentMocked flag makes it take
                // effect once per page. Only messages whose type is 'youtube' are passed on, as
                // JSON, to the bridge. That bridge must stay registered under the name "Android".
                if (newProgress > 10 && newProgress < 90) {
                    // Inject postMessage interception while the page is loading
                    getWebView(FullscreenActivity.this).evaluateJavascript(
                            "javascript:if(!window.__parentMocked){" +
                                    "window.parent={postMessage:function(m,t){if(m&&m.type==='youtube')Android.receiveMessage(JSON.stringify(m));}};" +
                                    "window.__parentMocked=true;}", null);
                }
            }

            @Override
            public void onPermissionRequest(PermissionRequest request) {
                // Only the protected media resource is granted, even if others are asked for at
                // the same time. Requests without it, or without resources, are denied.
                if (request.getResources() != null) {
                    for (String resource : request.getResources()) {
                        if (resource.equals(PermissionRequest.RESOURCE_PROTECTED_MEDIA_ID)) {
                            request.grant(new String[]{PermissionRequest.RESOURCE_PROTECTED_MEDIA_ID});
                            return;
                        }
                    }
                }
                request.deny();
            }
        });

        // A plain WebViewClient keeps page navigation inside this WebView instead of handing links
        // to other apps.
        webView.setWebViewClient(new WebViewClient());
    }

    static boolean isEditMode(FullscreenActivity activity) {
        return activity.editMode;
    }

    static Runnable getProgressTickRunnable(FullscreenActivity activity) {
        return activity.progressTickRunnable;
    }

    static void setControlsVisible(FullscreenActivity activity, boolean controlsVisible) {
        activity.controlsVisible = controlsVisible;
    }

    static void playCurrentChannelFor(FullscreenActivity activity) {
        activity.playCurrentChannel();
    }

    static void finishToNoListFor(FullscreenActivity activity) {
        activity.finishToNoList();
    }

    private void releasePlayerIfBuffering() {
        // Releases the player at most once per change of buffer or zap setting. The flag is
        // cleared so the next call does nothing.
        if (forceReload) {
            releasePlayer();
            forceReload = false;
        }
    }

    // --- Channel selection ---
    private boolean loadSelectedChannel() {
        // Copies the selected entry's fields. With no selection it returns false and leaves the
        // previous values in place. Missing keys give null fields.
        Map<String, String> chInf = (Map) channelList.getSelectedItem();
        if (chInf != null) {
            channelUrl = chInf.get("chUrl");
            chName = chInf.get("chName");
            channelPos = chInf.get("pos");
            parentalCode = chInf.get("par");
            channelArchiveDays = chInf.get("chArc");

            return true;
        }
        return false;
    }

    // --- Channel selection ---
    private void showChannelAt(int channelNext) {
        // channelNext is the typed number. Inside a group it counts from that group's start. With
        // the previous group ending at pos 20, typing 5 gives channel 25, capped at channelCount.
        channelNumber.setVisibility(View.GONE);
        channelNumber.setText("");
        inFavourites = currentGroupIndex > 0 && toBoolean(getChannelValue(currentGroupIndex - 1, "new"));
        // A number past the end goes to the last channel. When the last entry has favPos outside a
        // group, it goes to the last pos of the primary list instead.
        if (channelNext > channelCount) channelNext = getChannelEntry(channelCount).get("favPos") != null & !inFavourites ? parseIntOrZero(getChannelValue(getPrimaryList().size() - 1, "pos")) : channelCount;
        else if (channelNext == 0) channelNext = inFavourites ? (groupStartIndex = parseIntOrZero(getChannelValue(currentGroupIndex - 1, "pos"))) + 1 : 1;
        else if (inFavourites) {
            channelNext += groupStartIndex = parseIntOrZero(getChannelValue(currentGroupIndex - 1, "pos"));
            if (channelNext > channelCount) channelNext = channelCount;
        }

        // Check if the next channel is parental controlled
        Map<String, ?> chInf = getChannelEntry(channelNext);
        String nextPar = chInf == null ? "" : (String) chInf.get("par");
        // A channel with a parental code needs the PIN unless parentCode is stored. After 3
        // attempts (the counter the PIN panel keeps), further locked picks are ignored.
        if (nextPar != null && !nextPar.isEmpty() && !LocalStorage.hasKey("parentCode")) {
            if (getPinAttempts(this) < 3) showPinEntry(nextPar, channelNext);
        } else {
            // The current index is kept first, so a return to the previous channel stays possible.
            previousIndex = channelIndex;
            channelIndex = channelNext;
            if (channelIndex < 1) channelIndex = 1;
            resetPlayback();
        }
    }

    private void showToastText(String infoText) {
        // Cancelling first makes a new message replace the old one instead of waiting behind it.
        // toast must already hold a Toast.
        toast.cancel();
        toast = Toast.makeText(this, infoText, Toast.LENGTH_SHORT);
        toast.show();
    }

    static List getFavorites(FullscreenActivity activity) {
        return activity.favorites;
    }

    static ExoPlayer getPlayer(FullscreenActivity activity) {
        return activity.player;
    }

    static void setEditMode(FullscreenActivity activity, boolean editMode) {
        activity.editMode = editMode;
    }

    static void applyTimeShiftFor(FullscreenActivity activity, int timeShiftValue) {
        activity.applyTimeShift(timeShiftValue);
    }

    static boolean isLastItemSelectedFor(FullscreenActivity activity, ListView channelListView) {
        return activity.isLastItemSelected(channelListView);
    }

    static void startLoadingListFor(FullscreenActivity activity, ListView channelListView, ChannelAdapter adapter, int groupIndex, boolean showAfter) {
        activity.startLoadingList(channelListView, adapter, groupIndex, showAfter);
    }

    private void syncReferer() {
        // null counts as empty. The App is updated only when the value differs from the static
        // cache shared by all instances. An empty value restores the App's default once.
        if (referer == null) referer = "";
        if (!referer.isEmpty()) {
            if (!referer.equals(cachedReferer)) {
                cachedReferer = referer;
                ((App) getApplication()).setReferer(cachedReferer);
            }
        } else {
            if (!referer.equals(cachedReferer)) {
                ((App) getApplication()).applyReferer();
            }
            cachedReferer = "";
        }
    }

    private void updateCurrentGroup() {
        // Group 0 is never recalculated. Otherwise the first group whose pos is at least
        // channelIndex is chosen. Given pos 10, 25, 40 for groups 1 to 3, channel 30 gives 3 and
        // channel 50 gives 4.
        shownGroupIndex = currentGroupIndex;
        if (shownGroupIndex != 0) {
            // With no groups the function returns early, which skips both the save and the
            // epgDirty check.
            if (groupChannels == null || groupChannels.size() == 0) return;
            // Find the group that holds the current channel
            for (int i = 1; i < groupChannels.size(); i++) {
                if (channelIndex <= parseIntOrZero(getChannelValue(i, "pos"))) {
                    currentGroupIndex = i;
                    break;
                }
                currentGroupIndex = i + 1;
            }
            LocalStorage.putString("currentGroup", Integer.toString(currentGroupIndex));
        }
        // A change of group marks the EPG for reload.
        if (currentGroupIndex != shownGroupIndex) epgDirty = true;
    }

    // --- Channel view ---
    private void scrollListToward(ListView channelList, int distance) {
        // Moves the selection by distance and clamps it to the first and last item. The selected
        // row sits screenRows / 2 rows from the top: height 600 with 5 columns gives 120 * 2 =
        // 240 px. While screenRows is still 0 the offset is 0.
        if (channelList.getSelectedItemPosition() + distance >= channelList.getAdapter().getCount()) {
            channelList.setSelection(channelList.getAdapter().getCount() - 1);
        }
        else if (channelList.getSelectedItemPosition() + distance < 0) {
            channelList.setSelection(0);
        }
        else
            channelList.setSelectionFromTop(channelList.getSelectedItemPosition() + distance, channelList.getHeight() / Math.max(screenRows, 1) * (screenRows / 2));
    }

    private void updateEpgInfo() {
        // there is no epg info
        if (nowNextEpg == null || nowNextEpg.isEmpty()) {
            // Times are Unix seconds. The current show runs start1 to start2 and the next one
            // start2 to stop2.
            resetInfoPanel();
        } else {
            //apply epg layout
            contentPanel.setLayoutParams(contentPanelParams);
            long currentTime = System.currentTimeMillis() / 1000L;
            // A missing value counts as empty, so a reply without epg1 shows no programme.
            String nowTitle = Objects.toString(nowNextEpg.get("epg1"), ""), nextTitle = Objects.toString(nowNextEpg.get("epg2"), ""), description = Objects.toString(nowNextEpg.get("description"), "").replaceAll("<br />", "\n");
            if (nowTitle.isEmpty()) {
                resetInfoPanel();
            } else {
                int nowStart = ((Number) nowNextEpg.get("start1")).intValue(), nextStart = ((Number) nowNextEpg.get("start2")).intValue(), nowEnd = ((Number) nowNextEpg.get("start2")).intValue(), nextEnd = ((Number) nowNextEpg.get("stop2")).intValue();
                int duration = (nowEnd - nowStart) / 60;
                // Minutes left, rounded up. With start1 0, start2 3600 and now 1800, 30 minutes
                // remain of 60, so progress is 50.
                int minutesLeft = (int) Math.ceil(((nowEnd - currentTime) / 60.0f));
                int nextEpgDuration = (int) Math.ceil(((nextEnd - nextStart) / 60.0f));
                // Once the show has ended, the bar is cleared.
                if (minutesLeft > 0) {
                    //show progressbar
                    progressBar.setVisibility(View.VISIBLE);
                    int progress = Math.round((duration - minutesLeft) / (float) duration * 100.0f);
                    progressBar.setProgress(progress);
                } else {
                    progressBar.setProgress(0);
                    progressBar.setVisibility(View.GONE);
                }
                // A next show ending before it starts shows "+0" rather than a negative number.
                if (nextEpgDuration < 0) nextEpgDuration = 0;
                Date nowStartDate = new Date(nowStart * 1000L), nowEndDate = new Date(nowEnd * 1000L), nextStartDate = new Date(nextStart * 1000L), nextEndDate = new Date(nextEnd * 1000L);
                String nowStartText = new SimpleDateFormat("HH:mm").format(nowStartDate), nowEndText = new SimpleDateFormat("HH:mm").format(nowEndDate), nextStartText = new SimpleDateFormat("HH:mm").format(nextStartDate), nextEndText = new SimpleDateFormat("HH:mm").format(nextEndDate);
                nowTimeLabel.setText(nowStartText + " - " + nowEndText);
                nextTimeLabel.setText(nextStartText + " - " + nextEndText);
                nowTitleLabel.setText(nowTitle);
                //send accessibility text
                nowTitleLabel.announceForAccessibility(nowTitle);
                nextTitleLabel.setText(nextTitle);
                //display program name
                epgProgressLabel.setText(nowTitle);
                if (!description.isEmpty()) {
                    descriptionView.setText(description);
                    descriptionView.setVisibility(View.VISIBLE);
                } else {
                    descriptionView.setText("");
                    descriptionView.setVisibility(View.GONE);
                }
                nowLeftLabel.setText("+" + Integer.toString(minutesLeft));
                nextDurationLabel.setText("+" + Integer.toString(nextEpgDuration));
            }
        }
    }

    static FrameLayout getOverlayFrame(FullscreenActivity activity) {
        return activity.overlayFrame;
    }

    static int getPreviousIndex(FullscreenActivity activity) {
        return activity.previousIndex;
    }

    static void setChannelLoadRequested(FullscreenActivity activity, boolean channelLoadRequested) {
        activity.channelLoadRequested = channelLoadRequested;
    }

    static void scrollListTowardFor(FullscreenActivity activity, ListView channelListView, int distance) {
        activity.scrollListToward(channelListView, distance);
    }

    static boolean isListAtFirstItemFor(FullscreenActivity activity, ListView view) {
        return activity.isListAtFirstItem(view);
    }

    static void cycleAspectRatioFor(FullscreenActivity activity, String key) {
        activity.cycleAspectRatio(key);
    }

    private void syncUserAgent() {
        // null counts as empty. The App is updated only when the value differs from the static
        // cache shared by all instances. An empty value restores the App's default once.
        if (agent == null) agent = "";
        if (!agent.isEmpty()) {
            if (!agent.equals(cachedUserAgent)) {
                cachedUserAgent = agent;
                ((App) getApplication()).setUserAgent(cachedUserAgent);
            }
        } else {
            if (!agent.equals(cachedUserAgent)) {
                ((App) getApplication()).applyUserAgent();
            }
            cachedUserAgent = "";
        }
    }

    // --- Channel number entry ---
    /** Switches to the typed number 2 s after the last digit; ENTER and an explicit choice cancel it. */
    private final Runnable digitEntryRunnable = () -> showChannelAt(typedChannel);

    static void appendChannelDigit(FullscreenActivity activity, int digit) {
        activity.appendDigit(digit);
    }

    /**
     * Adds a digit to the typed number (typedChannel) and shows it in the number box. An empty box
     * starts a new number; digits past the fourth are ignored (numbers run to 5000). Each digit
     * restarts the 2 s timeout.
     */
    private void appendDigit(int digit) {
        if (channelNumber.getText().length() == 0) typedChannel = 0;
        if (typedChannel < 1000) typedChannel = typedChannel * 10 + digit;
        channelNumber.setText(String.valueOf(typedChannel));
        uiHandler.removeCallbacks(digitEntryRunnable);
        uiHandler.postDelayed(digitEntryRunnable, 2000);
    }

    static void switchToChannel(FullscreenActivity activity, int channelNext) {
        activity.showChannelAt(channelNext);
    }

    // --- Webview ---
    /**
     * Shows the web player's container and creates the WebView on first use. webView stays null
     * when no WebView provider is installed.
     */
    private void prepareYoutubeView() {
        webContainer = (FrameLayout) findViewById(R.id.webContainer);
        webContainer.setVisibility(View.VISIBLE);
        if (webView != null) return;
        try {
            if (Build.VERSION.SDK_INT >= 26 && WebView.getCurrentWebViewPackage() == null) {
                webViewAvailable = false;
                return;
            }
            webView = new WebView(this);
            webView.setLayoutParams(new FrameLayout.LayoutParams(-1, -1));
            webContainer.addView(webView);
            webViewAvailable = true;
        } catch (Exception e) {
            Logger.logError(e);
            webView = null;
            webViewAvailable = false;
        }
    }

    static WebView getWebView(FullscreenActivity activity) {
        return activity.webView;
    }

    private void setupWebView() {
        setupYoutubeView();
    }

    // --- Channel selection ---
    private void resetPlayback() {
        playSelectedChannel();
    }

    private void finishToNoList() {
        openNoListActivity();
    }
    /**
     * Moves the selection by amount rows, clamped to the first and last item. Inside the range the
     * row is placed about mid-height. For example, a height of 900 and screenRows 9 give 900 / 9
     * * (9 / 2) = 100 * 4 = 400 px from the top. screenRows must not be 0.
     */
    private void scrollListBy(ListView listView, int amount) {
        if ((listView.getSelectedItemPosition() + amount) >= listView.getAdapter().getCount()) {
            listView.setSelection(listView.getAdapter().getCount() - 1);
        } else if ((listView.getSelectedItemPosition() + amount) < 0) {
            listView.setSelection(0);
        } else {
            listView.setSelectionFromTop(listView.getSelectedItemPosition() + amount, listView.getHeight() / screenRows * (screenRows / 2));
        }
    }

    /**
     * Shows the PIN panel. The code to compare against is kept in expectedPin, and channel is
     * kept in pinChannel.
     */
    private void showPinEntry(String expectedPin, Integer channel) {
        this.expectedPin = expectedPin;
        this.pinChannel = channel;
        loadingBar.setVisibility(View.GONE);
        if (listPanel.getVisibility() == View.VISIBLE) {
            parentalPinPanel.setBackground(getResources().getDrawable(R.drawable.bg_subtitle));
        } else {
            parentalPinPanel.setBackground(null);
        }
        parentalPinPanel.setVisibility(View.VISIBLE);
        parentalPinField.requestFocus();
        parentalPinField.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // Close keys act on key-up. On key-down they fall through and return false.
                if (event.getAction() != KeyEvent.ACTION_DOWN) {
                    if (keyCode != KeyEvent.KEYCODE_BACK && keyCode != KeyEvent.KEYCODE_B && keyCode != KeyEvent.KEYCODE_BUTTON_B && keyCode != KeyEvent.KEYCODE_ESCAPE) {
                        return false;
                    }
                    setPinLocked(FullscreenActivity.this, true);
                    clearPinInputFor(FullscreenActivity.this);
                    return true;
                }
                // DPAD_LEFT works as backspace, since a remote has no delete key.
                if (keyCode == KeyEvent.KEYCODE_DPAD_LEFT) {
                    int length = getParentalPinField(FullscreenActivity.this).getText().length();
                    if (length > 0) {
                        getParentalPinField(FullscreenActivity.this).getText().delete(length - 1, length);
                    }
                    return true;
                }
                // DPAD_UP is consumed so focus cannot leave the field, and the press of ESC, which
                // the window would otherwise take to clear the focus before its release arrives.
                // Other keys keep their default handling.
                return keyCode == KeyEvent.KEYCODE_DPAD_UP || keyCode == KeyEvent.KEYCODE_ESCAPE;
            }
        });
        TextWatcher watcher = new TextWatcher() {
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            public void afterTextChanged(Editable s) {
                // Clearing the field after a failed try re-enters this callback. Returning on
                // empty text keeps that clear from counting as an attempt.
                if (getParentalPinField(FullscreenActivity.this).getText().toString().isEmpty()) {
                    return;
                }
                // This is checked on every edit, so a correct code is accepted as soon as it has
                // been typed.
                if (getParentalPinField(FullscreenActivity.this).getText().toString().equals(getExpectedPin(FullscreenActivity.this))) {
                    // Written before unlocking, so the stored flag is already set when playback is
                    // resumed below.
                    LocalStorage.putString("parentCode", "on");
                    setPinLocked(FullscreenActivity.this, false);
                    clearPinInputFor(FullscreenActivity.this);
                    if (getListPanel(FullscreenActivity.this).getVisibility() != View.VISIBLE) {
                        setChannelIndex(FullscreenActivity.this, getPinChannel(FullscreenActivity.this));
                        playSelectedChannelFor(FullscreenActivity.this);
                    } else if ("avi".equals(getPendingChNr(FullscreenActivity.this)) && canPlayExternally(FullscreenActivity.this)) {
                        launchChannel(Integer.toString(getPinChannel(FullscreenActivity.this).intValue()));
                    } else {
                        updateEpgInfoFor(FullscreenActivity.this);
                        prepareForPlayback(FullscreenActivity.this);
                        playChannel(FullscreenActivity.this, getPinChannel(FullscreenActivity.this));
                    }
                    return;
                }
                // Only complete entries (as long as the expected PIN, at most the field's 4
                // characters) count as failed attempts. Below 3 the field is cleared for another
                // try. Once the shared counter (pinAttempts) reaches 3, the panel closes locked.
                if (getParentalPinField(FullscreenActivity.this).getText().length() >= Math.min(getExpectedPin(FullscreenActivity.this).length(), 4)) {
                    setPinAttempts(FullscreenActivity.this, getPinAttempts(FullscreenActivity.this) + 1);
                    if (getPinAttempts(FullscreenActivity.this) < 3) {
                        getParentalPinField(FullscreenActivity.this).setText("");
                    } else {
                        setPinLocked(FullscreenActivity.this, true);
                        clearPinInputFor(FullscreenActivity.this);
                    }
                }
            }
        };
        // The watcher of an earlier showPinEntry is removed first, so only one stays attached.
        parentalPinField.removeTextChangedListener(this.pinEntryWatcher);
        this.pinEntryWatcher = watcher;
        parentalPinField.addTextChangedListener(watcher);
        parentalPinField.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // IME_ACTION_PREVIOUS closes the panel locked. It returns false so the default
                // editor handling still runs.
                if (actionId != EditorInfo.IME_ACTION_PREVIOUS) {
                    return false;
                }
                setPinLocked(FullscreenActivity.this, true);
                clearPinInputFor(FullscreenActivity.this);
                return false;
            }
        });
    }

    /**
     * Cancels the pending hide first. With an empty label it only hides the overlay and stops
     * epgRefreshRunnable. Otherwise it shows the menu panel with the scroll view focused.
     */
    private void showDescriptionPanel() {
        uiHandler.removeCallbacks(hideControlsTask);
        if (epgProgressLabel.getText().toString().isEmpty()) {
            infoOverlay.setVisibility(View.GONE);
            hideHandler.removeCallbacks(epgRefreshRunnable);
            return;
        }
        this.descriptionPanel.setVisibility(View.VISIBLE);
        this.descriptionScroll.requestFocus();
        this.descriptionScroll.setOnKeyListener(new View.OnKeyListener() {
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                if (event.getAction() != KeyEvent.ACTION_DOWN) {
                    // On key-up, close keys hide both layouts and cancel the pending hide. UP and
                    // DOWN are consumed on key-up as well.
                    if (keyCode != KeyEvent.KEYCODE_BACK && keyCode != KeyEvent.KEYCODE_B && keyCode != KeyEvent.KEYCODE_I
                            && keyCode != KeyEvent.KEYCODE_DEL && keyCode != KeyEvent.KEYCODE_BUTTON_B && keyCode != KeyEvent.KEYCODE_BUTTON_Y
                            && keyCode != KeyEvent.KEYCODE_ESCAPE && keyCode != KeyEvent.KEYCODE_INFO) {
                        return keyCode == KeyEvent.KEYCODE_DPAD_UP || keyCode == KeyEvent.KEYCODE_DPAD_DOWN;
                    }
                    getDescriptionPanel(FullscreenActivity.this).setVisibility(View.GONE);
                    getInfoOverlay(FullscreenActivity.this).setVisibility(View.GONE);
                    getHideHandler(FullscreenActivity.this).removeCallbacks(getHideRunnable(FullscreenActivity.this));
                    return true;
                } else if (keyCode == KeyEvent.KEYCODE_BACK || keyCode == KeyEvent.KEYCODE_B || keyCode == KeyEvent.KEYCODE_SPACE
                        || keyCode == KeyEvent.KEYCODE_DEL || keyCode == KeyEvent.KEYCODE_BUTTON_B || keyCode == KeyEvent.KEYCODE_ESCAPE) {
                    // Close keys are consumed on key-down so only their key-up acts.
                    return true;
                } else {
                    if (keyCode != KeyEvent.KEYCODE_DPAD_UP) {
                        if (keyCode != KeyEvent.KEYCODE_DPAD_DOWN) {
                            return false;
                        }
                        // 130 and 33 are View.FOCUS_DOWN and View.FOCUS_UP, so the description
                        // scrolls instead of moving focus.
                        getDescriptionScroll(FullscreenActivity.this).arrowScroll(130);
                        return true;
                    }
                    getDescriptionScroll(FullscreenActivity.this).arrowScroll(33);
                    return true;
                }
            }
        });
    }

    /**
     * Package-level static accessors and invokers expose private fields and methods of this
     * activity to other code.
     */
    static ListView getCategoryList(FullscreenActivity activity) {
        return activity.categoryList;
    }

    static EpgAdapter getEpgAdapter(FullscreenActivity activity) {
        return activity.epgAdapter;
    }

    static void setLastRenderedFrames(FullscreenActivity activity, int lastRenderedFrames) {
        activity.lastRenderedFrames = lastRenderedFrames;
    }

    static void invokeShowChannelInfo(FullscreenActivity activity) {
        activity.showChannelInfo();
    }

    /**
     * Result of the PIN panel: true when it was closed without the right PIN.
     */
    private boolean pinLocked;

    static void setPinLocked(FullscreenActivity activity, boolean locked) {
        activity.pinLocked = locked;
    }

    static void clearPinInputFor(FullscreenActivity activity) {
        activity.clearPinInput();
    }

    static EditText getParentalPinField(FullscreenActivity activity) {
        return activity.parentalPinField;
    }

    static String getExpectedPin(FullscreenActivity activity) {
        return activity.expectedPin;
    }

    static Integer getPinChannel(FullscreenActivity activity) {
        return activity.pinChannel;
    }

    /** chNr of the row chosen last (the list click stores it before the PIN check). */
    static String getPendingChNr(FullscreenActivity activity) {
        return activity.pendingChNr;
    }

    /**
     * Hides the list panels and plays channelIndex. playSelectedChannel keeps the parental check.
     */
    static void playSelectedChannelFor(FullscreenActivity activity) {
        prepareForPlayback(activity);
        activity.playSelectedChannel();
    }

    static void updateEpgInfoFor(FullscreenActivity activity) {
        activity.updateEpgInfo();
    }

    /**
     * Closes the controls overlay and stops its EPG refresh; focus goes back to the video frame.
     */
    static void hideInfoOverlay(FullscreenActivity activity) {
        activity.infoOverlay.setVisibility(View.GONE);
        activity.hideHandler.removeCallbacks(activity.epgRefreshRunnable);
        activity.videoFrame.requestFocus();
    }

    static void showDescriptionPanelFor(FullscreenActivity activity) {
        activity.showDescriptionPanel();
    }

    // Switches the display mode to match the frame rate measured from the player.
    private void updatePlaybackRefreshRate() {
        // The measured value is the difference between this reading of the rendered frame count
        // and the previous one. A previous reading below 24 counts as 0, and so does a difference
        // below 23; 23 counts as 24 (23.976 fps content renders 23 frames in some seconds).
        // Example: previous 30, current 55 gives 25; previous 20, current 50 gives 50.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M || App.hasFireTvFeature) {
            if (player != null) {
                int measuredFps = 0;
                try {
                    if (lastRenderedFrames < 24) {
                        lastRenderedFrames = 0;
                    }
                    measuredFps = player.getVideoDecoderCounters().renderedOutputBufferCount - lastRenderedFrames;
                    lastRenderedFrames = player.getVideoDecoderCounters().renderedOutputBufferCount;
                } catch (NullPointerException e) {
                    Logger.logError(e);
                    lastRenderedFrames = 0;
                }
                if (measuredFps == 23) {
                    measuredFps = 24;
                }
                if (measuredFps < 24) {
                    measuredFps = 0;
                }
                Integer modePreference = 0;
                try {
                    // A missing or non-numeric preference falls back to 0. Value 1 asks for
                    // automatic matching. Values of 2 or more pick a fixed list index of
                    // preference - 2, so 2 selects index 0.
                    modePreference = Integer.valueOf(LocalStorage.getString("frameRate"));
                } catch (NumberFormatException e2) {
                    Logger.logError(e2);
                }
                boolean autoMatch = false;
                if (modePreference.intValue() == 1) {
                    autoMatch = true;
                }
                boolean matched = false;
                // Automatic matching needs preference 1, retry counts 3 to 10 and known display
                // modes. Otherwise a fixed preference applies on the first retry, matching stops
                // past 10, and the remaining cases re-post refreshRateRunnable.
                if (!autoMatch || refreshRateChecks <= 2 || refreshRateChecks > 10 || this.displayModes == null) {
                    if (!autoMatch && refreshRateChecks == 1) {
                        if (modePreference.intValue() - 2 < this.modeIds.size()) {
                            this.activeModeIndex = modePreference.intValue() - 2;
                        }
                    } else if (refreshRateChecks > 10) {
                        this.lastModeIndex = -1;
                    } else {
                        // Removing before posting keeps at most one refreshRateRunnable pending.
                        hideHandler.removeCallbacks(this.refreshRateRunnable);
                        hideHandler.postDelayed(this.refreshRateRunnable, 1000);
                    }
                } else {
                    // No break, so the last matching mode wins. The stored index points into
                    // modeIds, not displayModes.
                    for (int i = 0; i < this.displayModes.length; i++) {
                        if (measuredFps == Math.round(this.displayModes[i].getRefreshRate()) && modeIds.contains(Integer.valueOf(this.displayModes[i].getModeId()))) {
                            this.activeModeIndex = modeIds.indexOf(Integer.valueOf(this.displayModes[i].getModeId()));
                            matched = true;
                        }
                    }
                    if (!matched) {
                        hideHandler.removeCallbacks(this.refreshRateRunnable);
                        hideHandler.postDelayed(this.refreshRateRunnable, 1000);
                    }
                }
                refreshRateChecks++;
                // A switch happens only when the chosen index changed since the previous call and
                // switching is not blocked by -1. The + 2 restores the preference offset, and the
                // retry count starts over after a switch.
                if (this.lastModeIndex != -1 && this.lastModeIndex != this.activeModeIndex) {
                    switchDisplayMode(this.activeModeIndex + 2, Boolean.FALSE);
                    refreshRateChecks = 0;
                }
                this.lastModeIndex = this.activeModeIndex;
            }
        }
    }

    private void showGroupList() {
        if (this.groupChannels == null) {
            return;
        }
        // The flag is cleared before toggleEditMode is called.
        if (editMode) {
            editMode = false;
            toggleEditMode();
        }
        if (searchActive) {
            resetSearch();
        }
        channelListHeader.setVisibility(View.GONE);
        channelList.setVisibility(View.GONE);
        categoryPanel.setVisibility(View.GONE);
        groupListHeader.setVisibility(View.VISIBLE);
        categoryList.setVisibility(View.VISIBLE);
        categoryList.announceForAccessibility("Groups");
        this.groupAdapter = new GroupAdapter(this, this.groupChannels, this.channelCount);
        categoryList.setAdapter(this.groupAdapter);
        // A list that fits within screenRows rows gets no scrollbar or right padding.
        if (categoryList.getCount() <= screenRows) {
            categoryList.setPadding(0, 0, 0, 0);
            categoryList.setScrollBarSize(0);
        } else {
            float f = getResources().getDisplayMetrics().density;
            categoryList.setPadding(0, 0, 12, 0);
            categoryList.setScrollBarSize(8);
        }
        if (accessibilityManager.isEnabled()) {
            // currentGroupIndex is 1-based. With accessibility on, the row goes to the top.
            // Otherwise it is placed about mid-height as in scrollListBy.
            categoryList.setSelectionFromTop(currentGroupIndex - 1, 0);
        } else {
            categoryList.setSelectionFromTop(currentGroupIndex - 1, categoryList.getHeight() / screenRows * (screenRows / 2));
        }
        categoryList.requestFocus();
        categoryList.setOnKeyListener(new View.OnKeyListener() {
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                if (keyCode == KeyEvent.KEYCODE_DPAD_UP || keyCode == KeyEvent.KEYCODE_DPAD_DOWN
                        || keyCode == KeyEvent.KEYCODE_X || keyCode == KeyEvent.KEYCODE_ENTER
                        || keyCode == KeyEvent.KEYCODE_ESCAPE || keyCode == KeyEvent.KEYCODE_NUMPAD_ENTER
                        || keyCode == KeyEvent.KEYCODE_VOLUME_MUTE || keyCode == KeyEvent.KEYCODE_DPAD_CENTER
                        || keyCode == KeyEvent.KEYCODE_VOLUME_UP || keyCode == KeyEvent.KEYCODE_VOLUME_DOWN) {
                    // For the listed keys, only a valid UP or DOWN key-down is handled here. Every
                    // other listed key returns false and keeps the ListView or system default, so
                    // ENTER reaches the item click listener and volume keys still work.
                    if (keyCode == KeyEvent.KEYCODE_DPAD_UP && isListAtFirstItemOf(FullscreenActivity.this, categoryList) && event.getAction() == KeyEvent.ACTION_DOWN) {
                        scrollToEndFor(FullscreenActivity.this, categoryList);
                    } else if (keyCode != KeyEvent.KEYCODE_DPAD_DOWN || !isLastItemSelectedOf(FullscreenActivity.this, categoryList) || event.getAction() != KeyEvent.ACTION_DOWN) {
                        return false;
                    } else {
                        scrollToTopFor(FullscreenActivity.this, categoryList);
                    }
                }
                // Every other key-up is consumed, and only the mapped ones act. Entry 0 is opened
                // directly; other entries are opened 1-based from the selection.
                if (event.getAction() != KeyEvent.ACTION_DOWN) {
                    if (keyCode == KeyEvent.KEYCODE_U || keyCode == KeyEvent.KEYCODE_Y || keyCode == KeyEvent.KEYCODE_SPACE
                            || keyCode == KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE || keyCode == 999999999
                            || keyCode == KeyEvent.KEYCODE_BUTTON_Y || keyCode == KeyEvent.KEYCODE_PROG_YELLOW) {
                        startLoadingListFor(FullscreenActivity.this, getChannelListView(FullscreenActivity.this), getListAdapter(FullscreenActivity.this), 0, true);
                    } else if (keyCode == KeyEvent.KEYCODE_BUTTON_A || keyCode == KeyEvent.KEYCODE_BUTTON_THUMBL
                            || keyCode == KeyEvent.KEYCODE_BUTTON_THUMBR) {
                        startLoadingListFor(FullscreenActivity.this, getChannelListView(FullscreenActivity.this), getListAdapter(FullscreenActivity.this), categoryList.getSelectedItemPosition() + 1, true);
                    } else if (keyCode == KeyEvent.KEYCODE_BACK || keyCode == KeyEvent.KEYCODE_B || keyCode == KeyEvent.KEYCODE_L
                            || keyCode == KeyEvent.KEYCODE_DEL || keyCode == KeyEvent.KEYCODE_BUTTON_B
                            || keyCode == KeyEvent.KEYCODE_BUTTON_X || keyCode == KeyEvent.KEYCODE_PROG_BLUE) {
                        showChannelListFor(FullscreenActivity.this);
                    }
                    return true;
                }
                // LEFT and RIGHT page by getPageRows rows, using a negative amount for LEFT.
                // All remaining key-downs are consumed.
                if (keyCode == KeyEvent.KEYCODE_DPAD_LEFT) {
                    scrollListByFor(FullscreenActivity.this, categoryList, getPageRows(FullscreenActivity.this) * -1);
                } else if (keyCode == KeyEvent.KEYCODE_DPAD_RIGHT) {
                    scrollListByFor(FullscreenActivity.this, categoryList, getPageRows(FullscreenActivity.this));
                } else if (keyCode == KeyEvent.KEYCODE_F || keyCode == KeyEvent.KEYCODE_MEDIA_NEXT
                        || keyCode == KeyEvent.KEYCODE_MEDIA_FAST_FORWARD) {
                    categoryList.setSelection(categoryList.getAdapter().getCount() - 1);
                } else if (keyCode == KeyEvent.KEYCODE_W || keyCode == KeyEvent.KEYCODE_MEDIA_PREVIOUS
                        || keyCode == KeyEvent.KEYCODE_MEDIA_REWIND) {
                    categoryList.setSelection(0);
                }
                return true;
            }
        });
        categoryList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView parent, View view, int position, long id) {
                // Positions are passed 1-based, matching the key handler above.
                startLoadingListFor(FullscreenActivity.this, getChannelListView(FullscreenActivity.this), getListAdapter(FullscreenActivity.this), position + 1, true);
            }
        });
    }

    private void clearPinInput() {
        // Cleared while the watcher is still attached. The watcher sees empty text and returns
        // early, and only then is it removed.
        this.parentalPinField.setText("");
        this.parentalPinPanel.setVisibility(8);
        isFirstKeyPress = false;
        if (this.listPanel.getVisibility() == 0) {
            restoreFocus();
        } else {
            // With the list hidden, playback restarts from the first channel if nothing is loaded
            // yet.
            loadChannelsIfNeeded();
        }
        this.parentalPinField.removeTextChangedListener(pinEntryWatcher);
        hideKeyboard(getApplicationContext(), this.parentalPinField);
        hideSystemUi();
    }

    private void showControlsOverlay() {
        uiHandler.removeCallbacks(hideControlsTask);
        hideHandler.removeCallbacks(epgRefreshRunnable);
        // The overlay opens only when neither the loading panel nor the list is showing. The key
        // listener is attached in every case.
        if (settingsPanel.getVisibility() != View.VISIBLE && listPanel.getVisibility() != View.VISIBLE) {
            if (videoControls.getVisibility() == View.VISIBLE) {
                videoControls.setVisibility(View.GONE);
            }
            if (compactProgressPanel.getVisibility() == View.VISIBLE) {
                compactProgressPanel.setVisibility(View.GONE);
            }
            infoOverlay.setVisibility(View.VISIBLE);
            bottomOverlay.requestFocus();
            hideHandler.post(epgRefreshRunnable);
        }
        this.bottomOverlay.setOnKeyListener(new View.OnKeyListener() {
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                if (event.getAction() != KeyEvent.ACTION_DOWN) {
                    if (keyCode == KeyEvent.KEYCODE_BACK || keyCode == KeyEvent.KEYCODE_B || keyCode == KeyEvent.KEYCODE_DEL
                            || keyCode == KeyEvent.KEYCODE_BUTTON_B || keyCode == KeyEvent.KEYCODE_ESCAPE) {
                        hideInfoOverlay(FullscreenActivity.this);
                        return true;
                    }
                    if (keyCode == KeyEvent.KEYCODE_DPAD_UP || keyCode == KeyEvent.KEYCODE_I
                            || keyCode == KeyEvent.KEYCODE_BUTTON_Y || keyCode == KeyEvent.KEYCODE_INFO) {
                        // Reloads when loaded. When not loaded, only BUTTON_Y reloads.
                        if (isEpgReady(FullscreenActivity.this) || !isEpgReady(FullscreenActivity.this) && keyCode == KeyEvent.KEYCODE_BUTTON_Y) {
                            showDescriptionPanelFor(FullscreenActivity.this);
                        }
                        return true;
                    }
                    return false;
                }
                // Close keys are consumed on key-down so their key-up alone triggers hideInfoOverlay.
                return keyCode == KeyEvent.KEYCODE_BACK || keyCode == KeyEvent.KEYCODE_B || keyCode == KeyEvent.KEYCODE_DEL
                        || keyCode == KeyEvent.KEYCODE_BUTTON_B || keyCode == KeyEvent.KEYCODE_ESCAPE;
            }
        });
    }

    static boolean isTunnelingMode(FullscreenActivity activity) {
        return activity.tunnelingMode;
    }

    static Map getEpgSchedule(FullscreenActivity activity) {
        return activity.epgSchedule;
    }

    static void setRefreshRateChecks(FullscreenActivity activity, int refreshRateChecks) {
        activity.refreshRateChecks = refreshRateChecks;
    }

    static void invokeStartPlayback(FullscreenActivity activity) {
        activity.startPlayer();
    }

    static void invokeScrollToSelection(FullscreenActivity activity, ListView view) {
        activity.scrollToSelection(view);
    }

    /**
     * Places the selected row about mid-height, as scrollListBy does.
     */
    private void scrollToSelection(ListView view) {
        view.setSelectionFromTop(view.getSelectedItemPosition(), view.getHeight() / screenRows * (screenRows / 2));
    }

    private void showChannelList() {
        categoryList.setVisibility(View.GONE);
        channelListHeader.setVisibility(View.VISIBLE);
        groupListHeader.setVisibility(View.GONE);
        categoryPanel.setVisibility(View.VISIBLE);
        channelList.setVisibility(View.VISIBLE);
        channelList.announceForAccessibility("Channels");
        channelList.requestFocus();
    }

    private void loadChannelsIfNeeded() {
        // Runs only with no channel ids, the list hidden and channels available. The channel index
        // restarts at 1, which is 1-based, and the group index restarts at 0.
        if (this.recentChannels.size() == 0 && this.listPanel.getVisibility() != View.VISIBLE && this.hasChannels) {
            this.channelIndex = 1;
            this.currentGroupIndex = 0;
            refreshCurrentChannel();
        }
    }

    private void showToastById(int resId) {
        showToast(getString(resId));
    }

    static int pageRowsOf(FullscreenActivity activity) {
        return activity.pageRows;
    }

    static int videoHeightOf(FullscreenActivity activity) {
        return activity.videoHeight;
    }

    static void storeTunnelingMode(FullscreenActivity activity, boolean tunnelingMode) {
        activity.tunnelingMode = tunnelingMode;
    }

    private void resetInfoPanel() {
        ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) this.contentPanel.getLayoutParams();
        this.nextDurationLabel.setText("");
        this.nextTitleLabel.setText("");
        this.epgProgressLabel.setText("");
        this.descriptionView.setText("");
        this.descriptionView.setVisibility(View.GONE);
        this.descriptionPanel.setVisibility(View.GONE);
        this.nextTimeLabel.setText("");
        this.nowTitleLabel.setText("");
        this.nowLeftLabel.setText("");
        this.nowTimeLabel.setText("");
        this.progressBar.setProgress(0);
        this.progressBar.setVisibility(View.GONE);
        // -1 and -2 are MATCH_PARENT and WRAP_CONTENT. The fresh params drop any layout rules, and
        // only the old margins are copied over.
        ViewGroup.MarginLayoutParams newParams = new RelativeLayout.LayoutParams(-1, -2);
        this.contentPanel.setLayoutParams(newParams);
        newParams.setMargins(params.leftMargin, params.topMargin, params.rightMargin, params.bottomMargin);
    }

    private void postPlaybackUpdate(float position, float duration, String quality, int state, String title, String author) {
        // Runs on the UI thread, so callers may be on a background thread. updateOverlay takes
        // duration before position. The arguments arrive in the order of the web player's "info"
        // message (postPlaybackUpdateFor): time, duration, quality, state, title, author.
        runOnUiThread(() -> updateOverlay(duration, position, title, quality, author));
    }

    /**
     * Web player "info": keeps time and duration (seconds) for the progress display and seek
     * preview, and shows the title (with the author) and the quality on the video controls.
     */
    private void updateOverlay(float duration, float position, String title, String quality, String author) {
        youtubeTime = position;
        youtubeDuration = duration;
        if (!title.isEmpty()) {
            videoTitleLabel.setText(author.isEmpty() ? title : title + " - " + author);
        }
        if (!quality.isEmpty()) {
            qualityLabel.setText(quality.toUpperCase());
            qualityLabel.setVisibility(View.VISIBLE);
        }
    }

    private void pausePlayback() {
        // A visible web player is paused through an action. Otherwise this acts only when the
        // player exists and player.getPlayWhenReady() is true.
        if (isWebViewVisible()) {
            sendWebAction("pause");
        } else if (player != null && player.getPlayWhenReady()) {
            player.setPlayWhenReady(false);
        } else {
            return;
        }
        messageText.setText("Paused");
        uiHandler.removeCallbacks(hideControlsTask);
        if (playMode == 0) {
            // The status message is shown only when the info overlay is GONE.
            if (infoOverlay.getVisibility() == View.GONE) {
                showStatus("Paused");
            }
            // The 2 s auto-hide is rescheduled only when playMode is 0.
            uiHandler.postDelayed(hideControlsTask, 2000);
        } else {
            // Controls appear only if the info bar is hidden and controls are not suppressed.
            if (videoControls.getVisibility() != View.VISIBLE && !paused) {
                showVideoControls();
            }
            // Both handlers are cleared so neither queued task runs after pausing.
            hideHandler.removeCallbacks(progressTickRunnable);
            uiHandler.removeCallbacks(controlsAutoHideTask);
            playButton.setImageResource(R.drawable.play_button_1);
        }
    }

    /**
     * The status line is messageText on the controls overlay, which is opened to show it.
     */
    private void showStatus(String message) {
        messageText.setText(message);
        showControlsOverlay();
    }

    /**
     * The status line: the view that shows "Retrying n.." and "Connect failed!" (retryStream).
     */
    static TextView getStatusView(FullscreenActivity activity) {
        return activity.messageText;
    }

    public class ChannelGroup {
        public Uri[] uris;
        public String[] names;
    }

    private void openNoListActivity() {
        if (loadTask != null) loadTask.cancel(true);

        Intent intent = new Intent(this, NoListActivity.class);
        // a list with only its header entry counts as no list
        if (channels == null || channels.size() <= 1) {
            intent.putExtra("nolist", true);
        }
        startActivity(intent);
        finish();
    }

    static boolean isArchiveAvailable(FullscreenActivity activity) {
        return activity.archiveAvailable;
    }

    static RelativeLayout getInfoOverlay(FullscreenActivity activity) {
        return activity.infoOverlay;
    }

    static EditText getSearchBox(FullscreenActivity activity) {
        return activity.searchField;
    }

    static void setSeekPosition(FullscreenActivity activity, long seekPosition) {
        activity.seekPosition = seekPosition;
    }

    static void runLoadChannelInfo(FullscreenActivity activity) {
        activity.loadChannelInfo();
    }

    static void showChannelMenuFor(FullscreenActivity activity, Boolean markersShown) {
        activity.showChannelMenu(markersShown);
    }

    static void setPlayMode(int mode) {
        playMode = mode;
    }

    private boolean deleteRecursive(File file) {
        if (file == null) return false;

        if (file.isDirectory()) {
            String[] children = file.list();
            if (children != null) {
                for (String child : children) {
                    boolean success = deleteRecursive(new File(file, child));
                    if (!success) {
                        return false;
                    }
                }
            }
            return file.delete();
        } else if (file.isFile()) {
            return file.delete();
        }

        return false;
    }

    private void hideDisplayModeList() {
        displayModeList.setVisibility(View.GONE);
        focusControls();
    }

    private void loadSettings() {
        if (LocalStorage.getString("fsClock").equals("on")) {
            clock.setVisibility(View.VISIBLE);
        } else {
            clock.setVisibility(View.GONE);
        }

        if (LocalStorage.hasKey("currentVolume")) {
            try {
                volumePercent = Integer.parseInt(LocalStorage.getString("currentVolume"));
            } catch (NumberFormatException e) {
                Logger.logError(e);
                volumePercent = 100;
            }
            volumeLevelBar.setProgress(volumePercent);

            if (volumePercent==0 && volumeBar.getVisibility()==View.GONE) {
                volumeBar.setVisibility(View.VISIBLE);
                muteRow.setVisibility(View.VISIBLE);
            }
        }

        if (LocalStorage.getString("preferExtensions").equals("1")) {
            preferExtensions = true;
        }

        if (LocalStorage.getString("tunnelingMode").equals("1")) {
            tunnelingMode = true;
        }

        if (LocalStorage.hasKey("pageButton")) App.pageButtonUsed = true;

        if (LocalStorage.hasKey("continuousPlay")) {
            try {
                continuousMode = Integer.parseInt(LocalStorage.getString("continuousPlay"));
            } catch (NumberFormatException e) {
                Logger.logError(e);
            }
        }

        setBufferSettingsLoad();
        loadDisplaySettings();
        applyLrButtonLayout();
        loadZapType();
    }

    /**
     * "bufferSize" 0 (Default: media3's 2.5 s / 5 s), 1 Small, 2 Medium, 3 Large sets the buffer
     * startPlayer's load control needs before playback starts (bufferSizeMs) and after a stall
     * (twice that). Both stay below its 30 s minimum buffer. Applies when the player is rebuilt.
     */
    private void setBufferSettingsLoad() {
        int[] startMs = {2500, 1000, 5000, 10000};
        int level = 0;
        if (LocalStorage.hasKey("bufferSize")) {
            try {
                level = Integer.parseInt(LocalStorage.getString("bufferSize"));
            } catch (NumberFormatException e) {
                Logger.logError(e);
            }
        }
        if (level < 0 || level >= startMs.length) level = 0;
        bufferSizeMs = startMs[level];
        maxBufferDelayMs = bufferSizeMs * 2;
        backBufferMs = DefaultLoadControl.DEFAULT_BACK_BUFFER_DURATION_MS;
        retainBackBufferFromKeyframe = DefaultLoadControl.DEFAULT_RETAIN_BACK_BUFFER_FROM_KEYFRAME;
    }

    /**
     * "frameRate" (absent = off, "1" = match each stream, "2" and up = fixed mode index + 2): a
     * fixed mode from the display-mode list is applied at once; automatic matching waits for the
     * stream (updatePlaybackRefreshRate).
     */
    private void loadDisplaySettings() {
        if (displayModes == null || modeIds == null || !LocalStorage.hasKey("frameRate")) return;
        try {
            int preference = Integer.parseInt(LocalStorage.getString("frameRate"));
            if (preference >= 2 && preference - 2 < modeIds.size()) {
                switchDisplayMode(preference, false);
            }
        } catch (NumberFormatException e) {
            Logger.logError(e);
        }
    }

    /**
     * "zapType" "0" (Black screen, the default) stops the player and drops the last frame on a
     * zap; "1" keeps the last frame until the new stream renders (startPlayer).
     */
    private void loadZapType() {
        zapType = LocalStorage.hasKey("zapType") ? LocalStorage.getString("zapType") : "0";
    }

    static String getChannelId(FullscreenActivity activity) {
        return activity.channelId;
    }

    static boolean epgReadyOf(FullscreenActivity activity) {
        return activity.epgReady;
    }

    static String channelPosOf(FullscreenActivity activity) {
        return activity.channelPos;
    }

    static void setElapsedSecondsFor(FullscreenActivity activity, int elapsedSeconds) {
        activity.elapsedSeconds = elapsedSeconds;
    }

    static boolean isPlaybackErrorFatal(PlaybackException exception) {
        return isBehindLiveWindow(exception);
    }

    private void showExitConfirm() {
        uiHandler.removeCallbacks(exitRunnable);
        exitConfirmLabel.setVisibility(View.VISIBLE);
        uiHandler.postDelayed(exitRunnable, 3000);
        // a second press while the hint is shown exits
        if (exitConfirmShown) {
            uiHandler.removeCallbacks(exitRunnable);
            finish();
        }
        else {exitConfirmLabel.announceForAccessibility("Confirm Exit");}
        exitConfirmShown = true;
    }

    private void clampSelectionToEnds(ListView view, int amount) {
        if ((view.getSelectedItemPosition() + amount) >= view.getAdapter().getCount()) {
            view.setSelection(view.getAdapter().getCount() - 1);
        } else if ((view.getSelectedItemPosition() + amount) <= 0) {
            view.setSelection(0);
        }
    }

    private void openPrivacyPolicy(){
        analyticsTracker.send(new HitBuilders.EventBuilder().setCategory("Launch").setAction("Policy").build());
        startActivity(new Intent(this, PrivacyPolicyActivity.class));
    }

    private void moveChannelIndex(int step) {
        playMode = 0;

        hideHandler.removeCallbacks(progressTickRunnable);
        uiHandler.removeCallbacks(hideControlsTask);

        descriptionPanel.setVisibility(View.GONE);

        previousIndex = channelIndex;
        channelIndex += step;
        updateIndexesFromGroups();
        // wrap around at both ends of the channel range
        if (channelIndex > groupEndIndex) {

            channelIndex = groupStartIndex + 1;
        }
        if (channelIndex <= groupStartIndex) {

            channelIndex = groupEndIndex;
        }
        playSelectedChannel();
    }

    static String getLastGroup(FullscreenActivity activity) {
        return activity.lastGroup;
    }

    static boolean isReady(FullscreenActivity activity) {
        return activity.isReady;
    }

    static int audioIndexOf(FullscreenActivity activity) {
        return activity.audioIndex;
    }

    static void setRetryAttempts(FullscreenActivity activity, int retryAttempts) {
        activity.retryAttempts = retryAttempts;
    }

    static void runMoveSelection(FullscreenActivity activity, ListView view, int amount) {
        activity.moveSelection(view, amount);
    }

    static void runClampSelection(FullscreenActivity activity, ListView view, int amount) {
        activity.clampSelectionToEnds(view, amount);
    }

    private ChannelGroup collectSameGroupChannels(int index) {
        List urls = new ArrayList();
        List names = new ArrayList();

        for (int i = 1; i < channels.size(); i++) {

            Map entry = getChannelEntry(i);

            String entryGroup = (String) entry.get("gr"); //chosen
            String number = (String) entry.get("chNr"); //chosen
            String url = (String) getChannelEntry(i).get("chUrl");
            String currentGroup = (String) getChannelEntry(index).get("gr"); //current

            if (number != null && number.equals("avi") && url != null && !(url.contains("youtube.com") || url.contains("youtu.be") || url.contains("vk.com") || url.contains("vkontakte.com"))) {

                if (((currentGroup != null) && !currentGroup.isEmpty())) {
                    if (((entryGroup != null) && !entryGroup.isEmpty()) && entryGroup.equals(currentGroup)) { //same group
                        urls.add((String) entry.get("chUrl")); names.add((String) entry.get("chName"));
                    }
                } else {
                    if (entryGroup == null || entryGroup.isEmpty()) { //both without a group
                        urls.add((String) entry.get("chUrl")); names.add((String) entry.get("chName"));
                    }
                }
            }
        }
        Uri[] uris = new Uri[urls.size()];
        String[] nameArray = new String[urls.size()];
        for (int i=0; i<urls.size(); i++) {
            uris[i] = Uri.parse((String)urls.get(i));
            nameArray[i] = (String)names.get(i);
        }

        ChannelGroup group = new ChannelGroup();
        group.uris = uris;
        group.names = nameArray;

        return group;
    }

    private void hideConfirmExit() {
        uiHandler.removeCallbacks(exitRunnable);
        exitConfirmLabel.setVisibility(View.GONE);
        exitConfirmShown = false;
    }

    private void openSettings() {
        analyticsTracker.send(new HitBuilders.EventBuilder().setCategory("Launch").setAction("Settings").build());
        startActivity(new Intent(this, NoListActivity.class));
    }

    private void postChannelFilter(){
        Set channelIds = new HashSet();
        int count = channels.size();

        for (int j = 1; j < count; j++) {
            Object item = channels.get(j);
            if (item instanceof Map) {
                Map entry = (Map) item;
                String number = (String) entry.get("chNr");
                if (number != null && !number.isEmpty() && !LocalEpgCache.schedules.containsKey(number) && !number.equals("ext") && !number.equals("avi") && !number.equals("live")) channelIds.add(number);
            }
        }

        if (LocalStorage.hasKey("favList")) {
            try {
                favorites = LocalStorage.getList("favList");
                if (!favorites.isEmpty()) {
                    int favCount = favorites.size();
                    for (int j = 0; j < favCount; j++) {
                        Object item = favorites.get(j);
                        if (item instanceof Map) {
                            Map entry = (Map) item;
                            String number = (String) entry.get("chNr");
                            if (number != null && !number.isEmpty() && !LocalEpgCache.schedules.containsKey(number) && !number.equals("ext") && !number.equals("avi") && !number.equals("live")) channelIds.add(number);
                        }
                    }
                }
            } catch (Exception e) {Logger.logError(e);}
        }
        if (!channelIds.isEmpty()) {
            epgChannels.put("list", channelIds);
            epgChannels.put("epgId", epgId);
        } else {
            // No channel needs the server guide: the list of an earlier load is not requested again.
            epgChannels.clear();
        }
        epgParams.put("postJson", epgChannels);
    }

    private void startLoadingList(ListView view, ChannelAdapter adapter, int groupIndex, boolean showAfter) {
        if (groupList == null) return;

        if (editMode) {
            editMode = false;
            toggleEditMode();
        }
        if (searchActive) {
            resetSearch();
        }

        currentGroupIndex = groupIndex;

        new Thread(() -> switchGroup(adapter, view, showAfter)).start();
    }

    static String getEpgChPos(FullscreenActivity activity) {
        return activity.epgChPos;
    }

    static boolean isInFavourites(FullscreenActivity activity) {
        return activity.inFavourites;
    }

    static int getDefaultAudioIndex(FullscreenActivity activity) {
        return activity.defaultAudioIndex;
    }

    static void setLastCheckTime(FullscreenActivity activity, long time) {
        activity.lastCheckTime = time;
    }

    static void runSelectChannel(FullscreenActivity activity, int index) {
        activity.selectChannel(index);
    }

    static void runAppendDigit(FullscreenActivity activity, int digit) {
        activity.appendDigit(digit);
    }

    private void checkAppUpdate(Boolean accepted) {
        Logger.logInfo("appUpdate");

        if (!accepted) {
            dismissUpdate(0);
        } else {
            // set file name, location and url
            File downloadDir = getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS);
            // Without shared storage there is nowhere to download to.
            if (downloadDir == null) {
                dismissUpdate(1);
                return;
            }
            showToast("Downloading Update");
            String downloadLocation = downloadDir + "/";
            String fileName = "mivevik.apk";
            final String downloadUrl = "https://updates.example";

            Uri uri = Uri.parse("file://" + downloadLocation + fileName);

            // delete if already present
            File file = new File(downloadLocation + fileName);
            if (file.exists()) {
                file.delete();
            }

            DownloadManager.Request request = new DownloadManager.Request(Uri.parse(downloadUrl));
            request.setDescription("Description");
            request.setTitle("Title");
            request.setDestinationUri(uri);
            DownloadManager downloadManager = (DownloadManager) getSystemService(Context.DOWNLOAD_SERVICE);
            final long downloadId = downloadManager.enqueue(request);

            BroadcastReceiver onComplete = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    if (intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1L) != downloadId) {
                        return;
                    }
                    // A download that did not succeed leaves nothing to install.
                    android.database.Cursor cursor = downloadManager.query(new DownloadManager.Query().setFilterById(downloadId));
                    boolean downloaded = cursor != null && cursor.moveToFirst()
                            && cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_STATUS)) == DownloadManager.STATUS_SUCCESSFUL;
                    if (cursor != null) cursor.close();
                    if (!downloaded) {
                        unregisterReceiver(this);
                        FullscreenActivity.showTitleMessage(FullscreenActivity.this, "Update failed!");
                        return;
                    }
                    // install update
                    Uri uriFile = FileProvider.getUriForFile(context,
                            context.getApplicationContext().getPackageName() + ".provider", file);
                    Intent intentFile = new Intent(Intent.ACTION_VIEW, uriFile);
                    intentFile.putExtra(Intent.EXTRA_NOT_UNKNOWN_SOURCE, true);

                    if (App.sdkVersion < Build.VERSION_CODES.N) {
                        intentFile.setDataAndType(uri, "application/vnd.android.package-archive");
                    } else {
                        intentFile.setDataAndType(uriFile, "application/vnd.android.package-archive");
                    }
                    intentFile.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    intentFile.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    try {
                        context.startActivity(intentFile);
                    } catch (ActivityNotFoundException exc) {
                        Logger.logError(exc);
                        FullscreenActivity.showTitleMessage(FullscreenActivity.this, "Update failed!");
                    }
                    unregisterReceiver(this);
                    finish();
                }
            };
            // The broadcast comes from the download manager, another app: from API 33 the
            // receiver must be registered as exported (required with targetSdk 34).
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                registerReceiver(onComplete, new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE), Context.RECEIVER_EXPORTED);
            } else {
                registerReceiver(onComplete, new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE));
            }
        }
    }

    /**
     * The update is not downloaded: 0 = refused, anything else = it cannot be downloaded.
     */
    private void dismissUpdate(int reason) {
        showToast(reason == 0 ? "Update cancelled!" : "Update failed!");
    }

    private void goHome() {
        Intent homeAct = new Intent(Intent.ACTION_MAIN);
        homeAct.addCategory(Intent.CATEGORY_HOME);
        startActivity(homeAct);
    }

    private void fillNumberLabels() {
        for (int i = 0; i <= 5000; i++) {
            numberTexts[i] = String.valueOf(i);
        }
    }

    private void routeStreamUrl() {
        if ((channelUrl.contains("youtube.com") || channelUrl.contains("youtu.be")) && !channelNr.equals("avi")) {
            if (channelUrl.contains("res=")) {
                String res = channelUrl.split("res=")[1].split("&")[0];
            }

            this.startPlayback(channelUrl);
        } else if ((channelUrl.contains("youtube.com") || channelUrl.contains("youtu.be")) && channelNr.equals("avi")) {
            if (channelUrl.contains("res=")) {
                String res = channelUrl.split("res=")[1].split("&")[0];
            }
            // Use base URL for archive YouTube
            this.startPlayback(channelUrl);
        } else if (channelUrl.contains("youtube.mivevik.internal/li") && channelUrl.contains("urlid=")) {
            String urlid = channelUrl.split("urlid=")[1].split("&")[0];

            if (channelUrl.contains("res=")) {
                String res = channelUrl.split("res=")[1].split("&")[0];
            }

            this.startPlayback("https://youtube.com?v=" + urlid);
        } else if (channelUrl.contains("youtube.mivevik.internal")) {

            if (channelUrl.contains("res=")) {
                String res = channelUrl.split("res=")[1].split("&")[0];
            }
            String videoId = Uri.parse(channelUrl).getQueryParameter("v");

            this.startPlayback("https://youtube.com?v=" + videoId);
        } else if (channelUrl.contains("vk.com") || channelUrl.contains("vkontakte.com")) {

            resetStreamState();
            if (!channelNr.equals("avi")) {
                String mode = "live";
                final String[] resolved = VkVideoResolver.resolveVideo(channelUrl, mode);
                streamUri = Uri.parse(resolved[1]);
                vkUserAgent = VkVideoResolver.userAgent;
            } else {
                String mode = "avi";
                final String[] resolved = VkVideoResolver.resolveVideo(channelUrl, mode);
                String name = resolved[0];
                String url = resolved[1];
                String title = Html.fromHtml(name).toString();
                if (!title.isEmpty()) positionLabel.setText(title);

                if (!url.contains("localhost")) {
                    streamUri = Uri.parse(url);
                    vkUserAgent = VkVideoResolver.userAgent;
                } else
                    streamUri = Uri.parse(url);
            }
        } else {
            resetStreamState();
            streamUri = Uri.parse(channelUrl); }
    }

    /**
     * Plays a YouTube video in the web player: the player view gives way to webContainer, which
     * loads the asset template with the video id of url. webPlaying (the web player's
     * playing state) is set, so startPlayer leaves the native player alone meanwhile. A native
     * stream still playing is stopped, so its sound does not go on behind the web player.
     */
    private void startPlayback(String url) {
        if (player != null) player.stop();
        playerView.setVisibility(View.GONE);
        setupYoutubeView();
        if (webView == null) {
            return;
        }
        webPlaying = true;
        webView.loadDataWithBaseURL("https://www.youtube.com",
                insertVideoId(readAssetText("youtube_player.html"), extractYoutubeId(url)),
                "text/html", "UTF-8", null);
        webContainer.setVisibility(View.VISIBLE);
    }

    /**
     * Leaves the web player before native playback: the page is unloaded, webContainer hidden and
     * the web player's state cleared.
     */
    private void resetStreamState() {
        if (webView != null) {
            webView.loadUrl("about:blank");
        }
        if (webContainer != null) {
            webContainer.setVisibility(View.GONE);
        }
        webPlaying = false;
        timelineShown = false;
        youtubeTime = 0;
        youtubeDuration = 0;
    }

    /**
     * Aspect mode of the playing channel: 1 Letterbox, 2 Fullscreen, 3 Zoom (0 right after Zoom,
     * so the next manual step wraps to 1). Stored per channel as "ar-<chNr>".
     */
    private int aspectMode;

    private void cycleAspectRatio(String key) {
        if (key.equals("manual")) {
            hideConfirmExit();

            uiHandler.removeCallbacks(aspectRunnable);
            aspectView.setVisibility(View.VISIBLE);
            uiHandler.postDelayed(aspectRunnable, 1200);


            aspectMode++;
            if (aspectMode == 1) {
                LocalStorage.remove("ar-" + channelNr);
            } else {
                LocalStorage.putString("ar-" + channelNr, Integer.toString(aspectMode));
            }
        }else {
            /* Stored mode for this channel */
            if (LocalStorage.hasKey("ar-" + channelNr)) {
                try {
                    aspectMode = Integer.parseInt(LocalStorage.getString("ar-" + channelNr));
                } catch (NumberFormatException e) {
                    aspectMode = 1;
                    Logger.logError(e);
                }
            } else aspectMode = 1;
        }

        /* aspectModes */
        switch (aspectMode) {
            case 1:
                playerView.setResizeMode(AspectRatioFrameLayout.RESIZE_MODE_FIT);
                aspectView.setText("Letterbox");
                break;
            case 2:
                playerView.setResizeMode(AspectRatioFrameLayout.RESIZE_MODE_FILL);
                aspectView.setText("Fullscreen");
                break;
            case 3:
                playerView.setResizeMode(AspectRatioFrameLayout.RESIZE_MODE_FIXED_WIDTH);
                aspectView.setText("Zoom");
                aspectMode = 0;
                break;
        }
    }

    static boolean isBusy(FullscreenActivity activity) {
        return activity.busy;
    }

    static Handler getHideHandler(FullscreenActivity activity) {
        return activity.hideHandler;
    }

    static void setCurrentTracks(FullscreenActivity activity, Tracks currentTracks) {
        activity.currentTracks = currentTracks;
    }

    static boolean hasArchiveFor(FullscreenActivity activity) {
        return activity.hasArchive();
    }

    private void loadChannelData() {
        // From the player: the playing channel; from the list, showDetails has set the row's.
        if (!epgFromList && playMode != 1) {
            channelId = channelNr;
            epgChName = chName;
            epgChUrl = channelUrl;
            epgChPos = channelPos;
            epgChLogo = logo;
            epgChLogoSmall = logoSmall;
            epgChArc = channelArchiveDays;
            lastGroupName = (String) getChannelEntry(channelIndex).get("gr");
        }

        Map schedules = LocalEpgCache.schedules;

        if (schedules != null && schedules.containsKey(channelId)) {
            epgSchedule = LocalEpgCache.getSchedule(channelId);
            if (epgSchedule != null && !epgSchedule.isEmpty()) {
                showEpg();
            }
        } else {
            // a cache from an earlier day (the day the EPG was left on) is reloaded for that day
            if (epgDay != 0
                    && startOfDayEpoch(epgDay * 1000) < startOfDayEpoch(System.currentTimeMillis())) {

                archiveDay = startOfDayEpoch(epgDay * 1000);
                epgDayOffset = computeDayOffset(archiveDay * 1000) * -1;

                if (backgroundTask != null) backgroundTask.cancel(true);
                backgroundTask = new ChannelLoadTask().execute();

            } else {
                if (archiveTask != null) archiveTask.cancel(true);
                archiveTask = new EpgScheduleTask().execute();
            }
        }
    }

    /**
     * Local midnight of the day of ms, in epoch seconds.
     */
    private long startOfDayEpoch(long ms) {
        Calendar day = Calendar.getInstance();
        day.setTimeInMillis(ms);
        day.set(Calendar.HOUR_OF_DAY, 0);
        day.set(Calendar.MINUTE, 0);
        day.set(Calendar.SECOND, 0);
        day.set(Calendar.MILLISECOND, 0);
        return day.getTimeInMillis() / 1000;
    }

    /**
     * Whole days from the day of ms to today (0 for today or later). Rounded, so a day of 23 or
     * 25 hours (clock change) still counts as one.
     */
    private int computeDayOffset(long ms) {
        long days = Math.round((startOfDayEpoch(System.currentTimeMillis()) - startOfDayEpoch(ms)) / 86400.0);
        return (int) Math.max(days, 0);
    }

    private String extractYoutubeId(String urlOrId) {
        if (urlOrId == null || urlOrId.isEmpty()) return urlOrId;

        // 이미 videoId 형태면 그대로 사용 (11글자 id)
        if (urlOrId.matches("^[a-zA-Z0-9_-]{11}$")) return urlOrId;

        try {
            Uri uri = Uri.parse(urlOrId);
            String host = uri.getHost();

            if (host != null && host.contains("youtube.com")) {
                // https://www.youtube.com/watch?v=XXXX
                String v = uri.getQueryParameter("v");
                if (v != null) return v;
            }

            if (host != null && host.contains("youtu.be")) {
                // https://youtu.be/XXXX
                String path = uri.getPath();
                if (path != null && path.length() > 1)
                    return path.substring(1); // delete "/"
            }

        } catch (Exception e) {Logger.logError(e);}
        return urlOrId;
    }

    /**
     * Buffer (ms) the load control needs after a stall; setBufferSettingsLoad sets it with
     * bufferSizeMs.
     */
    private int maxBufferDelayMs;
    private boolean retainBackBufferFromKeyframe;
    /**
     * Directory of the last loaded media segment, and whether it changed since the one before
     * (for example a CDN switch of an HLS stream).
     */
    private String lastSegmentPath;
    private boolean segmentPathChanged;

    private void startPlayer() {
        resetPlaybackViews();
        // Once resetPlaybackViews has run, a visible web container stops here, so no player is
        // built or started while web content is on screen.
        if (webPlaying && webContainer != null && webContainer.getVisibility() == View.VISIBLE) return;
        if (playerView != null && playerView.getVisibility() != View.VISIBLE) playerView.setVisibility(View.VISIBLE);
        hideInfoPanels();
        updateSubtitleLang();
        loadAudioTrackPref();
        cancelPendingTasks();
        resetInfoPanel();
        applyFilter();
        saveSearchFilter();
        // The channel's own Referer, User-Agent and Origin go with its requests.
        syncReferer();
        syncUserAgent();
        ((App) getApplication()).setOrigin(origin == null ? "" : origin);
        dataSourceFactory = ((App) getApplication()).newDataSourceFactory();
        // The player, track selector, renderer factory and media source are built only while
        // player is null. Later calls reuse them, so changes to tunnelingMode, preferExtensions or
        // the buffer fields apply only after player is cleared. The two options are read as
        // stored: playSelectedChannel and other paths reuse their fields as one-play flags. The
        // restart after a decoder error (decoderFallback) takes the extension decoders.
        if (player == null) {
            // The extractors of DefaultExtractorsFactory, with a TS extractor that also reads DVB
            // teletext subtitles (app.charset).
            ExtractorsFactory extractorsFactory = new TsExtractorFactory();

            mediaSourceFactory = new DefaultMediaSourceFactory(this, extractorsFactory);
            DefaultRenderersFactory renderersFactory = new DefaultRenderersFactory(this).setExtensionRendererMode(LocalStorage.getString("preferExtensions").equals("1") || decoderFallback ? DefaultRenderersFactory.EXTENSION_RENDERER_MODE_PREFER : DefaultRenderersFactory.EXTENSION_RENDERER_MODE_ON);

            trackSelector = new DefaultTrackSelector(this);
            if (LocalStorage.getString("tunnelingMode").equals("1")) {
                DefaultTrackSelector.Parameters.Builder builder = new DefaultTrackSelector.Parameters.Builder(this);
                builder.setTunnelingEnabled(true);
                trackSelector.setParameters(builder);
            }


            DefaultLoadControl loadControl = new DefaultLoadControl.Builder()
                    .setAllocator(new DefaultAllocator(true, C.DEFAULT_BUFFER_SEGMENT_SIZE)).setBufferDurationsMs(30000,
                            60000,
                            bufferSizeMs,
                            maxBufferDelayMs).setTargetBufferBytes(-1).setPrioritizeTimeOverSizeThresholds(true).setBackBuffer(backBufferMs, retainBackBufferFromKeyframe).build();

            ExoPlayer.Builder playerBuilder = new ExoPlayer.Builder(this);
            playerBuilder.setRenderersFactory(renderersFactory);
            playerBuilder.setLoadControl(loadControl);
            playerBuilder.setTrackSelector(trackSelector);
            player = playerBuilder.build();
            player.addListener(new PlayerEventListener());
            // The segment-path listener is attached with the player and skips loads while a
            // video file ("avi") plays, so every later channel is watched too.
            player.addAnalyticsListener(new AnalyticsListener() {
                // Remembers the directory of the last loaded media segment and flags when it changes
                @Override
                public void onLoadCompleted(AnalyticsListener.EventTime eventTime, LoadEventInfo loadEventInfo,
                        MediaLoadData mediaLoadData) {
                    Uri uri = loadEventInfo.dataSpec.uri;
                    String path = uri.getPath();
                    uri.getHost();
                    if (path != null && !"avi".equals(channelNr)) {
                        // Example: "/live/ch1/seg001.ts" gives index 9, segkey "/live/ch1" and ext
                        // "seg001.ts". "/seg.ts" has index 0, so segkey keeps the whole path. A
                        // path with no slash gives index -1, and ext is then the whole path.
                        int index = path.lastIndexOf('/');
                        String segkey = path;
                        if (index > 0) segkey = path.substring(0, index);
                        String ext = path.substring(index + 1).toLowerCase();
                        // Playlist and key loads are ignored, so only media segment loads move the
                        // remembered directory.
                        if (!path.contains(".m3u8") && !ext.contains(".m3u8") && !ext.contains(".key")) {
                            // The first segment only records its path. The changed flag is raised
                            // only when an earlier path exists and differs.
                            if (FullscreenActivity.getLastSegmentPath(FullscreenActivity.this) != null
                                    && !FullscreenActivity.getLastSegmentPath(FullscreenActivity.this).equals(segkey)) {
                                FullscreenActivity.setSegmentPathChanged(FullscreenActivity.this, true);
                            }
                            FullscreenActivity.setLastSegmentPath(FullscreenActivity.this, segkey);
                        }
                    }
                }
            });
            playerView.setPlayer(player);
        }
        UUID drmUuid = C.UUID_NIL;

        int playFormat = streamFormat;
        // A URI containing "m3u8" always uses format 2, even when the stream type is locked.
        if (streamUri.toString().contains("m3u8")) playFormat = 2;
        else if (!streamTypeLocked) {
            // streamTypeIndex counts from 1; values outside 1..formatOrder.length are taken as the
            // nearest end. The chosen format is kept in streamFormat so later calls reuse it.
            playFormat = formatOrder[Math.min(Math.max(streamTypeIndex, 1), formatOrder.length) - 1];
            streamFormat = playFormat;
        }
        String licenseUrl = "";
        // Without a type or with a missing or empty key, the default manager is used.
        if (drmType != null && drmKey != null && !drmKey.isEmpty()) {
            byte[] keyResponse = null;
            if (drmType.contains("clearkey")) {
                // A clearkey value that is a URL is used as a license server rather than parsed as
                // key pairs.
                if (App.isValidUrl(drmKey)) {
                    licenseUrl = drmKey;
                } else {
                    // Build a ClearKey license from comma separated "kid:key" pairs
                    StringBuilder jsonBuilder = new StringBuilder();
                    jsonBuilder.append("{\"keys\":[");
                    // Example: "abcd:1234, ef01:5678" splits on commas, and each trimmed pair
                    // splits at its first colon only. Pairs with no colon are skipped.
                    String[] keyPairs = drmKey.split(",");

                    for (int i = 0; i < keyPairs.length; i++) {

                        String keyPair = keyPairs[i];
                        keyPair = keyPair.trim();
                        String[] keyValues = keyPair.split(":", 2);

                        if (keyValues.length == 2) {

                            String keyId = keyValues[0];
                            String key = keyValues[1];

                            // Both halves are converted only when both are hex. Otherwise they are
                            // written exactly as given.
                            if (App.isHexString(keyId) && App.isHexString(key)) {
                                keyId = App.hexToBase64(keyId);
                                key = App.hexToBase64(key);
                            }

                            if (i > 0) {
                                jsonBuilder.append(",");
                            }

                            jsonBuilder.append("{\"kty\":\"oct\",\"kid\":\"");
                            jsonBuilder.append(keyId);
                            jsonBuilder.append("\",\"k\":\"");
                            jsonBuilder.append(key);
                            jsonBuilder.append("\"");
                            jsonBuilder.append("}");
                        }
                    }
                    jsonBuilder.append("]");
                    // Result: {"keys":[{"kty":"oct","kid":"…","k":"…"}],"type":"temporary"},
                    // encoded as UTF-8 bytes for LocalMediaDrmCallback.
                    jsonBuilder.append(",\"type\":\"temporary\"}");
                    keyResponse = jsonBuilder.toString().getBytes(StandardCharsets.UTF_8);
                }
                drmUuid = C.CLEARKEY_UUID;
            } else if (drmType.contains("widevine")) {
                drmUuid = C.WIDEVINE_UUID;
            } else if (drmType.contains("playready")) {
                drmUuid = C.PLAYREADY_UUID;
            }
            DrmSessionManager drmManager;
            UUID clearKeyUuid = C.CLEARKEY_UUID;
            // The local key JSON is used only for the clearkey uuid with no license URL. Every
            // other case requests licenses from drmKey through the app's HTTP data source factory.
            if (drmUuid.equals(clearKeyUuid) && licenseUrl.isEmpty()) {
                drmManager = new DefaultDrmSessionManager.Builder().setUuidAndExoMediaDrmProvider(clearKeyUuid, FrameworkMediaDrm.DEFAULT_PROVIDER)
                        .setMultiSession(true).setPlayClearSamplesWithoutKeys(true).build(new LocalMediaDrmCallback(keyResponse));


            } else {
                // Setting licenseUrl here also puts it into the media item's DRM configuration
                // for widevine and playready.
                licenseUrl = drmKey;
                drmManager = new DefaultDrmSessionManager.Builder().setUuidAndExoMediaDrmProvider(drmUuid, FrameworkMediaDrm.DEFAULT_PROVIDER)
                        .setMultiSession(true).setPlayClearSamplesWithoutKeys(true).build(new HttpMediaDrmCallback(licenseUrl, ((App) getApplication()).buildLoaderWithHeaders()));

            }

            // The same manager is returned for every media item that this source builds.
            mediaSourceFactory.setDrmSessionManagerProvider(mediaItem -> provideDrmManager(drmManager, mediaItem));


        } else {
            mediaSourceFactory.setDrmSessionManagerProvider(request -> getDefaultDrmManager(request));
        }
        MediaItem.Builder mediaItemBuilder = new MediaItem.Builder();
        mediaItemBuilder.setUri(streamUri);
        if (playFormat == 2) mediaItemBuilder.setMimeType("application/x-mpegURL");
        else if (playFormat == 0) mediaItemBuilder.setMimeType("application/dash+xml");
        else if (playFormat == 1) mediaItemBuilder.setMimeType("application/vnd.ms-sstr+xml");
        // drmUuid still holds the initial constant when no DRM type matched. That object is the
        // same one assigned above, so no DRM configuration is added in that case.
        if (drmUuid != C.UUID_NIL) {
            MediaItem.DrmConfiguration.Builder drmConfigBuilder = new MediaItem.DrmConfiguration.Builder(drmUuid);
            if (!licenseUrl.isEmpty()) {
                drmConfigBuilder.setLicenseUri(licenseUrl);
                drmConfigBuilder.setForceDefaultLicenseUri(true);
            }
            mediaItemBuilder.setDrmConfiguration(drmConfigBuilder.build());
        }
        MediaItem mediaItem = mediaItemBuilder.build();
        if (player != null) {

            // Read as (zapType "0" and playMode not 1) or (retryEnabled and
            // channelLoadRequested). Only then is the player stopped and its last frame discarded.
            // Otherwise the last frame stays on screen until the new source renders.
            if (zapType.equals("0") && playMode != 1 || retryEnabled && channelLoadRequested) {
                playerView.setKeepContentOnPlayerReset(false);
                player.stop();

            } else playerView.setKeepContentOnPlayerReset(true);
            player.setMediaSource(mediaSourceFactory.setDataSourceFactory(dataSourceFactory).createMediaSource(mediaItem));
            player.prepare();
            // volumePercent is scaled to a fraction, so 75 becomes 0.75f.
            player.setVolume(volumePercent / 100f);
            cycleAspectRatio("auto");
            // The saved position is restored only in playMode 2, before playback is started on the
            // next line.
            if (playMode == 2) restoreSavedPosition();
            player.setPlayWhenReady(true);
        }
    }

    /**
     * Before a stream starts, the panels of the previous one close: playMode 2 uses videoControls,
     * every other mode the controls overlay and its description panel.
     */
    private void hideInfoPanels() {
        compactProgressPanel.setVisibility(View.GONE);
        if (playMode == 2) {
            videoControls.setVisibility(View.GONE);
        } else {
            infoOverlay.setVisibility(View.GONE);
            descriptionPanel.setVisibility(View.GONE);
        }
    }

    /**
     * EPG loads still running for the previous channel are cancelled, so their results cannot
     * land on the new one. The playlist load (loadTask) is left to finish.
     */
    private void cancelPendingTasks() {
        if (channelTask != null) channelTask.cancel(true);
        if (epgTask != null) epgTask.cancel(true);
        if (archiveTask != null) archiveTask.cancel(true);
    }

    /**
     * While a search is active, the list is filtered again with the current search text.
     */
    private void applyFilter() {
        if (searchActive && channelAdapter != null) {
            channelAdapter.getFilter().filter(searchField.getText().toString());
        }
    }

    /**
     * Remembers the search text of the channel list.
     */
    private void saveSearchFilter() {
        searchQuery = searchField.getText().toString();
    }

    private DrmSessionManager provideDrmManager(DrmSessionManager drmManager, MediaItem mediaItem) {
        return drmManager;
    }

    /**
     * Media items without a DRM configuration get DrmSessionManager.DRM_UNSUPPORTED.
     */
    private DrmSessionManager getDefaultDrmManager(MediaItem mediaItem) {
        return new DefaultDrmSessionManagerProvider().get(mediaItem);
    }

    /**
     * Seeks to the resume point saved under the URL-encoded resumeKey ({"saved": ms, "total": ms},
     * updateProgressDisplay) when it lies inside the file.
     */
    private void restoreSavedPosition() {
        try {
            JSONObject saved = JsonUtils.parseObject(LocalStorage.getString(URLEncoder.encode(resumeKey, "UTF-8")));
            if (saved == null) return;
            long position = saved.optLong("saved");
            if (position > 0 && position < saved.optLong("total")) player.seekTo(position);
        } catch (UnsupportedEncodingException e) {
            Logger.logError(e);
        }
    }

    static String getLastSegmentPath(FullscreenActivity activity) {
        return activity.lastSegmentPath;
    }

    static void setLastSegmentPath(FullscreenActivity activity, String path) {
        activity.lastSegmentPath = path;
    }

    static void setSegmentPathChanged(FullscreenActivity activity, boolean changed) {
        activity.segmentPathChanged = changed;
    }

    /**
     * Reads the asset in 16 KiB chunks and decodes the bytes as UTF-8. On IOException the error is
     * reported and "" is returned, so callers cannot tell a failed read from an empty asset.
     */
    private String readAssetText(String assetName) {
        try {
            InputStream inputStream = getAssets().open(assetName);
            ByteArrayOutputStream output = new ByteArrayOutputStream();
            byte[] buffer = new byte[16384];
            int bytesRead;
            while ((bytesRead = inputStream.read(buffer, 0, buffer.length)) != -1) {
                output.write(buffer, 0, bytesRead);
            }
            inputStream.close();
            return output.toString("UTF-8");
        } catch (IOException e) {
            Logger.logError(e);
        }
        return "";
    }

    static int getChannelStep(FullscreenActivity activity) {
        return activity.channelStepValue;
    }

    static boolean isFirstKeyPress(FullscreenActivity activity) {
        return activity.isFirstKeyPress;
    }

    static Handler getHandler(FullscreenActivity activity) {
        return activity.uiHandler;
    }

    static void setDefaultAudioIndex(FullscreenActivity activity, int defaultAudioIndex) {
        activity.defaultAudioIndex = defaultAudioIndex;
    }

    static void updatePlaybackRefreshRateFor(FullscreenActivity activity) {
        activity.updatePlaybackRefreshRate();
    }

    static void applyListSelection(FullscreenActivity activity, ListView listView, int amount) {
        activity.scrollListBy(listView, amount);
    }

    private void reloadAndShowLoading() {
        buildStreamUri();
        startPlayer();
        // The loading bar is shown only when both the controls and the bottom bar are hidden. The
        // message text is set in every case.
        if (infoOverlay.getVisibility() == View.GONE && compactProgressPanel.getVisibility() == View.GONE) {
            if (loadingBar.getVisibility() == View.GONE)  loadingBar.setVisibility(View.VISIBLE);
        }
        messageText.setText(getResources().getText(R.string.main_waiter));
    }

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
            selectedItem = (Map) channelList.getSelectedItem();
            chPos = (String) selectedItem.get("pos");
            selectedChNr = (String) selectedItem.get("chNr");
            selectedChName = (String) selectedItem.get("chName");
            chUrl = (String) selectedItem.get("chUrl");
            chUdp = (String) selectedItem.get("chUdp");
            chPar = (String) selectedItem.get("par");
            channelLogo = (String) selectedItem.get("logo");
            channelLogoSmall = (String) selectedItem.get("logoSmall");
            chArc = (String) selectedItem.get("chArc");
            chAgent = (String) selectedItem.get("agent");
            chReferer = (String) selectedItem.get("referer");
            chOrigin = (String) selectedItem.get("origin");
            chDrm = (String) selectedItem.get("drm");
            chDrmKey = (String) selectedItem.get("drmKey");
        } catch (Throwable e) {
            Logger.logError(e);
            return false;
        }
        Map favouritesGroup = new ArrayMap<>();
        if (getPrimaryList() == null) {
            // no group list yet: create "Channels" and "Favourites"
            List groups = new ArrayList<>();
            Map channelsGroup = new ArrayMap<>();
            channelsGroup.put("name", "Channels");
            channelsGroup.put("pos", "0");
            favouritesGroup.put("name", "Favourites");
            // The group's "pos" is the index of the current last item, so with 11 items it is
            // "10".
            favouritesGroup.put("pos", String.valueOf(channels.size() - 1));
            favouritesGroup.put("new", "true");
            groups.add(0, channelsGroup);
            groups.add(1, favouritesGroup);
            channels.set(0, groups);
        }
        // If the list was just created above, its last group is already Favourites and this branch
        // is skipped. Otherwise the group is appended once.
        if (!getChannelValue(getPrimaryList().size() - 1, "name").contains("Favourites")) {
            List groups = getPrimaryList();
            favouritesGroup.put("name", "Favourites");
            favouritesGroup.put("pos", String.valueOf(channels.size() - 1));
            favouritesGroup.put("new", "true");
            groups.add(groups.size(), favouritesGroup);
            channels.set(0, groups);
        }
        int i = 0;
        while (true) {
            if (i >= favorites.size()) {
                Map favourite = new ArrayMap<>();
                favourite.putAll(selectedItem);
                favourite.put("gr", "Favourites");
                // pos and origPos are the index this entry gets in channels once added, and favPos
                // is 1-based. With 11 items and 2 favourites this gives pos "11" and favPos "3".
                favourite.put("pos", String.valueOf(channels.size()));
                favourite.put("origPos", String.valueOf(channels.size()));
                favourite.put("favPos", String.valueOf(favorites.size() + 1));
                favorites.add(favourite);
                channels.add(favourite);
                updateGroupCounts();
                added = true;
                break;
            }
            // A favourite matches only when chUrl and chNr are both equal. A null chUrl never
            // matches, so such a channel is always appended again.
            if (chUrl == null || !Objects.equals(getEntryValue(Integer.valueOf(i), "chUrl"), chUrl)
                    || !Objects.equals(getEntryValue(Integer.valueOf(i), "chNr"), selectedChNr)) {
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
        LocalStorage.putList("favList", favorites);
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
            webContainer = (FrameLayout) findViewById(R.id.webContainer);
            (webView = new WebView(this)).setLayoutParams(new FrameLayout.LayoutParams(-1, -1));
            webContainer.addView(webView);
            setupYoutubeView();
            webViewAvailable = true;
        } catch (Exception e) {
            webView = null;
            webViewAvailable = false;
        }
    }

    /**
     * Runs only when channels holds the group list plus at least one item. channelCount becomes
     * the last index of channels, and groupList is re-read.
     */
    private void updateGroupCounts() {
        if (this.channels != null && this.channels.size() > 1) {
            channelCount = this.channels.size() - 1;
            groupCount = (groupList = getPrimaryList()).size();
        }
    }

    static TextView getInfoText(FullscreenActivity activity) {
        return activity.infoText;
    }

    // The minute TimeCheckTask stores through setLastCheckTime, so its once-a-minute gate closes.
    static long getLastCheckTime(FullscreenActivity activity) {
        return activity.lastCheckTime;
    }

    static void setPendingChNr(FullscreenActivity activity, String pendingChNr) {
        activity.pendingChNr = pendingChNr;
    }

    static void accessStopProgressUpdates(FullscreenActivity activity) {
        activity.stopProgressUpdates();
    }

    static void accessAskParentCode(FullscreenActivity activity, String par, Integer channel) {
        activity.showPinEntry(par, channel);
    }

    /**
     * Day paging is off when this channel's EPG comes from LocalEpgCache.
     */
    private void showPreviousDay(ListView view) {
        Map cached = LocalEpgCache.schedules;
        if (cached != null && cached.containsKey(channelId)) {
            return;
        }
        // Leaving today anchors epgDay at the start of the current day.
        if (epgDayOffset == 0) {
            epgDay = startOfDayEpoch(System.currentTimeMillis());
        }
        int offset = --epgDayOffset;
        // The channel's archive depth in days (chArc, read by applyChannelData).
        int maxDays = chArcDays;
        // epgDayOffset never goes below -chArcDays. With chArcDays 3, a fourth step back leaves
        // it at -3 and loads nothing.
        if (offset < maxDays * -1) {
            epgDayOffset = maxDays * -1;
            return;
        }
        // one day back, in seconds
        epgDay -= 86400L;
        // Both loaders are cancelled so only the newest request delivers results to the list.
        if (epgTask != null) {
            epgTask.cancel(true);
        }
        if (channelTask != null) {
            channelTask.cancel(true);
        }
        channelTask = new LoadArchiveEpgTask().execute(new Void[0]);
    }

    /** Focus area of edit mode (0: the list, refreshed at once); not the zapping bound groupStartIndex. */
    private int editFocusArea;

    /**
     * editMode is the target state. Enabling records the start position and, outside focus area 0,
     * moves focus to area 3 without a list refresh. Disabling saves favList and sets forceReload
     * so the next play refreshes channel info.
     */
    private void toggleEditMode() {
        boolean enable = editMode;
        int refresh = 0;
        if (enable) {
            epgDirty = true;
            editStartPosition = channelList.getSelectedItemPosition();
            favouriteLabel.setText("Remove");
            channelList.setSelector(R.drawable.selection_background_edit);
            if (editFocusArea != 0) {
                editFocusArea = 3;
                updateFocus();
            } else {
                refresh = 1;
            }
        } else {
            epgDirty = false;
            favouriteLabel.setText("Edit");
            channelList.setSelector(R.drawable.selection_background);
            LocalStorage.putList("favList", favorites);
            preferExtensions = true;
            refresh = 1;
        }
        if (channelAdapter != null) {
            channelAdapter.setEditing(epgDirty);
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
        baseEpochSec = 0L;
        archivePosition = 0L;
        timelineShown = false;
        videoFrameRate = 0.0F;
        pixelRatio = 0.0F;
        channelInfoShown = false;
        tunnelingMode = false;
        // The new stream has not reached READY yet: no stall retry until it has.
        playbackReady = false;
        pendingChNr = null;
        showInfoOnStart = true;
        busy = false;
        isPaused = false;
        stopTimers();
        uiHandler.removeCallbacks(seekAccelerationRunnable);
        hideHandler.removeCallbacks(autoHideTask);
        cancelPendingTasks();
        toast.cancel();
        Map channel = getChannelEntry(channelIndex);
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
            playMode = 2;
        } else {
            playMode = 0;
        }
        // A non-empty "par" requires the parent code unless the parentCode setting is on. After
        // three attempts the channel is refused and selection jumps to channel index 1 in group 0
        // without playing.
        if (par != null && !par.isEmpty() && !LocalStorage.hasKey("parentCode")) {
            if (pinAttempts < 3) {
                showPinEntry(par, channelIndex);
            } else {
                showToast("Channel locked!");
                channelIndex = 1;
                currentGroupIndex = 0;
            }
        } else {
            // The channel that starts is the last watched one (played first at the next start)
            // and heads the recent channels.
            LocalStorage.putString("currentChannel", Integer.toString(channelIndex));
            recordRecentChannel();
            stopPlayback();
            resetPlaybackViews();
            if (playMode == 2) {
                startVideo();
            } else {
                startStream();
            }
            // Replaying the same channel without forceReload only schedules hiding the controls
            // after 4 s. A different channel or a forced reload refreshes the channel info.
            if (channelIndex == previousRecentChannel && !preferExtensions) {
                uiHandler.postDelayed(dismissOverlayTask, 4000L);
            } else {
                if (playMode == 2) {
                    showVideoControls();
                }
                updateChannelInfo();
            }
            // forceReload applies to one play only.
            preferExtensions = false;
        }
    }

    static TextView aspectViewOf(FullscreenActivity activity) {
        return activity.aspectView;
    }

    static int getRetryAttempts(FullscreenActivity activity) {
        return activity.retryAttempts;
    }

    static ListView getSettingsList(FullscreenActivity activity) {
        return activity.settingsList;
    }

    static void setPageRows(FullscreenActivity activity, int pageRows) {
        activity.pageRows = pageRows;
    }

    private void showNextDay(ListView view) {
        Map cached = LocalEpgCache.schedules;
        if (cached != null && cached.containsKey(channelId)) {
            return;
        }
        // epgDayOffset never rises above 0. At 0 the current EPG is loaded instead of an archive day,
        // even when the view is already on today.
        if (++epgDayOffset >= 0) {
            epgDayOffset = 0;
        }
        if (epgDayOffset == 0) {
            // back to today
            epgDay = 0L;
            epgDayLabel.setVisibility(View.GONE);
            if (epgTask != null) {
                epgTask.cancel(true);
            }
            if (channelTask != null) {
                channelTask.cancel(true);
            }
            epgTask = new EpgScheduleTask().execute(new Void[0]);
        } else {
            epgDay += 86400L;
            if (epgTask != null) {
                epgTask.cancel(true);
            }
            if (channelTask != null) {
                channelTask.cancel(true);
            }
            channelTask = new LoadArchiveEpgTask().execute(new Void[0]);
        }
    }

    private void moveFavourite(int fromPosition, int toPosition) {
        if (!this.channelsReady) {
            return;
        }
        Map fromItem;
        Map toItem;
        try {
            fromItem = (Map) channelList.getItemAtPosition(fromPosition);
            toItem = (Map) channelList.getItemAtPosition(toPosition);
            if (fromItem == null || toItem == null) {
                throw new NullPointerException("One of the channel objects is null");
            }
        } catch (Throwable e) {
            Logger.logError(e);
            return;
        }
        try {
            int fromFav = parseIntOrZero((String) fromItem.get("favPos"));
            int toFav = parseIntOrZero((String) toItem.get("favPos"));
            // favPos is 1-based. If either value falls outside 1..favourites.size(), the list
            // stays as it is, but the renumbering below still runs.
            if (fromFav > 0 && fromFav <= this.favorites.size() && toFav > 0 && toFav <= this.favorites.size()) {
                fromFav--;
                // Removing first and then inserting at the target index moves the entry. For
                // [A,B,C,D], moving favPos 1 to 3 gives [B,C,A,D].
                this.favorites.remove(fromFav);
                toFav--;
                this.favorites.add(toFav, fromItem);
            }
        } catch (NumberFormatException e) {
            Logger.logError(e);
            return;
        }
        if (!this.favorites.isEmpty()) {
            // renumber favourites at the end of the item list
            int next;
            for (int i = 0; i < this.favorites.size(); i = next) {
                Map favourite = getFavouriteEntry(i);
                // Favourites always fill the last favourites.size() slots of channels, so pos and
                // origPos equal each entry's own index. With 15 items and 3 favourites they get
                // pos 12, 13, 14 and favPos 1, 2, 3.
                favourite.put("pos", String.valueOf(this.channels.size() - this.favorites.size() + i));
                favourite.put("origPos", String.valueOf(this.channels.size() - this.favorites.size() + i));
                next = i + 1;
                favourite.put("favPos", String.valueOf(next));
                List items = this.channels;
                // Writing each favourite back into its slot makes channels follow the new
                // favourites order.
                items.set(i + (items.size() - this.favorites.size()), favourite);
            }
            updateGroupCounts();
            channelAdapter.updateChannels(this.channels, groupList, currentGroupIndex, this.favorites);
            channelAdapter.notifyDataSetChanged();
        }
    }

    /**
     * True only for error code 1002 whose cause chain, at any depth, holds a
     * BehindLiveWindowException.
     */
    private static boolean isBehindLiveWindow(PlaybackException e) {
        if (e.errorCode != PlaybackException.ERROR_CODE_BEHIND_LIVE_WINDOW) {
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
            player.release();
            player = null;
            // The next player reports its tracks anew; the menus and stored choices follow them.
            clearTrackLists();
        }
    }

    /**
     * action is inserted without escaping, so it must not contain quotes or backslashes.
     */
    private void sendWebAction(String action) {
        postYoutubeMessage("{\"action\":\"" + action + "\"}");
    }

    static Runnable getHideRunnable(FullscreenActivity activity) {
        return activity.hideRunnable;
    }

    static long lastCheckTimeOf(FullscreenActivity activity) {
        return activity.lastCheckTime;
    }

    static ProgressBar getLoadingProgress(FullscreenActivity activity) {
        return activity.loadingBar;
    }

    static void setStatusText(FullscreenActivity activity, String text) {
        activity.statusText2 = text;
    }

    private void closeEpgPanel() {
        muteRow.setVisibility(View.GONE);
        epgDayLabel.setVisibility(View.GONE);
        epgHeader.setVisibility(View.GONE);
        // The day arrows and the row hint that showEpg and the row selection put up.
        prevButtonRow.setVisibility(View.GONE);
        categoryLayout.setVisibility(View.GONE);
        listHint.setText("");
        // When the panel was opened from the channel list, closing returns to that list instead of
        // hiding the whole menu.
        if (!epgFromList) {
            listPanel.setVisibility(View.GONE);
            if (isPendingRefresh) {
                restoreInfoPanel();
            }
        } else {
            epgList.setVisibility(View.GONE);
            channelListHeader.setVisibility(View.VISIBLE);
            archiveRow.setVisibility(View.VISIBLE);
            categoryPanel.setVisibility(View.VISIBLE);
            channelList.setVisibility(View.VISIBLE);
            channelList.announceForAccessibility("Channels");
            channelList.requestFocus();
            updateSelection();
        }
        if (searchMode) {
            searchField.setVisibility(View.VISIBLE);
        }
        // Cleared last, because the branch above reads it.
        epgFromList = false;
    }

    /**
     * Removes the matching favourite from favourites and channels, renumbers the rest and trims
     * recentPositions. It returns early while channelsReady is false or when the selection can't
     * be read.
     */
    private void removeFromFavourites(Boolean byPosition) {
        if (!this.channelsReady) {
            return;
        }
        Map selectedItem;
        try {
            selectedItem = (Map) channelList.getSelectedItem();
        } catch (Throwable e) {
            Logger.logError(e);
            return;
        }
        int i = 0;
        int removedPos;
        int removed;
        found: {
            // With byPosition the selected row is matched by its "pos". Otherwise it is matched by
            // chUrl and chNr together, the same rule used when adding.
            if (byPosition) {
                int j = 0;
                removedPos = 0;
                while (true) {
                    if (j >= favorites.size()) {
                        removed = 0;
                        removedPos = 0;
                        break found;
                    }
                    removedPos = parseIntOrZero((String) selectedItem.get("pos"));
                    if (Objects.equals(getEntryValue(Integer.valueOf(j), "pos"), String.valueOf(removedPos))) {
                        favorites.remove(j);
                        break;
                    }
                    j++;
                }
            } else {
                String number = (String) selectedItem.get("chNr");
                String url = (String) selectedItem.get("chUrl");
                int j = 0;
                while (true) {
                    if (j >= favorites.size()) {
                        removed = 0;
                        removedPos = 0;
                        break found;
                    }
                    if (Objects.equals(getEntryValue(Integer.valueOf(j), "chUrl"), url)
                            && Objects.equals(getEntryValue(Integer.valueOf(j), "chNr"), number)) {
                        removedPos = parseIntOrZero(getEntryValue(j, "pos"));
                        favorites.remove(j);
                        break;
                    }
                    j++;
                }
            }
            removed = 1;
        }
        if (removed != 0) {
            // removedPos is an int, so this removes by index. Passing it as an Integer would call
            // remove(Object) instead and remove nothing.
            this.channels.remove(removedPos);
        }
        if (!favorites.isEmpty()) {
            // renumber favourites at the end of the item list
            int next;
            for (int j = 0; j < favorites.size(); j = next) {
                Map favourite = getFavouriteEntry(j);
                // channels lost one entry above, so these indices end up one lower than before.
                // With 14 items left and 2 favourites they become 12 and 13.
                favourite.put("pos", String.valueOf(this.channels.size() - favorites.size() + j));
                favourite.put("origPos", String.valueOf(this.channels.size() - favorites.size() + j));
                next = j + 1;
                favourite.put("favPos", String.valueOf(next));
                List items = this.channels;
                items.set(j + (items.size() - favorites.size()), favourite);
            }
            updateGroupCounts();
            channelAdapter.updateChannels(this.channels, groupList, currentGroupIndex, favorites);
            channelAdapter.notifyDataSetChanged();
        } else {
            // last favourite removed: drop the "Favourites" group
            getPrimaryList().remove(getPrimaryList().size() - 1);
            updateGroupCounts();
            if (byPosition) {
                startLoadingList(channelList, channelAdapter, 1, false);
            } else {
                channelAdapter.updateChannels(this.channels, groupList, currentGroupIndex, favorites);
                channelAdapter.notifyDataSetChanged();
            }
        }
        // Saved after the renumbering, so the stored pos and favPos are the new ones. The list is
        // saved even when no entry matched.
        LocalStorage.putList("favList", favorites);
        for (; i < recentPositions.size(); i++) {
            // Drops entries equal to the removed position or past the new last position. When
            // nothing matched, removedPos is 0, so an entry of 0 is dropped as well.
            if (((Integer) recentPositions.get(i)).equals(removedPos) || ((Integer) recentPositions.get(i)).intValue() > channelCount) {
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
            if (noResultsLabel.getVisibility() == View.VISIBLE) {
                focusSearch();
            } else {
                channelList.requestFocus();
            }
        } else {
            listPanel.requestFocus();
        }
    }

    /**
     * data must be JSON members without braces. Action "play" with data "\"t\":5" gives
     * {"action":"play","t":5}.
     */
    private void sendWebActionWithData(String action, String data) {
        postYoutubeMessage("{\"action\":\"" + action + "\"," + data + "}");
    }

    static View getOverlayView(FullscreenActivity activity) {
        return activity.overlayView;
    }

    static Tracks currentTracksOf(FullscreenActivity activity) {
        return activity.currentTracks;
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

    /**
     * A non-zero withOffset resumes at baseEpochSec + elapsedSeconds. Zero restarts at baseEpochSec
     * and clears elapsedSeconds.
     */
    private void playArchive(int withOffset) {
        // In seconds.
        nowEpochSec = System.currentTimeMillis() / 1000L;
        playMode = 1;
        hideHandler.removeCallbacks(progressTickRunnable);
        archiveChPos = epgChPos;
        if (withOffset != 0) {
            archivePosition = baseEpochSec + elapsedSeconds;
        } else {
            elapsedSeconds = 0;
            archivePosition = baseEpochSec;
            // A programme from the EPG: the banner of the EPG's channel (also opened from the list).
            updateCurrentChannelInfo();
        }
        updateSelection();
        // The separator depends on epgChUrl, the URL it is appended to. With archivePosition
        // 1000 and nowEpochSec 4600 the suffix is "?utc=1000&lutc=4600", or "&utc=1000&lutc=4600"
        // when epgChUrl already has a query.
        if (epgChUrl.contains("?")) {
            archiveStreamUrl = epgChUrl + "&utc=" + archivePosition + "&lutc=" + nowEpochSec;
        } else {
            archiveStreamUrl = epgChUrl + "?utc=" + archivePosition + "&lutc=" + nowEpochSec;
        }
        streamUri = Uri.parse(archiveStreamUrl);
        Map cached = LocalEpgCache.schedules;
        if (cached != null && cached.containsKey(channelId)) {
            epgData = LocalEpgCache.getArchive(channelId);
        } else {
            // The archive EPG around the programme start (baseEpochSec).
            loadEpgArchive();
        }
        // startPlayer builds the MediaItem (with DRM) for streamUri itself.
        startPlayer();
        // skipReload keeps the current track lists for one call only, since it is always cleared
        // below.
        if (!skipReload) {
            clearTrackLists();
            loadTrackLists();
        }
        skipReload = false;
        // Makes the next playSelectedChannel refresh channel info even for the same channel.
        preferExtensions = true;
        if (busy) {
            if (infoOverlay.getVisibility() != View.VISIBLE) {
                showControlsOverlay();
            }
            updateEpgInfo();
        } else {
            startStream();
        }
    }

    /**
     * In video mode, focus goes to the seek bar only when its controls are shown, and they hide
     * again after 4 s.
     */
    private void focusControls() {
        if (playMode == 2) {
            if (videoControls.getVisibility() == View.VISIBLE) {
                infoRow.requestFocus();
                seekBar.setSelected(true);
                uiHandler.postDelayed(dismissOverlayTask, 4000L);
            }
        } else if (infoOverlay.getVisibility() == View.VISIBLE) {
            bottomOverlay.requestFocus();
        }
    }

    private void updateVideoInfo(float frameRate, float pixelRatio, String format, String details, String resolution) {
        // Non-positive frame rates are ignored. While frameRateLocked is set, the stored rate and
        // ratio stay unchanged.
        if (frameRate > 0.0F && !frameRateLocked) {
            this.pixelRatio = pixelRatio;
            this.videoFrameRate = frameRate;
            updateEpgInfo();
        }
        if (format != null && !format.isEmpty() && !format.equals("unknown")) {
            messageText.setText(format.toUpperCase());
            qualityLabel.setText(format.toUpperCase());
            if (qualityLabel.getVisibility() == View.GONE) {
                qualityLabel.setVisibility(View.VISIBLE);
            }
        }
        // details must not be null. The label is only rewritten when the text changes, e.g.
        // "1920x1080 / 5 Mbps".
        String info = resolution + (!details.isEmpty() ? " / " + details : "");
        if (!info.equals(lastStreamInfo)) {
            channelNumber.setText(info);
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
        List entries = getChannelRange(1, this.channels.size());
        // The flag is restored on this early exit too.
        if (entries == null) {
            channelsReady = true;
            return;
        }
        Collections.sort(entries, positionComparator);
        if (numberTexts[1] == null) {
            fillNumberLabels();
        }
        int favCount = 0;
        while (i < entries.size()) {
            Object item = entries.get(i);
            if (item instanceof Map) {
                Map map = (Map) item;
                String origPos = (String) map.get("origPos");
                if (origPos != null && !origPos.equals(map.get("pos"))) {
                    map.put("pos", origPos);
                }
                // favPos is renumbered 1, 2, 3 and so on in sorted order, which closes any gaps.
                if (map.get("favPos") != null) {
                    favCount++;
                    String favPos = String.valueOf(favCount);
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


    /**
     * Stops the 1 s progress tick (progressTickRunnable on hideHandler).
     */
    private void stopProgressUpdates() {
        hideHandler.removeCallbacks(progressTickRunnable);
    }

    /**
     * Drops the timers that act on the playing stream (progress tick, trick-play steps and
     * reloads, web-player seek, stream retry, refresh-rate sampling, overlay EPG refresh), so
     * none of them reaches the next stream. Timers that only hide panels stay queued.
     */
    private void stopTimers() {
        hideHandler.removeCallbacks(progressTickRunnable);
        hideHandler.removeCallbacks(seekAccelerationRunnable);
        hideHandler.removeCallbacks(mcsSeekRun);
        hideHandler.removeCallbacks(refreshRateRunnable);
        hideHandler.removeCallbacks(epgRefreshRunnable);
        uiHandler.removeCallbacks(archiveReloadRunnable);
        uiHandler.removeCallbacks(liveResumeRunnable);
        uiHandler.removeCallbacks(commitWebSeekRunnable);
        uiHandler.removeCallbacks(retryRunnable);
    }

    /**
     * Edit mode works on the channel list, so the focus goes there.
     */
    private void updateFocus() {
        channelList.requestFocus();
    }

    private void focusSearch() {
        searchField.requestFocus();
    }

    /**
     * Selects the playing channel's row: counted from the first row of the shown group, as
     * showChannels does.
     */
    private void updateSelection() {
        int row = channelIndex - 1;
        if (currentGroupIndex != 0 && groupList != null) {
            row -= parseIntOrZero(getChannelValue(currentGroupIndex - 1, "pos"));
        }
        channelList.setSelection(row);
    }

    /**
     * Shows again what showEpg hid: the video controls in mode 2, otherwise the info overlay.
     */
    private void restoreInfoPanel() {
        if (playMode == 2) {
            videoControls.setVisibility(View.VISIBLE);
        } else {
            infoOverlay.setVisibility(View.VISIBLE);
            descriptionPanel.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Mode 2 controls (title, seek bar, buttons) replace the compact progress bar; focusControls
     * focuses the seek bar and hides them again after 4 s.
     */
    private void showVideoControls() {
        compactProgressPanel.setVisibility(View.GONE);
        infoOverlay.setVisibility(View.GONE);
        videoControls.setVisibility(View.VISIBLE);
        focusControls();
    }

    /**
     * Plays the current video row (mode 2) like any stream; its URL also keys the saved resume
     * point (restoreSavedPosition, updateProgressDisplay).
     */
    private void startVideo() {
        resumeKey = (String) getChannelEntry(channelIndex).get("chUrl");
        startStream();
    }

    /**
     * Live and video: reads the current channel's data, routes its URL (YouTube and VK links to
     * their players, any other into streamUri) and starts the player. Archive (mode 1):
     * playArchive has already started the archive URL, so only the overlay and the 1 s tick
     * start.
     */
    private void startStream() {
        if (playMode == 1) {
            showControlsOverlay();
            hideHandler.removeCallbacks(progressTickRunnable);
            hideHandler.post(progressTickRunnable);
            return;
        }
        applyChannelData();
        // applyChannelData routes the URL itself only while isPendingRefresh is set.
        if (!isPendingRefresh) {
            routeStreamUrl();
        }
        // The menus are built again from the new stream's tracks.
        clearTrackLists();
        startPlayer();
    }

    /**
     * Empties the audio and subtitle menus, so buildTrackLists fills them again for the new
     * stream.
     */
    private void clearTrackLists() {
        audioTrackList.clear();
        subtitleTrackList.clear();
        audioGroups = new ArrayList<>();
        subtitleGroups = new ArrayList<>();
    }

    private void loadTrackLists() {
        if (player != null) {
            buildTrackLists(player.getCurrentTracks());
        }
    }

    /**
     * Loads the archive EPG of channelId for the day starting at epgDay (s) into the schedule
     * map showEpg lists, then shows that day with its date. A task cancelled because another day
     * was asked for meanwhile skips the request and leaves the list alone.
     */
    private class LoadArchiveEpgTask extends AsyncTask<Void, Void, Map> {
        @Override
        protected Map doInBackground(Void... params) {
            JSONObject request = new JSONObject();
            try {
                request.put("channel", URLEncoder.encode(channelId, "UTF-8"));
                request.put("day", epgDay);
                request.put("epgId", epgId);
                request.put("utc", 0);
            } catch (NullPointerException | JSONException | UnsupportedEncodingException e) {
                Logger.logError(e);
            }
            if (isCancelled()) {
                return null;
            }
            return JsonUtils.parseMap(JsonUtils.postFormString("https://iptv.example/epg/archive", request));
        }

        @Override
        protected void onPostExecute(Map schedule) {
            // An empty or failed reply keeps the day shown before.
            if (schedule != null && !schedule.isEmpty()) {
                epgSchedule = schedule;
                showEpg();
                epgDayLabel.setText(formatDay(epgDay * 1000L));
                epgDayLabel.setVisibility(View.VISIBLE);
            }
        }
    }
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        Logger.logInfo("onActivityResult");
        Logger.logInfo("requestCode " + requestCode);
        // Request 1 acts only on API 29 and later, once overlay permission is granted and the
        // settings panel is visible (0 is View.VISIBLE).
        if (requestCode == 1 && Build.VERSION.SDK_INT >= 29 && Settings.canDrawOverlays(this) && settingsPanel.getVisibility() == 0) {
            stepSettingValue(settingsList, 1);
        }
        // resultCode -1 is RESULT_OK, so the extras are read only for a successful result.
        if (requestCode == 123 && resultCode == RESULT_OK) {
            String accountName = data.getStringExtra("authAccount");
            String accountType = data.getStringExtra("accountType");
            Logger.logInfo("accountName " + accountName);
            Logger.logInfo("accountType " + accountType);
        }
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.nextButton:
                moveChannelIndex(1);
                break;
            case R.id.prevButton:
                moveChannelIndex(-1);
                break;
            case R.id.playButton:
                togglePlayPause();
                break;
            case R.id.backButton:
                showAudioTrackMenu();
                // Cancel the pending auto-hide so the controls stay up while the audio track menu
                // is open.
                uiHandler.removeCallbacks(hideControlsTask);
                break;
            case R.id.buttonV:
                cycleContinuousPlay();
                break;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Logger.logInfo("onCreate " + getClass().getSimpleName() + " " + getApplicationContext().getPackageName());
        StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
        StrictMode.setThreadPolicy(policy);
        setContentView(R.layout.activity_fullscreen);
        setupWindow();
        this.displayManager = (DisplayManager) getSystemService("display");
        this.captioningManager = (CaptioningManager) getSystemService("captioning");
        this.analyticsTracker = ((App) getApplication()).getTracker();
        this.networkMonitor = new NetworkMonitor(this, new NetworkMonitor.Listener() {
            private void handleAvailable() {
                Logger.logInfo("Network available!");
                // This needs an active URL. Controls are hidden only when the active group is
                // non-empty. The delayed retry is then re-armed 300 ms out, and removing it first
                // keeps a single copy queued.
                if (FullscreenActivity.getActiveUrl(FullscreenActivity.this) != null) {
                    if (FullscreenActivity.getGroupChannels(FullscreenActivity.this) != null
                            && !FullscreenActivity.getGroupChannels(FullscreenActivity.this).isEmpty()) {
                        FullscreenActivity.hideControls(FullscreenActivity.this);
                    }
                    FullscreenActivity.getHandler(FullscreenActivity.this)
                            .removeCallbacks(FullscreenActivity.getRetryRunnable(FullscreenActivity.this));
                    FullscreenActivity.getHandler(FullscreenActivity.this)
                            .postDelayed(FullscreenActivity.getRetryRunnable(FullscreenActivity.this), 300L);
                }
                // A visible, unlocked control bar gets its hide runnable posted at once. It is
                // removed first so it is queued only once.
                if (FullscreenActivity.getInfoOverlay(FullscreenActivity.this).getVisibility() == View.VISIBLE
                        && !FullscreenActivity.isPlaybackLocked(FullscreenActivity.this)) {
                    FullscreenActivity.getHideHandler(FullscreenActivity.this)
                            .removeCallbacks(FullscreenActivity.getHideRunnable(FullscreenActivity.this));
                    FullscreenActivity.getHideHandler(FullscreenActivity.this)
                            .post(FullscreenActivity.getHideRunnable(FullscreenActivity.this));
                }
            }

            private void handleLost() {
                Logger.logInfo("Network lost!");
                // Losing the network clears playbackReady.
                FullscreenActivity.setPlaybackReady(FullscreenActivity.this, false);
            }

            @Override
            public void onAvailable() {
                // Both handlers touch views, so they are moved onto the UI thread.
                FullscreenActivity.this.runOnUiThread(() -> handleAvailable());
            }

            @Override
            public void onLost() {
                FullscreenActivity.this.runOnUiThread(() -> handleLost());
            }
        });
        this.networkMonitor.register();
        try {
            // If the session cannot be created, the error is logged and mediaSession stays null.
            // Anything that uses it later must check for null.
            this.mediaSession = new MediaSession(this, "MEDIA_SESSION_TAG");
            this.mediaSession.setCallback(new MediaSession.Callback() {
                @Override
                public boolean onMediaButtonEvent(Intent mediaButtonIntent) {
                    KeyEvent keyEvent = (KeyEvent) mediaButtonIntent.getParcelableExtra("android.intent.extra.KEY_EVENT");
                    // In playMode 2 any media button cancels the pending update runnable before
                    // the event is passed on.
                    if (FullscreenActivity.getPlayMode() == 2) {
                        FullscreenActivity.getHideHandler(FullscreenActivity.this)
                                .removeCallbacks(FullscreenActivity.progressTickRunnableOf(FullscreenActivity.this));
                    }
                    App.mediaButtonUsed = true;
                    // super dispatches the button to the standard callbacks such as onPlay and
                    // onPause. None of these are overridden here, so the button is only recorded
                    // in App.mediaButtonUsed.
                    return super.onMediaButtonEvent(mediaButtonIntent);
                }
            });
            // Active, so media buttons the screen leaves unhandled come to this session.
            this.mediaSession.setActive(true);
        } catch (Exception e) {
            Logger.logError(e);
            this.mediaSession = null;
        }
        this.videoFrame = (FrameLayout) findViewById(R.id.videoFrame);
        this.videoFrame.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                FullscreenActivity.handlePlayerTap(FullscreenActivity.this);
            }
        });
        this.videoFrame.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                // A long press clears the lock flag before showing the key overlay. Returning true
                // stops the plain click handler from also firing.
                FullscreenActivity.setLockFlag(FullscreenActivity.this, false);
                FullscreenActivity.showKeyOverlayFor(FullscreenActivity.this);
                return true;
            }
        });
        this.clock = (TextClock) findViewById(R.id.clock);
        this.channelNumber = (TextView) findViewById(R.id.channelNumber);
        this.listPanel = (RelativeLayout) findViewById(R.id.rootLayout);
        this.channelListHeader = (LinearLayout) findViewById(R.id.channelsPanel);
        this.titleView = (TextView) findViewById(R.id.title);
        this.logoView = (ImageView) findViewById(R.id.logo);
        this.infoColumn = (LinearLayout) findViewById(R.id.columnO);
        this.iconView = (ImageView) findViewById(R.id.iconView);
        this.infoText = (TextView) findViewById(R.id.infoText);
        this.epgDayLabel = (TextView) findViewById(R.id.descLabel);
        this.settingsList = (ListView) findViewById(R.id.channelList2);
        if (lrButtonsInMenu.equals("0")) {
            this.channelRow = (LinearLayout) findViewById(R.id.channelRow);
        } else {
            this.channelRow = (LinearLayout) findViewById(R.id.channelRow2);
        }
        this.searchField = (EditText) findViewById(R.id.searchField);
        this.channelList = (ListView) findViewById(R.id.channelList);
        this.noResultsLabel = (TextView) findViewById(R.id.channelNumberText);
        this.categoryList = (ListView) findViewById(R.id.categoryList);
        this.epgList = (ListView) findViewById(R.id.epgList);
        this.displayModeList = (ListView) findViewById(R.id.listView);
        this.recordingsList = (ListView) findViewById(R.id.recordingsList);
        this.audioTrackLayout = (LinearLayout) findViewById(R.id.audioTrackLayout);
        this.trackList = (ListView) findViewById(R.id.detailList);
        this.archiveRow = (LinearLayout) findViewById(R.id.archiveRow);
        this.categoryPanel = (LinearLayout) findViewById(R.id.categoryPanel);
        this.controlsLayout = (LinearLayout) findViewById(R.id.controlsLayout);
        this.favouriteLabel = (TextView) findViewById(R.id.favouriteLabel);
        this.channelTitle = (TextView) findViewById(R.id.channelTitle);
        this.groupListHeader = (LinearLayout) findViewById(R.id.categoryPanel2);
        this.epgHeader = (LinearLayout) findViewById(R.id.controlsBar);
        this.categoryLayout = (LinearLayout) findViewById(R.id.categoryLayout);
        this.prevButtonRow = (LinearLayout) findViewById(R.id.prevButtonRow);
        this.listHint = (TextView) findViewById(R.id.guideText);
        this.channelInfoPanel = (LinearLayout) findViewById(R.id.bottomBar6);
        this.channelInfoLogo = (ImageView) findViewById(R.id.helpIcon);
        this.contentLayout = (LinearLayout) findViewById(R.id.contentLayout);
        this.channelInfoNow = (TextView) findViewById(R.id.bitrateLabel);
        this.channelInfoNext = (TextView) findViewById(R.id.channelNameText);
        this.channelInfoNowTime = (TextView) findViewById(R.id.epgText);
        this.channelInfoNextTime = (TextView) findViewById(R.id.durationText2);
        this.channelInfoProgress = (ProgressBar) findViewById(R.id.helpProgress);
        this.channelInfoDescription = (TextView) findViewById(R.id.inputHint);
        this.channelInfoScroll = (ScrollView) findViewById(R.id.scroll);
        this.categoryLayout2 = (LinearLayout) findViewById(R.id.categoryLayout2);
        this.settingsPanel = (RelativeLayout) findViewById(R.id.progressPanel);
        this.statusText = (TextView) findViewById(R.id.statusText);
        this.statusText.setText("Version " + App.versionName);
        this.infoOverlay = (RelativeLayout) findViewById(R.id.helpOverlay);
        this.bottomOverlay = (RelativeLayout) findViewById(R.id.bottomOverlay);
        this.descriptionPanel = (LinearLayout) findViewById(R.id.bodyLayout);
        this.descriptionScroll = (ScrollView) findViewById(R.id.messageScroll);
        this.epgProgressLabel = (TextView) findViewById(R.id.epgProgressLabel);
        this.descriptionView = (TextView) findViewById(R.id.descriptionView);
        this.contentPanel = (LinearLayout) findViewById(R.id.contentPanel);
        this.contentPanelParams = this.contentPanel.getLayoutParams();
        this.channelNumberView = (TextView) findViewById(R.id.channelNumberView);
        this.favouriteMarker = (LinearLayout) findViewById(R.id.bottomLayout);
        this.channelLabel = (TextView) findViewById(R.id.channelLabel);
        this.progressBar = (ProgressBar) findViewById(R.id.progressBar);
        this.nextTimeLabel = (TextView) findViewById(R.id.detailLabelOne);
        this.nowTitleLabel = (TextView) findViewById(R.id.playerLabel);
        this.nextDurationLabel = (TextView) findViewById(R.id.clockLabel);
        this.nextTitleLabel = (TextView) findViewById(R.id.clockValue);
        this.nowLeftLabel = (TextView) findViewById(R.id.authorLabel);
        this.nowTimeLabel = (TextView) findViewById(R.id.elapsedView);
        this.logoImage = (ImageView) findViewById(R.id.logoImage);
        this.messageText = (TextView) findViewById(R.id.messageText);
        this.groupUrlLabel = (TextView) findViewById(R.id.bufferLabel2);
        this.videoControls = (RelativeLayout) findViewById(R.id.infoBar);
        this.bottomRow = (LinearLayout) findViewById(R.id.bottomRow);
        this.infoRow = (RelativeLayout) findViewById(R.id.infoRow);
        this.compactProgressRow = (LinearLayout) findViewById(R.id.bottomRow3);
        this.prevButton = (ImageButton) findViewById(R.id.prevButton);
        this.prevButton.setOnClickListener(this);
        this.playButton = (ImageButton) findViewById(R.id.playButton);
        this.playButton.setOnClickListener(this);
        this.nextButton = (ImageButton) findViewById(R.id.nextButton);
        this.nextButton.setOnClickListener(this);
        this.continuousPlayButton = (ImageButton) findViewById(R.id.buttonV);
        this.continuousPlayButton.setOnClickListener(this);
        this.backButton = (ImageButton) findViewById(R.id.backButton);
        this.backButton.setOnClickListener(this);
        this.scrubPositionPanel = (FlexboxLayout) findViewById(R.id.tagsLayout);
        this.seekBar = (SeekBar) findViewById(R.id.seekBar);
        this.seekBar.setMax(maxProgress);
        this.videoTitleLabel = (TextView) findViewById(R.id.clockLabel2);
        this.positionLabel = (TextView) findViewById(R.id.durationLabel);
        this.qualityLabel = (TextView) findViewById(R.id.hintLabel);
        this.endTimeLabel = (TextView) findViewById(R.id.errorLabel);
        this.compactProgressPanel = (RelativeLayout) findViewById(R.id.bottomLayout2);
        this.compactSeekBar = (SeekBar) findViewById(R.id.brightnessBar);
        this.compactSeekBar.setMax(maxProgress);
        this.compactPositionLabel = (TextView) findViewById(R.id.durationText);
        this.secondaryLabel = (TextView) findViewById(R.id.k0Label);
        this.loadingBar = (ProgressBar) findViewById(R.id.loadingBar);
        this.overlayFrame = (FrameLayout) findViewById(R.id.fullscreenOverlay);
        this.emptyView = findViewById(R.id.fullscreenOverlayEmptyView);
        this.overlayBottom = findViewById(R.id.keyOverlayBottom);
        this.dimView = findViewById(R.id.keyOverlayDim);
        this.volumeBar = (LinearLayout) findViewById(R.id.bottomLayout4);
        this.volumeLevelRow = (LinearLayout) findViewById(R.id.bottomLayout3);
        this.volumeLevelBar = (ProgressBar) findViewById(R.id.loadingBar2);
        this.muteRow = (LinearLayout) findViewById(R.id.bottomLayout5);
        this.aspectView = (TextView) findViewById(R.id.aspectView);
        this.exitConfirmLabel = (TextView) findViewById(R.id.ageLabel);
        this.parentalPinPanel = (LinearLayout) findViewById(R.id.columnV0);
        this.parentalPinRow = (LinearLayout) findViewById(R.id.columnW0);
        this.parentalPinField = (EditText) findViewById(R.id.filterField);
        this.macLockPanel = (RelativeLayout) findViewById(R.id.searchPanel);
        this.searchBar = (LinearLayout) findViewById(R.id.searchPanelLow);
        this.macLockLabel = (TextView) findViewById(R.id.searchLabel);
        this.macLockInput = (EditText) findViewById(R.id.searchInput);
        this.playerReleased = true;
        initPlayer();
        this.mainHandler = new Handler();
        this.playerView = (PlayerView) findViewById(R.id.playerView);
        this.playerView.setClickable(false);
        this.toast = new Toast(this);
        // getSupportedModes and getMode need API 23. Devices reporting the Fire TV feature are let
        // in whatever their SDK level.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M || App.hasFireTvFeature) {
            try {
                this.display = getWindowManager().getDefaultDisplay();
                this.displayModes = this.display.getSupportedModes();
                this.currentMode = this.display.getMode();
                this.newMode = this.currentMode;
                // Only modes with the current physical width and height go into modeIds, so moving
                // among them changes refresh rate, not resolution. Example: with 1920x1080 at 50
                // and 60 Hz and 3840x2160 at 60 Hz, a 1080p screen collects the two 1080p ids.
                if (this.displayModes != null) {
                    // collect the modes that share the current resolution
                    for (int i = 0; i < this.displayModes.length; i++) {
                        if (this.currentMode.getPhysicalWidth() == this.displayModes[i].getPhysicalWidth() && this.currentMode.getPhysicalHeight() == this.displayModes[i].getPhysicalHeight()) {
                            this.modeIds.add(Integer.valueOf(this.displayModes[i].getModeId()));
                        }
                    }
                }
                // indexOf gives -1 if the current mode id was not collected. All three indexes
                // start from the same value, so later comparisons see no change yet.
                this.defaultModeIndex = this.modeIds.indexOf(Integer.valueOf(this.display.getMode().getModeId()));
                this.lastModeIndex = this.defaultModeIndex;
                this.activeModeIndex = this.defaultModeIndex;
            } catch (IllegalStateException | NullPointerException e) {
                Logger.logError(e);
            }
        }
        // Loading starts only after every view is bound and the player is set up.
        this.loadTask = new DataLoadTask().execute();
    }

    @Override
    public void onDestroy() {
        Logger.logInfo("onDestroy " + getClass().getSimpleName() + " " + getApplicationContext().getPackageName());
        // Unregister first so no network callback reaches a destroyed activity.
        this.networkMonitor.unregister();
        if (this.mediaSession != null) {
            this.mediaSession.release();
        }
        if (this.webView != null) {
            this.webView.destroy();
            this.webView = null;
        }
        // These keys are cleared so they do not carry over past this activity.
        LocalStorage.remove("firstRun");
        LocalStorage.remove("chanHistory");
        LocalStorage.remove("parentCode");
        super.onDestroy();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Reset on every press. Only tracked keys overwrite it with repeatCount == 0, so untracked
        // keys leave it true.
        this.isFirstKeyPress = true;
        // Leaving this block with break handled passes the key to super.onKeyDown. A return inside
        // consumes it.
        handled:
        {
            if (this.videoFrame.isFocused() || this.bottomOverlay.isFocused() || this.descriptionScroll.isFocused() || this.infoRow.isFocused()) {
                // number keys 1 to 9 start a channel number entry
                if (keyCode > 7 && keyCode <= 16) {
                    // Android key codes 8 to 16 are the digits 1 to 9, so keyCode - 7 is the
                    // digit; for example, KEYCODE_5 (12) gives 5.
                    showNumberEntry();
                    appendDigit(keyCode - 7);
                    return true;
                }
                switch (keyCode) {
                    // KEYCODE_0 and the guide, green and blue keys are swallowed here, so 0 never
                    // starts a number entry.
                    case KeyEvent.KEYCODE_0:
                    case KeyEvent.KEYCODE_GUIDE:
                    case KeyEvent.KEYCODE_PROG_GREEN:
                    case KeyEvent.KEYCODE_PROG_BLUE:
                        return true;
                    case KeyEvent.KEYCODE_DPAD_UP:
                        // Up always shows and refreshes the controls. startTracking lets a hold
                        // reach onKeyLongPress. Repeats step by 5 unless the message scroll view
                        // has focus, which leaves it free to scroll.
                        mcsShowControls();
                        refreshControls();
                        event.startTracking();
                        this.isFirstKeyPress = event.getRepeatCount() == 0;
                        if (!this.descriptionScroll.isFocused() && !this.isFirstKeyPress) {
                            changeVolume(5);
                        }
                        return true;
                    case KeyEvent.KEYCODE_DPAD_DOWN:
                        // Down mirrors up with a step of -5 but does not show the controls.
                        event.startTracking();
                        this.isFirstKeyPress = event.getRepeatCount() == 0;
                        if (!this.descriptionScroll.isFocused() && !this.isFirstKeyPress) {
                            changeVolume(-5);
                        }
                        return true;
                    case KeyEvent.KEYCODE_DPAD_LEFT: {
                        // Repeats scrub backward. A first press seeks 10 seconds back in modes 1
                        // and 2, and mode 2 pauses progress updates first. Other modes leave the
                        // switch and reach the shared code below it.
                        event.startTracking();
                        this.isFirstKeyPress = event.getRepeatCount() == 0;
                        if (!this.isFirstKeyPress) {
                            mcsScrub(-1);
                            break handled;
                        }
                        int mode = playMode;
                        if (mode == 1) {
                            this.seekStepSeconds = 10;
                            seekBackward();
                            break handled;
                        }
                        if (mode == 2) {
                            stopProgressUpdates();
                            this.seekStepSeconds = 10;
                            archiveSeekBackward();
                            break handled;
                        }
                        break;
                    }
                    case KeyEvent.KEYCODE_DPAD_RIGHT:
                        // Right leaves the switch and is handled by the shared code below it.
                        break;
                    case KeyEvent.KEYCODE_DPAD_CENTER:
                    case KeyEvent.KEYCODE_A:
                    case KeyEvent.KEYCODE_P:
                    case KeyEvent.KEYCODE_U:
                    case KeyEvent.KEYCODE_SPACE:
                    case KeyEvent.KEYCODE_ENTER:
                    case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE:
                    case KeyEvent.KEYCODE_BUTTON_A:
                    case KeyEvent.KEYCODE_BUTTON_X:
                    case KeyEvent.KEYCODE_BUTTON_Y:
                    case KeyEvent.KEYCODE_BUTTON_L2:
                    case KeyEvent.KEYCODE_BUTTON_START:
                    case KeyEvent.KEYCODE_MEDIA_PLAY:
                    case KeyEvent.KEYCODE_MEDIA_PAUSE:
                    case KeyEvent.KEYCODE_NUMPAD_ENTER:
                        // These keys are only tracked on key down, so a hold reaches
                        // onKeyLongPress.
                        event.startTracking();
                        this.isFirstKeyPress = event.getRepeatCount() == 0;
                        return true;
                    case KeyEvent.KEYCODE_F:
                    case KeyEvent.KEYCODE_MEDIA_FAST_FORWARD: {
                        event.startTracking();
                        this.isFirstKeyPress = event.getRepeatCount() == 0;
                        // Any seekKeyMode other than "0" turns fast-forward into a step of 5. With
                        // "0", modes 1 and 2 seek 60 seconds forward, and other modes step the
                        // channel's aspect mode (as Z and R1 do).
                        if (!this.seekKeyMode.equals("0")) {
                            changeVolume(5);
                            break handled;
                        }
                        int mode = playMode;
                        if (mode == 1) {
                            this.seekStepSeconds = 60;
                            fastForward();
                            break handled;
                        }
                        if (mode == 2) {
                            stopProgressUpdates();
                            this.seekStepSeconds = 60;
                            handleSeekStep();
                            break handled;
                        }
                        cycleAspectRatio("manual");
                        return true;
                    }
                    case KeyEvent.KEYCODE_M:
                    case KeyEvent.KEYCODE_MENU:
                        // The first menu press is saved once in LocalStorage. It also builds the
                        // display mode adapter from the modes collected in onCreate.
                        if (!App.menuButtonUsed) {
                            App.menuButtonUsed = true;
                            LocalStorage.putString("menuButton", "1");
                            this.settingsAdapter = new SettingsAdapter(this, this.displayModes, this.modeIds);
                        }
                        // Without the long-press option the key goes to super. With it, the key is
                        // tracked so a hold opens the settings menu.
                        if (!App.menuLongPressEnabled) {
                            break handled;
                        }
                        event.startTracking();
                        this.isFirstKeyPress = event.getRepeatCount() == 0;
                        return true;
                    case KeyEvent.KEYCODE_R:
                    case KeyEvent.KEYCODE_SEARCH:
                    case KeyEvent.KEYCODE_BUTTON_L1:
                    case KeyEvent.KEYCODE_CAPTIONS:
                    case KeyEvent.KEYCODE_PROG_RED:
                    case KeyEvent.KEYCODE_MEDIA_AUDIO_TRACK:
                    case 999999999:
                        showAudioTrackMenu();
                        return true;
                    case KeyEvent.KEYCODE_T:
                        return true;
                    case KeyEvent.KEYCODE_W:
                    case KeyEvent.KEYCODE_MEDIA_REWIND:
                        event.startTracking();
                        this.isFirstKeyPress = event.getRepeatCount() == 0;
                        // Rewind differs from fast-forward here. Mode 1 or a seekable stream takes
                        // the plain 60-second seek back, whatever the mode. A non-seekable stream
                        // uses the archive seek in mode 2 and opens the audio track menu in any
                        // other mode.
                        if (!this.seekKeyMode.equals("0")) {
                            changeVolume(-5);
                            break handled;
                        }
                        if (playMode != 1 && !hasArchive()) {
                            if (playMode == 2) {
                                stopProgressUpdates();
                                this.seekStepSeconds = 60;
                                archiveSeekBackward();
                                break handled;
                            }
                            showAudioTrackMenu();
                            return true;
                        }
                        this.seekStepSeconds = 60;
                        seekBackward();
                        break handled;
                    case KeyEvent.KEYCODE_Y:
                    case KeyEvent.KEYCODE_PROG_YELLOW:
                        showFavourites();
                        return true;
                    case KeyEvent.KEYCODE_Z:
                    case KeyEvent.KEYCODE_BUTTON_R1:
                        cycleAspectRatio("manual");
                        return true;
                    case KeyEvent.KEYCODE_MEDIA_PREVIOUS: {
                        // Previous seeks back in mode 1 and changes channel in mode 2. Other modes
                        // fall through into the next-key case.
                        event.startTracking();
                        this.isFirstKeyPress = event.getRepeatCount() == 0;
                        int mode = playMode;
                        if (mode == 1) {
                            this.seekStepSeconds = 60;
                            seekBackward();
                            return true;
                        }
                        if (mode == 2) {
                            moveChannelIndex(-1);
                            return true;
                        }
                    }
                    // falls through
                    case KeyEvent.KEYCODE_MEDIA_NEXT: {
                        // Coming from the previous key, this runs only when playMode is neither
                        // 1 nor 2, and both keys are then just consumed.
                        event.startTracking();
                        this.isFirstKeyPress = event.getRepeatCount() == 0;
                        int mode = playMode;
                        if (mode == 1) {
                            this.seekStepSeconds = 60;
                            fastForward();
                            return true;
                        }
                        if (mode == 2) {
                            moveChannelIndex(1);
                            return true;
                        }
                        return true;
                    }
                    case KeyEvent.KEYCODE_PAGE_UP:
                    case KeyEvent.KEYCODE_CHANNEL_UP:
                        // Only the upward keys save first use in LocalStorage; page down and
                        // channel down do not.
                        moveChannelIndex(1);
                        if (!App.pageButtonUsed) {
                            App.pageButtonUsed = true;
                            LocalStorage.putString("pageButton", "1");
                        }
                        return true;
                    case KeyEvent.KEYCODE_PAGE_DOWN:
                    case KeyEvent.KEYCODE_CHANNEL_DOWN:
                        moveChannelIndex(-1);
                        return true;
                    default:
                        break handled;
                }
                // right key, and left key outside of VOD and archive playback
                event.startTracking();
                // Repeats scrub forward. A first press seeks 10 seconds in modes 1 and 2 (mode 2
                // pauses progress updates first). In other modes it is consumed without reaching
                // super, which keeps the press tracked for onKeyLongPress.
                this.isFirstKeyPress = event.getRepeatCount() == 0;
                if (!this.isFirstKeyPress) {
                    mcsScrub(1);
                } else {
                    int mode = playMode;
                    if (mode == 1) {
                        this.seekStepSeconds = 10;
                        fastForward();
                    } else {
                        if (mode != 2) {
                            event.startTracking();
                            this.isFirstKeyPress = event.getRepeatCount() == 0;
                            return true;
                        }
                        stopProgressUpdates();
                        this.seekStepSeconds = 10;
                        handleSeekStep();
                    }
                }
            }
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onKeyLongPress(int keyCode, KeyEvent event) {
        // Called only for keys that onKeyDown tracked with startTracking. This focus set also
        // admits volumeBar.
        if (this.videoFrame.isFocused() || this.bottomOverlay.isFocused() || this.descriptionScroll.isFocused() || this.volumeBar.isFocused() || this.infoRow.isFocused()) {
            switch (keyCode) {
                case KeyEvent.KEYCODE_DPAD_LEFT: {
                    int mode = playMode;
                    // In mode 0 a held left or right clears isReady and is consumed.
                    // Mode 2 consumes the hold. Any other mode returns false without calling
                    // super.
                    if (mode == 0) {
                        this.isReady = false;
                        return true;
                    }
                    return mode == 2;
                }
                case KeyEvent.KEYCODE_DPAD_RIGHT: {
                    int mode = playMode;
                    if (mode == 0) {
                        this.isReady = false;
                        return true;
                    }
                    return mode == 2;
                }
                case KeyEvent.KEYCODE_DPAD_CENTER:
                case KeyEvent.KEYCODE_ENTER:
                case KeyEvent.KEYCODE_BUTTON_A:
                case KeyEvent.KEYCODE_NUMPAD_ENTER:
                    showChannelMenu(Boolean.FALSE);
                    return true;
                case KeyEvent.KEYCODE_A:
                case KeyEvent.KEYCODE_U:
                case KeyEvent.KEYCODE_SPACE:
                case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE:
                case KeyEvent.KEYCODE_BUTTON_START:
                case KeyEvent.KEYCODE_MEDIA_PAUSE:
                    showAudioTrackMenu();
                    return true;
                case KeyEvent.KEYCODE_M:
                case KeyEvent.KEYCODE_MENU:
                    // This matches onKeyDown, which tracks these keys only when the option is on.
                    if (!App.menuLongPressEnabled) {
                        break;
                    }
                    this.isFirstKeyPress = event.getRepeatCount() == 0;
                    showSettingsMenu();
                    return true;
                case KeyEvent.KEYCODE_P:
                case KeyEvent.KEYCODE_BUTTON_L2:
                case KeyEvent.KEYCODE_MEDIA_PLAY: {
                    // A hold marks the external player as requested and shows the message. Mode 1
                    // opens the playing channel's archive at the current archive position
                    // (programme start + elapsed seconds), and modes 0 and 2 open the channel
                    // alone. Any other mode only sets the flag and the message.
                    this.toast.cancel();
                    this.externalPlayerRequested = true;
                    this.messageText.setText("External player");
                    int mode = playMode;
                    if (mode != 0 && mode != 2) {
                        if (mode == 1) {
                            launchArchivePlayer(this.channelPos, this.baseEpochSec + this.elapsedSeconds);
                        }
                    } else {
                        launchChannel(this.channelPos);
                    }
                    return true;
                }
                default:
                    break;
            }
        }
        return super.onKeyLongPress(keyCode, event);
    }


    /**
     * Keeps the screen on while this screen is shown and runs it full screen, without system bars.
     */
    private void setupWindow() {
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON | WindowManager.LayoutParams.FLAG_FULLSCREEN);
        hideSystemUi();
    }

    /**
     * No channel is known yet, so no ExoPlayer is built here: startPlayer builds it on the first
     * play. Only the host of the web player is bound, which the web player and isWebViewVisible
     * use.
     */
    private void initPlayer() {
        this.webContainer = (FrameLayout) findViewById(R.id.webContainer);
    }

    /**
     * Turns continuous play (the next video of the group starts when one ends) on or off and
     * stores it as the "continuousPlay" setting; the button shows the state.
     */
    private void cycleContinuousPlay() {
        continuousMode = continuousMode == 1 ? 0 : 1;
        LocalStorage.putString("continuousPlay", String.valueOf(continuousMode));
        continuousPlayButton.setSelected(continuousMode == 1);
        showToast(continuousMode == 1 ? "Continuous play On" : "Continuous play Off");
    }

    /**
     * Shows the current values on the controls that UP has just shown: title, seek-bar range and
     * position.
     */
    private void refreshControls() {
        updateTitleAndSeekBars();
        updateProgressDisplay();
    }


    /**
     * Opens the channel list on the Favourites group, the last group once a favourite exists
     * (addSelectedToFavourites appends it). Without favourites it opens on the current group.
     */
    private void showFavourites() {
        if (groupList != null && favorites != null && !favorites.isEmpty()
                && getChannelValue(groupList.size() - 1, "name").contains("Favourites")) {
            currentGroupIndex = groupList.size();
        }
        refreshCurrentChannel();
    }

    static Uri getActiveUrl(FullscreenActivity activity) {
        return activity.streamUri;
    }

    static List getGroupChannels(FullscreenActivity activity) {
        return activity.groupChannels;
    }

    static void hideControls(FullscreenActivity activity) {
        activity.hideControlsTask.run();
    }

    static Runnable getRetryRunnable(FullscreenActivity activity) {
        return activity.retryRunnable;
    }

    static boolean isPlaybackLocked(FullscreenActivity activity) {
        return activity.isLocked;
    }

    static void setLockFlag(FullscreenActivity activity, boolean locked) {
        activity.isLocked = locked;
    }

    /**
     * The flag is set when playback reaches READY and cleared when the network is lost or another
     * channel starts (playSelectedChannel).
     */
    static void setPlaybackReady(FullscreenActivity activity, boolean ready) {
        activity.playbackReady = ready;
    }

    static boolean isPlaybackReady(FullscreenActivity activity) {
        return activity.playbackReady;
    }

    static int getPlayMode() {
        return playMode;
    }

    static int getPlayerState() {
        return playMode;
    }

    static Runnable progressTickRunnableOf(FullscreenActivity activity) {
        return activity.progressTickRunnable;
    }

    /**
     * A tap on the video acts as OK: it opens the channel list.
     */
    static void handlePlayerTap(FullscreenActivity activity) {
        activity.refreshCurrentChannel();
    }

    /**
     * Shows the on-screen key overlay (dimmed screen and bottom key panel).
     */
    static void showKeyOverlayFor(FullscreenActivity activity) {
        activity.overlayFrame.setVisibility(View.VISIBLE);
    }
    // ---------------------------------------------------------------
    // Activity lifecycle
    // ---------------------------------------------------------------

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent keyEvent) {
        // The digit keys and the switch below apply only while one of these five views has focus.
        // Otherwise only the back-type keys on channelRow are handled here.
        if (!videoFrame.isFocused()
                && !bottomOverlay.isFocused()
                && !descriptionScroll.isFocused()
                && !volumeBar.isFocused()
                && !infoRow.isFocused()) {
            if (getCurrentFocus() != null
                    && getCurrentFocus().getParent() == channelRow
                    && (keyCode == 4 || keyCode == 30 || keyCode == 97 || keyCode == 111)) {
                dismissOverlay();
                return true;
            }
            return super.onKeyUp(keyCode, keyEvent);
        } else if (keyCode > 7 && keyCode <= 16) {
            if (channelNumber.getVisibility() == 0) {
                channelNumber.requestFocus();
            }
            return true;
        } else {
            switch (keyCode) {
                // BACK, B and BUTTON_B close a visible panel first. If no panel is visible,
                // playMode 1 returns to live and cancels the progress tick. Any
                // other mode asks before exiting.
                case 4:
                case 30:
                case 97:
                    if (compactProgressPanel.getVisibility() == 0
                            || infoOverlay.getVisibility() == 0
                            || videoControls.getVisibility() == 0) {
                        dismissOverlay();
                    } else if (playMode == 1) {
                        channelLoadRequested = true;
                        returnToLive();
                        hideHandler.removeCallbacks(progressTickRunnable);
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
                // DPAD_UP, I, BUTTON_Y and INFO. After a hold only BUTTON_Y (100) still
                // works. Returning false leaves the key to the system.
                case 19:
                case 37:
                case 100:
                case 165:
                    if (!isFirstKeyPress && keyCode != 100) {
                        return false;
                    }
                    if (playMode == 2) {
                        showGroupPanel();
                    } else {
                        showControlsOverlay();
                    }
                    // Whichever panel was shown hides after 4 s.
                    uiHandler.postDelayed(controlsAutoHideTask, 4000);
                    return true;
                case 20:
                    if (!isFirstKeyPress) {
                        return false;
                    }
                    if (playMode == 1) {
                        loadChannelData();
                        return true;
                    }
                    // Track selection needs more than two audio tracks, or more than one in
                    // playMode 2. For example, two tracks move the selection in playMode 2 but
                    // toggle the menu in playMode 0.
                    if (audioTrackList.size() <= 2 && (playMode != 2 || audioTrackList.size() <= 1)) {
                        if (playMode == 2) {
                            hideVideoControls();
                        } else {
                            toggleMenuVisibility();
                        }
                        return true;
                    }
                    isReady = true;
                    cycleAudioTrack();
                    uiHandler.removeCallbacks(hideTrackNameTask);
                    uiHandler.postDelayed(hideTrackNameTask, 3000);
                    return true;
                case 21:
                    // In playMode 0, a focused list gets false so it can navigate itself.
                    // Otherwise the channel moves by one, except while a scrub is pending.
                    if (playMode == 0) {
                        if (!channelList.isFocused()
                                && !categoryList.isFocused()
                                && !epgList.isFocused()) {
                            if (isFirstKeyPress && !mcsScrubbing) {
                                moveChannelIndex(-1);
                            }
                            return true;
                        }
                        return false;
                    }
                    switchPanelFocus();
                    return true;
                case 22:
                    if (playMode == 0) {
                        if (!channelList.isFocused()
                                && !categoryList.isFocused()
                                && !epgList.isFocused()) {
                            if (isFirstKeyPress && !mcsScrubbing) {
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
                    if (isFirstKeyPress) {
                        refreshCurrentChannel();
                    }
                    return true;
                // A and MEDIA_PAUSE. The pause action depends on playMode.
                case 29:
                case 127:
                    if (isFirstKeyPress) {
                        if (playMode == 0) {
                            if (hasArchive()) {
                                loadStartOffset();
                            }
                            pauseLive();
                        } else if (playMode == 1) {
                            pauseArc();
                        } else if (playMode == 2) {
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
                    if (playMode == 2) {
                        cycleContinuousPlay();
                        showGroupPanel();
                        uiHandler.postDelayed(controlsAutoHideTask, 4000);
                    } else {
                        loadChannelData();
                    }
                    return true;
                // F, W, MEDIA_REWIND and MEDIA_FAST_FORWARD switch panel focus. In playMode 0 they
                // return false and go to the system.
                case 34:
                case 51:
                case 89:
                case 90:
                    if (playMode == 0) {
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
                    if (isFirstKeyPress) {
                        loadChannelData();
                    }
                    return true;
                // P and MEDIA_PLAY.
                case 44:
                case 126:
                    if (isFirstKeyPress) {
                        if (playMode == 0) {
                            // No player yet when the first stream went to the web player.
                            if (player != null && !player.getPlayWhenReady()) {
                                resumeOrPlay();
                            }
                        } else if (playMode == 1) {
                            resumePlayer();
                        } else if (playMode == 2) {
                            resumePlayback();
                        }
                    }
                    return true;
                // S, MEDIA_STOP and BUTTON_R2. playMode 2 seeks to 0 before resetting the channel
                // seek.
                case 47:
                case 86:
                case 105:
                    if (playMode == 0) {
                        restartPlayback();
                    } else if (playMode == 1) {
                        channelLoadRequested = true;
                        returnToLive();
                        hideHandler.removeCallbacks(progressTickRunnable);
                    } else if (playMode == 2) {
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
                    if (isFirstKeyPress) {
                        if (playMode == 0) {
                            if (hasArchive()) {
                                loadStartOffset();
                            }
                            toggleLivePause();
                        } else if (playMode == 1) {
                            toggleArchivePause();
                        } else if (playMode == 2) {
                            togglePlayPause();
                        }
                    }
                    return true;
                // X, DEL and ESCAPE ask to exit, also after a hold.
                case 52:
                case 67:
                case 111:
                    showExitConfirm();
                    return true;
            }
            return super.onKeyUp(keyCode, keyEvent);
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
        // In playMode 2, playback pauses when the activity leaves the foreground, unless epgReady
        // is set.
        if (playMode == 2 && !epgReady) {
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
        setBufferSettingsLoad();
        loadSettings();
        applyLrButtonLayout();
        // A list with fewer than two entries leaves through openNoListActivity.
        if (channels != null && channels.size() > 1) {
            channelLoadRequested = true;
            if (listPanel.getVisibility() == 0) {
                playCurrentChannel();
            } else if (playMode == 1) {
                reloadStream();
                showControlsOverlay();
                hideHandler.post(progressTickRunnable);
            } else {
                playSelectedChannel();
            }
            LocalEpgCache.generateMulti();
        } else {
            openNoListActivity();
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
        LocalStorage.putString("lastState", "fullscreen");
        // This runs only after a pause in playMode 2. A visible panel gets a fresh 2 s hide;
        // otherwise the video controls are hidden.
        if (playMode == 2 && paused) {
            if (videoControls.getVisibility() == 0 || listPanel.getVisibility() == 0) {
                uiHandler.removeCallbacks(controlsAutoHideTask);
                uiHandler.postDelayed(controlsAutoHideTask, 2000);
            } else {
                hideVideoControls();
            }
        }
        paused = false;
        hideSystemUi();
        // Read again on every resume because the system caption setting can change while the
        // activity is away.
        captionsEnabled = captioningManager.isEnabled();
        if (player != null && !player.getPlayWhenReady()) {
            player.setPlayWhenReady(true);
        }
        App.inBackground = false;
        accessibilityManager = (AccessibilityManager) getSystemService("accessibility");
        boolean enabled = accessibilityManager.isEnabled();
        if (enabled && settingsPanel.getVisibility() == 0) {
            settingsList.announceForAccessibility("Settings");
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
        analyticsTracker.setScreenName("Live");
        analyticsTracker.send(new HitBuilders.ScreenViewBuilder().build());
        hideHandler.post(startupEpgRunnable);
        // On SDK 29 and later without overlay permission, the stored autoStart flag is removed. A
        // visible settings list is refreshed so it shows the change.
        if (Util.SDK_INT >= 29 && !Settings.canDrawOverlays(App.applicationContext)
                && LocalStorage.hasKey("autoStart")) {
            LocalStorage.remove("autoStart");
            if (settingsPanel.getVisibility() == 0) {
                settingsAdapter.notifyDataSetChanged();
            }
        }
        // TIME_TICK arrives once a minute and only reaches receivers registered at runtime. The
        // EPG cache is regenerated each minute while started, but only when epgData is stored;
        // the reminders are checked every minute.
        timeTickReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if (intent.getAction().compareTo("android.intent.action.TIME_TICK") == 0) {
                    if (LocalStorage.hasKey("epgData")) {
                        LocalEpgCache.generateMulti();
                    }
                    checkTimers();
                }
            }
        };
        try {
            registerReceiver(timeTickReceiver, new IntentFilter("android.intent.action.TIME_TICK"));
        } catch (Exception ex) {
            Logger.logError(ex);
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
        overlayFrame.setVisibility(View.GONE);
        audioTrackLayout.setVisibility(View.GONE);
        displayModeList.setVisibility(View.GONE);
        hideHandler.removeCallbacks(dismissOverlayTask);
        hideHandler.removeCallbacks(startupEpgRunnable);
        uiHandler.removeCallbacks(autoHideTask);
        hideHandler.removeCallbacks(progressTickRunnable);
        // The player is either hidden or released, never both.
        if (isWebViewVisible()) {
            hideWebPlayer();
        } else {
            releasePlayer();
        }

        // The field is static and is nulled only after a successful unregister.
        if (timeTickReceiver != null) {
            try {
                unregisterReceiver(timeTickReceiver);
                timeTickReceiver = null;
            } catch (Exception ex) {
                Logger.logError(ex);
            }
        }
    }

    @Override
    public void onVisibleBehindCanceled() {
        Logger.logInfo("onVisibleBehindCanceled " + this.getClass().getSimpleName()
                + " " + this.getApplicationContext().getPackageName());
        if (player != null && player.getPlayWhenReady()) {
            player.setPlayWhenReady(false);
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
        this.preferExtensions = useExtDecoder;
        startPlayer();
    }

    public void applyTunnelingMode() {
        releasePlayer();
        boolean useTunneling = LocalStorage.getString("tunnelingMode").equals("1");
        this.tunnelingMode = useTunneling;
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
        // Up to three retries, each counted only while retryEnabled is set. When it is clear,
        // the call does nothing. Once three retries are used, the next call stops reloading and
        // shows the failure for the current playMode.
        if (reloadAttempts < 3) {
            if (retryEnabled) {
                reloadAttempts++;
                messageText.setText("Retrying " + reloadAttempts + "..");
                if (player != null) {
                    restartPlayback();
                }
            }
        } else {
            stopPendingReload();
            if (playMode == 0) {
                messageText.setText("Connect failed!");
                // The failure overlay appears only when no other panel is visible.
                if (infoOverlay.getVisibility() == 8
                        && listPanel.getVisibility() == 8
                        && settingsPanel.getVisibility() == 8) {
                    infoOverlay.setVisibility(View.VISIBLE);
                }
            } else if (playMode == 2) {
                compactProgressPanel.setVisibility(View.GONE);
                qualityLabel.setText("Connect failed!");
                bottomRow.setVisibility(View.VISIBLE);
                if (listPanel.getVisibility() == 8 && settingsPanel.getVisibility() == 8) {
                    videoControls.setVisibility(View.VISIBLE);
                }
            }
            loadingBar.setVisibility(View.GONE);
            resetErrorState();
        }
    }

    /**
     * BACK on the button row or over a panel: the info overlay and the video controls close, and
     * a focus they held goes back to the video frame.
     */
    private void dismissOverlay() {
        boolean focused = infoOverlay.hasFocus();
        uiHandler.removeCallbacks(controlsAutoHideTask);
        hideHandler.removeCallbacks(epgRefreshRunnable);
        infoOverlay.setVisibility(View.GONE);
        descriptionPanel.setVisibility(View.GONE);
        hideVideoControls();
        if (focused) {
            videoFrame.requestFocus();
        }
    }

    /**
     * Archive playback (playMode 1) ends: its overlay closes and the channel plays live again.
     */
    private void returnToLive() {
        dismissOverlay();
        playSelectedChannel();
    }

    private void toggleMenuVisibility() {
        if (listPanel.getVisibility() == View.VISIBLE) {
            prepareForPlayback(this);
        } else {
            refreshCurrentChannel();
        }
    }

    /**
     * playMode 2: the video controls (title, times, seek bar and buttons) show with the seek bar
     * row focused.
     */
    private void showGroupPanel() {
        uiHandler.removeCallbacks(controlsAutoHideTask);
        infoOverlay.setVisibility(View.GONE);
        compactProgressPanel.setVisibility(View.GONE);
        videoTitleLabel.setText(chName);
        videoControls.setVisibility(View.VISIBLE);
        bottomRow.setVisibility(View.VISIBLE);
        infoRow.requestFocus();
    }

    /**
     * The video controls close; a focus they held goes back to the video frame.
     */
    private void hideVideoControls() {
        boolean focused = videoControls.hasFocus() || compactProgressPanel.hasFocus();
        videoControls.setVisibility(View.GONE);
        compactProgressPanel.setVisibility(View.GONE);
        if (focused) {
            videoFrame.requestFocus();
        }
    }

    /**
     * Switches to the next audio track (after the last, the first) and names it in aspectView
     * until hideTrackNameTask clears it.
     */
    private void cycleAudioTrack() {
        if (audioTrackList.isEmpty()) return;
        int next = 0;
        for (int i = 0; i < audioTrackList.size(); i++) {
            if (((ChannelItem) audioTrackList.get(i)).getKey().equals(audioTrack)) {
                next = (i + 1) % audioTrackList.size();
            }
        }
        ChannelItem item = (ChannelItem) audioTrackList.get(next);
        selectAudioTrack(item.getKey(), next);
        aspectView.setText(item.getLabel());
        aspectView.setVisibility(View.VISIBLE);
    }

    /**
     * Key-up of a seek key in playMode 1 and 2: the held-key acceleration ends, the controls get
     * a fresh 4 s and the focus goes to the shown controls.
     */
    private void switchPanelFocus() {
        resetAutoHide();
        if (videoControls.getVisibility() == View.VISIBLE) {
            infoRow.requestFocus();
        } else if (infoOverlay.getVisibility() == View.VISIBLE) {
            bottomOverlay.requestFocus();
        }
    }

    /**
     * Time-shift base of the live channel: the start (start1) of the programme on now, 0 without
     * EPG, and the channel's own URL and id as the archive source.
     */
    private void loadStartOffset() {
        Object start = nowNextEpg != null ? nowNextEpg.get("start1") : null;
        baseEpochSec = start != null ? Long.parseLong(String.valueOf(start)) : 0L;
        epgChUrl = channelUrl;
        channelId = channelNr;
    }

    /**
     * Live pause. With archive the programme continues as time-shift from now and pauses there;
     * without, the player pauses.
     */
    private void pauseLive() {
        if (hasArchive()) {
            applyTimeShift((int) (System.currentTimeMillis() / 1000L - baseEpochSec));
            pauseArc();
        } else {
            pausePlayback();
        }
    }

    private void resumeOrPlay() {
        if (player != null) {
            player.setPlayWhenReady(true);
            messageText.setText("");
        }
    }

    /**
     * STOP and the stream retries: the player is built again and the stream starts from scratch.
     */
    private void restartPlayback() {
        releasePlayer();
        startPlayer();
    }

    /**
     * STOP in playMode 2 (after the seek to 0): pending seek offsets are dropped and the progress
     * shows the start.
     */
    private void resetChannelSeek() {
        archivePosition = 0L;
        pendingSeekMs = 0;
        mcsScrubbing = false;
        timelineShown = false;
        updateProgressDisplay();
    }

    /**
     * Play/pause in playMode 0.
     */
    private void toggleLivePause() {
        if (player != null && player.getPlayWhenReady()) {
            pauseLive();
        } else {
            resumeOrPlay();
        }
    }

    /**
     * Restart in playMode 1: the archive plays again at the elapsed position and the overlay gets
     * its programme.
     */
    private void reloadStream() {
        buildStreamUri();
        startPlayer();
        updateCurrentProgram();
    }

    private void hideWebPlayer() {
        sendWebAction("pause");
        webContainer.setVisibility(View.GONE);
    }

    /**
     * Drops a queued stall retry; the retry count starts again.
     */
    private void stopPendingReload() {
        uiHandler.removeCallbacks(retryRunnable);
        reloadAttempts = 0;
    }

    /**
     * After "Connect failed!": the count starts again, and no retry runs until the stream is
     * ready again.
     */
    private void resetErrorState() {
        reloadAttempts = 0;
        retryEnabled = false;
    }

    private void mcsScheduleSeek(long targetMs) {
        mcsSeekTarget = targetMs;
        // Pending until mcsCommitSeek: further steps build on this target, as a scrub does.
        mcsScrubbing = true;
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
            mcsSeekTarget = player.getCurrentPosition();
            mcsScrubbing = true;
        }

        long tenSeconds = 10 * 1000L;
        // Each press moves 10 s from the pending target, not from the playing position, so presses
        // add up. From 25000, two presses of -1 give 15000 and then 5000; a third clamps to 0.
        long target = mcsSeekTarget + (tenSeconds * (long) direction);
        if (target < 0) target = 0;

        long duration = player.getDuration();
        // When duration is below 1 (live), nothing is clamped, shown or scheduled, and the scrub
        // ends at once so left and right change channels again.
        if (duration < 1) {
            mcsScrubbing = false;
            return;
        }
        if (target > duration) target = duration;
        // In the archive the elapsed clock (programme info, utc of the next request) follows.
        if (playMode == 1) elapsedSeconds += (target - mcsSeekTarget) / 1000;
        mcsSeekTarget = target;

        String timeText = Util.getStringForTime(new StringBuilder(), new Formatter(), target);
        positionLabel.setText(timeText);
        compactPositionLabel.setText(timeText);

        // Dividing in float before scaling keeps a position shorter than the duration from
        // truncating to 0. For example, 30000 of 120000 with maxProgress 1000 gives 250.
        int progress = (int) ((float) target / (float) duration * (float) maxProgress);
        scrubPositionPanel.setVisibility(View.VISIBLE);
        seekBar.setProgress(progress);
        compactSeekBar.setProgress(progress);

        // Debounce: reset the 400ms idle timer on every keypress
        hideHandler.removeCallbacks(mcsSeekRun);
        hideHandler.postDelayed(mcsSeekRun, 400);
    }

    private void mcsShowControls() {
        videoControls.setVisibility(View.VISIBLE);
        compactProgressPanel.setVisibility(View.GONE);
        videoTitleLabel.setText(playMode == 2 ? chName : channelLabel.getText()); // mode 2 leaves channelLabel alone

        uiHandler.removeCallbacks(controlsAutoHideTask);
        uiHandler.postDelayed(controlsAutoHideTask, 4000);
    }

    /**
     * Seeks once to the accumulated target, then clears mcsScrubbing so left and right change
     * channels again in playMode 0.
     */
    public void mcsCommitSeek() {
        if (player != null) {
            player.seekTo(mcsSeekTarget);
        }
        mcsScrubbing = false;
        archivePosition = 0L;   // the shown offset starts again with the next step, as after seekBy
        // The archive's 1 s elapsed tick stopped while scrubbing (updateProgressDisplay).
        if (playMode == 1) updateProgressDisplay();
        uiHandler.removeCallbacks(controlsAutoHideTask);
        uiHandler.postDelayed(controlsAutoHideTask, 4000);
    }

    static void setChannelId(FullscreenActivity activity, String channelId) {
        activity.channelId = channelId;
    }

    static String getEpgId(FullscreenActivity activity) {
        return activity.epgId;
    }

    static void setEpgSchedule(FullscreenActivity activity, Map schedule) {
        activity.epgSchedule = schedule;
    }

    static void showEpgFor(FullscreenActivity activity) {
        activity.showEpg();
    }

    static void onMacLockFinished(FullscreenActivity activity) {
        activity.resetPinDialog();
    }

    static void invokeLoadEpg(FullscreenActivity activity) {
        activity.loadEpg();
    }

    static boolean isChannelDataReady(FullscreenActivity activity) {
        return activity.channels != null && activity.channels.size() > 1;
    }

    static void showChannelsFor(FullscreenActivity activity) {
        activity.showChannels();
    }

    /**
     * The archive schedule of archiveDay becomes the schedule the EPG panel shows.
     */
    static void loadArchiveSchedule(FullscreenActivity activity) {
        activity.loadArchiveEpg();
        activity.epgSchedule = activity.epgData;
    }

    static String getChannelNr(FullscreenActivity activity) {
        return activity.channelNr;
    }

    static void setNowNextEpg(FullscreenActivity activity, Map epg) {
        activity.nowNextEpg = epg;
    }

    /**
     * Posts the channel key and epgId to the schedule endpoint. A null key becomes "ext" before
     * encoding. Encoding or JSON errors are logged, and the fields set so far are still posted. A
     * cancelled task skips the request.
     */
    private class EpgScheduleTask extends AsyncTask {
        protected Boolean runTask(Void... params) {
            if (FullscreenActivity.getChannelId(FullscreenActivity.this) == null) {
                FullscreenActivity.setChannelId(FullscreenActivity.this, "ext");
            }
            JSONObject request = new JSONObject();
            try {
                request.put("channel", URLEncoder.encode(FullscreenActivity.getChannelId(FullscreenActivity.this), "UTF-8"));
                request.put("epgId", FullscreenActivity.getEpgId(FullscreenActivity.this));
            } catch (JSONException | UnsupportedEncodingException e) {
                Logger.logError(e);
            }
            if (!isCancelled()) {
                FullscreenActivity.setEpgSchedule(FullscreenActivity.this,
                        JsonUtils.parseMap(JsonUtils.postFormString("https://epg.host.example/epg/schedule", request)));
            }
            // The EPG view refreshes only when the schedule map is non-null after the request.
            if (FullscreenActivity.getEpgSchedule(FullscreenActivity.this) == null) {
                return Boolean.FALSE;
            }
            return Boolean.TRUE;
        }

        protected void onTaskDone(Boolean result) {
            super.onPostExecute(result);
            if (result) {
                FullscreenActivity.showEpgFor(FullscreenActivity.this);
            }
        }

        protected void onTaskProgress(Integer... values) {
            super.onProgressUpdate(values);
        }

        @Override
        protected Object doInBackground(Object[] params) {
            return runTask();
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
        protected String runTaskDisabled(Void... params) {
            String token = LocalStorage.getString("fcmToken");
            JSONObject request = new JSONObject();
            try {
                request.put("mac", DeviceInfo.buildDeviceJson().getString("mac"));
                request.put("serial", DeviceInfo.buildDeviceJson().getString("serial"));
                request.put("user", FullscreenActivity.getChannelPos(FullscreenActivity.this));
                request.put("pin", FullscreenActivity.getPin(FullscreenActivity.this));
                request.put("secret", FullscreenActivity.getLastGroup(FullscreenActivity.this));
                request.put("token", token);
            } catch (JSONException e) {
                Logger.logError(e);
            }
            return JsonUtils.postJson("https://lock.host.example/common/scripts/lock_mac.php", request);
        }

        protected void onTaskDone(String response) {
            super.onPostExecute(response);
            // Pin "0000" clears the stored macLock. Any other pin is stored under that key.
            if (FullscreenActivity.getPin(FullscreenActivity.this).equals("0000")) {
                LocalStorage.remove("macLock");
            } else {
                LocalStorage.putString("macLock", FullscreenActivity.getPin(FullscreenActivity.this));
            }
            FullscreenActivity.onMacLockFinished(FullscreenActivity.this);
        }

        @Override
        protected Object doInBackground(Object[] params) {
            return runTask();
        }

        @Override
        protected void onPostExecute(Object result) {
            onTaskDone((String) result);
        }

        protected String runTask(Void... params) {
            return null;
        }

        @Override
        protected void onPreExecute() {
        }
    }

    private class TimeCheckTask extends AsyncTask {
        protected Boolean runTask(Void... params) {
            FullscreenActivity.setEpgReady(FullscreenActivity.this, false);
            // Whole minutes since the epoch. For example, 125000 ms / 60 gives 2083, and / 1000
            // gives 2, the same as 125000 / 60000. A value above the stored one means a new minute
            // has begun.
            long nowMinutes = (System.currentTimeMillis() / 60) / 1000;
            if (nowMinutes > FullscreenActivity.getLastCheckTime(FullscreenActivity.this)) {
                if (!isCancelled()) {
                    FullscreenActivity.invokeLoadEpg(FullscreenActivity.this);
                }
                if (FullscreenActivity.epgReadyOf(FullscreenActivity.this)) {
                    // -1 is below every minute value, so the next run repeats the work instead of
                    // waiting for the next minute.
                    FullscreenActivity.setLastCheckTime(FullscreenActivity.this, -1L);
                } else {
                    FullscreenActivity.setEpgReady(FullscreenActivity.this, true);
                    FullscreenActivity.setLastCheckTime(FullscreenActivity.this, nowMinutes);
                }
            }
            return FullscreenActivity.isChannelDataReady(FullscreenActivity.this);
        }

        protected void onTaskDone(Boolean result) {
            super.onPostExecute(result);
            FullscreenActivity.showChannelsFor(FullscreenActivity.this);
        }

        protected void onTaskProgress(Integer... values) {
            super.onProgressUpdate(values);
        }

        @Override
        protected Object doInBackground(Object[] params) {
            return runTask();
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
        protected Boolean runTask(Void... params) {
            // Returns true even when cancelled, so the EPG view is always refreshed, scrolled
            // and the status view shown.
            if (!isCancelled()) {
                FullscreenActivity.loadArchiveSchedule(FullscreenActivity.this);
            }
            return Boolean.valueOf(true);
        }

        protected void onTaskDone(Boolean result) {
            super.onPostExecute(result);
            FullscreenActivity.showEpgFor(FullscreenActivity.this);
            FullscreenActivity activity = FullscreenActivity.this;
            FullscreenActivity.invokeScrollToSelection(activity, FullscreenActivity.getChannelListView(activity));
            FullscreenActivity.getStatusView(FullscreenActivity.this).setVisibility(View.VISIBLE);
        }

        protected void onTaskProgress(Integer... values) {
            super.onProgressUpdate(values);
        }

        @Override
        protected Object doInBackground(Object[] params) {
            return runTask();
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

        public EpgSingleTask(String target) {
            this.target = target;
        }

        protected Boolean runTask(Void... params) {
            JSONObject request = new JSONObject();
            try {
                request.put("channel", URLEncoder.encode(FullscreenActivity.getChannelNr(FullscreenActivity.this), "UTF-8"));
                request.put("ch_name", URLEncoder.encode(target.equals("menu") ? selectedChName : FullscreenActivity.getChName(FullscreenActivity.this), "UTF-8"));
                request.put("epgId", FullscreenActivity.getEpgId(FullscreenActivity.this));
            } catch (NullPointerException | JSONException | UnsupportedEncodingException e) {
                Logger.logError(e);
            }
            if (!isCancelled()) {
                FullscreenActivity.setNowNextEpg(FullscreenActivity.this,
                        JsonUtils.parseMap(JsonUtils.postFormString("https://epg.host.example/epg/single", request)));
            }
            return Boolean.valueOf(true);
        }

        protected void onTaskDone(Boolean result) {
            super.onPostExecute(result);
            if (this.target.equals("infobar")) {
                FullscreenActivity.updateEpgInfoFor(FullscreenActivity.this);
            } else if (this.target.equals("menu")) {
                FullscreenActivity.invokeShowChannelInfo(FullscreenActivity.this);
            }
        }

        protected void onTaskProgress(Integer... values) {
            super.onProgressUpdate(values);
        }

        @Override
        protected Object doInBackground(Object[] params) {
            return runTask();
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

    // Player states PlayerEventListener records: the last error, the end of the stream, a
    // restart after a decoder error and the decoder fallback asked for by it.
    private boolean playerError;
    private boolean playbackEnded;
    private boolean playerRestarting;
    private boolean decoderFallback;
    private int decoderErrors;

    static void invokeLoadChannelSettings(FullscreenActivity activity) {
        activity.loadChannelSettings();
    }

    static List channelsOf(FullscreenActivity activity) {
        return activity.channels;
    }

    static List favoritesOrEmpty(FullscreenActivity activity) {
        return activity.favorites != null ? activity.favorites : new ArrayList();
    }

    static void refreshEpg(FullscreenActivity activity) {
        activity.loadEpg();
    }

    /**
     * No usable playlist (one entry or none): NoListActivity opens on the UI thread and this
     * activity finishes.
     */
    private void fallbackPlaylist() {
        if (channels == null || channels.size() <= 1) {
            runOnUiThread(this::openNoListActivity);
        }
    }

    static void stopTimers(FullscreenActivity activity) {
        activity.stopTimers();
    }

    static void refreshSettings(FullscreenActivity activity) {
        activity.loadSettings();
    }

    static void setHasChannels(FullscreenActivity activity, boolean loaded) {
        activity.hasChannels = loaded;
    }

    static void showToast(FullscreenActivity activity, String message) {
        activity.showToast(message);
    }

    static void onLoadFailed(FullscreenActivity activity) {
        activity.openNoListActivity();
    }

    static void loadEpgFor(FullscreenActivity activity) {
        activity.loadEpg();
    }

    static int elapsedSecondsOf(FullscreenActivity activity) {
        return activity.elapsedSeconds;
    }

    static long getBaseEpochSec(FullscreenActivity activity) {
        return activity.baseEpochSec;
    }

    static Runnable getHideTask(FullscreenActivity activity) {
        return activity.hideControlsTask;
    }

    static Runnable getProgressTickRunnableFor(FullscreenActivity activity) {
        return activity.progressTickRunnable;
    }

    static ProgressBar getLoadingView(FullscreenActivity activity) {
        return activity.loadingBar;
    }

    /**
     * The play/pause button of the video controls.
     */
    static ImageButton playButtonOf(FullscreenActivity activity) {
        return activity.playButton;
    }

    static RelativeLayout videoControlsOf(FullscreenActivity activity) {
        return activity.videoControls;
    }

    static List getFavourites(FullscreenActivity activity) {
        return activity.favorites;
    }

    static void updateProgramInfo(FullscreenActivity activity) {
        activity.updateCurrentProgram();
    }

    static int getDurationMinutes(FullscreenActivity activity) {
        return activity.programDuration;
    }

    static Tracks getCurrentTracks(FullscreenActivity activity) {
        return activity.currentTracks;
    }

    static void buildTrackListsFor(FullscreenActivity activity, Tracks tracks) {
        activity.buildTrackLists(tracks);
    }

    static boolean isBufferStalled(FullscreenActivity activity) {
        return activity.player != null && activity.player.getTotalBufferedDuration() == 0;
    }

    /**
     * READY of a video (mode 2): title, seek-bar range and position; the position update repeats
     * every second (progressTickRunnable) and keeps the resume point.
     */
    static void invokeUpdateControls(FullscreenActivity activity) {
        activity.refreshControls();
    }

    static List groupChannelsOf(FullscreenActivity activity) {
        return activity.groupChannels;
    }

    static ImageButton getContinuousPlayButton(FullscreenActivity activity) {
        return activity.continuousPlayButton;
    }

    /**
     * The status line of the video controls (qualityLabel) that shows the resolution in playMode 2.
     */
    static TextView getResolutionView(FullscreenActivity activity) {
        return activity.qualityLabel;
    }

    static void setBottomRowVisible(FullscreenActivity activity, boolean visible) {
        activity.bottomRow.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    /**
     * After a "video" turned out live (playMode 0 now): the video controls close and the live
     * overlay shows.
     */
    static void updateOverlay(FullscreenActivity activity) {
        activity.hideVideoControls();
        activity.showControlsOverlay();
    }

    static void setRetryEnabled(FullscreenActivity activity, boolean enabled) {
        activity.retryEnabled = enabled;
    }

    static int getFormatRetries(FullscreenActivity activity) {
        return activity.formatRetries;
    }

    static void setFormatRetries(FullscreenActivity activity, int count) {
        activity.formatRetries = count;
    }

    static void setPlayerRestarting(FullscreenActivity activity, boolean restarting) {
        activity.playerRestarting = restarting;
    }

    static void setPlayerRestartingFor(FullscreenActivity activity, boolean restarting) {
        activity.playerRestarting = restarting;
    }

    static void setPlaybackEnded(FullscreenActivity activity, boolean ended) {
        activity.playbackEnded = ended;
    }

    static void setPlayerError(FullscreenActivity activity, boolean error) {
        activity.playerError = error;
    }

    static void setDecoderFallback(FullscreenActivity activity, boolean fallback) {
        activity.decoderFallback = fallback;
    }

    static void incrementDecoderErrors(FullscreenActivity activity) {
        activity.decoderErrors++;
    }

    /**
     * Tunnelling on, as startPlayer builds the track selector (the stored setting).
     */
    static boolean isTunnelingStored(FullscreenActivity activity) {
        return LocalStorage.getString("tunnelingMode").equals("1");
    }

    static int getStreamTypeIndex(FullscreenActivity activity) {
        return activity.streamTypeIndex;
    }

    /**
     * The fallback index wraps inside 1..formatOrder.length.
     */
    static void setStreamTypeIndex(FullscreenActivity activity, int index) {
        int count = activity.formatOrder.length;
        activity.streamTypeIndex = ((index - 1) % count + count) % count + 1;
    }

    /**
     * End of a video (playMode 2): with continuous play the next file of the group plays,
     * otherwise the controls show with the play icon and stay: the hides that READY, the shown
     * controls (focusControls) and the last seek key (resetAutoHide) posted are dropped.
     */
    static void onPlaybackEnded(FullscreenActivity activity) {
        if (activity.continuousMode == 1) {
            activity.moveChannelIndex(1);
        } else {
            activity.uiHandler.removeCallbacks(activity.hideControlsTask);
            activity.uiHandler.removeCallbacks(activity.dismissOverlayTask);
            activity.uiHandler.removeCallbacks(activity.hideControlsRunnable);
            activity.showGroupPanel();
            activity.playButton.setImageResource(R.drawable.play_button_1);
        }
    }

    static void onPlaybackStopped(FullscreenActivity activity) {
        activity.retryStream();
    }

    static void seekToDefaultPosition(FullscreenActivity activity) {
        if (activity.player != null) {
            activity.player.seekToDefaultPosition();
        }
    }

    static void resetPlayer(FullscreenActivity activity) {
        activity.restartPlayback();
    }

    private void showLoadingIndicator() {
        loadingBar.setVisibility(View.VISIBLE);
    }

    /**
     * "ready" from the web player: the queued video starts (posted to the UI thread).
     */
    static void sendWebPlay(FullscreenActivity activity) {
        activity.runOnUiThread(() -> activity.sendWebAction("play"));
    }

    /**
     * "stateChange" from the web player (posted to the UI thread): state 1 is playing, which the
     * play button shows with the pause glyph.
     */
    static void applyWebPlayState(FullscreenActivity activity, int state, String name) {
        activity.runOnUiThread(() -> {
            activity.webPlaying = state == 1;
            activity.playButton.setImageResource(state == 1 ? R.drawable.play_button_0 : R.drawable.play_button_1);
        });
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

                invokeLoadChannelSettings(FullscreenActivity.this);
                ChannelListMerger.mergeFavourites(channelsOf(FullscreenActivity.this), favoritesOrEmpty(FullscreenActivity.this));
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
                updateGroupCountsFor(FullscreenActivity.this);
                refreshSettings(FullscreenActivity.this);
                setHasChannels(FullscreenActivity.this, true);
                updateGroupCounts();
                // The last watched channel plays, else the first one.
                channelIndex = parseIntOrZero(LocalStorage.getString("currentChannel"));
                if (channelIndex < 1 || channelIndex > channelCount) channelIndex = 1;
                playSelectedChannelFor(FullscreenActivity.this);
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
            loadEpgFor(FullscreenActivity.this);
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
            if (elapsedSecondsOf(FullscreenActivity.this) == 0) {
                setElapsedSeconds(FullscreenActivity.this, 0);
                setBaseEpochSec(FullscreenActivity.this, getBaseEpochSec(FullscreenActivity.this) + getDurationMinutes(FullscreenActivity.this) * 60);
                getHideHandler(FullscreenActivity.this).removeCallbacks(getProgressTickRunnableFor(FullscreenActivity.this));
                getHideHandler(FullscreenActivity.this).post(getProgressTickRunnableFor(FullscreenActivity.this));
            }
        }
    }

    // =========================================================================
    //  MEDIA3 EVENT LISTENER
    // =========================================================================

    private class PlayerEventListener implements Player.Listener {

        @Override
        public void onTracksChanged(Tracks tracks) {
            // A Tracks object identical by reference to the current one is skipped, so a repeated
            // callback applies nothing.
            if (tracks == getCurrentTracks(FullscreenActivity.this)) {
                return;
            }
            buildTrackListsFor(FullscreenActivity.this, tracks);
            if (tracks.containsType(C.TRACK_TYPE_VIDEO) && !tracks.isTypeSupported(C.TRACK_TYPE_VIDEO, true)) {
                showToastById(R.string.error_unsupported_video);
            }
            if (tracks.containsType(C.TRACK_TYPE_AUDIO) && !tracks.isTypeSupported(C.TRACK_TYPE_AUDIO, true)) {
                showToastById(R.string.error_unsupported_audio);
            }
            setCurrentTracks(FullscreenActivity.this, tracks);
        }

        /**
         * Cases follow the Media3 playback states: 1 idle, 2 buffering, 3 ready, 4 ended.
         */
        @Override
        public void onPlaybackStateChanged(int playbackState) {
            // stateText reaches messageText only when it is non-empty and the player state is
            // not 2. In state 2 the resolution goes to its own view instead.
            String stateText;
            if (getPlayerState() == 0) {
                stateText = "Connecting...";
            } else {
                stateText = "";
            }
            switch (playbackState) {
                case Player.STATE_IDLE:
                    break;

                case Player.STATE_BUFFERING:
                    setLastRenderedFrames(FullscreenActivity.this, 0);
                    getHandler(FullscreenActivity.this).removeCallbacks(getRetryRunnable(FullscreenActivity.this));
                    if (getInfoOverlay(FullscreenActivity.this).getVisibility() == View.GONE
                            && getLoadingView(FullscreenActivity.this).getVisibility() == View.GONE
                            && getPlayerState() == 0) {
                        getLoadingView(FullscreenActivity.this).setVisibility(View.VISIBLE);
                    }
                    // The 300 ms delayed retry is queued only when the buffer is also stalled. The
                    // next buffering, ready or ended callback cancels it.
                    if (isPlaybackReady(FullscreenActivity.this) && getPlayerState() == 0) {
                        if (isBufferStalled(FullscreenActivity.this)) {
                            getHandler(FullscreenActivity.this).postDelayed(getRetryRunnable(FullscreenActivity.this), 300L);
                        }
                        stateText = "Buffering...";
                    }
                    break;

                case Player.STATE_READY:
                    getHandler(FullscreenActivity.this).removeCallbacks(getRetryRunnable(FullscreenActivity.this));
                    if (getLoadingView(FullscreenActivity.this).getVisibility() == View.VISIBLE)
                        getLoadingView(FullscreenActivity.this).setVisibility(View.GONE);
                    if (getPlayerState() == 2) {
                        if (!isPlaybackReady(FullscreenActivity.this))
                            getBottomRow(FullscreenActivity.this).setVisibility(View.VISIBLE);
                        invokeUpdateControls(FullscreenActivity.this);
                        if (getPlayer(FullscreenActivity.this).isPlaying()) {
                            playButtonOf(FullscreenActivity.this).setImageResource(R.drawable.play_button_0);
                            getHandler(FullscreenActivity.this).postDelayed(getHideTask(FullscreenActivity.this), 2000L);
                        } else {
                            playButtonOf(FullscreenActivity.this).setImageResource(R.drawable.play_button_1);
                        }
                        if (groupChannelsOf(FullscreenActivity.this).size() == 0)
                            getContinuousPlayButton(FullscreenActivity.this).setVisibility(View.GONE);
                        else
                            getContinuousPlayButton(FullscreenActivity.this).setVisibility(View.VISIBLE);

                        if (getFavourites(FullscreenActivity.this) != null && getFavourites(FullscreenActivity.this).size() > 0) {
                            getContinuousPlayButton(FullscreenActivity.this).setImageResource(R.drawable.ic_favourites);
                            // Converts 8 dp to pixels, rounding to nearest. At density 2.0,
                            // 8*2+0.5 truncates to 16 px; the 10 dp below gives 20 px.
                            int leftRightPaddingPx = (int) (8 * getResources().getDisplayMetrics().density + 0.5f);
                            getContinuousPlayButton(FullscreenActivity.this).setPadding(leftRightPaddingPx, 0, leftRightPaddingPx, 0);
                        } else {
                            getContinuousPlayButton(FullscreenActivity.this).setImageResource(R.drawable.ic_favourites_none);
                            int largerPadding = (int) (10 * getResources().getDisplayMetrics().density + 0.5f);
                            getContinuousPlayButton(FullscreenActivity.this).setPadding(largerPadding, 0, largerPadding, 0);
                        }

                        if (getPlayer(FullscreenActivity.this).isCurrentMediaItemLive()) {
                            setPlayMode(0);
                            hideInfoOverlay(FullscreenActivity.this);
                            setBottomRowVisible(FullscreenActivity.this, false);
                            callApplyChannelData(FullscreenActivity.this);
                            updateOverlay(FullscreenActivity.this);
                        }
                    }
                    Format videoFormat = getPlayer(FullscreenActivity.this).getVideoFormat();
                    // A zero width or height counts as no video size. With an audio-only stream
                    // and a valid size, stateText keeps its earlier value.
                    if (videoFormat != null && videoFormat.width != 0 && videoFormat.height != 0) {
                        if (!isBusy(FullscreenActivity.this)) {
                            stateText = videoFormat.width + "x" + videoFormat.height;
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
                    // otherwise 4 s. No hide is posted while the descriptionPanel view is visible.
                    getHandler(FullscreenActivity.this).removeCallbacks(getHideTask(FullscreenActivity.this));

                    if (videoControlsOf(FullscreenActivity.this).getVisibility() == View.VISIBLE) {
                        getHandler(FullscreenActivity.this).postDelayed(getHideTask(FullscreenActivity.this), 2000L);
                    } else if (getDescriptionPanel(FullscreenActivity.this).getVisibility() != View.VISIBLE) {
                        getHandler(FullscreenActivity.this).postDelayed(getHideTask(FullscreenActivity.this), 4000L);
                    }
                    if (LocalStorage.hasKey("frameRate")) {
                        setRefreshRateChecks(FullscreenActivity.this, 1);
                        updatePlaybackRefreshRateFor(FullscreenActivity.this);
                    }
                    // Reaching ready clears the retry bookkeeping, so the retry cap in onPlayerError counts
                    // only failures since the last ready.
                    setPlaybackReady(FullscreenActivity.this, true);
                    setRetryEnabled(FullscreenActivity.this, true);
                    setFormatRetries(FullscreenActivity.this, 0);
                    setPlayerRestarting(FullscreenActivity.this, false);
                    FullscreenActivity.this.stopPendingReload();
                    break;

                case Player.STATE_ENDED:
                    // Ended cancels the pending retry and tick so that neither fires after playback
                    // stops.
                    getHandler(FullscreenActivity.this).removeCallbacks(getRetryRunnable(FullscreenActivity.this));
                    getHideHandler(FullscreenActivity.this).removeCallbacks(getProgressTickRunnableFor(FullscreenActivity.this));

                    if (getPlayerState() == 2) {
                        onPlaybackEnded(FullscreenActivity.this);
                    } else {
                        setPlaybackEnded(FullscreenActivity.this, true);
                        onPlaybackStopped(FullscreenActivity.this);
                    }
                    stateText = "Ended";
                    break;

                default:
                    stateText = "Unknown";
                    break;
            }

            if (!stateText.isEmpty() && getPlayerState() != 2) {
                getMessageText(FullscreenActivity.this).setText(stateText);
            }
        }

        @Override
        public void onVideoSizeChanged(VideoSize videoSize) {
            String size = videoSize.width + "x" + videoSize.height;
            // Sizes with a zero or negative dimension are ignored.
            if (videoSize.width > 0 && videoSize.height > 0) {
                if (getPlayerState() == 2) {
                    getResolutionView(FullscreenActivity.this).setText(size);
                    getResolutionView(FullscreenActivity.this).setVisibility(View.VISIBLE);
                } else {
                    getMessageText(FullscreenActivity.this).setText(size);
                }
            }
        }

        @Override
        public void onPlayerError(PlaybackException error) {
            Logger.logInfo("onPlayerError " + error.errorCode + " " + error.getErrorCodeName());

            setPlayerError(FullscreenActivity.this, true);
            // Errors judged fatal return here and skip the code-range checks below.
            if (isPlaybackErrorFatal(error)) {
                seekToDefaultPosition(FullscreenActivity.this);
                resetPlayer(FullscreenActivity.this);
                return;
            }

            int errorCode = error.errorCode;
            // The range is inclusive. The fallback index moves one step up from the current state
            // code.
            if (errorCode >= 4001 && errorCode <= 5002) {
                incrementDecoderErrors(FullscreenActivity.this);
                if (!isTunnelingStored(FullscreenActivity.this)) {
                    setDecoderFallback(FullscreenActivity.this, true);
                } else {
                    setTunnelingModeFor(FullscreenActivity.this, false);
                    LocalStorage.remove("tunnelingMode");
                }

                setStreamTypeIndex(FullscreenActivity.this, getStreamTypeIndex(FullscreenActivity.this) + 1);
                resetPlayer(FullscreenActivity.this);
                setDecoderFallback(FullscreenActivity.this, false);
                setPlayerRestartingFor(FullscreenActivity.this, true);
            } else {
                if (errorCode >= 3001 && errorCode <= 3004) {   //parsing errors
                    setRetryEnabled(FullscreenActivity.this, false);
                    // Retries are capped at formatOrder.length. Once the cap is reached, the
                    // fallback index stays where it is until a ready state resets the count.
                    if (getFormatRetries(FullscreenActivity.this) < formatOrder.length) {
                        setFormatRetries(FullscreenActivity.this, getFormatRetries(FullscreenActivity.this) + 1);
                        setStreamTypeIndex(FullscreenActivity.this, getStreamTypeIndex(FullscreenActivity.this) - 1);
                    }
                }
                setPlaybackEnded(FullscreenActivity.this, true);
                FullscreenActivity.this.showLoadingIndicator();
            }
        }
    }

    private class YoutubeMessageBridge {
        /**
         * WebView calls this on its own background thread, not on the main thread; everything it
         * starts is posted to the UI thread.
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
                        sendWebPlay(FullscreenActivity.this);
                        break;
                    case "stateChange":
                        String name = json.getString("stateName");

                        applyWebPlayState(FullscreenActivity.this, json.getInt("state"), name);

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

                        postPlaybackUpdateFor(FullscreenActivity.this, time, duration, quality, state, title, author);
                        break;
                }

            } catch (JSONException e) {
                Logger.logError(e);
            }
        }
    }

}
