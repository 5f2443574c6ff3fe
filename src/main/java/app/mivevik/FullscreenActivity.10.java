package app.mivevik;

import adapter.ChannelListAdapter;
import adapter.EpgAdapter;
import adapter.GroupAdapter;
import compat.BuildInfo;
import app.mivevik.net.LocalStorage;
import app.mivevik.net.Logger;

import android.app.Activity;
import android.os.AsyncTask;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Display;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.accessibility.AccessibilityManager;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;
import androidx.media3.exoplayer.ExoPlayer;

import app.mivevik.common.App;
import com.google.android.flexbox.FlexboxLayout;

import java.util.List;
import java.util.Map;

/**
 * Fullscreen playback screen with channel and group lists, a PIN panel and info overlays, all
 * driven by remote, gamepad and keyboard keys. Most listeners consume the key-down of a close key
 * and act on its key-up, so one press is handled once.
 */
public class FullscreenActivity extends Activity implements View.OnClickListener {

    /**
     * Static, so the value is shared by every instance of this activity and survives recreation
     * within the process.
     */
    private static int viewMode;
    private LinearLayout contentPanel;
    /**
     * Previous reading used by updatePlaybackRefreshRate. Readings below 24 are treated as 0
     * there.
     */
    private int lastPosition;
    private Map channelInfo;
    /**
     * Counts calls to updatePlaybackRefreshRate since the last display mode switch. Automatic
     * matching only runs on calls 3 to 10.
     */
    private int refreshRetries;
    private RelativeLayout loadingPanel;
    private TextView detailLabelOne;
    private LinearLayout sidePanel;
    private TextView playerLabel;
    private LinearLayout categoryPanel;
    private TextView clockLabel;
    private TextView clockValue;
    private TextView authorLabel;
    private TextView elapsedView;
    private ListView channelList;
    private LinearLayout categoryPanel2;
    private AccessibilityManager accessibilityManager;
    private boolean controlsEnabled;
    private ExoPlayer player;
    private TextView messageText;
    private ListView categoryList;
    private RelativeLayout infoBar;
    private GroupAdapter streamAdapter;
    private RelativeLayout bottomBar2;
    private RelativeLayout bottomBar3;
    private EpgAdapter epgAdapter;
    private String lastUrl;
    private LinearLayout topPanel;
    private String pendingChannel;
    private ImageButton backButton;
    private ImageButton forwardButton;
    private ImageButton playPauseButton;
    private int channelCount;
    private ImageButton optionsButton;
    private ChannelListAdapter channelListAdapter;
    private FlexboxLayout tagLayout;
    private String epgTitle;
    private Integer pinChannel;
    private ListView detailList;
    private int firstChannelIndex;
    private int trackIndex;
    private int listTop;
    private TextView titleView;
    private int focusIndex;
    private int lastChannelIndex;
    private TextView subtitleView;
    private ProgressBar loadingBar;
    private FrameLayout videoFrame;
    private String currentTitle;
    private RelativeLayout rootLayout;
    private String streamUrl;
    private LinearLayout channelsPanel;
    private View dimView;
    private TextView timeView;
    private TextView channelNameView;
    private TextView channelNumberView;
    private View dimView2;
    private RelativeLayout infoOverlay;
    private RelativeLayout navPanel;
    private String archiveUrl;
    private Display.Mode[] displayModes;
    private LinearLayout menuPanel;
    private TextView statusView;
    private ScrollView scrollView;
    private LinearLayout pinPanel;
    private TextView epgProgressLabel;
    private TextView descriptionView2;
    private EditText filterField;
    /**
     * Kept so clearPinInput can remove the watcher. showPinEntry adds a new one on every call, so
     * watchers pile up unless each is removed.
     */
    private TextWatcher searchWatcher;
    private ProgressBar progressBar;
    private boolean isStarted;
    private AsyncTask channelTask;
    private int channelStep;
    private boolean archiveMode;
    private boolean searchMode;
    private boolean isFirstStart;
    private boolean isReconnecting;
    private boolean hasChannels;
    private List groupChannels;
    private Map channelMap;
    private Map groupMap;
    private boolean editMode;
    private boolean hasSubtitleTracks;
    private List channelIds;
    private List filteredChannels;
    private List recentChannels;
    private String searchQuery;
    private int columnCount;
    private int channelIndex;
    private int selectedIndex;
    private String groupName;
    private int reloadAttempts;
    private int groupIndex;
    private int currentGroupIndex;
    private int savedPosition;
    private int savedOffset;
    private int savedGroup;
    private String lastChannelName;
    private double frameRate;
    private int zoomMode;
    private boolean autoPlay;
    private Handler uiHandler;
    private Handler hideHandler;
    private Runnable hideControlsTask;
    private Runnable channelRunnable;
    private Runnable seekTask;
    private Runnable epgRunnable;
    private Runnable bufferTask;
    private final Runnable clockRunnable;
    private Runnable errorRunnable;
    private List bufferList;
    private int initialModeIndex;
    /**
     * -1 blocks the next display mode switch. updatePlaybackRefreshRate sets it once retries pass
     * 10.
     */
    private int lastModeIndex;
    private boolean isTvDevice;
    private boolean archivePlaying;
    private int volumeLevel;
    private boolean isZoomed;
    private float playbackSpeed;

