package app.mivevik;

import F0.n_2;

import android.app.Activity;
import android.hardware.display.DisplayManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;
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
import android.widget.TextView;
import androidx.media3.exoplayer.ExoPlayer;
import androidx.media3.exoplayer.drm.DefaultDrmSessionManager;
import androidx.media3.exoplayer.drm.p_2;
import androidx.media3.exoplayer.source.i_2;
import androidx.media3.ui.PlayerView;

import app.mivevik.common.App;

import com.google.android.flexbox.FlexboxLayout;

import e0.v_2;

import j0.e_2;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public class FullscreenActivity extends Activity implements View.OnClickListener {
    private static int playMode;
    private static e_2.a_2 dataSourceFactory;
    private static i_2 mediaSource;
    private LinearLayout errorLayout;
    private ViewGroup.LayoutParams layoutParams;
    private TextView titleView;
    private EditText filterField;
    private LinearLayout bodyLayout;
    private TextView channelNumberView;
    private TextView errorView;
    private TextView descLabel;
    private TextView authorLabel;
    private TextView clockValue;
    private TextView clockLabel;
    private Uri streamUri;
    private TextView channelLabel;
    private Map epgData;
    private PlayerView playerView;
    private ImageView logoView;
    private boolean controlsEnabled;
    private ExoPlayer player;
    private TextView messageText;
    private n_2 trackSelector;
    private RelativeLayout bottomOverlay;
    private RelativeLayout bottomBar;
    private RelativeLayout footerBar;
    private LinearLayout contentPanel;
    private LinearLayout sidePanel;
    private ImageButton playButton;
    private ImageButton backButton;
    private ImageButton nextButton;
    private ImageButton previousButton;
    private ImageButton menuButton;
    private FlexboxLayout tagsLayout;
    private SeekBar seekBar;
    private SeekBar brightnessBar;
    private int bufferSizeMs;
    private int maxBufferDelayMs;
    private String currentName;
    private TextView detailLabel;
    private int channelIndex;
    private String currentCategory;
    private TextView playerLabel;
    private String lastGroup;
    private ProgressBar loadingBar;
    private String currentUrl;
    private TextView hintView;
    private FrameLayout videoFrame;
    private String epgChannelId;
    private FrameLayout overlayFrame;
    private TextView infoText;
    private RelativeLayout rootLayout;
    private TextView countLabel;
    private String selectedName;
    private LinearLayout headerLayout;
    private TextView epgProgressLabel;
    private View overlayView;
    private TextView clockText;
    private TextView hintLabel;
    private ImageView iconView;
    private int selectedIndex;
    private LinearLayout listColumn;
    private LinearLayout channelsPanel;
    private FrameLayout webContainer;
    private ImageView logoImage;
    private TextView elapsedView;
    private TextView durationLabel;
    private TextView statusLabel;
    private TextView errorLabel;
    private View dimView;
    private ProgressBar progressBar;
    private int groupIndex;
    private DisplayManager displayManager;
    private RelativeLayout controlsLayout;
    private View shadeView;
    private LinearLayout bottomRow;
    private int channelOffset;
    private RelativeLayout headerBar;
    private TextView subtitleLabel;
    private LinearLayout menuLayout;
    private TextView numberLabel;
    private ScrollView scrollView;
    private LinearLayout detailsColumn;
    private TextView nameLabel;
    private LinearLayout optionsColumn;
    private EditText searchField;
    private ProgressBar epgProgressBar;
    private Map epgMap;
    private boolean initialized = false;
    private boolean paused = false;
    private final int defaultColor;
    private final int focusedColor;
    private final int selectedColor;
    private boolean menuOpen;
    private int pendingIndex;
    private int currentIndex;
    private boolean searching;
    private AsyncTask loadTask;
    private boolean epgLoaded;
    private boolean retrying;
    private boolean hasError;
    private List channels;
    private String pendingChannel;
    private int retryCount;
    private int errorCount;
    private boolean streamTypeLocked;
    private int selectedTrackType;
    private int sortOrder;
    private String drmType;
    private String drmKey;
    private int channelStep;
    private int volumePercent;
    private Handler uiHandler;
    private boolean channelLoadRequested;
    private int streamTypeIndex;
    private boolean restartPlayback;
    private boolean preferExtensions;
    private boolean tunnelingMode;
    int[] streamTypes;
    private boolean autoPlay;
    private String restartMode;
    private final int hideDelayMs;
    private final int clickDelayMs;
    private int backBufferMs;
    private boolean retainBackBufferFromKeyframe;
    private boolean webEnabled;

    private void startPlayer() {
        resetState();
        // Once resetState has run, a visible web container stops here, so no player is built or
        // started while web content is on screen.
        if (webEnabled && webContainer != null && webContainer.getVisibility() == View.VISIBLE) return;
        if (playerView != null && playerView.getVisibility() != View.VISIBLE) playerView.setVisibility(View.VISIBLE);
        hideInfoPanels();
        loadSubs();
        cancelPendingTasks();
        clearEpgViews();
        applyFilter();
        saveSearchFilter();
        dataSourceFactory = ((App) getApplication()).getDataSourceFactory();
        // The player, track selector, renderer factory and media source are built only while
        // player is null. Later calls reuse them, so changes to tunnelingMode, preferExtensions or
        // the buffer fields apply only after player is cleared.
        if (player == null) {
            K0.n_2 extractorsFactory = new K0.n_2().o(1);

            mediaSource = new i_2(this, extractorsFactory);
            n0.d_2 renderersFactory = new n0.d_2(this).o(preferExtensions ? 2 : 1);

            trackSelector = new n_2(this);
            if (tunnelingMode) {
                n_2.e_2.a_2 builder = new n_2.e_2.a_2(this);
                builder.u0(true);
                trackSelector.k0(builder);
            }


            androidx.media3.exoplayer.j_2 loadControl = new androidx.media3.exoplayer.j_2.b_2()
                    .b(new G0.h_2(true, 65536)).d(30000,
                            60000,
                            bufferSizeMs,
                            maxBufferDelayMs).f(-1).e(true).c(backBufferMs, retainBackBufferFromKeyframe).a();

            ExoPlayer.b_2 playerBuilder = new ExoPlayer.b_2(this);
            playerBuilder.q(renderersFactory);
            playerBuilder.p(loadControl);
            playerBuilder.r(trackSelector);
            player = playerBuilder.h();
            player.Z(new PlayerEventListener());
            // selectedName must be non-null here. The segment-path listener is attached only when
            // it is not "avi".
            if(!selectedName.equals("avi"))player.G(new o0.c_2() {
                // Remembers the directory of the last loaded media segment and flags when it changes
                @Override
                public void l(o0.c_2.a_2 eventTime, C0.i_2 loadEventInfo,
                        C0.j_2 mediaLoadData) {
                    Uri uri = loadEventInfo.b.a;
                    String path = uri.getPath();
                    uri.getHost();
                    if (path != null) {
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
        UUID drmUuid = e0.i_2.a;

        final String drmType = this.drmType;
        int playFormat = selectedTrackType;
        // A URI containing "m3u8" always uses format 2, even when the stream type is locked.
        if (streamUri.toString().contains("m3u8")) playFormat = 2;
        else if (!streamTypeLocked) {
            // streamTypeIndex counts from 1 and must lie between 1 and streamTypes.length. The
            // chosen format is kept in selectedTrackType so later calls reuse it.
            playFormat = streamTypes[streamTypeIndex - 1];
            selectedTrackType = playFormat;
        }
        String licenseUrl = "";
        // drmKey must be non-null whenever drmType is set. Without a type or with an empty key,
        // the default manager at 313 is used.
        if (drmType != null && !drmKey.isEmpty()) {
            String licenseKey = drmKey;
            byte[] emptyKeySetId = null;
            if (drmType.contains("clearkey")) {
                // A clearkey value that is a URL is used as a license server rather than parsed as
                // key pairs.
                if (App.isUrl(licenseKey)) {
                    licenseUrl = licenseKey;
                } else {
                    // Build a ClearKey license from comma separated "kid:key" pairs
                    StringBuilder jsonBuilder = new StringBuilder();
                    jsonBuilder.append("{\"keys\":[");
                    // Example: "abcd:1234, ef01:5678" splits on commas, and each trimmed pair
                    // splits at its first colon only. Pairs with no colon are skipped.
                    String[] keyPairs = licenseKey.split(",");

                    for (int i = 0; i < keyPairs.length; i++) {

                        String keyPair = keyPairs[i];
                        keyPair = keyPair.trim();
                        String[] keyValues = keyPair.split(":", 2);

                        if (keyValues.length == 2) {

                            String keyId = keyValues[0];
                            String key = keyValues[1];

                            // Both halves are converted only when both are hex. Otherwise they are
                            // written exactly as given.
                            if (App.isHex(keyId) && App.isHex(key)) {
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
                    // encoded as UTF-8 bytes for p_2 at 298.
                    jsonBuilder.append(",\"type\":\"temporary\"}");
                    emptyKeySetId = jsonBuilder.toString().getBytes(StandardCharsets.UTF_8);
                }
                drmUuid = e0.i_2.c;
            } else if (drmType.contains("widevine")) {
                drmUuid = e0.i_2.d;
            } else if (drmType.contains("playready")) {
                drmUuid = e0.i_2.e;
            }
            androidx.media3.exoplayer.drm.i_2 drmManager;
            UUID clearKeyUuid = e0.i_2.c;
            // The local key JSON is used only for the clearkey uuid with no license URL. Every
            // other case requests licenses from drmKey through the app's HTTP data source factory.
            if (drmUuid.equals(clearKeyUuid) && licenseUrl.isEmpty()) {
                drmManager = new DefaultDrmSessionManager.b_2().f(clearKeyUuid, androidx.media3.exoplayer.drm.n_2.d)
                        .c(true).d(true).a(new p_2(emptyKeySetId));


            } else {
                // Setting licenseUrl here also makes 322 put the license URL into the media item
                // for widevine and playready.
                licenseUrl = drmKey;
                drmManager = new DefaultDrmSessionManager.b_2().f(drmUuid, androidx.media3.exoplayer.drm.n_2.d)
                        .c(true).d(true).a(new androidx.media3.exoplayer.drm.o_2(licenseUrl, ((App) getApplication()).getHttpDataSourceFactory()));

            }

            // The same manager is returned for every media item that this source builds.
            mediaSource.d(mediaItem -> provideDrmManager(drmManager, mediaItem));


        } else {
            mediaSource.d(request -> getDefaultDrmManager(request));
        }
        v_2.c_2 mediaItemBuilder = new v_2.c_2();
        mediaItemBuilder.h(streamUri);
        if (playFormat == 2) mediaItemBuilder.e("application/x-mpegURL");
        else if (playFormat == 0) mediaItemBuilder.e("application/dash+xml");
        else if (playFormat == 1) mediaItemBuilder.e("application/vnd.ms-sstr+xml");
        // drmUuid still holds the initial constant when no DRM type matched. That object is the
        // same one assigned at 235, so no DRM configuration is added in that case.
        if (drmUuid != e0.i_2.a) {
            v_2.f_2.a_2 drmConfigBuilder = new v_2.f_2.a_2(drmUuid);
            if (!licenseUrl.isEmpty()) {
                drmConfigBuilder.k(licenseUrl);
                drmConfigBuilder.j(true);
            }
            mediaItemBuilder.b(drmConfigBuilder.i());
        }
        v_2 mediaItem = mediaItemBuilder.a();
        if (player != null) {

            // Read as (restartMode "0" and playMode not 1) or (restartPlayback and
            // channelLoadRequested). Only then is the player stopped and its last frame discarded.
            // Otherwise the last frame stays on screen until the new source renders.
            if (restartMode.equals("0") && playMode != 1 || restartPlayback && channelLoadRequested) {
                playerView.setKeepContentOnPlayerReset(false);
                player.stop();

            } else playerView.setKeepContentOnPlayerReset(true);
            player.u(mediaSource.q(dataSourceFactory).e(mediaItem));
            player.a();
            // volumePercent is scaled to a fraction, so 75 becomes 0.75f.
            player.k(volumePercent / 100f);
            cycleAspectRatio("auto");
            // The saved position is restored only in playMode 2, before playback is started on the
            // next line.
            if (playMode == 2) restoreSavedPosition();
            player.d(true);
        }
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
            D5.n_2.a(e);
        }
        return "";
    }

    static int getChannelStep(FullscreenActivity activity) {
        return activity.channelStep;
    }

    static boolean isControlsEnabled(FullscreenActivity activity) {
        return activity.controlsEnabled;
    }

    static Handler getHandler(FullscreenActivity activity) {
        return activity.uiHandler;
    }

    static void setErrorCount(FullscreenActivity activity, int errorCount) {
        activity.errorCount = errorCount;
    }

    static void refreshPlayback(FullscreenActivity activity) {
        activity.updatePlaybackRefreshRate();
    }

    static void applyListSelection(FullscreenActivity activity, ListView listView, int position) {
        activity.selectListItem(listView, position);
    }

    private void reloadAndShowLoading() {
        prepareReload();
        startPlayer();
        // The loading bar is shown only when both the controls and the bottom bar are hidden. The
        // message text is set in every case.
        if (controlsLayout.getVisibility() == View.GONE && bottomBar.getVisibility() == View.GONE) {
            if (loadingBar.getVisibility() == View.GONE)  loadingBar.setVisibility(View.VISIBLE);
        }
        messageText.setText(getResources().getText(2131886151));
    }
}
