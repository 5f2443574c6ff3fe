package app.mivevik;

import C0.z_2;

import adapter.ChannelAdapter;

import app.mivevik.net.LocalStorage;
import app.mivevik.net.Logger;
import app.mivevik.net.VkVideoResolver;

import android.app.Activity;
import android.app.DownloadManager;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.session.MediaSession;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.view.Display;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextClock;
import android.widget.TextView;

import androidx.core.content.FileProvider;
import androidx.media3.common.PlaybackException;
import androidx.media3.ui.AspectRatioFrameLayout;
import androidx.media3.ui.PlayerView;

import app.mivevik.common.App;
import app.epg.data.LocalEpgCache;
import e0.K_2;
import java.io.File;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import u2.j_2;

public class FullscreenActivity extends Activity implements View.OnClickListener {
    private static int playMode;
    public static String sharedText = "";
    private Map channelInfo;
    private AsyncTask playlistTask;
    private Uri streamUri;
    private j_2 analyticsTracker;
    private String channelId;
    private PlayerView playerView;
    private String chName;
    private boolean isReady;
    private String baseUrlFull;
    private String baseUrl2;
    private String lastGroup;
    private EditText searchField;
    private String channelLogo2;
    private int previousIndex;
    private String extraSubtitle;
    private boolean paused;
    private String archiveUrl;
    private boolean archiveAvailable;
    private long pauseTime;
    private ListView channelList3;
    private TextClock clock;
    private int lastChannelIndex;
    private TextView infoText;
    private int firstChannelIndex;
    private String epgChannelId;
    private String listName;
    private FrameLayout videoFrame;
    private String channelKey;
    private z_2 cacheStore;
    private String channelNumber2;
    private String channelName2;
    private z_2 mediaCache;
    private TextView titleView;
    private TextView subtitleView;
    private LinearLayout bottomBar4;
    private String baseUrl3;
    private K_2 cookieStore;
    private ImageView logoView;
    private int bufferSize;
    private LinearLayout infoPanel;
    private String pendingChannel;
    private MediaSession mediaSession;
    private LinearLayout bodyLayout;
    private LinearLayout bottomBar5;
    private FrameLayout webContainer;
    private ImageView iconView;
    private TextView hintView;
    private TextView aspectView;
    private TextView clockLabel;
    private TextView errorView;
    private TextView ageLabel;
    private String archiveDate;
    private Display display;
    private WebView webView;
    private TextView descLabel;
    private ProgressBar loadingBar2;
    private RelativeLayout controlsLayout2;
    private LinearLayout columnLayout;
    private int errorCount;
    private String dataSourceTag;
    private LinearLayout menuPanel;
    private String channelArchiveDays;
    private String channelArchiveUrl;
    private boolean autoHide = false;
    private boolean infoVisible = false;
    private int continuousMode;
    private AsyncTask loadTask;
    private AsyncTask archiveTask;
    private boolean channelSwitchPending;
    private boolean connected;
    private boolean bufferingFlag;
    private List channels;
    private List groupList;
    private List favorites;
    private Map cacheMapA;
    private Map cacheMapC;
    private boolean isLoading;
    private boolean inBackground;
    private boolean editMode;
    private boolean hasSubtitleTracks;
    private String aspectKey;
    private int lastIndex2;
    private int retryLimit;
    private int bufferCount;
    private int newChannelIndex;
    private String currentCategory;
    private boolean isControlsVisible;
    private boolean isBuffering;
    private int channelIndex;
    private String lastAppUrl;
    private String origin;
    private String agent;
    private String referer;
    private int channelStep;
    private int currentGroupIndex;
    private int groupCount;
    private int aspectMode;
    private volatile long lastCheckTime;
    private long baseEpochSec;
    private long cacheTime;
    private long cacheDelay;
    private long lastClickTime;
    private int retryDelay2;
    private int retryDelay;
    private long seekPosition;
    private boolean isHomePressed;
    private Handler uiHandler;
    private Handler hideHandler;
    private Runnable statusRunnable;
    private Runnable hideControlsTask;
    private Runnable aspectRunnable;
    private Runnable exitRunnable;
    private Runnable channelRunnable;
    private Runnable errorTask;
    private Runnable clockRunnable;
    private Runnable retryRunnable;
    private int bufferPercent;
    private boolean preferExtensions;
    private boolean tunnelingMode;
    private boolean isSwitching;
    private String lastError;
    private boolean webVisible;
    private float playbackSpeed;
    private boolean focusLocked;
    private final String[] groupNames;

