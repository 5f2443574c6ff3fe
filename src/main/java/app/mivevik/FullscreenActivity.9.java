package app.mivevik;

import adapter.ChannelAdapter;
import adapter.SettingsAdapter;

import app.mivevik.net.ChannelItem;
import app.mivevik.net.LocalStorage;
import app.mivevik.net.Logger;
import app.mivevik.net.VkVideoResolver;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.os.Handler;
import android.provider.Settings;
import android.view.Display;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.accessibility.AccessibilityManager;
import android.view.accessibility.CaptioningManager;
import android.webkit.ConsoleMessage;
import android.webkit.CookieManager;
import android.webkit.PermissionRequest;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextClock;
import android.widget.TextView;
import android.widget.Toast;
import androidx.media3.exoplayer.ExoPlayer;
import androidx.media3.exoplayer.source.i_2;

import app.mivevik.common.App;
import e0.I_2;
import e0.K_2;
import e0.t_2;

import h0.Z_2;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * A fullscreen activity that handles IPTV player.
 */
public class FullscreenActivity extends Activity implements View.OnClickListener {

    private static i_2 mediaSource;
    public static String currentStreamKey = null;
    public static String currentEpgUrl = null;
    public static String baseUrl = "";
    private static String cachedUserAgent = "";
    private static String cachedReferer = "";
    private static String cachedHeaderValue = "";
    private LinearLayout contentPanel;
    private ViewGroup.LayoutParams layoutParams;
    private TextView elapsedView;
    private TextView detailLabelOne;
    private TextView playerLabel;
    private Toast toast;
    private TextView clockValue;
    private TextView authorLabel;
    private TextView clockLabel;
    private ListView channelList;
    private AccessibilityManager accessibilityManager;
    private ExoPlayer player;
    private int previousIndex;
    private SettingsAdapter adapter;
    private int channelCount;
    private SeekBar brightnessBar;
    private Integer pinChannel;
    private SeekBar seekBar;
    private int bufferCount;
    private TextClock clock;
    private LinearLayout videoLayout;
    private TextView channelNumber;
    private int modeIndex;
    private int lastChannelIndex;
    private ProgressBar loadingBar;
    private FrameLayout overlayFrame;
    private String pendingChannel;
    private View dimView;
    private String chName;
    private String channelParams;
    private String parentalCode;
    private FrameLayout webContainer;
    private String lastAppUrl;
    private WebView webView;
    private ProgressBar loadingBar2;
    private LinearLayout audioTrackLayout;
    private int selectionIndex;
    private CaptioningManager captioningManager;
    private Display.Mode[] displayModes;
    private String channelArchiveDays;
    private Display.Mode currentMode;
    private TextView epgProgressLabel;
    private TextView descriptionView;
    private ProgressBar progressBar;
    private Map epgInfo;
    private boolean active = false;
    private boolean paused = false;
    private int bufferSizeMs;
    private int continuousMode;
    private boolean connected;
    private boolean errorShown;
    private boolean isParentLocked;
    private boolean autoHide2;
    private boolean allowChannelSwitch;
    private boolean isLoading;
    private boolean epgToLoad;
    private boolean epgDpad;
    private List channels;
    private List groupChannels;
    private List favorites;
    private boolean epgLoaded;
    private boolean editMode;
    private boolean controlsVisible;
    private boolean epgDirty;
    private Map epgMap;
    private Map epgCache;
    private boolean infoVisible;
    private List audioTrackList;
    private List favouriteItems;
    private String currentProgramName;
    private int defaultAudioIndex;
    private int maxProgress;
    private int defaultTextIndex;
    private int columnCount;
    private int channelIndex;
    private int pinAttempts;
    private boolean menuVisible;
    private String agent;
    private String referer;
    private String currentCategory;
    private final String userAgent2;
    private int categoryIndex;
    private int currentGroupIndex;
    private int categoryPosition;
    private long lastSeekTime;
    private int focusDirection;
    private Handler uiHandler;
    private Runnable hideInfoRunnable;
    private Runnable scrollRunnable;
    private Runnable exitRunnable;
    private Runnable authRetryRunnable;
    private Runnable channelRunnable;
    private final Runnable clockRunnable;
    private Runnable statusRunnable;
    private Runnable tunnelingRunnable;
    private List bufferList;
    private int retryCount;
    private boolean channelLoadRequested;
    private boolean isBuffering;
    private boolean captionsWereEnabled;
    private String epgUrl;
    private final int defaultOffset;
    private final int defaultStep;
    private boolean reloadPending;
    private List epgDays;
    private List pendingChannels;
    private float playbackSpeed;

