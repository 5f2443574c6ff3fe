package app.mivevik;

import epg.EpgSource;
import ui.DisplayModeAdapter;
import app.mivevik.net.LocalStorage;
import app.mivevik.net.Logger;
import app.mivevik.net.NetworkMonitor;

import player.PlayerSettings;

import android.app.Activity;
import android.content.Intent;
import android.hardware.display.DisplayManager;
import android.media.session.MediaSession;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.StrictMode;
import android.provider.Settings;
import android.view.Display;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.accessibility.CaptioningManager;
import android.webkit.WebView;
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
import androidx.media3.ui.PlayerView;

import app.mivevik.common.App;
import com.google.android.flexbox.FlexboxLayout;

import compat.BuildInfo;
import java.util.List;
import java.util.Map;
import di.AppComponent;

/**
 * Fullscreen playback screen. Remote keys are acted on only while the video frame or one of a few
 * overlay views has focus; with focus elsewhere they go to the default handling. remoteMode picks
 * how seek and skip keys behave: 1 and 2 take separate seek paths, and other values fall back to
 * channel actions.
 */
public class FullscreenActivity extends Activity implements View.OnClickListener {
    /**
     * Static, so the value is shared by every instance of this activity and outlives any one of
     * them.
     */
    private static int remoteMode;
    private LinearLayout contentPanel;
    private LinearLayout searchBar;
    private TextView inputHint;
    private int historyIndex;
    private ViewGroup.LayoutParams layoutParams;
    private TextView searchLabel;
    private ScrollView channelScroll;
    private TextView channelNumberView;
    private EditText searchInput;
    private RelativeLayout loadingPanel;
    private LinearLayout bottomBar;
    private TextView statusText;
    private TextView channelLabel;
    private LinearLayout categoryLayout2;
    private TextView detailLabel;
    private LinearLayout archiveRow;
    private TextView playerLabel;
    private LinearLayout categoryPanel;
    private TextView clockLabel;
    private LinearLayout controlsLayout;
    private Toast toast;
    private TextView clockValue;
    private TextView favouriteLabel;
    private TextView authorLabel;
    private AsyncTask loadTask;
    private TextView channelTitle;
    private AppComponent analyticsTracker;
    private Handler mainHandler;
    private TextView elapsedView;
    private ListView channelList;
    private LinearLayout categoryPanel2;
    private PlayerView playerView;
    private ImageView logoImage;
    private boolean isFirstKeyPress;
    private LinearLayout controlsBar;
    private NetworkMonitor networkMonitor;
    private TextView messageText;
    private boolean shortPressPending;
    private ListView categoryList;
    private LinearLayout prevButtonRow;
    private RelativeLayout infoBar;
    private LinearLayout categoryLayout;
    private RelativeLayout bottomBar2;
    private ListView epgList;
    private TextView guideText;
    private RelativeLayout infoRow;
    private LinearLayout bottomRow;
    private LinearLayout channelRow;
    private LinearLayout bottomPanel;
    private EditText searchField;
    private ImageButton prevButton;
    private TextView channelNumberText;
    private boolean queueMenuImmersive;
    private ImageButton playButton;
    private ListView channelList2;
    private ImageButton nextButton;
    private DisplayModeAdapter modeAdapter;
    private ImageButton continuousPlayButton;
    private ListView categoryListView;
    private ImageButton backButton;
    private ListView recordingsList;
    private FlexboxLayout tagsLayout;
    private SeekBar seekBar;
    private SeekBar brightnessBar;
    private TextClock clock;
    private LinearLayout audioTrackLayout;
    private TextView channelNumber;
    private ListView detailList;
    private String portalUrl;
    private TextView clockLabel2;
    private String favId;
    private TextView durationLabel;
    private PlayerSettings.Editor playerSettingsEditor;
    private TextView durationText;
    private ProgressBar loadingBar;
    private TextView hintLabel;
    private FrameLayout overlayFrame;
    private String currentStreamUrl;
    private FrameLayout videoFrame;
    private TextView errorLabel;
    private View emptyView;
    private RelativeLayout rootLayout;
    private TextView secondaryLabel;
    private View overlayBottom;
    private EpgSource epgSource;
    private LinearLayout channelsPanel;
    private View dimView;
    private TextView titleView;
    private TextView subtitleLabel;
    private LinearLayout bottomBar4;
    private ImageView logoView;
    private LinearLayout bottomLayout;
    private MediaSession mediaSession;
    private LinearLayout infoColumn;
    private LinearLayout bottomBar5;
    private ImageView iconView;
    private TextView aspectView;
    private TextView infoText;
    private TextView ageLabel;
    private Display display;
    private WebView webView;
    private TextView descLabel;
    private ProgressBar loadingBar2;
    private DisplayManager displayManager;
    private RelativeLayout infoOverlay;
    private LinearLayout bottomBar6;
    private CaptioningManager captioningManager;
    private RelativeLayout bottomOverlay;
    private Map langToAudioIndex;
    private ImageView helpIcon;
    private Display.Mode[] displayModes;
    private LinearLayout bodyLayout;
    private LinearLayout contentLayout;
    private ScrollView scrollView;
    private LinearLayout filterPanel;
    private ProgressBar helpProgress;
    private Display.Mode currentMode;
    private TextView epgProgressLabel;
    private LinearLayout filterRow;
    private TextView bitrateLabel;
    private int seekStepSeconds;
    private TextView descriptionView;
    private EditText filterField;
    private TextView channelNameText;
    private Display.Mode newMode;
    private TextView bufferLabel;
    private TextView epgText;
    private ProgressBar progressBar;
    private RelativeLayout searchPanel;
    private Map langToSubtitleIndex;
    private TextView durationText2;
    private String remoteConfigJson;
    private boolean finished = false;
    private boolean lastPlaying = false;
    private final int builtinPlayerId;
    private int seekMax;
    private boolean externalPlayerRequested;
    private boolean codePageLoaded;
    private boolean hasFocus;
    private boolean tracksLoaded;
    private List progressList;
    private String aspectParam;
    private int contentLoadDelay;
    private String ffrwMode;
    private String seekKeyMode;
    private volatile long lastSyncTime;
    private long resumePosition;
    private int selectedLanguageIndex;
    private Handler uiHandler;
    private Runnable hideControlsTask;
    private Runnable updateTask;
    private List modeIds;
    private int modeIndex;
    private int initialModeIndex;
    private int lastModeIndex;
    private boolean rebootPending;
    private boolean epgAutoConfigEnabled;
    private boolean isEmulator;

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        Logger.logInfo("onActivityResult");
        Logger.logInfo("requestCode " + requestCode);
        // Request 1 acts only on API 29 and later, once overlay permission is granted and the
        // loading panel is visible (0 is View.VISIBLE).
        if (requestCode == 1 && BuildInfo.sdkInt >= 29 && Settings.canDrawOverlays(this) && loadingPanel.getVisibility() == 0) {
            scrollListTo(channelList2, 1);
        }
        // resultCode -1 is RESULT_OK, so the extras are read only for a successful result.
        if (requestCode == 123 && resultCode == -1) {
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
                playNextChannel();
                break;
            case R.id.prevButton:
                playPreviousChannel();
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
        this.analyticsTracker = ((App) getApplication()).getAppComponent();
        this.networkMonitor = new NetworkMonitor(this, new NetworkMonitor.Listener() {
            private void handleAvailable() {
                Logger.logInfo("Network available!");
                // This needs an active URL. Controls are hidden only when the active group is
                // non-empty. The delayed hide is then re-armed 300 ms out, and removing it first
                // keeps a single copy queued.
                if (FullscreenActivity.getActiveUrl(FullscreenActivity.this) != null) {
                    if (FullscreenActivity.getActiveGroup(FullscreenActivity.this) != null
                            && !FullscreenActivity.getActiveGroup(FullscreenActivity.this).isEmpty()) {
                        FullscreenActivity.hideControls(FullscreenActivity.this);
                    }
                    FullscreenActivity.getHandler(FullscreenActivity.this)
                            .removeCallbacks(FullscreenActivity.getDelayedHideRunnable(FullscreenActivity.this));
                    FullscreenActivity.getHandler(FullscreenActivity.this)
                            .postDelayed(FullscreenActivity.getDelayedHideRunnable(FullscreenActivity.this), 300L);
                }
                // A visible, unlocked control bar gets its hide runnable posted at once. It is
                // removed first so it is queued only once.
                if (FullscreenActivity.getControlsLayout(FullscreenActivity.this).getVisibility() == View.VISIBLE
                        && !FullscreenActivity.isPlaybackLocked(FullscreenActivity.this)) {
                    FullscreenActivity.getHideHandler(FullscreenActivity.this)
                            .removeCallbacks(FullscreenActivity.getHideRunnable(FullscreenActivity.this));
                    FullscreenActivity.getHideHandler(FullscreenActivity.this)
                            .post(FullscreenActivity.getHideRunnable(FullscreenActivity.this));
                }
            }

            private void handleLost() {
                Logger.logInfo("Network lost!");
                // Losing the network clears the parent lock flag.
                FullscreenActivity.setParentLocked(FullscreenActivity.this, false);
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
                    // In remoteMode 2 any media button cancels the pending update runnable before
                    // the event is passed on.
                    if (FullscreenActivity.getRemoteMode() == 2) {
                        FullscreenActivity.getHideHandler(FullscreenActivity.this)
                                .removeCallbacks(FullscreenActivity.getUpdateRunnable(FullscreenActivity.this));
                    }
                    App.mediaButtonUsed = true;
                    // super dispatches the button to the standard callbacks such as onPlay and
                    // onPause. None of these are overridden here, so the button is only recorded
                    // in App.mediaButtonUsed.
                    return super.onMediaButtonEvent(mediaButtonIntent);
                }
            });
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
        this.rootLayout = (RelativeLayout) findViewById(R.id.rootLayout);
        this.channelsPanel = (LinearLayout) findViewById(R.id.channelsPanel);
        this.titleView = (TextView) findViewById(R.id.title);
        this.logoView = (ImageView) findViewById(R.id.logo);
        this.infoColumn = (LinearLayout) findViewById(R.id.columnO);
        this.iconView = (ImageView) findViewById(R.id.iconView);
        this.infoText = (TextView) findViewById(R.id.infoText);
        this.descLabel = (TextView) findViewById(R.id.descLabel);
        this.channelList2 = (ListView) findViewById(R.id.channelList2);
        if (ffrwMode.equals("0")) {
            this.channelRow = (LinearLayout) findViewById(R.id.channelRow);
        } else {
            this.channelRow = (LinearLayout) findViewById(R.id.channelRow2);
        }
        this.searchField = (EditText) findViewById(R.id.searchField);
        this.channelList = (ListView) findViewById(R.id.channelList);
        this.channelNumberText = (TextView) findViewById(R.id.channelNumberText);
        this.categoryList = (ListView) findViewById(R.id.categoryList);
        this.epgList = (ListView) findViewById(R.id.epgList);
        this.categoryListView = (ListView) findViewById(R.id.listView);
        this.recordingsList = (ListView) findViewById(R.id.recordingsList);
        this.audioTrackLayout = (LinearLayout) findViewById(R.id.audioTrackLayout);
        this.detailList = (ListView) findViewById(R.id.detailList);
        this.archiveRow = (LinearLayout) findViewById(R.id.archiveRow);
        this.categoryPanel = (LinearLayout) findViewById(R.id.categoryPanel);
        this.controlsLayout = (LinearLayout) findViewById(R.id.controlsLayout);
        this.favouriteLabel = (TextView) findViewById(R.id.favouriteLabel);
        this.channelTitle = (TextView) findViewById(R.id.channelTitle);
        this.categoryPanel2 = (LinearLayout) findViewById(R.id.categoryPanel2);
        this.controlsBar = (LinearLayout) findViewById(R.id.controlsBar);
        this.categoryLayout = (LinearLayout) findViewById(R.id.categoryLayout);
        this.prevButtonRow = (LinearLayout) findViewById(R.id.prevButtonRow);
        this.guideText = (TextView) findViewById(R.id.guideText);
        this.bottomBar6 = (LinearLayout) findViewById(R.id.bottomBar6);
        this.helpIcon = (ImageView) findViewById(R.id.helpIcon);
        this.contentLayout = (LinearLayout) findViewById(R.id.contentLayout);
        this.bitrateLabel = (TextView) findViewById(R.id.bitrateLabel);
        this.channelNameText = (TextView) findViewById(R.id.channelNameText);
        this.epgText = (TextView) findViewById(R.id.epgText);
        this.durationText2 = (TextView) findViewById(R.id.durationText2);
        this.helpProgress = (ProgressBar) findViewById(R.id.helpProgress);
        this.inputHint = (TextView) findViewById(R.id.inputHint);
        this.channelScroll = (ScrollView) findViewById(R.id.scroll);
        this.categoryLayout2 = (LinearLayout) findViewById(R.id.categoryLayout2);
        this.loadingPanel = (RelativeLayout) findViewById(R.id.progressPanel);
        this.statusText = (TextView) findViewById(R.id.statusText);
        this.statusText.setText("Version " + App.versionName);
        this.infoOverlay = (RelativeLayout) findViewById(R.id.helpOverlay);
        this.bottomOverlay = (RelativeLayout) findViewById(R.id.bottomOverlay);
        this.bodyLayout = (LinearLayout) findViewById(R.id.bodyLayout);
        this.scrollView = (ScrollView) findViewById(R.id.messageScroll);
        this.epgProgressLabel = (TextView) findViewById(R.id.epgProgressLabel);
        this.descriptionView = (TextView) findViewById(R.id.descriptionView);
        this.contentPanel = (LinearLayout) findViewById(R.id.contentPanel);
        this.layoutParams = this.contentPanel.getLayoutParams();
        this.channelNumberView = (TextView) findViewById(R.id.channelNumberView);
        this.bottomBar = (LinearLayout) findViewById(R.id.bottomLayout);
        this.channelLabel = (TextView) findViewById(R.id.channelLabel);
        this.progressBar = (ProgressBar) findViewById(R.id.progressBar);
        this.detailLabel = (TextView) findViewById(R.id.detailLabelOne);
        this.playerLabel = (TextView) findViewById(R.id.playerLabel);
        this.clockLabel = (TextView) findViewById(R.id.clockLabel);
        this.clockValue = (TextView) findViewById(R.id.clockValue);
        this.authorLabel = (TextView) findViewById(R.id.authorLabel);
        this.elapsedView = (TextView) findViewById(R.id.elapsedView);
        this.logoImage = (ImageView) findViewById(R.id.logoImage);
        this.messageText = (TextView) findViewById(R.id.messageText);
        this.bufferLabel = (TextView) findViewById(R.id.bufferLabel2);
        this.infoBar = (RelativeLayout) findViewById(R.id.infoBar);
        this.bottomRow = (LinearLayout) findViewById(R.id.bottomRow);
        this.infoRow = (RelativeLayout) findViewById(R.id.infoRow);
        this.bottomPanel = (LinearLayout) findViewById(R.id.bottomRow3);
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
        this.tagsLayout = (FlexboxLayout) findViewById(R.id.tagsLayout);
        this.seekBar = (SeekBar) findViewById(R.id.seekBar);
        this.seekBar.setMax(seekMax);
        this.clockLabel2 = (TextView) findViewById(R.id.clockLabel2);
        this.durationLabel = (TextView) findViewById(R.id.durationLabel);
        this.hintLabel = (TextView) findViewById(R.id.hintLabel);
        this.errorLabel = (TextView) findViewById(R.id.errorLabel);
        this.bottomBar2 = (RelativeLayout) findViewById(R.id.bottomLayout2);
        this.brightnessBar = (SeekBar) findViewById(R.id.brightnessBar);
        this.brightnessBar.setMax(seekMax);
        this.durationText = (TextView) findViewById(R.id.durationText);
        this.secondaryLabel = (TextView) findViewById(R.id.k0Label);
        this.loadingBar = (ProgressBar) findViewById(R.id.loadingBar);
        this.overlayFrame = (FrameLayout) findViewById(R.id.fullscreenOverlay);
        this.emptyView = findViewById(R.id.fullscreenOverlayEmptyView);
        this.overlayBottom = findViewById(R.id.keyOverlayBottom);
        this.dimView = findViewById(R.id.keyOverlayDim);
        this.bottomBar4 = (LinearLayout) findViewById(R.id.bottomLayout4);
        this.bottomLayout = (LinearLayout) findViewById(R.id.bottomLayout3);
        this.loadingBar2 = (ProgressBar) findViewById(R.id.loadingBar2);
        this.bottomBar5 = (LinearLayout) findViewById(R.id.bottomLayout5);
        this.aspectView = (TextView) findViewById(R.id.aspectView);
        this.ageLabel = (TextView) findViewById(R.id.ageLabel);
        this.filterPanel = (LinearLayout) findViewById(R.id.columnV0);
        this.filterRow = (LinearLayout) findViewById(R.id.columnW0);
        this.filterField = (EditText) findViewById(R.id.filterField);
        this.searchPanel = (RelativeLayout) findViewById(R.id.searchPanel);
        this.searchBar = (LinearLayout) findViewById(R.id.searchPanelLow);
        this.searchLabel = (TextView) findViewById(R.id.searchLabel);
        this.searchInput = (EditText) findViewById(R.id.searchInput);
        this.queueMenuImmersive = true;
        initPlayer();
        this.mainHandler = new Handler();
        this.playerView = (PlayerView) findViewById(R.id.playerView);
        this.playerView.setClickable(false);
        this.toast = new Toast(this);
        // getSupportedModes and getMode need API 23. Devices reporting the Fire TV feature are let
        // in whatever their SDK level.
        if (BuildInfo.sdkInt >= Build.VERSION_CODES.M || App.hasFireTvFeature) {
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
                this.modeIndex = this.modeIds.indexOf(Integer.valueOf(this.display.getMode().getModeId()));
                this.lastModeIndex = this.modeIndex;
                this.initialModeIndex = this.modeIndex;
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
            if (this.videoFrame.isFocused() || this.bottomOverlay.isFocused() || this.scrollView.isFocused() || this.infoRow.isFocused()) {
                // number keys 1 to 9 start a channel number entry
                if (keyCode > 7 && keyCode <= 16) {
                    // Android key codes 8 to 16 are the digits 1 to 9, so keyCode - 7 is the
                    // digit; for example, KEYCODE_5 (12) gives 5.
                    startNumberInput();
                    appendDigit(keyCode - 7);
                    return true;
                }
                switch (keyCode) {
                    // KEYCODE_0 and the guide, green and blue keys are swallowed here, so 0 never
                    // starts a number entry.
                    case 7:
                    case 172:
                    case 184:
                    case 186:
                        return true;
                    case 19:
                        // Up always shows and refreshes the controls. startTracking lets a hold
                        // reach onKeyLongPress. Repeats step by 5 unless the message scroll view
                        // has focus, which leaves it free to scroll.
                        mcsShowControls();
                        refreshControls();
                        event.startTracking();
                        this.isFirstKeyPress = event.getRepeatCount() == 0;
                        if (!this.scrollView.isFocused() && !this.isFirstKeyPress) {
                            stepBy(5);
                        }
                        return true;
                    case 20:
                        // Down mirrors up with a step of -5 but does not show the controls.
                        event.startTracking();
                        this.isFirstKeyPress = event.getRepeatCount() == 0;
                        if (!this.scrollView.isFocused() && !this.isFirstKeyPress) {
                            stepBy(-5);
                        }
                        return true;
                    case 21: {
                        // Repeats scrub backward. A first press seeks 10 seconds back in modes 1
                        // and 2, and mode 2 pauses progress updates first. Other modes leave the
                        // switch and reach the shared code below it.
                        event.startTracking();
                        this.isFirstKeyPress = event.getRepeatCount() == 0;
                        if (!this.isFirstKeyPress) {
                            mcsScrub(-1);
                            break handled;
                        }
                        int mode = remoteMode;
                        if (mode == 1) {
                            this.seekStepSeconds = 10;
                            seekBackward();
                            break handled;
                        }
                        if (mode == 2) {
                            pauseProgressUpdates();
                            this.seekStepSeconds = 10;
                            archiveSeekBackward();
                            break handled;
                        }
                        break;
                    }
                    case 22:
                        // Right leaves the switch and is handled by the shared code below it.
                        break;
                    case 23:
                    case 29:
                    case 44:
                    case 49:
                    case 62:
                    case 66:
                    case 85:
                    case 96:
                    case 99:
                    case 100:
                    case 104:
                    case 108:
                    case 126:
                    case 127:
                    case 160:
                        // These keys are only tracked on key down, so a hold reaches
                        // onKeyLongPress.
                        event.startTracking();
                        this.isFirstKeyPress = event.getRepeatCount() == 0;
                        return true;
                    case 34:
                    case 90: {
                        event.startTracking();
                        this.isFirstKeyPress = event.getRepeatCount() == 0;
                        // Any seekKeyMode other than "0" turns fast-forward into a step of 5. With
                        // "0", modes 1 and 2 seek 60 seconds forward, and other modes reload the
                        // channel.
                        if (!this.seekKeyMode.equals("0")) {
                            stepBy(5);
                            break handled;
                        }
                        int mode = remoteMode;
                        if (mode == 1) {
                            this.seekStepSeconds = 60;
                            seekForward();
                            break handled;
                        }
                        if (mode == 2) {
                            pauseProgressUpdates();
                            this.seekStepSeconds = 60;
                            archiveSeekForward();
                            break handled;
                        }
                        reloadChannel("manual");
                        return true;
                    }
                    case 41:
                    case 82:
                        // The first menu press is saved once in LocalStorage. It also builds the
                        // display mode adapter from the modes collected in onCreate.
                        if (!App.menuButtonUsed) {
                            App.menuButtonUsed = true;
                            LocalStorage.putString("menuButton", "1");
                            this.modeAdapter = new DisplayModeAdapter(this.displayModes, this.modeIds);
                        }
                        // Without the long-press option the key goes to super. With it, the key is
                        // tracked so a hold opens the settings menu.
                        if (!App.menuLongPressEnabled) {
                            break handled;
                        }
                        event.startTracking();
                        this.isFirstKeyPress = event.getRepeatCount() == 0;
                        return true;
                    case 46:
                    case 84:
                    case 102:
                    case 175:
                    case 183:
                    case 222:
                    case 999999999:
                        showAudioTrackMenu();
                        return true;
                    case 48:
                        return true;
                    case 51:
                    case 89:
                        event.startTracking();
                        this.isFirstKeyPress = event.getRepeatCount() == 0;
                        // Rewind differs from fast-forward here. Mode 1 or a seekable stream takes
                        // the plain 60-second seek back, whatever the mode. A non-seekable stream
                        // uses the archive seek in mode 2 and opens the audio track menu in any
                        // other mode.
                        if (!this.seekKeyMode.equals("0")) {
                            stepBy(-5);
                            break handled;
                        }
                        if (remoteMode != 1 && !isSeekable()) {
                            if (remoteMode == 2) {
                                pauseProgressUpdates();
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
                    case 53:
                    case 185:
                        showFavourites();
                        return true;
                    case 54:
                    case 103:
                        reloadChannel("manual");
                        return true;
                    case 88: {
                        // Previous seeks back in mode 1 and changes channel in mode 2. Other modes
                        // fall through into the next-key case.
                        event.startTracking();
                        this.isFirstKeyPress = event.getRepeatCount() == 0;
                        int mode = remoteMode;
                        if (mode == 1) {
                            this.seekStepSeconds = 60;
                            seekBackward();
                            return true;
                        }
                        if (mode == 2) {
                            playPreviousChannel();
                            return true;
                        }
                    }
                    // falls through
                    case 87: {
                        // Coming from the previous key, this runs only when remoteMode is neither
                        // 1 nor 2, and both keys are then just consumed.
                        event.startTracking();
                        this.isFirstKeyPress = event.getRepeatCount() == 0;
                        int mode = remoteMode;
                        if (mode == 1) {
                            this.seekStepSeconds = 60;
                            seekForward();
                            return true;
                        }
                        if (mode == 2) {
                            playNextChannel();
                            return true;
                        }
                        return true;
                    }
                    case 92:
                    case 166:
                        // Only the upward keys save first use in LocalStorage; page down and
                        // channel down do not.
                        moveChannelIndex(1);
                        if (!App.pageButtonUsed) {
                            App.pageButtonUsed = true;
                            LocalStorage.putString("pageButton", "1");
                        }
                        return true;
                    case 93:
                    case 167:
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
                    int mode = remoteMode;
                    if (mode == 1) {
                        this.seekStepSeconds = 10;
                        seekForward();
                    } else {
                        if (mode != 2) {
                            event.startTracking();
                            this.isFirstKeyPress = event.getRepeatCount() == 0;
                            return true;
                        }
                        pauseProgressUpdates();
                        this.seekStepSeconds = 10;
                        archiveSeekForward();
                    }
                }
            }
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onKeyLongPress(int keyCode, KeyEvent event) {
        // Called only for keys that onKeyDown tracked with startTracking. This focus set also
        // admits bottomBar4.
        if (this.videoFrame.isFocused() || this.bottomOverlay.isFocused() || this.scrollView.isFocused() || this.bottomBar4.isFocused() || this.infoRow.isFocused()) {
            switch (keyCode) {
                case 21: {
                    int mode = remoteMode;
                    // In mode 0 a held left or right clears shortPressPending and is consumed.
                    // Mode 2 consumes the hold. Any other mode returns false without calling
                    // super.
                    if (mode == 0) {
                        this.shortPressPending = false;
                        return true;
                    }
                    return mode == 2;
                }
                case 22: {
                    int mode = remoteMode;
                    if (mode == 0) {
                        this.shortPressPending = false;
                        return true;
                    }
                    return mode == 2;
                }
                case 23:
                case 66:
                case 96:
                case 160:
                    showChannelOptions();
                    return true;
                case 29:
                case 49:
                case 62:
                case 85:
                case 108:
                case 127:
                    showPlaybackOptions();
                    return true;
                case 41:
                case 82:
                    // This matches onKeyDown, which tracks these keys only when the option is on.
                    if (!App.menuLongPressEnabled) {
                        break;
                    }
                    this.isFirstKeyPress = event.getRepeatCount() == 0;
                    showSettingsMenu();
                    return true;
                case 44:
                case 104:
                case 126: {
                    // A hold marks the external player as requested and shows the message. Mode 1
                    // opens the stream at resumePosition, and modes 0 and 2 open the URL alone.
                    // Any other mode only sets the flag and the message.
                    this.toast.cancel();
                    this.externalPlayerRequested = true;
                    this.messageText.setText("External player");
                    int mode = remoteMode;
                    if (mode != 0 && mode != 2) {
                        if (mode == 1) {
                            openExternalPlayerAt(this.currentStreamUrl, this.resumePosition);
                        }
                    } else {
                        openExternalPlayer(this.currentStreamUrl);
                    }
                    return true;
                }
                default:
                    break;
            }
        }
        return super.onKeyLongPress(keyCode, event);
    }
}
