package app.mivevik;
import adapter.EpgAdapter;
import app.mivevik.net.LocalStorage;
import app.mivevik.net.Logger;

import android.app.Activity;
import android.os.Handler;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.accessibility.AccessibilityManager;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextClock;
import android.widget.TextView;
import android.widget.Toast;

import app.mivevik.common.App;

import com.bumptech.glide.Glide;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class FullscreenActivity extends Activity implements View.OnClickListener {

    /**
     * Holds the value 2 when infoBar is used in place of controlsLayout2 and bodyLayout.
     */
    private static int viewMode;

    public static List allChannels = new ArrayList<>();

    public static String currentStreamKey = null;

    public static String currentEpgUrl = null;

    /**********************
     * Channel ids with a small icon on the server
     */
    public static String mainGroupName = "";

    /**********************
     * Channel ids with a high resolution small icon on the server
     */
    public static String hiIconChannels = "";

    private LinearLayout contentPanel;
    private Map channelInfo;
    private EditText searchInput;
    private String programTitle;
    private LinearLayout archiveRow;
    private TextView playerLabel;
    private LinearLayout categoryPanel;
    private String genre;
    private Toast toast;
    private String lastChannel;
    private ListView channelList;
    private String channelId;
    private AccessibilityManager accessibilityManager;
    private LinearLayout controlsBar;
    private String channelName2;
    private ListView channelList2;
    private LinearLayout prevButtonRow;
    private String baseUrlFull;
    private RelativeLayout infoBar;
    private LinearLayout categoryLayout;
    private RelativeLayout bottomBar2;
    private ListView epgList;
    private EpgAdapter channelAdapter2;
    private String baseUrl2;
    private LinearLayout channelRow;
    private LinearLayout categoryRow;
    private EditText searchField;
    private String channelLogo2;
    private TextView channelNumberText;
    private String channelKey;
    private ListView categoryList;
    private String archiveDate;
    // Whether the shown channel has an archive
    private boolean archiveAvailable;
    private String chName;
    private int timeStart;
    private TextClock clock;
    private TextView liveLabel;
    private String logoUrl;
    private int timeEnd;
    private FrameLayout webContainerOverlay;
    private RelativeLayout rootLayout;
    private String channelNumber2;
    private LinearLayout channelsPanel;
    private View overlayView;
    private String baseUrlSmall;
    private TextView titleView;
    private LinearLayout bottomBar4;
    private LinearLayout epgPanel;
    private FrameLayout webContainer;
    private ImageView iconView;
    private TextView infoText;
    private TextView previousTitleLabel;
    private WebView youtubePlayerView;
    private TextView channelNumber;
    private ProgressBar progressBar;
    private RelativeLayout controlsLayout2;
    private View previousOverlayView;
    private LinearLayout roundSearchLayout;
    private int timeNow;
    private RelativeLayout headerLayout;
    private LinearLayout bodyLayout;
    private ScrollView scrollView;
    private TextView subtitleView;
    private Map epgMap;
    private boolean showHud = false;
    private boolean menuShown = false;
    private int columnCount2;
    private boolean allowChannelSwitch;
    private boolean epgLoaded;
    private boolean infoShown;
    private List channels;
    private Map epgMap2;
    private boolean channelSearchActive;
    private Map cacheMap;
    private Map epgCache;
    private String formattedTime;
    private int lastIndex2;
    private int selectedIndex;
    /**
     * columnCount is used both as the number of rows that fit on screen and as a divisor, so it
     * must be positive before showEpg runs.
     */
    private int columnCount;
    private boolean searchMode;
    private int groupCount;
    private long baseEpochSec;
    private Handler uiHandler;
    private Handler epgHandler;
    private Runnable tooltipRunnable;
    private Runnable hideControlsTask2;
    private Runnable epgRunnable2;
    private Runnable hideRunnable;
    private boolean playerReady;
    private int focusIndex;

    private void showEpg() {
        // These are cleared because they point into rows of the list that is about to get a new
        // adapter.
        previousTitleLabel = null;
        previousOverlayView = null;
        toast.cancel();

        // For these channel numbers the EPG is not shown. The toast is still cancelled and the
        // previous row references are still cleared above.
        if (channelNumber2.equals("ext") || channelNumber2.equals("avi") || channelNumber2.equals("live")) {
            /*********** Nothing to do ***********/

        } else {

            // The time is read once in seconds and used below to put the focus on the program
            // airing now.
            long currentTimeSec = System.currentTimeMillis() / 1000L;

            /**********************
             * Stop the pending callbacks
             */

            uiHandler.removeCallbacks(hideControlsTask2);
            // Pending tasks are removed before the panels change, so callbacks queued for the
            // earlier screen state cannot run over the EPG.
            epgHandler.removeCallbacks(epgRunnable2);

            /**********************
             * Remove views
             */

            bottomBar2.setVisibility(View.GONE);
            // viewMode 2 uses infoBar; every other mode uses controlsLayout2 and bodyLayout.
            if (viewMode == 2) {
                infoBar.setVisibility(View.GONE);
            } else {
                controlsLayout2.setVisibility(View.GONE);
                bodyLayout.setVisibility(View.GONE);
            }

            // bottomBar4 is only touched when there are groups.
            if (groupCount > 0) {
                bottomBar4.setVisibility(View.GONE);
            }

            /**********************
             * Hide channel search views
             */

            if (channelSearchActive) {
                searchField.setVisibility(View.GONE);
                channelNumberText.setVisibility(View.GONE);
            }

            /**********************
             * Show EPG
             */

            rootLayout.setVisibility(View.VISIBLE);
            channelsPanel.setVisibility(View.GONE);
            epgPanel.setVisibility(View.VISIBLE);

            /**********************
             * Update the EPG header
             */

            if (hiIconChannels.contains("\"" + channelId + "\"") && !channelId.equals("ext")) {
                // hiIconChannels is checked before mainGroupName, so an id found in both takes
                // this path. The id is matched with double quotes around it, so "12" does not
                // match inside "112". Both strings must therefore hold quoted ids.
                iconView.setVisibility(View.VISIBLE);
                Glide.with(App.applicationContext).load("https://iptv.provider.example/icons/hi/small/" + channelId + ".png").into(iconView);

            } else if (mainGroupName.contains("\"" + channelId + "\"") && !channelId.equals("ext")) {
                iconView.setVisibility(View.VISIBLE);
                Glide.with(App.applicationContext).load("https://iptv.provider.example/icons/small/" + channelId + ".png").into(iconView);

            } else {

                /**********************
                 * Otherwise load the channel logo
                 * from its own url
                 */

                if (channelKey != null && !channelKey.isEmpty()) {
                    iconView.setVisibility(View.VISIBLE);
                    // channelKey is tried before channelLogo2, and both calls pass the same
                    // drawable resource id.
                    Glide.with(App.applicationContext).load(channelKey).l(2131230854).into(iconView);

                } else if (channelLogo2 != null && !channelLogo2.isEmpty()) {
                    iconView.setVisibility(View.VISIBLE);
                    Glide.with(App.applicationContext).load(channelLogo2).l(2131230854).into(iconView);

                } else {
                    // Hiding the icon keeps an earlier channel's logo from staying on screen.
                    iconView.setVisibility(View.GONE);
                }

            }

            /**********************
             * Update the EPG title
             */

            infoText.setText(channelName2 + " EPG");

            /**********************
             * Show the epg list view
             */

            channelList.setVisibility(View.GONE);
            epgList.setVisibility(View.VISIBLE);

            epgList.announceForAccessibility("Program");

            /**********************
             * Fill the epg adapter
             */

            channelAdapter2 = new EpgAdapter(FullscreenActivity.this, channelInfo, allChannels, channelId, baseUrl2, Boolean.TRUE, baseUrlFull, epgCache, archiveDate, baseEpochSec, viewMode);
            // A new adapter is built on every call, so the list always reflects the current
            // epgCache, archiveDate and baseEpochSec.
            epgList.setAdapter(channelAdapter2);

            /**********************
             * Show the scroll bar only when
             * the list doesn't fit on the screen
             */

            if (epgList.getCount() <= columnCount) {

                // When all programs fit within columnCount rows, the scroll bar and its right
                // padding are dropped. With columnCount 7, five programs get none, while twenty
                // get 12 pixels of padding and an 8 pixel bar.
                epgList.setPadding(0, 0, 0, 0);
                epgList.setScrollBarSize(0);

            } else {

                float density = getResources().getDisplayMetrics().density;
                epgList.setPadding(0, 0, 12, 0);
                epgList.setScrollBarSize(8);

            }

            try {
                Map epgMap = (Map) epgList.getAdapter().getItem(0);

                // A non-empty archiveDate turns the archive rows on without looking at the program
                // list. Otherwise the "arc" value of the first program decides.
                if (archiveDate != null && !archiveDate.isEmpty()) {
                    this.archiveAvailable = true;
                } else {
                    this.archiveAvailable = hasArchive((String) epgMap.get("arc"));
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
                categoryLayout.setVisibility(View.GONE);
                prevButtonRow.setVisibility(View.GONE);
                this.categoryPanel.setVisibility(View.GONE);

            }

            // controlsBar is shown whether or not there is an archive.
            this.controlsBar.setVisibility(View.VISIBLE);

            /**********************
             * Put the focus on the current time program
             */

            if (accessibilityManager.isEnabled()) {
                epgList.setSelectionFromTop(findProgramIndex(channelAdapter2, currentTimeSec), 0);
            } else {
                // The offset places the current program near the middle of the list: each row is
                // taken as getHeight() / columnCount pixels and columnCount / 2 rows are skipped,
                // both by integer division. With a height of 700 and columnCount 7, rows are 100
                // pixels and the offset is 300, the fourth slot. A list not yet laid out has
                // height 0, so the offset falls to 0, and columnCount must be positive or the
                // division throws.
                epgList.setSelectionFromTop(findProgramIndex(channelAdapter2, currentTimeSec), (epgList.getHeight() / columnCount) * (columnCount / 2));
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
                            case KeyEvent.KEYCODE_SEARCH:
                            case KeyEvent.KEYCODE_BUTTON_B:
                            case KeyEvent.KEYCODE_BUTTON_X:
                            case KeyEvent.KEYCODE_GUIDE:
                            case KeyEvent.KEYCODE_PROG_GREEN:
                                break;

                            case KeyEvent.KEYCODE_DPAD_RIGHT:
                                moveRight(FullscreenActivity.this, true);
                                return true;

                            case KeyEvent.KEYCODE_L:
                            case KeyEvent.KEYCODE_MEDIA_FAST_FORWARD:
                            case KeyEvent.KEYCODE_PAGE_DOWN:
                            case KeyEvent.KEYCODE_BUTTON_R1:
                            case KeyEvent.KEYCODE_CHANNEL_DOWN:
                            case KeyEvent.KEYCODE_PROG_BLUE:

                                if (isAutoplay(FullscreenActivity.this) && getPageStep(FullscreenActivity.this) != 0) {
                                    scrollToBottom(FullscreenActivity.this, getChannelListView(FullscreenActivity.this));
                                } else if (keyCode == KeyEvent.KEYCODE_BUTTON_R1) {
                                    refreshChannelView(FullscreenActivity.this);

                                } else if (keyCode == KeyEvent.KEYCODE_BUTTON_R1) {
                                    refreshChannelView(FullscreenActivity.this);

                                }

                                return true;

                            case KeyEvent.KEYCODE_M:
                            case KeyEvent.KEYCODE_MENU:
                                // When the menu key is disabled it is consumed with no effect.
                                // Otherwise it falls through to the refresh.
                                if (!App.menuKeyEnabled) {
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
                                // Long.parseLong throws NumberFormatException when the stop time
                                // text is not a plain number. Nothing here catches it.
                                long duration = Long.parseLong(getStopTimeText(FullscreenActivity.this));

                                // The external-playback flag and label are set before the time
                                // check. A program that does not qualify still leaves them set.
                                setExternalPlayback(FullscreenActivity.this, true);
                                getSearchLabel(FullscreenActivity.this).setText("External player");

                                /**********************
                                 * Playing the program in the
                                 * external player
                                 */

                                if (currentTimeSec > duration && isAutoplay(FullscreenActivity.this)) {
                                    // This branch is taken when a channel is being selected, its
                                    // title is non-empty and no "parentCode" is stored. Below page
                                    // index 3 it opens that channel; from page 3 on it only shows
                                    // the lock message. Integer.parseInt throws if the current url
                                    // is not numeric.
                                    if (isSelectingChannel(FullscreenActivity.this) && getChannelTitle(FullscreenActivity.this) != null && !getChannelTitle(FullscreenActivity.this).isEmpty() && !LocalStorage.hasKey("parentCode")) {

                                        if (getPageIndex(FullscreenActivity.this) < 3) {
                                            showChannelFor(FullscreenActivity.this, getChannelTitle(FullscreenActivity.this), Integer.parseInt(getCurrentUrl(FullscreenActivity.this)));
                                        } else {
                                            showTitleMessage(FullscreenActivity.this, "Channel locked!");
                                        }

                                    } else {
                                        // The program's stop time, not its start, is handed over
                                        // as the archive position.
                                        playArchive(FullscreenActivity.this, getCurrentUrl(FullscreenActivity.this), duration);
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

                                if (isAutoplay(FullscreenActivity.this)) {
                                    scrollToTop(FullscreenActivity.this, getChannelListView(FullscreenActivity.this));
                                }

                                // The first use of a page key is stored once as "1". The App flag
                                // keeps it from being written again.
                                if (!App.pageButtonUsed) {
                                    App.pageButtonUsed = true;
                                    LocalStorage.putString2("pageButton", "1");
                                }

                                return true;

                            case KeyEvent.KEYCODE_BUTTON_A:
                            case KeyEvent.KEYCODE_BUTTON_THUMBL:
                            case KeyEvent.KEYCODE_BUTTON_THUMBR: {
                                long currentTimeSec = System.currentTimeMillis() / 1000L;
                                long duration = Long.parseLong(getStopTimeText(FullscreenActivity.this));

                                /**********************
                                 * Playing the current program
                                 */

                                if (currentTimeSec > duration && isAutoplay(FullscreenActivity.this)) {
                                    if (isSelectingChannel(FullscreenActivity.this) && getChannelTitle(FullscreenActivity.this) != null && !getChannelTitle(FullscreenActivity.this).isEmpty() && !LocalStorage.hasKey("parentCode")) {

                                        if (getPageIndex(FullscreenActivity.this) < 3) {
                                            showChannelFor(FullscreenActivity.this, getChannelTitle(FullscreenActivity.this), Integer.parseInt(getCurrentUrl(FullscreenActivity.this)));
                                        } else {
                                            showTitleMessage(FullscreenActivity.this, "Channel locked!");
                                        }

                                    } else {
                                        // On this key the stop time becomes the playback position.
                                        // A click on a row uses that row's start time instead.
                                        setPlaybackPosition(FullscreenActivity.this, duration);
                                        setChannelSwitchPending(FullscreenActivity.this, false);
                                        refreshChannelView(FullscreenActivity.this);
                                        setViewIndex(FullscreenActivity.this, 0);
                                    }
                                }

                                return true;
                            }

                            // Unlisted keys are consumed on release so they never reach the list.
                            default:
                                return true;
                        }

                        // This is reached only by the keys that break out of the release switch.
                        refreshChannelView(FullscreenActivity.this);
                        return true;
                    }

                    /**********************
                     * Keys handled when pressed
                     */

                    switch (keyCode) {
                        // startTracking lets the framework follow a long press. setKeyHeld
                        // receives true only for the first press, where repeatCount is 0, and
                        // false for auto-repeats.
                        case KeyEvent.KEYCODE_DPAD_LEFT:
                            event.startTracking();
                            setKeyHeld(FullscreenActivity.this, event.getRepeatCount() == 0);
                            // The step is negated, so left seeks backwards by the same amount that
                            // right seeks forwards.
                            seekSelection(FullscreenActivity.this, getChannelListView(FullscreenActivity.this), getSelectionIndex(FullscreenActivity.this) * -1);
                            return true;

                        case KeyEvent.KEYCODE_DPAD_RIGHT:
                            event.startTracking();
                            setKeyHeld(FullscreenActivity.this, event.getRepeatCount() == 0);

                            if (isReady(FullscreenActivity.this)) {
                                // Seeking forwards waits for isReady; seeking backwards does not.
                                seekSelection(FullscreenActivity.this, getChannelListView(FullscreenActivity.this), getSelectionIndex(FullscreenActivity.this));
                            }
                            return true;

                        case KeyEvent.KEYCODE_F:
                        case KeyEvent.KEYCODE_MEDIA_NEXT:
                            // The selection jumps to the last program; F and next do the opposite
                            // of W and previous below.
                            getChannelListView(FullscreenActivity.this).setSelection(getChannelListView(FullscreenActivity.this).getAdapter().getCount() - 1);
                            return true;

                        case KeyEvent.KEYCODE_W:
                        case KeyEvent.KEYCODE_MEDIA_PREVIOUS:
                            getChannelListView(FullscreenActivity.this).setSelection(0);
                            return true;

                        case KeyEvent.KEYCODE_R:
                        case KeyEvent.KEYCODE_SEARCH:
                        case KeyEvent.KEYCODE_PROG_RED:

                            // Only upcoming programs react. KEYCODE_SEARCH also appears in the
                            // release switch, so its press acts here and its release triggers the
                            // refresh.
                            if (getChannelAdapter(FullscreenActivity.this).isUpcoming(getChannelListView(FullscreenActivity.this).getSelectedItemPosition())) {
                                final Map map = (Map) getChannelListView(FullscreenActivity.this).getAdapter().getItem(getChannelListView(FullscreenActivity.this).getSelectedItemPosition());
                                final long startTime = parseStartTime(FullscreenActivity.this, (String) map.get("start"));

                                // Update the live indicator of the selected row
                                if (getChannelListView(FullscreenActivity.this).getSelectedView() != null) {
                                    View indicatorLayout2 = getChannelListView(FullscreenActivity.this).getSelectedView().findViewById(R.id.imgIndicatorLayout);
                                    if (indicatorLayout2 != null) {
                                        boolean isCurrentShow = isCurrentProgram(FullscreenActivity.this, getCurrentUrl(FullscreenActivity.this), startTime);
                                        if (isCurrentShow) {
                                            indicatorLayout2.setVisibility(View.VISIBLE);

                                        } else {
                                            indicatorLayout2.setVisibility(View.GONE);
                                        }
                                    }
                                }
                                moveSelection(FullscreenActivity.this, getChannelListView(FullscreenActivity.this), 1);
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
                    final Map map = (Map) parent.getAdapter().getItem(position);
                    long startTime = parseStartTime(FullscreenActivity.this, (String) map.get("start"));

                    // Only a program whose start time has already passed can be played from a
                    // click, and only when autoplay holds.
                    if (currentTimeSec > startTime && isAutoplay(FullscreenActivity.this)) {
                        if (isSelectingChannel(FullscreenActivity.this) && getChannelTitle(FullscreenActivity.this) != null && !getChannelTitle(FullscreenActivity.this).isEmpty() && !LocalStorage.hasKey("parentCode")) {

                            if (getPageIndex(FullscreenActivity.this) < 3) {
                                showChannelFor(FullscreenActivity.this, getChannelTitle(FullscreenActivity.this), Integer.parseInt(getCurrentUrl(FullscreenActivity.this)));
                            } else {
                                showTitleMessage(FullscreenActivity.this, "Channel locked!");
                            }

                        } else {
                            /**********************
                             * Playing the current program
                             */

                            if (isSelectingChannel(FullscreenActivity.this)) {
                                // While a channel is being selected the group list's selected item
                                // is played; otherwise the channel found from the current url is
                                // played.
                                selectChannel(FullscreenActivity.this, (Map) getGroupList(FullscreenActivity.this).getSelectedItem());
                            } else {
                                selectChannel(FullscreenActivity.this, getChannelMap(FullscreenActivity.this, getTrackIndex(FullscreenActivity.this, getCurrentUrl(FullscreenActivity.this))));
                            }

                            setPlaybackPosition(FullscreenActivity.this, startTime);
                            setChannelSwitchPending(FullscreenActivity.this, false);
                            refreshChannelView(FullscreenActivity.this);
                            setViewIndex(FullscreenActivity.this, 0);
                        }
                    }

                    // Upcoming rows are handled apart from playback: their live indicator is
                    // recomputed and the selection moves one row down.
                    if (channelAdapter2.isUpcoming(position)) {
                        // Update the live indicator of the clicked row

                        if (view != null) {
                            View indicatorLayout2 = view.findViewById(R.id.imgIndicatorLayout);
                            if (indicatorLayout2 != null) {
                                boolean isCurrentShow = isCurrentProgram(FullscreenActivity.this, getCurrentUrl(FullscreenActivity.this), startTime);
                                if (isCurrentShow) {
                                    indicatorLayout2.setVisibility(View.VISIBLE);
                                } else {
                                    indicatorLayout2.setVisibility(View.GONE);
                                }
                            }
                        }

                        moveSelection(FullscreenActivity.this, getChannelListView(FullscreenActivity.this), 1);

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
                    final Map map = (Map) parent.getAdapter().getItem(position);
                    final long startTime = parseStartTime(FullscreenActivity.this, (String) map.get("start"));
                    // As with the play keys, the external player flag and label are set even when
                    // nothing is played.
                    setExternalPlayback(FullscreenActivity.this, true);
                    getSearchLabel(FullscreenActivity.this).setText("External player");

                    /**********************
                     * Playing the program in the
                     * external player
                     */
                    if (currentTimeSec > startTime && isAutoplay(FullscreenActivity.this)) {

                        if (isSelectingChannel(FullscreenActivity.this) && getChannelTitle(FullscreenActivity.this) != null && !getChannelTitle(FullscreenActivity.this).isEmpty() && !LocalStorage.hasKey("parentCode")) {

                            if (getPageIndex(FullscreenActivity.this) < 3) {
                                showChannelFor(FullscreenActivity.this, getChannelTitle(FullscreenActivity.this), Integer.parseInt(getCurrentUrl(FullscreenActivity.this)));
                            } else {
                                showTitleMessage(FullscreenActivity.this, "Channel locked!");
                            }

                        } else {
                            playArchive(FullscreenActivity.this, getCurrentUrl(FullscreenActivity.this), startTime);
                        }

                    }

                    if (channelAdapter2.isUpcoming(position)) {

                        // Update the live indicator of the clicked row
                        if (view != null) {
                            View indicatorLayout2 = view.findViewById(R.id.imgIndicatorLayout);
                            if (indicatorLayout2 != null) {
                                boolean isCurrentShow = isCurrentProgram(FullscreenActivity.this, getCurrentUrl(FullscreenActivity.this), startTime);
                                if (isCurrentShow) {
                                    indicatorLayout2.setVisibility(View.VISIBLE);
                                } else {
                                    indicatorLayout2.setVisibility(View.GONE);
                                }
                            }
                        }

                        moveSelection(FullscreenActivity.this, getChannelListView(FullscreenActivity.this), 1);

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

                        setTitleLabel(FullscreenActivity.this, (TextView) view.findViewById(2131362013));
                        setFocusedView(FullscreenActivity.this, view.findViewById(R.id.scroller));
                        // Any pending marquee start is removed before one may be posted, so at
                        // most one is ever queued.
                        getHandler(FullscreenActivity.this).removeCallbacks(getMarqueeRunnable(FullscreenActivity.this));

                        /**********************
                         * Restart the title animation
                         * when the title doesn't fit
                         */

                        if (getTitleLabel(FullscreenActivity.this) != null && getTitleLabel(FullscreenActivity.this).getLayout() != null && getTitleLabel(FullscreenActivity.this).getLayout().getEllipsisCount(1) > 0) {
                            // Line index 1 of the layout, the second line, is checked for
                            // ellipsis. The title animation starts 600 ms later only when text is
                            // cut there.
                            getHandler(FullscreenActivity.this).postDelayed(getMarqueeRunnable(FullscreenActivity.this), 600L);
                        }

                        /**********************
                         * Show overlay
                         */

                        if (getOverlayView(FullscreenActivity.this) != null && getChannelAdapter(FullscreenActivity.this).isUpcoming(position)) {
                            getOverlayView(FullscreenActivity.this).setVisibility(View.VISIBLE);
                        }

                        setProgramLabel(FullscreenActivity.this, getTitleLabel(FullscreenActivity.this));
                        setSelectedView(FullscreenActivity.this, getOverlayView(FullscreenActivity.this));

                        /**********************
                         * Set watch label title
                         */

                        if (view.findViewById(R.id.imgIndicatorLayout).getVisibility() == View.VISIBLE) {
                            // Every row must contain imgIndicatorLayout, or findViewById returns
                            // null and the call above throws. The label follows whether that
                            // indicator is showing.
                            getInfoLabel(FullscreenActivity.this).setText(getText(2131886402));
                        } else {
                            getInfoLabel(FullscreenActivity.this).setText(getText(2131886395));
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

    private List getProgramRange(int startIndex, int endIndex) {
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
        if (youtubePlayerView != null && webContainer.getVisibility() == View.VISIBLE) {
            // The message is placed into the script as a raw JavaScript expression, not as a
            // quoted string, so it must already be a valid literal such as an object or quoted
            // text.
            String js = "javascript:window.postMessage(" + message + ", '*');";
            youtubePlayerView.evaluateJavascript(js, null);
        } else {
            // When the player view is missing or its container is hidden, the message is dropped
            // and only logged.
            Logger.logInfo("WARNING: youtubePlayerView is null or not visible");
        }
    }
}