    // --- Settings list ---
    private void stepSettingValue(final ListView listView, int delta) {
        // Steps the selected setting's option index by delta and shows the new option text; the
        // value is not stored here. Most keys wrap around: with 4 options, index 3 plus 1 becomes
        // 0, and index 0 minus 1 becomes 3.
        int pos = listView.getSelectedItemPosition();
        // -1 means nothing is selected in the list, so there is no setting to step.
        if (pos == -1) return;
        final Integer listSize = adapter.getOptionCount(pos);
        // A setting with no options has no text to show, so stepping stops here.
        if (listSize == 0) return;
        TextView title = (TextView) listView.getSelectedView().findViewById(R.id.title);
        Integer currentItemValue = adapter.getValueIndex(pos);
        Integer newValue = currentItemValue + delta;
        // For autoStart without overlay permission, the overlay permission screen opens instead of
        // changing the value, with request code 1.
        if (adapter.getKey(pos).equals("autoStart") && Z_2.a >= 29 && !Settings.canDrawOverlays(this)) {
            final Intent intent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION);
            intent.setFlags(131072);
            try {
                startActivityForResult(intent, 1);
            } catch (ActivityNotFoundException e) {
                Logger.logError(e);
                // If no activity handles the permission screen, the user gets manual directions
                // instead.
                showToast("Go to device Settings -> Apps/Privacy -> Special app access -> Display over other apps -> Allow for Smart IPTV and try again");
            }
        } else {
            if (adapter.getKey(pos).equals("bufferSize")) {
                // Marks the player for release, which releasePlayerIfBuffering carries out later.
                isBuffering = true;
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
            } else if (adapter.getKey(pos).equals("newVersion") | adapter.getKey(pos).equals("appRestart")) {
                // These keys are actions, not stepped values, so left and right do nothing on
                // them.
                return;
            } else {
                if (newValue < 0) newValue = listSize - 1;
                if (newValue > listSize - 1) newValue = 0;
                if (adapter.getKey(pos).equals("zapType")) isBuffering = true;
                if (adapter.getKey(pos).equals("preferExtensions")) {
                    // Removing before posting collapses quick presses into one run, 300 ms after
                    // the last press.
                    uiHandler.removeCallbacks(statusRunnable);
                    uiHandler.postDelayed(statusRunnable, 300);
                }
                if (adapter.getKey(pos).equals("tunnelingMode")) {
                    uiHandler.removeCallbacks(tunnelingRunnable);
                    uiHandler.postDelayed(tunnelingRunnable, 300);
                }
            }
            String readableValue = adapter.getValueText(pos, newValue);
            // The frame rate is applied at once, before the title text changes.
            if (adapter.getKey(pos).equals("frameRate")) applyFrameRate(newValue, true);
            title.setText(readableValue);
            listView.announceForAccessibility(readableValue);
        }
    }

    // --- Settings list ---
    static boolean isControlsVisible(FullscreenActivity activity) {
        return activity.controlsVisible;
    }

    // --- Channel view ---
    static int getFocusDirection(FullscreenActivity activity) {
        return activity.focusDirection;
    }

    // --- Channel view ---
    static void setAutoHide2(FullscreenActivity activity, boolean autoHide2) {
        activity.autoHide2 = autoHide2;
    }

    // --- Channel view ---
    static void stepForwardDayFor(FullscreenActivity activity, ListView listView) {
        activity.stepForwardDay(listView);
    }

    // --- Player setup ---
    static void startPlayerFor(FullscreenActivity activity) {
        activity.startPlayer();
    }

    // --- Channel selection ---
    static void refreshChannelViewFor(FullscreenActivity activity) {
        activity.refreshChannelView();
    }

    // --- Permissions ---
    private void requestStoragePermission(int requestCode) {
        // If the permission is already granted, the update check runs right away. Otherwise only
        // the request is made and this method returns without checking.
        int permissionCheck = y.b_2.a(FullscreenActivity.this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
            Logger.logInfo("Permission is not granted");
            x.a_2.n(FullscreenActivity.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
            Logger.logInfo("Request permission");
        } else {
            Logger.logInfo("Permission has already been granted");
            checkAppUpdate(true);
        }
    }

    // --- Track selection ---
    private void buildTrackLists(K_2 mTracks) {
        // Builds the audio and subtitle menus once per track set. Nothing is rebuilt while either
        // list still has entries.
        if (mTracks.c()) {
            return;
        }
        if (audioTrackList.isEmpty() & favouriteItems.isEmpty()) {
            epgDays = new ArrayList<>();
            pendingChannels = new ArrayList<>();
            // The group counters count only groups of their own type. This lets a key's group
            // number index epgDays (audio) or pendingChannels (subtitles) directly.
            int audioGroupIndex = 0, textGroupIndex = 0;

            //fill track list
            Iterator iterator = mTracks.b().m_3();
            while (iterator.hasNext()) {
                K_2.a_2 trackGroup = (K_2.a_2) iterator.next();
                int trackType = trackGroup.c();
                trackGroup.e();
                trackGroup.f();
                for (int j = 0; j < trackGroup.a; j++) {
                    String itemName;
                    boolean isSupported = trackGroup.i(j);
                    boolean isSelected = trackGroup.h(j);
                    t_2 trackName = trackGroup.b(j);
                    if (trackType == 1) {
                        //try to get name from track info
                        String trackName1 = trackName.d, trackName2 = trackName.o.replace("audio/", "").replace("vnd.", ""), trackName3;
                        // Labels of "und", "Non", empty, or containing "?" or "`" are rejected. A
                        // fallback is then used, such as "Audio 1" for group 0, track 0.
                        if (trackName1 != null && !trackName1.equals("und") && !trackName1.equals("Non") && !trackName1.equals("") && !trackName1.contains("?") && !trackName1.contains("`"))
                            itemName = (trackName.G > 2 ? trackName1 + " " + trackName2 : trackName1).toUpperCase();
                        else
                            itemName = trackName.G > 2 ? trackName2.toUpperCase() : "Audio " + (audioGroupIndex + j + 1);
                        //set default audio track
                        if (isSelected) defaultAudioIndex = audioGroupIndex;
                        // Audio key format is "1-1-group-track": group 1, track 2 gives "1-1-1-2".
                        // The same key is stored in currentStreamKey when chosen.
                        trackName3 = "1" + "-" + trackType + "-" + audioGroupIndex + "-" + j;
                        audioTrackList.add(new ChannelItem(itemName, trackName3));
                    }
                    if (trackType == 3) {
                        //try to get name from track info
                        String trackName1 = trackName.d, trackName2 = trackName.b, trackName3 = trackName.o.replace("application/", "");
                        String trackName4 = "3" + "-" + trackType + "-" + textGroupIndex + "-" + j;
                        // Embedded cea- captions follow captionsWereEnabled. When it is on and
                        // nothing is chosen, this track becomes the choice. When it is off, a
                        // stored choice of this track is dropped.
                        if (trackName3.contains("cea-")) {
                            if (captionsWereEnabled) {
                                if (currentEpgUrl == null) currentEpgUrl = trackName4;
                            } else if (currentEpgUrl != null && currentEpgUrl.equals(trackName4)) {
                                currentEpgUrl = null;
                            }
                        }
                        // Subtitle tracks without a label are listed only when captionsWereEnabled
                        // is set.
                        if (trackName1 != null || captionsWereEnabled) {
                            // The display name falls back to the language in upper case, then to
                            // the format without "application/", and then to "[CC]" for cea-
                            // captions.
                            if (trackName2 == null) {
                                if (trackName1 != null) {
                                    trackName2 = trackName1.toUpperCase();
                                } else if (!trackName3.contains("cea-")) {
                                    trackName2 = trackName3.toUpperCase();
                                } else if (trackName3.contains("cea-")) {
                                    trackName2 = "[CC]";
                                } else {
                                    trackName2 = "";
                                }
                            }
                            if (trackName2.equals("") || trackName2.contains("?") || trackName2.contains("`"))
                                trackName2 = "Subs " + (textGroupIndex + j + 1);
                            itemName = trackName2;
                            //set default text track
                            if (isSelected) defaultTextIndex = textGroupIndex;
                            trackName2 = trackType + "-" + textGroupIndex + "-" + j;
                            // Subtitle key format is "3-3-group-track", the format currentEpgUrl
                            // is compared against.
                            favouriteItems.add(new ChannelItem(itemName, "3" + "-" + trackName2));
                        }
                    }
                }
                // Groups are recorded after their tracks, so the list position matches the group
                // number already used in the keys.
                if (trackType == 1) {
                    epgDays.add(trackGroup);
                    audioGroupIndex++;
                } else if (trackType == 3) {
                    pendingChannels.add(trackGroup);
                    textGroupIndex++;
                }
            }
            //set selected audio track if user selected manually
            if (currentStreamKey != null) {
                Integer groupIndex = VkVideoResolver.parseSegment2(currentStreamKey);
                Integer trackIndex = VkVideoResolver.parseSegment3(currentStreamKey);
                if (player != null && groupIndex < epgDays.size()) {
                    try {
                        player.I(player.a0().a().M(new I_2(((K_2.a_2) epgDays.get(groupIndex)).a(), trackIndex)).F());
                    } catch (IndexOutOfBoundsException e) {
                        Logger.logError(e);
                    }
                }
            }
            //set selected subtitle track if user selected manually
            if (currentEpgUrl != null && !currentEpgUrl.contains("off")) {
                Integer groupIndex = VkVideoResolver.parseSegment2(currentEpgUrl);
                Integer trackIndex = VkVideoResolver.parseSegment3(currentEpgUrl);
                if (player != null && groupIndex < pendingChannels.size()) {
                    try {
                        player.I(player.a0().a().M(new I_2(((K_2.a_2) pendingChannels.get(groupIndex)).a(), trackIndex)).Q(3, false).F());
                    } catch (IndexOutOfBoundsException e) {
                        Logger.logError(e);
                    }
                } else {
                    if (player != null && !player.a0().E.contains(3)) {
                        player.I(player.a0().a().Q(3, true).F());
                    }
                    currentEpgUrl = null;
                }
            } else if (player != null && !player.a0().E.contains(3)) {
                player.I(player.a0().a().Q(3, true).F());
            }
        }
    }

    // --- Channel selection ---
    private void setupKeyListener() {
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
                        // The pending task is cancelled first, so it cannot fire after the channel
                        // switch.
                        getHandler(FullscreenActivity.this).removeCallbacks(getHideVolumeTask(FullscreenActivity.this));
                        // Submit the typed number and switch the channel
                        switchToChannel(FullscreenActivity.this, getChannelIndex(FullscreenActivity.this));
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
                Bitmap b = Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888);
                b.eraseColor(0xFF000000);
                return b;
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

    // --- Channel view ---
    static boolean isEditMode(FullscreenActivity activity) {
        return activity.editMode;
    }

    // --- Channel view ---
    static Runnable getChannelRunnable(FullscreenActivity activity) {
        return activity.channelRunnable;
    }

    // --- Channel view ---
    static void setControlsVisible(FullscreenActivity activity, boolean controlsVisible) {
        activity.controlsVisible = controlsVisible;
    }

    // --- Channel view ---
    static void showChannelListFor(FullscreenActivity activity) {
        activity.showChannelList2();
    }

    // --- Channel selection ---
    static void applyStreamKeyFor(FullscreenActivity activity, String streamKey) {
        activity.applyStreamKey(streamKey);
    }

    // --- Channel selection ---
    static void finishToNoListFor(FullscreenActivity activity) {
        activity.finishToNoList();
    }

    // --- Channel selection ---
    private void releasePlayerIfBuffering() {
        // Releases the player at most once per change of buffer or zap setting. The flag is
        // cleared so the next call does nothing.
        if (isBuffering) {
            releasePlayer();
            isBuffering = false;
        }
    }

    // --- Channel selection ---
    private boolean loadSelectedChannel() {
        // Copies the selected entry's fields. With no selection it returns false and leaves the
        // previous values in place. Missing keys give null fields.
        Map<String, String> chInf = (Map) channelList.getSelectedItem();
        if (chInf != null) {
            channelParams = chInf.get("chUrl");
            chName = chInf.get("chName");
            pendingChannel = chInf.get("pos");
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
        epgLoaded = currentGroupIndex > 0 && hasStreamEntry(getChannelValue(currentGroupIndex - 1, "new"));
        // A number past the end goes to the last channel. When the last entry has favPos outside a
        // group, it goes to the last pos of the primary list instead.
        if (channelNext > channelCount) channelNext = getChannelEntry(channelCount).get("favPos") != null & !epgLoaded ? parseIntOrZero(getChannelValue(getPrimaryList().size() - 1, "pos")) : channelCount;
        else if (channelNext == 0) channelNext = epgLoaded ? (lastChannelIndex = parseIntOrZero(getChannelValue(currentGroupIndex - 1, "pos"))) + 1 : 1;
        else if (epgLoaded) {
            channelNext += lastChannelIndex = parseIntOrZero(getChannelValue(currentGroupIndex - 1, "pos"));
            if (channelNext > channelCount) channelNext = channelCount;
        }

        // Check if the next channel is parental controlled
        Map<String, ?> chInf = getChannelEntry(channelNext);
        String nextPar = chInf == null ? "" : (String) chInf.get("par");
        // A channel with a parental code needs the PIN unless parentCode is stored. After 3
        // attempts, further locked picks are ignored.
        if (nextPar != null && !nextPar.isEmpty() && !LocalStorage.hasKey("parentCode")) {
            if (pinAttempts < 3) showPinEntry(nextPar, channelNext);
        } else {
            // The current index is kept first, so a return to the previous channel stays possible.
            previousIndex = channelIndex;
            channelIndex = channelNext;
            if (channelIndex < 1) channelIndex = 1;
            resetPlayback();
        }
    }

    // --- Channel view ---
    private void showToastText(String infoText) {
        // Cancelling first makes a new message replace the old one instead of waiting behind it.
        // toast must already hold a Toast.
        toast.cancel();
        toast = Toast.makeText(this, infoText, Toast.LENGTH_SHORT);
        toast.show();
    }

    // --- Channel view ---
    static List getFavorites(FullscreenActivity activity) {
        return activity.favorites;
    }

    // --- Playback events ---
    static ExoPlayer getPlayer(FullscreenActivity activity) {
        return activity.player;
    }

    // --- Channel view ---
    static void setEditMode(FullscreenActivity activity, boolean editMode) {
        activity.editMode = editMode;
    }

    // --- Channel view ---
    static void applyTimeShiftFor(FullscreenActivity activity, int timeShiftValue) {
        activity.applyTimeShift(timeShiftValue);
    }

    // --- Channel view ---
    static boolean isLastItemSelectedFor(FullscreenActivity activity, ListView channelListView) {
        return activity.isLastItemSelected(channelListView);
    }

    // --- Channel view ---
    static void startLoadingListFor(FullscreenActivity activity, ListView channelListView, ChannelAdapter adapter, int categoryPosition, boolean movePlaybackWithView) {
        activity.startLoadingList(channelListView, adapter, categoryPosition, movePlaybackWithView);
    }

    // --- Channel selection ---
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

    // --- Channel selection ---
    private void updateCurrentGroup() {
        // Group 0 is never recalculated. Otherwise the first group whose pos is at least
        // channelIndex is chosen. Given pos 10, 25, 40 for groups 1 to 3, channel 30 gives 3 and
        // channel 50 gives 4.
        categoryPosition = currentGroupIndex;
        if (categoryPosition != 0) {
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
            LocalStorage.putString2("currentGroup", Integer.toString(currentGroupIndex));
        }
        // A change of group marks the EPG for reload.
        if (currentGroupIndex != categoryPosition) epgDirty = true;
    }

    // --- Channel view ---
    private void scrollListToward(ListView channelList, int distance) {
        // Moves the selection by distance and clamps it to the first and last item. The selected
        // row sits columnCount / 2 rows from the top: height 600 with 5 columns gives 120 * 2 =
        // 240 px. columnCount must not be 0.
        if (channelList.getSelectedItemPosition() + distance >= channelList.getAdapter().getCount()) {
            channelList.setSelection(channelList.getAdapter().getCount() - 1);
        }
        else if (channelList.getSelectedItemPosition() + distance < 0) {
            channelList.setSelection(0);
        }
        else
            channelList.setSelectionFromTop(channelList.getSelectedItemPosition() + distance, channelList.getHeight() / columnCount * (columnCount / 2));
    }

    // --- Channel view ---
    private void updateEpgInfo() {
        // there is no epg info
        if (epgInfo == null || epgInfo.isEmpty()) {
            // Times are Unix seconds. The current show runs start1 to start2 and the next one
            // start2 to stop2.
            resetInfoPanel();
        } else {
            //apply epg layout
            contentPanel.setLayoutParams(layoutParams);
            long currentTime = System.currentTimeMillis() / 1000L;
            // A missing value becomes the text "null", not an empty string.
            String epgShort1 = String.valueOf(epgInfo.get("epg1")), epgShort2 = String.valueOf(epgInfo.get("epg2")), description = String.valueOf(epgInfo.get("description")).replaceAll("<br />", "\n");
            if (epgShort1.isEmpty()) {
                resetInfoPanel();
            } else {
                int today1 = ((Number) epgInfo.get("start1")).intValue(), today2 = ((Number) epgInfo.get("start2")).intValue(), nextEpgTime = ((Number) epgInfo.get("start2")).intValue(), nextEpgTime2 = ((Number) epgInfo.get("stop2")).intValue();
                int duration = (nextEpgTime - today1) / 60;
                // Minutes left, rounded up. With start1 0, start2 3600 and now 1800, 30 minutes
                // remain of 60, so progress is 50.
                int today2Minutes = (int) Math.ceil(((nextEpgTime - currentTime) / 60.0f));
                int nextEpgDuration = (int) Math.ceil(((nextEpgTime2 - today2) / 60.0f));
                // Once the show has ended, the bar keeps its last value.
                if (today2Minutes > 0) {
                    //show progressbar
                    progressBar.setVisibility(View.VISIBLE);
                    int progress = Math.round((duration - today2Minutes) / (float) duration * 100.0f);
                    progressBar.setProgress(progress);
                }
                // A next show ending before it starts shows "+0" rather than a negative number.
                if (nextEpgDuration < 0) nextEpgDuration = 0;
                Date startDateText = new Date(today1 * 1000L), startDateText2 = new Date(nextEpgTime * 1000L), endDateText2 = new Date(today2 * 1000L), endDateText3 = new Date(nextEpgTime2 * 1000L);
                String timeText1 = new SimpleDateFormat("HH:mm").format(startDateText), timeText2 = new SimpleDateFormat("HH:mm").format(startDateText2), timeText3 = new SimpleDateFormat("HH:mm").format(endDateText2), timeText4 = new SimpleDateFormat("HH:mm").format(endDateText3);
                elapsedView.setText(timeText1 + " - " + timeText2);
                detailLabelOne.setText(timeText3 + " - " + timeText4);
                playerLabel.setText(epgShort1);
                //send accessibility text
                playerLabel.announceForAccessibility(epgShort1);
                clockValue.setText(epgShort2);
                //display program name
                epgProgressLabel.setText(epgShort1);
                if (!description.isEmpty()) {
                    descriptionView.setText(description);
                    descriptionView.setVisibility(View.VISIBLE);
                } else {
                    descriptionView.setText("");
                    descriptionView.setVisibility(View.GONE);
                }
                authorLabel.setText("+" + Integer.toString(today2Minutes));
                clockLabel.setText("+" + Integer.toString(nextEpgDuration));
            }
        }
    }

    // --- Channel selection ---
    static FrameLayout getOverlayFrame(FullscreenActivity activity) {
        return activity.overlayFrame;
    }

    // --- Channel selection ---
    static int getPreviousIndex(FullscreenActivity activity) {
        return activity.previousIndex;
    }

    // --- Channel selection ---
    static void setChannelLoadRequested(FullscreenActivity activity, boolean value) {
        activity.channelLoadRequested = value;
    }

    // --- Channel view ---
    static void scrollListByFor(FullscreenActivity activity, ListView channelListView, int distance) {
        activity.scrollListBy2(channelListView, distance);
    }

    // --- Channel view ---
    static boolean isListAtFirstItemFor(FullscreenActivity activity, ListView view) {
        return activity.isListAtFirstItem(view);
    }

    // --- Channel view ---
    static void cycleAspectRatioFor(FullscreenActivity activity, String url) {
        activity.cycleAspectRatio(url);
    }

    // --- Channel selection ---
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
}
