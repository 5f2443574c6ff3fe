package app.mivevik;

import adapter.ChannelAdapter;
import app.mivevik.net.LocalStorage;
import app.mivevik.net.Logger;

import android.app.Activity;
import android.net.Uri;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import androidx.media3.exoplayer.ExoPlayer;
import java.util.Map;

public class FullscreenActivity extends Activity implements View.OnClickListener{

    private static int digitCount;
    private RelativeLayout controlsLayout2;
    private LinearLayout bottomLayout, bodyLayout, bottomBar4, bottomBar5;
    private RelativeLayout rootLayout;
    private int channelIndex, channelIndex2;
    private boolean autoPlay, channelLoadRequested, epgLoaded, isPendingRefresh, isLoading2;
    private boolean bufferingFlag;
    private String channelNumber2, baseUrl3, chName, parName, channelLogo, channelLogoSmall, arcUrl, channelUrl, categoryName, channelArchiveDays, channelPosition, currentKey, pendingChannel, archiveDate;
    public static String baseUrl = "", currentTitle = "";
    private SeekBar groupSeek, channelSeek;
    private Handler hideHandler, uiHandler;
    private TextView clockLabel2, infoText;
    private Runnable hideRunnable, channelRunnable, hideControlsTask, clockTask, toastTask, hideInfoTask;
    private int maxProgress, lastPosition2, groupCount, channelCount, channelIndex3;
    private long baseEpochSec, lastSwitchTime;
    private ImageButton playButton, extraButton;
    private ListView channelList, channelList2;
    private final String[] groupNames;
    private boolean errorShown;
    private ChannelAdapter adapter;
    private final int presetValue;
    private ProgressBar loadingBar2, loadingBar;

    private ScrollView scrollView;
    private FrameLayout overlayFrame;
    private boolean archiveAvailable;
    private Uri streamUri;
    private ExoPlayer player;

    private void updateTitleAndSeekBars() {
        clockLabel2.setText(chName);
        // Both seek bars share maxProgress, so their ranges always match.
        groupSeek.setMax(maxProgress);
        channelSeek.setMax(maxProgress);
    }

    /**
     * The static accessors below let code outside this class read and change its private state.
     */
    static LinearLayout getChannelListLayout(FullscreenActivity activity) {
        return activity.bodyLayout;
    }

    static int getChannelIndex(FullscreenActivity activity) {
        return activity.channelIndex3;
    }

    static void setPlaybackPosition(FullscreenActivity activity, long baseTimestamp) {
        activity.baseEpochSec = baseTimestamp;
    }

    static void setRunning(FullscreenActivity activity, boolean isRunning) {
        activity.bufferingFlag = isRunning;
    }

    static void runRefreshState(FullscreenActivity activity) {
        activity.refreshState();
    }

    static void showTitleMessage(FullscreenActivity activity, String message) {
        activity.showMessage(message);
    }