    /**
     * Moves the selection by amount rows, clamped to the first and last item. Inside the range the
     * row is placed about mid-height. For example, a height of 900 and columnCount 9 give 900 / 9
     * * (9 / 2) = 100 * 4 = 400 px from the top. columnCount must not be 0.
     */
    private void scrollListBy(ListView listView, int amount) {
        if ((listView.getSelectedItemPosition() + amount) >= listView.getAdapter().getCount()) {
            listView.setSelection(listView.getAdapter().getCount() - 1);
        } else if ((listView.getSelectedItemPosition() + amount) < 0) {
            listView.setSelection(0);
        } else {
            listView.setSelectionFromTop(listView.getSelectedItemPosition() + amount, listView.getHeight() / columnCount * (columnCount / 2));
        }
    }

    /**
     * Shows the PIN panel. The code to compare against is kept in epgTitle, and prefDefault is
     * kept in pinChannel.
     */
    private void showPinEntry(String expectedPin, Integer prefDefault) {
        this.epgTitle = expectedPin;
        this.pinChannel = prefDefault;
        loadingBar.setVisibility(8);
        if (rootLayout.getVisibility() == View.VISIBLE) {
            pinPanel.setBackground(getResources().getDrawable(R.drawable.bg_subtitle));
        } else {
            pinPanel.setBackground(null);
        }
        pinPanel.setVisibility(View.VISIBLE);
        filterField.requestFocus();
        filterField.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // Close keys act on key-up. On key-down they fall through and return false.
                if (event.getAction() != KeyEvent.ACTION_DOWN) {
                    if (keyCode != KeyEvent.KEYCODE_BACK && keyCode != KeyEvent.KEYCODE_B && keyCode != KeyEvent.KEYCODE_BUTTON_B && keyCode != KeyEvent.KEYCODE_ESCAPE) {
                        return false;
                    }
                    setPinLocked(FullscreenActivity.this, true);
                    resetOverlay(FullscreenActivity.this);
                    return true;
                }
                // DPAD_LEFT works as backspace, since a remote has no delete key.
                if (keyCode == KeyEvent.KEYCODE_DPAD_LEFT) {
                    int length = getSearchEdit(FullscreenActivity.this).getText().length();
                    if (length > 0) {
                        getSearchEdit(FullscreenActivity.this).getText().delete(length - 1, length);
                    }
                    return true;
                }
                // DPAD_UP is consumed so focus cannot leave the field. Other keys keep their
                // default handling.
                return keyCode == KeyEvent.KEYCODE_DPAD_UP;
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
                if (getSearchEdit(FullscreenActivity.this).getText().toString().isEmpty()) {
                    return;
                }
                // This is checked on every edit, so a correct code is accepted as soon as it has
                // been typed.
                if (getSearchEdit(FullscreenActivity.this).getText().toString().equals(getEpgTitle(FullscreenActivity.this))) {
                    // Written before unlocking, so the stored flag is already set when playback is
                    // resumed below.
                    LocalStorage.putString("parentCode", "on");
                    setPinLocked(FullscreenActivity.this, false);
                    resetOverlay(FullscreenActivity.this);
                    if (getTopBar(FullscreenActivity.this).getVisibility() != View.VISIBLE) {
                        setScrollPosition(FullscreenActivity.this, getSelectedPosition(FullscreenActivity.this));
                        hideInfoPanel(FullscreenActivity.this);
                    } else if (getFormatName(FullscreenActivity.this).equals("avi") && isPlayingByNumber(FullscreenActivity.this)) {
                        selectChannelByNumber(FullscreenActivity.this, Integer.toString(getSelectedPosition(FullscreenActivity.this).intValue()));
                    } else {
                        refreshChannelState(FullscreenActivity.this);
                        playChannel(FullscreenActivity.this, getSelectedPosition(FullscreenActivity.this));
                    }
                    return;
                }
                // Only complete 4-character entries count as failed attempts. Below 3 the field is
                // cleared for another try. Once the counter reaches 3, the panel closes locked.
                if (getSearchEdit(FullscreenActivity.this).getText().length() == 4) {
                    setSortOrder(FullscreenActivity.this, getPageIndex(FullscreenActivity.this) + 1);
                    if (getPageIndex(FullscreenActivity.this) < 3) {
                        getSearchEdit(FullscreenActivity.this).setText("");
                    } else {
                        setPinLocked(FullscreenActivity.this, true);
                        resetOverlay(FullscreenActivity.this);
                    }
                }
            }
        };
        this.searchWatcher = watcher;
        filterField.addTextChangedListener(watcher);
        filterField.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // IME_ACTION_PREVIOUS closes the panel locked. It returns false so the default
                // editor handling still runs.
                if (actionId != EditorInfo.IME_ACTION_PREVIOUS) {
                    return false;
                }
                setPinLocked(FullscreenActivity.this, true);
                resetOverlay(FullscreenActivity.this);
                return false;
            }
        });
    }

    /**
     * Cancels the pending hide first. With an empty label it only hides the overlay and stops
     * epgRunnable. Otherwise it shows the menu panel with the scroll view focused.
     */
    private void updateSearchPanel() {
        uiHandler.removeCallbacks(hideControlsTask);
        if (epgProgressLabel.getText().toString().isEmpty()) {
            infoOverlay.setVisibility(8);
            hideHandler.removeCallbacks(epgRunnable);
            return;
        }
        this.menuPanel.setVisibility(View.VISIBLE);
        this.scrollView.requestFocus();
        this.scrollView.setOnKeyListener(new View.OnKeyListener() {
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                if (event.getAction() != KeyEvent.ACTION_DOWN) {
                    // On key-up, close keys hide both layouts and cancel the pending hide. UP and
                    // DOWN are consumed on key-up as well.
                    if (keyCode != KeyEvent.KEYCODE_BACK && keyCode != KeyEvent.KEYCODE_B && keyCode != KeyEvent.KEYCODE_I
                            && keyCode != KeyEvent.KEYCODE_DEL && keyCode != KeyEvent.KEYCODE_BUTTON_B && keyCode != KeyEvent.KEYCODE_BUTTON_Y
                            && keyCode != KeyEvent.KEYCODE_ESCAPE && keyCode != KeyEvent.KEYCODE_INFO) {
                        return keyCode == KeyEvent.KEYCODE_DPAD_UP || keyCode == KeyEvent.KEYCODE_DPAD_DOWN;
                    }
                    getChannelListLayout(FullscreenActivity.this).setVisibility(View.GONE);
                    getControlsLayout(FullscreenActivity.this).setVisibility(View.GONE);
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

    static void setLastPosition(FullscreenActivity activity, int position) {
        activity.lastPosition = position;
    }

    static void invokeApplyDisplayMode(FullscreenActivity activity) {
        activity.applyDisplayMode();
    }

    static void invokeShowChannelInfo(FullscreenActivity activity) {
        activity.showChannelInfo();
    }

    static void invokeUpdateClock(FullscreenActivity activity) {
        activity.updateClock();
    }

    // Switches the display mode to match the frame rate measured from the player.
    private void updatePlaybackRefreshRate() {
        // The measured value is the difference between this reading of player.l().e and the
        // previous one. A previous reading below 24 counts as 0, and so does a difference below
        // 24. Example: previous 30, current 55 gives 25; previous 20, current 50 gives 50.
        if (BuildInfo.sdkInt >= 23 || App.hasFireTvFeature) {
            if (player != null) {
                int duration = 0;
                try {
                    if (lastPosition < 24) {
                        lastPosition = 0;
                    }
                    duration = player.l().e - lastPosition;
                    lastPosition = player.l().e;
                } catch (NullPointerException e) {
                    Logger.logError(e);
                    lastPosition = 0;
                }
                if (duration < 24) {
                    duration = 0;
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
                boolean switched = false;
                if (modePreference.intValue() == 1) {
                    switched = true;
                }
                boolean matched = false;
                // Automatic matching needs preference 1, retry counts 3 to 10 and known display
                // modes. Otherwise a fixed preference applies on the first retry, matching stops
                // past 10, and the remaining cases re-post errorRunnable.
                if (!switched || refreshRetries <= 2 || refreshRetries > 10 || this.displayModes == null) {
                    if (!switched && refreshRetries == 1) {
                        if (modePreference.intValue() - 2 < this.bufferList.size()) {
                            this.initialModeIndex = modePreference.intValue() - 2;
                        }
                    } else if (refreshRetries > 10) {
                        this.lastModeIndex = -1;
                    } else {
                        // Removing before posting keeps at most one errorRunnable pending.
                        hideHandler.removeCallbacks(this.errorRunnable);
                        hideHandler.postDelayed(this.errorRunnable, 1000);
                    }
                } else {
                    // No break, so the last matching mode wins. The stored index points into
                    // bufferList, not displayModes.
                    for (int i = 0; i < this.displayModes.length; i++) {
                        if (duration == Math.round(this.displayModes[i].getRefreshRate()) && bufferList.contains(Integer.valueOf(this.displayModes[i].getModeId()))) {
                            this.initialModeIndex = bufferList.indexOf(Integer.valueOf(this.displayModes[i].getModeId()));
                            matched = true;
                        }
                    }
                    if (!matched) {
                        hideHandler.removeCallbacks(this.errorRunnable);
                        hideHandler.postDelayed(this.errorRunnable, 1000);
                    }
                }
                refreshRetries++;
                // A switch happens only when the chosen index changed since the previous call and
                // switching is not blocked by -1. The + 2 restores the preference offset, and the
                // retry count starts over after a switch.
                if (this.lastModeIndex != -1 && this.lastModeIndex != this.initialModeIndex) {
                    setChannelPosition(this.initialModeIndex + 2, Boolean.FALSE);
                    refreshRetries = 0;
                }
                this.lastModeIndex = this.initialModeIndex;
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
        if (hasSubtitleTracks) {
            resetArchiveRow();
        }
        channelsPanel.setVisibility(View.GONE);
        channelList.setVisibility(View.GONE);
        categoryPanel.setVisibility(View.GONE);
        categoryPanel2.setVisibility(View.VISIBLE);
        categoryList.setVisibility(View.VISIBLE);
        categoryList.announceForAccessibility("Groups");
        this.streamAdapter = new GroupAdapter(this, this.groupChannels, this.channelCount);
        categoryList.setAdapter(this.streamAdapter);
        // A list that fits within columnCount rows gets no scrollbar or right padding.
        if (categoryList.getCount() <= columnCount) {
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
            categoryList.setSelectionFromTop(currentGroupIndex - 1, categoryList.getHeight() / columnCount * (columnCount / 2));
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
                    if (keyCode == KeyEvent.KEYCODE_DPAD_UP && canMoveUp(FullscreenActivity.this, categoryList) && event.getAction() == KeyEvent.ACTION_DOWN) {
                        moveUp(FullscreenActivity.this, categoryList);
                    } else if (keyCode != KeyEvent.KEYCODE_DPAD_DOWN || !canMoveDown(FullscreenActivity.this, categoryList) || event.getAction() != KeyEvent.ACTION_DOWN) {
                        return false;
                    } else {
                        moveDown(FullscreenActivity.this, categoryList);
                    }
                }
                // Every other key-up is consumed, and only the mapped ones act. Entry 0 is opened
                // directly; other entries are opened 1-based from the selection.
                if (event.getAction() != KeyEvent.ACTION_DOWN) {
                    if (keyCode == KeyEvent.KEYCODE_U || keyCode == KeyEvent.KEYCODE_Y || keyCode == KeyEvent.KEYCODE_SPACE
                            || keyCode == KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE || keyCode == 999999999
                            || keyCode == KeyEvent.KEYCODE_BUTTON_Y || keyCode == KeyEvent.KEYCODE_PROG_YELLOW) {
                        openListEntry(FullscreenActivity.this, getCurrentListView(FullscreenActivity.this), getListAdapter(FullscreenActivity.this), 0, true);
                    } else if (keyCode == KeyEvent.KEYCODE_BUTTON_A || keyCode == KeyEvent.KEYCODE_BUTTON_THUMBL
                            || keyCode == KeyEvent.KEYCODE_BUTTON_THUMBR) {
                        openListEntry(FullscreenActivity.this, getCurrentListView(FullscreenActivity.this), getListAdapter(FullscreenActivity.this), categoryList.getSelectedItemPosition() + 1, true);
                    } else if (keyCode == KeyEvent.KEYCODE_BACK || keyCode == KeyEvent.KEYCODE_B || keyCode == KeyEvent.KEYCODE_L
                            || keyCode == KeyEvent.KEYCODE_DEL || keyCode == KeyEvent.KEYCODE_BUTTON_B
                            || keyCode == KeyEvent.KEYCODE_BUTTON_X || keyCode == KeyEvent.KEYCODE_PROG_BLUE) {
                        refreshTimers(FullscreenActivity.this);
                    }
                    return true;
                }
                // LEFT and RIGHT page by getSelectionIndex rows, using a negative amount for LEFT.
                // All remaining key-downs are consumed.
                if (keyCode == KeyEvent.KEYCODE_DPAD_LEFT) {
                    selectListItem(FullscreenActivity.this, categoryList, getSelectionIndex(FullscreenActivity.this) * -1);
                } else if (keyCode == KeyEvent.KEYCODE_DPAD_RIGHT) {
                    selectListItem(FullscreenActivity.this, categoryList, getSelectionIndex(FullscreenActivity.this));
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
                openListEntry(FullscreenActivity.this, getCurrentListView(FullscreenActivity.this), getListAdapter(FullscreenActivity.this), position + 1, true);
            }
        });
    }

    private void clearPinInput() {
        // Cleared while the watcher is still attached. The watcher sees empty text and returns
        // early, and only then is it removed.
        this.filterField.setText("");
        this.pinPanel.setVisibility(8);
        controlsEnabled = false;
        if (this.rootLayout.getVisibility() == 0) {
            focusSearchOrList();
        } else {
            // With the list hidden, playback restarts from the first channel if nothing is loaded
            // yet.
            loadChannelsIfNeeded();
        }
        this.filterField.removeTextChangedListener(searchWatcher);
        hideKeyboard(getApplicationContext(), this.filterField);
        hideSystemUi();
    }

    private void showControlsOverlay() {
        uiHandler.removeCallbacks(hideControlsTask);
        hideHandler.removeCallbacks(epgRunnable);
        // The overlay opens only when neither the loading panel nor the list is showing. The key
        // listener is attached in every case.
        if (loadingPanel.getVisibility() != View.VISIBLE && rootLayout.getVisibility() != View.VISIBLE) {
            if (infoBar.getVisibility() == View.VISIBLE) {
                infoBar.setVisibility(8);
            }
            if (bottomBar2.getVisibility() == View.VISIBLE) {
                bottomBar2.setVisibility(8);
            }
            infoOverlay.setVisibility(0);
            navPanel.requestFocus();
            hideHandler.post(epgRunnable);
        }
        this.navPanel.setOnKeyListener(new View.OnKeyListener() {
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                if (event.getAction() != KeyEvent.ACTION_DOWN) {
                    if (keyCode == KeyEvent.KEYCODE_BACK || keyCode == KeyEvent.KEYCODE_B || keyCode == KeyEvent.KEYCODE_DEL
                            || keyCode == KeyEvent.KEYCODE_BUTTON_B || keyCode == KeyEvent.KEYCODE_ESCAPE) {
                        refreshMenu(FullscreenActivity.this);
                        return true;
                    }
                    if (keyCode == KeyEvent.KEYCODE_DPAD_UP || keyCode == KeyEvent.KEYCODE_I
                            || keyCode == KeyEvent.KEYCODE_BUTTON_Y || keyCode == KeyEvent.KEYCODE_INFO) {
                        // Reloads when loaded. When not loaded, only BUTTON_Y reloads.
                        if (isLoaded(FullscreenActivity.this) || !isLoaded(FullscreenActivity.this) && keyCode == KeyEvent.KEYCODE_BUTTON_Y) {
                            reloadChannelList(FullscreenActivity.this);
                        }
                        return true;
                    }
                    return false;
                }
                // Close keys are consumed on key-down so their key-up alone triggers refreshMenu.
                return keyCode == KeyEvent.KEYCODE_BACK || keyCode == KeyEvent.KEYCODE_B || keyCode == KeyEvent.KEYCODE_DEL
                        || keyCode == KeyEvent.KEYCODE_BUTTON_B || keyCode == KeyEvent.KEYCODE_ESCAPE;
            }
        });
    }

    static boolean isArchivePlaying(FullscreenActivity activity) {
        return activity.archivePlaying;
    }

    static Map getChannelInfo(FullscreenActivity activity) {
        return activity.channelInfo;
    }

    static void setRefreshRetries(FullscreenActivity activity, int retries) {
        activity.refreshRetries = retries;
    }

    static void invokeStartPlayback(FullscreenActivity activity) {
        activity.startPlayback();
    }

    static void invokeHideGroupList(FullscreenActivity activity) {
        activity.hideGroupList();
    }

    static void invokeScrollToSelection(FullscreenActivity activity, ListView view) {
        activity.scrollToSelection(view);
    }

    private void showChannelList() {
        categoryList.setVisibility(View.GONE);
        channelsPanel.setVisibility(View.VISIBLE);
        categoryPanel2.setVisibility(View.GONE);
        categoryPanel.setVisibility(View.VISIBLE);
        channelList.setVisibility(View.VISIBLE);
        channelList.announceForAccessibility("Channels");
        channelList.requestFocus();
    }

    private void loadChannelsIfNeeded() {
        // Runs only with no channel ids, the list hidden and channels available. The channel index
        // restarts at 1, which is 1-based, and the group index restarts at 0.
        if (this.channelIds.size() == 0 && this.rootLayout.getVisibility() != View.VISIBLE && this.hasChannels) {
            this.channelIndex = 1;
            this.currentGroupIndex = 0;
            refreshCurrentChannel();
        }
    }

    private void showToastById(int resId) {
        showToast(getString(resId));
    }

    static int getSelectedIndex(FullscreenActivity activity) {
        return activity.selectedIndex;
    }

    static int getVolumeLevel(FullscreenActivity activity) {
        return activity.volumeLevel;
    }

    static void setArchivePlaying(FullscreenActivity activity, boolean playing) {
        activity.archivePlaying = playing;
    }

    static void invokeRestoreState(FullscreenActivity activity) {
        activity.restoreState();
    }

    static void invokeUpdateEpg(FullscreenActivity activity) {
        activity.updateEpg();
    }

    static void invokeShowMenu(FullscreenActivity activity) {
        activity.showMenu();
    }

    private void resetInfoPanel() {
        ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) this.contentPanel.getLayoutParams();
        this.clockLabel.setText("");
        this.clockValue.setText("");
        this.epgProgressLabel.setText("");
        this.descriptionView2.setText("");
        this.descriptionView2.setVisibility(View.GONE);
        this.menuPanel.setVisibility(View.GONE);
        this.detailLabelOne.setText("");
        this.playerLabel.setText("");
        this.authorLabel.setText("");
        this.elapsedView.setText("");
        this.progressBar.setProgress(0);
        this.progressBar.setVisibility(View.GONE);
        // -1 and -2 are MATCH_PARENT and WRAP_CONTENT. The fresh params drop any layout rules, and
        // only the old margins are copied over.
        ViewGroup.MarginLayoutParams newParams = new RelativeLayout.LayoutParams(-1, -2);
        this.contentPanel.setLayoutParams(newParams);
        newParams.setMargins(params.leftMargin, params.topMargin, params.rightMargin, params.bottomMargin);
    }

    private void postPlaybackUpdate(float position, float duration, String title, int index, String author, String ageText) {
        // Runs on the UI thread, so callers may be on a background thread. updateOverlay takes
        // duration before position.
        runOnUiThread(() -> updateOverlay(duration, position, title, ageText, author));
    }

    private void pausePlayback() {
        // Acts only when the player exists and player.r() is true.
        if (player != null && player.r()) {
            player.d(false);
            messageText.setText("Paused");
            // The status message is shown only when the info overlay is GONE.
            if (infoOverlay.getVisibility() == View.GONE) {
                showStatus("Paused");
            }
            uiHandler.removeCallbacks(hideControlsTask);
            // The 2 s auto-hide is rescheduled only when viewMode is 0.
            if (viewMode == 0) {
                uiHandler.postDelayed(hideControlsTask, 2000);
            }
        }
    }

    private void showToast(String message) {
        Toast.makeText(getApplicationContext(), message, Toast.LENGTH_LONG).show();
    }

    static TextView getStatusView(FullscreenActivity activity) {
        return activity.statusView;
    }
}