    public class ChannelGroup {
        public Uri[] uris;
        public String[] names;
    }

    private void openNoListActivity() {
        if (playlistTask != null) playlistTask.cancel(true);

        Intent intent = new Intent(this, NoListActivity.class);
        // a list with only its header entry counts as no list
        if (channels == null || channels.size() <= 1) {
            intent.putExtra("nolist", true);
        }
        startActivity(intent);
        finish();
    }

    static boolean isAutoplay(FullscreenActivity activity) {
        return activity.archiveAvailable;
    }

    static RelativeLayout getControlsLayout(FullscreenActivity activity) {
        return activity.controlsLayout2;
    }

    static EditText getSearchBox(FullscreenActivity activity) {
        return activity.searchField;
    }

    static void setSeekPosition(FullscreenActivity activity, long seekPosition) {
        activity.seekPosition = seekPosition;
    }

    static void runLoadMenu(FullscreenActivity activity) {
        activity.loadMenu();
    }

    static void applyBooleanUpdate(FullscreenActivity activity, Boolean flag) {
        activity.showMenuList(flag);
    }

    static void setPlayMode(int index) {
        playMode = index;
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

    private void hideChannelList() {
        channelList3.setVisibility(View.GONE);
        focusControls();
    }

    private void loadSettings() {
        if (LocalStorage.getString("fsClock").equals("on")) {
            clock.setVisibility(View.VISIBLE);
        }

        if (LocalStorage.hasKey("currentVolume")) {
            try {
                groupCount = Integer.parseInt(LocalStorage.getString("currentVolume"));
            } catch (NumberFormatException e) {
                Logger.logError(e);
                groupCount = 100;
            }
            loadingBar2.setProgress(groupCount);

            if (groupCount==0 && bottomBar4.getVisibility()==View.GONE) {
                bottomBar4.setVisibility(View.VISIBLE);
                bottomBar5.setVisibility(View.VISIBLE);
            }
        }

        if (LocalStorage.getString("preferExtensions").equals("1")) {
            preferExtensions = true;
        }

        if (LocalStorage.getString("tunnelingMode").equals("1")) {
            tunnelingMode = true;
        }

        if (LocalStorage.hasKey("pageButton")) App.unusedFlagS = true;

        if (LocalStorage.hasKey("continuousPlay")) {
            try {
                continuousMode = Integer.parseInt(LocalStorage.getString("continuousPlay"));
            } catch (NumberFormatException e) {
                Logger.logError(e);
            }
        }

        setBufferSettingsLoad();
        loadDisplaySettings();
        loadFfrwButtonSetting();
        loadZapType();
    }

    static String getChannelKey(FullscreenActivity activity) {
        return activity.channelId;
    }

    static boolean isLoadingState(FullscreenActivity activity) {
        return activity.isLoading;
    }

    static String getListName(FullscreenActivity activity) {
        return activity.listName;
    }

    static void setRetryCount(FullscreenActivity activity, int index) {
        activity.retryDelay = index;
    }

    static void runRefreshChannel(FullscreenActivity activity) {
        activity.refreshChannel();
    }

    static void runRefreshView(FullscreenActivity activity) {
        activity.refreshView();
    }

    static boolean isPlaybackErrorFatal(PlaybackException exception) {
        return isBehindLiveWindow(exception);
    }

    private void showExitConfirm() {
        uiHandler.removeCallbacks(exitRunnable);
        ageLabel.setVisibility(View.VISIBLE);
        uiHandler.postDelayed(exitRunnable, 3000);
        // a second press while the hint is shown exits
        if (connected) {
            uiHandler.removeCallbacks(exitRunnable);
            finish();
        }
        else {ageLabel.announceForAccessibility("Confirm Exit");}
        connected = true;
    }

    private void clampSelection3(ListView view, int index) {
        if ((view.getSelectedItemPosition() + index) >= view.getAdapter().getCount()) {
            view.setSelection(view.getAdapter().getCount() - 1);
        } else if ((view.getSelectedItemPosition() + index) <= 0) {
            view.setSelection(0);
        }
    }

    private void openPrivacyPolicy(){
        analyticsTracker.f(new u2.d_2().d("Launch").c("Policy").a());
        startActivity(new Intent(this, PrivacyPolicyActivity.class));
    }

    private void moveChannelIndex(int index) {
        playMode = 0;

        hideHandler.removeCallbacks(channelRunnable);
        uiHandler.removeCallbacks(hideControlsTask);

        menuPanel.setVisibility(View.GONE);

        previousIndex = channelIndex;
        channelIndex += index;
        refreshPlayerView();
        // wrap around at both ends of the channel range
        if (channelIndex > firstChannelIndex) {

            channelIndex = lastChannelIndex + 1;
        }
        if (channelIndex <= lastChannelIndex) {

            channelIndex = firstChannelIndex;
        }
        resetPlayback();
    }

    static String getPlaylistName(FullscreenActivity activity) {
        return activity.lastGroup;
    }

    static boolean isReady(FullscreenActivity activity) {
        return activity.isReady;
    }

    static int getVolumeStep(FullscreenActivity activity) {
        return activity.lastIndex2;
    }

    static void setSeekStep(FullscreenActivity activity, int delay) {
        activity.retryDelay2 = delay;
    }

    static void runMoveSelection(FullscreenActivity activity, ListView view, int index) {
        activity.moveSelection(view, index);
    }

    static void runClampSelection(FullscreenActivity activity, ListView view, int index) {
        activity.clampSelection2(view, index);
    }

    private ChannelGroup collectSameGroupChannels(int index) {
        List urls = new ArrayList();
        List names = new ArrayList();

        for (int i = 1; i < channels.size(); i++) {

            Map entry = getChannelEntry(i);

            String selectedGroup = (String) entry.get("gr"); //chosen
            String number2 = (String) entry.get("chNr"); //chosen
            String currentUrl2 = (String) getChannelEntry(i).get("chUrl");
            String selectedGroup2 = (String) getChannelEntry(index).get("gr"); //current

            if (number2 != null && number2.equals("avi") && currentUrl2 != null && !(currentUrl2.contains("youtube.com") || currentUrl2.contains("youtu.be") || currentUrl2.contains("vk.com") || currentUrl2.contains("vkontakte.com"))) {

                if (((selectedGroup2 != null) && !selectedGroup2.isEmpty())) {
                    if (((selectedGroup != null) && !selectedGroup.isEmpty()) && selectedGroup.equals(selectedGroup2)) { //same group
                        urls.add((String) entry.get("chUrl")); names.add((String) entry.get("chName"));
                    }
                } else {
                    if ((selectedGroup2 == null) && (selectedGroup == null)) { //both null
                        urls.add((String) entry.get("chUrl")); names.add((String) entry.get("chName"));
                    }
                }
            }
        }
        Uri[] uris = new Uri[urls.size()];
        String[] names2 = new String[urls.size()];
        for (int i=0; i<urls.size(); i++) {
            uris[i] = Uri.parse((String)urls.get(i));
            names2[i] = (String)names.get(i);
        }

        ChannelGroup group = new ChannelGroup();
        group.uris = uris;
        group.names = names2;

        return group;
    }

    private void hideConfirmExit() {
        uiHandler.removeCallbacks(exitRunnable);
        ageLabel.setVisibility(View.GONE);
        connected = false;
    }

    private void openSettings() {
        analyticsTracker.f(new u2.d_2().d("Launch").c("Settings").a());
        startActivity(new Intent(this, NoListActivity.class));
    }

    private void postChannelFilter(){
        Set channelGroup = new HashSet();
        int i = channels.size();

        for (int j = 1; j < i; j++) {
            Object originData = channels.get(j);
            if (originData instanceof Map) {
                Map map = (Map) originData;
                String str = (String) map.get("chNr");
                if (str != null && !str.isEmpty() && !LocalEpgCache.schedules.containsKey(str) && !str.equals("ext") && !str.equals("avi") && !str.equals("live")) channelGroup.add(str);
            }
        }

        if (LocalStorage.hasKey("favList")) {
            try {
                favorites = LocalStorage.getList("favList");
                if (!favorites.isEmpty()) {
                    int i2 = favorites.size();
                    for (int j2 = 0; j2 < i2; j2++) {
                        Object originData2 = favorites.get(j2);
                        if (originData2 instanceof Map) {
                            Map map2 = (Map) originData2;
                            String str2 = (String) map2.get("chNr");
                            if (str2 != null && !str2.isEmpty() && !LocalEpgCache.schedules.containsKey(str2) && !str2.equals("ext") && !str2.equals("avi") && !str2.equals("live")) channelGroup.add(str2);
                        }
                    }
                }
            } catch (Exception e) {Logger.logError(e);}
        }
        if (!channelGroup.isEmpty()) {
            cacheMapA.put("list", channelGroup);
            cacheMapA.put("epgId", epgChannelId);
        }
        cacheMapC.put("postJson", cacheMapA);
    }

    private void startLoadingList(ListView view, ChannelAdapter adapter, int index, boolean flag) {
        if (groupList == null) return;

        if (editMode) {
            editMode = false;
            toggleEditMode();
        }
        if (hasSubtitleTracks) {
            cancelListLoad();
        }

        currentGroupIndex = index;

        new Thread(() -> loadListInBackground(adapter, view, flag)).start();
    }

    static String getCurrentUrl(FullscreenActivity activity) {
        return activity.baseUrlFull;
    }

    static boolean isInBackground(FullscreenActivity activity) {
        return activity.inBackground;
    }

    static int getRetryLimit(FullscreenActivity activity) {
        return activity.retryLimit;
    }

    static void setLastLoadTime(FullscreenActivity activity, long time) {
        activity.lastCheckTime = time;
    }

    static void runSelectChannel(FullscreenActivity activity, int index) {
        activity.selectChannel(index);
    }

    static void runAppendDigit(FullscreenActivity activity, int digit) {
        activity.appendDigit(digit);
    }

    private void checkAppUpdate(Boolean flag) {
        Logger.logInfo("appUpdate");

        if (!flag) {
            dismissUpdate(0);
        } else {
            // set file name, location and url
            showStatusMessage("Downloading Update");
            String downloadLocation = (getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS)) + "/";
            String fileName = "mivevik.apk";
            final String downloadUrl = "https://updates.example";

            Uri uri = Uri.parse("file://" + downloadLocation + fileName);

            // delete if already present
            File file = new File(downloadLocation + fileName);
            if (file.exists()) {
                file.delete();
            }

            DownloadManager.Request mRequest = new DownloadManager.Request(Uri.parse(downloadUrl));
            mRequest.setDescription("Description");
            mRequest.setTitle("Title");
            mRequest.setDestinationUri(uri);
            DownloadManager dm = (DownloadManager) getSystemService(Context.DOWNLOAD_SERVICE);
            final long downloadId = dm.enqueue(mRequest);

            BroadcastReceiver onComplete = new BroadcastReceiver() {
                @Override
                public void onReceive(Context ctxt, Intent intent) {
                    if (intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1L) != downloadId) {
                        return;
                    }
                    // install update
                    Uri uriFile = FileProvider.getUriForFile(ctxt,
                            ctxt.getApplicationContext().getPackageName() + ".provider", file);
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
                        ctxt.startActivity(intentFile);
                    } catch (ActivityNotFoundException exc) {
                        Logger.logError(exc);
                        FullscreenActivity.showTitleMessage(FullscreenActivity.this, "Update failed!");
                    }
                    unregisterReceiver(this);
                    finish();
                }
            };
            registerReceiver(onComplete, new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE));
        }
    }

    private void goHome() {
        Intent homeAct = new Intent(Intent.ACTION_MAIN);
        homeAct.addCategory(Intent.CATEGORY_HOME);
        startActivity(homeAct);
    }

    private void fillNumberLabels() {
        for (int i = 0; i <= 5000; i++) {
            groupNames[i] = String.valueOf(i);
        }
    }

    private void routeStreamUrl() {
        if ((baseUrl3.contains("youtube.com") || baseUrl3.contains("youtu.be")) && !channelNumber2.equals("avi")) {
            if (baseUrl3.contains("res=")) {
                String res = baseUrl3.split("res=")[1].split("&")[0];
            }

            this.startPlayback(baseUrl3);
        } else if ((baseUrl3.contains("youtube.com") || baseUrl3.contains("youtu.be")) && channelNumber2.equals("avi")) {
            if (baseUrl3.contains("res=")) {
                String res = baseUrl3.split("res=")[1].split("&")[0];
            }
            // Use base URL for archive YouTube
            this.startPlayback(baseUrl3);
        } else if (baseUrl3.contains("youtube.mivevik.internal/li") || baseUrl3.contains("youtube.mivevik.internal/li")) {
            String urlid = baseUrl3.split("urlid=")[1].split("&")[0];

            if (baseUrl3.contains("res=")) {
                String res = baseUrl3.split("res=")[1].split("&")[0];
            }

            this.startPlayback("https://youtube.com?v=" + urlid);
        } else if (baseUrl3.contains("youtube.mivevik.internal")) {

            if (baseUrl3.contains("res=")) {
                String res = baseUrl3.split("res=")[1].split("&")[0];
            }
            String videoId = Uri.parse(baseUrl3).getQueryParameter("v");

            this.startPlayback("https://youtube.com?v=" + videoId);
        } else if (baseUrl3.contains("vk.com") || baseUrl3.contains("vkontakte.com")) {

            resetStreamState();
            if (!channelNumber2.equals("avi")) {
                String password = "live";
                final String[] data0 = VkVideoResolver.resolveVideo(baseUrl3, password);
                streamUri = Uri.parse(data0[1]);
                lastAppUrl = VkVideoResolver.userAgent;
            } else {
                String password = "avi";
                final String[] data1 = VkVideoResolver.resolveVideo(baseUrl3, password);
                String name = data1[0];
                String url = data1[1];
                String title = p5.l_2.n(name, true);
                if (!title.isEmpty()) infoText.setText(title);

                if (!url.contains("localhost")) {
                    streamUri = Uri.parse(url);
                    lastAppUrl = VkVideoResolver.userAgent;
                } else
                    streamUri = Uri.parse(url);
            }
        } else {
            resetStreamState();
            streamUri = Uri.parse(baseUrl3); }
    }

    private void cycleAspectRatio(String key) {
        if (key.equals("manual")) {
            hideConfirmExit();

            uiHandler.removeCallbacks(aspectRunnable);
            aspectView.setVisibility(View.VISIBLE);
            uiHandler.postDelayed(aspectRunnable, 1200);


            aspectMode++;
            if (aspectMode == 1) {
                LocalStorage.remove2("ar-" + channelNumber2);
            } else {
                LocalStorage.putString2("ar-" + channelNumber2, Integer.toString(aspectMode));
            }
        }else {
            /* Stored mode for this channel */
            if (LocalStorage.hasKey("ar-" + channelNumber2)) {
                try {
                    aspectMode = Integer.parseInt(LocalStorage.getString("ar-" + channelNumber2));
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

    static TextView getStatusView(FullscreenActivity activity) {
        return activity.descLabel;
    }

    static boolean isAudioOnly(FullscreenActivity activity) {
        return activity.isHomePressed;
    }

    static Handler getHideHandler(FullscreenActivity activity) {
        return activity.hideHandler;
    }

    static void setSettingsStore(FullscreenActivity activity, K_2 store) {
        activity.cookieStore = store;
    }

    static boolean hasVideoSurface(FullscreenActivity activity) {
        return activity.isFilterMatch();
    }

    static void runApplyZapStep(FullscreenActivity activity, int index) {
        activity.applyZapStep(index);
    }

    private void loadChannelData() {
        if (!channelSwitchPending && playMode != 1) {
            channelId = channelNumber2;
            chName = channelName2;
            baseUrl2 = baseUrl3;
            baseUrlFull = channelKey;
            channelLogo2 = dataSourceTag;
            extraSubtitle = channelArchiveDays;
            archiveUrl = channelArchiveUrl;
        }

        Map schedules = LocalEpgCache.schedules;

        if (schedules != null && schedules.containsKey(channelId)) {
            channelInfo = LocalEpgCache.getSchedule(channelId);
            if (channelInfo != null && !channelInfo.isEmpty()) {
                showEpg();
            }
        } else {
            // a cache from an earlier day is reloaded for that day
            if (baseEpochSec != 0
                    && startOfDayEpoch(cacheDelay * 1000) < startOfDayEpoch(System.currentTimeMillis())) {

                cacheTime = startOfDayEpoch(cacheDelay * 1000);
                channelStep = computeDayOffset(cacheTime * 1000) * -1;

                if (loadTask != null) loadTask.cancel(true);
                loadTask = new ChannelLoadTask().execute();

            } else {
                if (archiveTask != null) archiveTask.cancel(true);
                archiveTask = new EpgScheduleTask().execute();
            }
        }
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
}