    private void playCurrentChannel() {
        channelLoadRequested = true;
        isPendingRefresh = true;
        // Saves the index before switching, so it is kept even if playback then fails.
        LocalStorage.putString2("currentChannel", Integer.toString(channelIndex));
        prepareChannelSwitch();
        // The loading bar is shown only while the controls are hidden, so it does not appear over
        // them.
        if (controlsLayout2.getVisibility() == View.GONE && loadingBar.getVisibility() == View.GONE) {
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
            channelNumber2 = currentKey = item.get("chNr");
            channelUrl = item.get("chUrl");
            categoryName = item.get("chName");
            channelPosition = item.get("pos");
            parName = item.get("par");
            channelLogo = item.get("logo");
            channelLogoSmall = item.get("logoSmall");
            arcUrl = item.get("chArc");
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
        groupCount += levelDelta;
        if (groupCount < 0) groupCount = 0;
        if (groupCount > 100) groupCount = 100;
        if (bottomBar4.getVisibility() == View.GONE)
            bottomBar4.setVisibility(View.VISIBLE);
        // At level 0, bottomBar5 replaces bottomLayout; any level above 0 swaps them back.
        if (groupCount == 0) {
            if (bottomBar5.getVisibility() == View.GONE) {
                bottomBar5.setVisibility(View.VISIBLE);
                bottomLayout.setVisibility(View.GONE);
            }
            // Both tasks are cancelled before one is posted, so only one of them runs, 1500 ms
            // after the last change.
            uiHandler.removeCallbacks(toastTask);
            uiHandler.removeCallbacks(clockTask);
            uiHandler.postDelayed(clockTask, 1500);
        } else {
            if (bottomBar5.getVisibility() == View.VISIBLE) {
                bottomBar5.setVisibility(View.GONE);
                bottomLayout.setVisibility(View.VISIBLE);
            }
            uiHandler.removeCallbacks(toastTask);
            uiHandler.removeCallbacks(clockTask);
            uiHandler.postDelayed(toastTask, 1500);
        }
        bottomBar4.requestFocus();
        // The listener is set again on every call; each call replaces the previous one.
        bottomBar4.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View view, int keyCode, KeyEvent event) {
                int action = event.getAction();
                // Back-type keys are consumed on press and hide the info layout only on release,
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
                            FullscreenActivity.getInfoLayout(FullscreenActivity.this).setVisibility(View.GONE);
                            return true;
                        case KeyEvent.KEYCODE_DPAD_UP:
                        case KeyEvent.KEYCODE_DPAD_DOWN:
                            return true;
                    }
                }
                return false;
            }
        });
        loadingBar2.setProgress(groupCount);
        if (player != null) {
            // The player takes a 0..1 gain, so level 35 becomes 0.35.
            player.setVolume(groupCount / 100F);
        }
        if (isPlayerVisible()) {
            setPlayerVolume(groupCount);
        }
        // Saved as a string, the same way as the current channel index.
        LocalStorage.putString2("currentVolume", Integer.toString(groupCount));
    }

    static ScrollView getChannelScroll2(FullscreenActivity activity) {
        return activity.scrollView;
    }

    static Runnable getHideVolumeTask(FullscreenActivity activity) {
        return activity.hideControlsTask;
    }

    static void setPaused(FullscreenActivity activity, boolean isPaused) {
        activity.autoPlay = isPaused;
    }

    static void setLoading(FullscreenActivity activity, boolean isLoading) {
        activity.isLoading2 = isLoading;
    }

    static void runShowStatus(FullscreenActivity activity, int code, String message) {
        activity.showStatus(code, message);
    }

    static void runRefreshDisplay(FullscreenActivity activity) {
        activity.refreshDisplay();
    }

    private void selectChannel(int channel) {
        // digitCount is static and shared by all instances. Cancelling channelRunnable keeps a
        // pending digit-entry switch from firing after this explicit choice.
        digitCount = 0;
        hideHandler.removeCallbacks(channelRunnable);
        channelIndex = channel;
        switchChannel();
    }

    private String getChannelNumber(int position) {
        // Positions 0..5000 are looked up in groupNames; any other value, including negatives, is
        // returned as its decimal text.
        return position >= 0 && position <= 5000 ? groupNames[position] : String.valueOf(position);
    }

    private void loadCurrentChannelData() {
        // Indices run from 1, so going past channelCount wraps back to the first channel.
        if (channelIndex > channelCount) channelIndex = 1;
        rootLayout.setVisibility(View.GONE);
        channelNumber2 = (String) getChannelEntry(channelIndex).get("chNr");
        baseUrl3 = (String) getChannelEntry(channelIndex).get("chUrl");
        chName = (String) getChannelEntry(channelIndex).get("chName");
        pendingChannel = (String) getChannelEntry(channelIndex).get("pos");
        channelArchiveDays = (String) getChannelEntry(channelIndex).get("chArc");
    }
}
