package app.mivevik;

import adapter.ChannelAdapter;
import adapter.EpgAdapter;
import adapter.GroupAdapter;

import app.epg.data.LocalEpgCache;

import app.mivevik.net.LocalStorage;
import app.mivevik.net.Logger;
import app.mivevik.net.VkVideoResolver;

import e0.I_2;
import e0.K_2;

import F0.n_2;

import android.app.Activity;
import android.os.AsyncTask;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.accessibility.CaptioningManager;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;
import androidx.media3.exoplayer.ExoPlayer;
import androidx.media3.exoplayer.source.i_2;

import app.mivevik.common.App;

import com.bumptech.glide.c_2;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import u2.d_2;
import u2.j_2;

public class FullscreenActivity extends Activity implements View.OnClickListener {

    private static i_2 mediaSource;
    public static String currentEpgUrl = null;
    public static String mainGroupName = "";
    public static String hiIconChannels = "";
    private static String firstCachedValue = "";
    private static String secondCachedValue = "";
    private static String thirdCachedValue = "";
    private static String fourthCachedValue = "";

    private LinearLayout topLayout;
    private TextView descriptionView;
    private TextView inputHint;
    private ScrollView channelScroll;
    private String savedText;
    private EditText searchInput;
    private RelativeLayout dialogLayout;
    private String channelLogo;
    private TextWatcher pinTextWatcher;
    private String channelLogoSmall;
    private Toast toast;
    private j_2 analyticsTracker;
    private ListView channelList;
    private ChannelAdapter channelAdapter;
    // Main player
    private ExoPlayer player;
    private boolean keyRepeatLocked;
    private n_2 playerHelper;
    private RelativeLayout mainLayout;
    private GroupAdapter groupAdapter;
    private String selectedGroup;
    private LinearLayout infoBar;
    private LinearLayout searchBar;
    private String storedKey;
    private LinearLayout controlBar;
    private EditText searchField;
    private String lastGroup;
    private Runnable pendingRunnable;
    private ImageButton menuButton;
    private TextView statusText;
    private int previousIndex;
    private String sortKey;
    private boolean overlayShown;
    private ListView channelList2;
    private EpgAdapter epgAdapter;
    private ListView categoryListView;
    private ListView programList;
    private String firstPin;
    private TextView channelNumberText;
    private String activeKey;
    private FrameLayout videoFrame;
    private String pendingChannel;
    private RelativeLayout rootLayout;
    private String channelKey;
    private String lastChannel;
    private TextView titleView;
    private LinearLayout channelRow;
    private TextView hintView;
    private View dimView2;
    private View spacerView;
    private LinearLayout bottomBar6;
    private int selectedIndex;
    private CaptioningManager captioningManager;
    private RelativeLayout overlayLayout;
    private ImageView helpIcon;
    private LinearLayout sideRow;
    private ProgressBar helpProgress;
    private TextView bitrateLabel;
    private String currentKey;
    private TextView channelNameText;
    private TextWatcher searchWatcher;
    private TextView epgText;
    private RelativeLayout infoPanel2;
    private Map epgMap2;
    private TextView durationText2;
    private boolean initialized = false;
    private final int fadeDurationMs;
    private final int holdDelay;
    private AsyncTask channelTask;
    private AsyncTask epgTask;
    private boolean started;
    private int savedPosition;
    private int savedOffset;
    private boolean stopped;
    private boolean autoPlay;
    private boolean channelSwitchPending;
    private boolean muted;
    private List channels;
    private List groupList;
    private boolean menuLoaded;
    private boolean epgDirty;
    private boolean hasSubtitleTracks;
    private List audioTracks;
    private Map epgCache;
    private String currentUrl;
    private int subtitlePosition;
    private int errorCount;
    private int columnCount;
    private int largeRows;
    private int channelIndex;
    private int focusIndex;
    private int pinAttempts;
    private boolean pinChecked;
    private int currentGroupIndex;
    private int categoryPosition;
    private String infoMessage;
    private String errorMessage;
    private volatile long lastCheckTime;
    private boolean busy;
    // Handlers and tasks
    private Handler uiHandler;
    private Runnable hideControlsRunnable;
    private Runnable hideControlsTask;
    private final Handler mainHandler;
    private Runnable epgRunnable;
    private Runnable hideControlsTask2;
    private final Runnable clockRunnable;
    private Runnable autoHideTask;
    private List bufferList;
    private boolean isFullscreen;
    private boolean resumePending;
    private boolean tunnelingMode;
    int[] columnWidths;
    private List pendingChannels;
    private float touchStartX;

    private void showControls() {
        bottomBar6.setVisibility(View.VISIBLE);
        autoPlay = true;
        channelScroll.requestFocus();
        channelScroll.setOnKeyListener(new View.OnKeyListener() {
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
                            hideSettingsOverlay(FullscreenActivity.this);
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
                            setDialogVisible(FullscreenActivity.this, false);
                            if (!isLoaded(FullscreenActivity.this)) {
                                hideSettingsOverlay(FullscreenActivity.this);
                                setPaused(FullscreenActivity.this, true);
                                if (isPendingDismiss(FullscreenActivity.this)) {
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
                    hideSettingsOverlay(FullscreenActivity.this);
                    setPaused(FullscreenActivity.this, true);
                    if (isPendingDismiss(FullscreenActivity.this)) {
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
                        getChannelScroll(FullscreenActivity.this).arrowScroll(View.FOCUS_UP);
                        return true;
                    case KeyEvent.KEYCODE_DPAD_DOWN:
                        getChannelScroll(FullscreenActivity.this).arrowScroll(View.FOCUS_DOWN);
                        return true;
                    case KeyEvent.KEYCODE_DPAD_CENTER:
                    case KeyEvent.KEYCODE_ENTER:
                    case KeyEvent.KEYCODE_NUMPAD_ENTER:
                        event.startTracking();
                        if (!isRepeatBlocked(FullscreenActivity.this)) {
                            setKeyHeld(FullscreenActivity.this, event.getRepeatCount() == 0);
                        } else {
                            setKeyHeld(FullscreenActivity.this, true);
                        }
                        return true;
                    default:
                        return false;
                }
            }
        });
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
        String channelId = channelKey.equals("ext") ? pendingChannel : channelKey;
        LocalStorage.putString2("subs-" + channelId, value);
    }

    static ChannelAdapter getListAdapter(FullscreenActivity activity) {
        return activity.channelAdapter;
    }

    static Runnable getPendingRunnable(FullscreenActivity activity) {
        return activity.hideControlsTask;
    }

    static void setTitleLabel(FullscreenActivity activity, TextView hint) {
        activity.hintView = hint;
    }

    static void setPendingRunnable(FullscreenActivity activity, Runnable runnable) {
        activity.pendingRunnable = runnable;
    }

    static void selectListItem(FullscreenActivity activity, ListView list, int position) {
        activity.scrollListBy(list, position);
    }

    static void reloadChannels(FullscreenActivity activity) {
        activity.updateSortLabel();
    }

    private void loadMenu() {
        if (!readSelectedChannel()) return;
        if (channelKey != null && channelKey.equals("ext")) {
            showEmptyEpg();
            return;
        }
        channelScroll.scrollTo(0, 0);

        Map currentPrograms = LocalEpgCache.currentPrograms;

        if (currentPrograms == null || !currentPrograms.containsKey(this.channelKey)) {
            if (channelTask != null) channelTask.cancel(true);
            channelTask = new EpgSingleTask("menu").execute();
        } else {
            epgMap2 = LocalEpgCache.getSingle(this.channelKey);
            showChannelInfo();
        }
    }

    private String getChannelValue(Integer index, String field) {
        Map channelMap = (Map) getPrimaryList().get(index);
        return (String) channelMap.get(field);
    }

    private void showMacLock() {
        analyticsTracker.f(
                new d_2().d("Launch").c("Lock MAC").a());
        infoPanel2.setVisibility(View.VISIBLE);

        int dialogId;
        if (LocalStorage.hasKey("uuid")) {
            dialogId = R.string.pin_dialog_owner;
        }
        else {
            dialogId = R.string.pin_dialog_default;
        }

        inputHint.setText(dialogId);

        ViewGroup.LayoutParams layoutParams = infoPanel2.getLayoutParams();
        layoutParams.height = channelList2.getHeight();
        layoutParams.width = channelList2.getWidth();
        infoPanel2.setLayoutParams(layoutParams);

        searchInput.requestFocus();

        searchInput.setOnKeyListener(new View.OnKeyListener() {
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
                int length = getSearchInput(FullscreenActivity.this).getText().length();
                if (length > 0) {
                    getSearchInput(FullscreenActivity.this).getText().delete(length - 1, length);
                }
                return true;
            }
        });

        pinTextWatcher = new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            }

            @Override
            public void onTextChanged(CharSequence s, int i, int i1, int i2) {
            }

            @Override
            public void afterTextChanged(Editable editable) {
                if (getSearchInput(FullscreenActivity.this).getText().toString().isEmpty()) return;


                if (getSearchInput(FullscreenActivity.this).getText().length() == 4) {
                    setLastErrorCode(FullscreenActivity.this, getLastErrorCode(FullscreenActivity.this) + 1);

                    if (!getSearchInput(FullscreenActivity.this).getText().toString().equals("0000")) {
                        if (getLastErrorCode(FullscreenActivity.this) != 2 ||
                                !getSearchInput(FullscreenActivity.this).getText().toString().equals(getPin(FullscreenActivity.this))) {

                            if (getLastErrorCode(FullscreenActivity.this) == 1) {
                                setFirstPin(FullscreenActivity.this, getSearchInput(FullscreenActivity.this).getText().toString());
                                getPinLabel(FullscreenActivity.this).setText("Please confirm PIN:");
                                getSearchInput(FullscreenActivity.this).setText("");

                            } else if (getLastErrorCode(FullscreenActivity.this) == 2) {
                                getPinLabel(FullscreenActivity.this).setText("PIN Error!");
                                getPinLabel(FullscreenActivity.this).postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        getPinLabel(FullscreenActivity.this).setText(dialogId);
                                    }
                                }, 1500);
                                getSearchInput(FullscreenActivity.this).setText("");
                                setLastErrorCode(FullscreenActivity.this, 0);
                            }
                            return;
                        }
                    }

                    if (getSearchInput(FullscreenActivity.this).getText().toString().equals("0000")) {
                        setFirstPin(FullscreenActivity.this, "0000");
                        LocalStorage.remove2("macLock");
                    }

                    if (getPinTask(FullscreenActivity.this) != null) getPinTask(FullscreenActivity.this).cancel(true);
                    setPinTask(FullscreenActivity.this, new MacLockTask().execute());
                }
            }
        };

        searchInput.addTextChangedListener(pinTextWatcher);
        searchInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_PREVIOUS) {
                    hidePinDialog(FullscreenActivity.this);
                }
                return false;
            }
        });
    }

    private void applyTrackSelection(String trackId, Integer position) {
        // Track type 3 is the text (subtitle) track
        if (trackId.equals("3-off")) {
            if (player != null) {
                player.I(
                        player.a0().a()
                                .Q(3, true)
                                .F()
                );
            }
        } else {
            VkVideoResolver.parseSegment1(trackId);
            Integer groupIndex = VkVideoResolver.parseSegment2(trackId);
            Integer trackIndex = VkVideoResolver.parseSegment3(trackId);

            if (player != null) {
                player.I(
                        player.a0().a()
                                .M(new I_2(
                                        ((K_2.a_2) pendingChannels.get(groupIndex)).a(),
                                        trackIndex
                                ))
                                .Q(3, false)
                                .F()
                );
            }
        }

        errorCount = 3;
        currentEpgUrl = trackId;
        subtitlePosition = position;
        saveSubtitleSetting(trackId);
    }

    static List getChannelList2(FullscreenActivity activity) {
        return activity.groupList;
    }

    static ListView getTimerList(FullscreenActivity activity) {
        return activity.categoryListView;
    }

    static void setSelectedView(FullscreenActivity activity, View v) {
        activity.spacerView = v;
    }

    static void setBusy(FullscreenActivity activity, boolean value) {
        activity.busy = value;
    }

    static void refreshEpgView(FullscreenActivity activity) {
        activity.refreshEpgPanel();
    }

    static void reloadIcons(FullscreenActivity activity) {
        activity.showSettingsMenu();
    }

    private void showChannelInfo() {
        long currentTime = System.currentTimeMillis() / 1000L;

        if (epgMap2 == null) {
            showEmptyEpg();
            return;
        }

        if (hiIconChannels.contains("\"" + currentKey + "\"") && !currentKey.equals("ext")) {
            helpIcon.setVisibility(View.VISIBLE);
            c_2.A(App.applicationContext)
                    .v("https://iptv.tvservice.example/icons/hi/small/" + channelKey + ".png")
                    .C0(helpIcon);
        } else if (mainGroupName.contains("\"" + currentKey + "\"") && !currentKey.equals("ext")) {
            helpIcon.setVisibility(View.VISIBLE);
            c_2.A(App.applicationContext)
                    .v("https://iptv.tvservice.example/icons/small/" + channelKey + ".png")
                    .C0(helpIcon);
        } else if (channelLogoSmall != null && !channelLogoSmall.isEmpty()) {
            helpIcon.setVisibility(View.VISIBLE);
            c_2.A(App.applicationContext)
                    .v(channelLogoSmall)
                    .C0(helpIcon);
        } else if (channelLogo != null && !channelLogo.isEmpty()) {
            helpIcon.setVisibility(View.VISIBLE);
            c_2.A(App.applicationContext)
                    .v(channelLogo)
                    .C0(helpIcon);
        } else {
            helpIcon.setVisibility(View.GONE);
        }

        String epg1 = String.valueOf(epgMap2.get("epg1"));
        String epg2 = String.valueOf(epgMap2.get("epg2"));
        String description = String.valueOf(epgMap2.get("description"))
                .replaceAll("<br />", "\n");

        if (epg1.isEmpty()) {
            showEmptyEpg();
            return;
        }

        int start1 = ((Number) epgMap2.get("start1")).intValue();
        int start2 = ((Number) epgMap2.get("start2")).intValue();

        int stop1 = ((Number) epgMap2.get("start2")).intValue();
        int stop2 = ((Number) epgMap2.get("stop2")).intValue();

        int fullDuration = ((stop1 - start1) / 60);

        long stop1Long = stop1;
        int remaining = (int) Math.ceil((stop1Long - currentTime) / 60.0F);
        int duration = (int) Math.ceil((stop2 - start2) / 60.0F);

        if (remaining > 0) {
            helpProgress.setVisibility(View.VISIBLE);

            int progress = fullDuration - remaining;
            float progressPercent = (float) progress / fullDuration;
            int percent = Math.round(progressPercent * 100);
            helpProgress.setProgress(percent);
        }

        String timeRange = new SimpleDateFormat("HH:mm")
                .format(new Date(start1 * 1000L)) + " - " +
                new SimpleDateFormat("HH:mm")
                        .format(new Date(stop1Long * 1000L)) + " / " +
                fullDuration + " min" + " / " +
                "+" + Integer.toString(remaining);

        String timeRange2 = new SimpleDateFormat("HH:mm")
                .format(new Date(start2 * 1000L)) + " - " +
                new SimpleDateFormat("HH:mm")
                        .format(new Date(stop2 * 1000L)) + " / " +
                (duration >= 0 ? duration : 0) + " min";

        epgText.setText(timeRange);
        durationText2.setText(timeRange2);
        bitrateLabel.setText(epg1);
        channelNameText.setText(epg2);

        if (!description.isEmpty()) {
            descriptionView.setText(description);
        } else {
            descriptionView.setText("");
        }

        showControls();
    }

    private Integer getChannelItemId(Integer index) {
        return Long.valueOf(programList.getAdapter().getItemId(index)).intValue();
    }

    private void resetPinDialog() {
        pinAttempts = 0;
        firstPin = "";
        inputHint.setText(R.string.pin_dialog_default);
        searchInput.setText("");
        infoPanel2.setVisibility(View.GONE);
        channelList2.requestFocus();

        try {
            TextView textView = channelList2.getSelectedView().findViewById(R.id.menu_value);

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
        pinChecked = true;
        searchInput.removeTextChangedListener(pinTextWatcher);
        hideKeyboard(getApplicationContext(), searchInput);
        hideSystemUi();
    }

    private boolean toggleTimer(String channel, Long timestamp) {
        List timers = new ArrayList();
        Boolean added = false;
        Object stored = epgCache.get(channel);

        if (stored instanceof List) {
            timers = (List) stored;
        }

        String s1 = Long.toString(timestamp.longValue());

        Iterator iterator = timers.iterator();
        while (true) {
            if (!iterator.hasNext()) {
                // Not scheduled yet: add the timer
                timers.add(timestamp);
                epgCache.put(channel, timers);
                added = true;
                break;
            }
            if (String.valueOf(iterator.next()).equals(s1)) {
                for (int z = 0; z < timers.size(); z++) {
                    if (String.valueOf(timers.get(z)).equals(s1)) {
                        timers.remove(z);
                        break;
                    }
                }
                break;
            }
        }

        if (channelAdapter != null) {
            channelAdapter.notifyDataSetChanged();
        }

        LocalStorage.putMap("allTimers", epgCache);

        return added;
    }

    static ListView getChannelListView(FullscreenActivity activity) {
        return activity.channelList;
    }

    static ScrollView getChannelScroll(FullscreenActivity activity) {
        return activity.channelScroll;
    }

    static void setFocusedView(FullscreenActivity activity, View v) {
        activity.dimView2 = v;
    }

    static void setChannelAnimating(FullscreenActivity activity, boolean value) {
        activity.tunnelingMode = value;
    }

    static void refreshTimers(FullscreenActivity activity) {
        activity.showChannelList();
    }

    static void refreshGuide(FullscreenActivity activity) {
        activity.hideSettings();
    }

    private void recordRecentChannel() {
        int index = audioTracks.indexOf(channelIndex);
        if (index != -1) {
            audioTracks.remove(index);
        }

        audioTracks.add(0, channelIndex);

        if (audioTracks.size() > 12) {
            audioTracks.remove(audioTracks.size() - 1);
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

    private void showSelectedItemInfo(ListView listView, Boolean b) {
        if (b) {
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
        if (epgCache.isEmpty()) return;
        long currentTime = System.currentTimeMillis() / 1000L;
        String st = "";

        for (String key : (Set<String>) epgCache.keySet()) {
            Object value = epgCache.get(key);
            if (value instanceof List) {
                List list = (List) value;
                if (list.isEmpty()) st = key;
                for (int i = 0; i < list.size(); ++i) {
                    try {
                        long timestamp = Long.parseLong(String.valueOf(list.get(i)));
                        if (timestamp < currentTime) {
                            list.remove(i);
                            --i;
                            epgCache.put(key, list);
                            LocalStorage.putMap("allTimers", epgCache);
                        } else if (timestamp == currentTime) {
                            previousIndex = channelIndex;
                            channelIndex = Integer.parseInt(key);
                            uiHandler.removeCallbacks(hideControlsTask2);
                            uiHandler.removeCallbacks(hideControlsRunnable);

                            channelNumberText.setVisibility(View.GONE);
                            hideChannelList();
                            loadCurrentChannelData();
                            channelSwitchPending = false;
                            showChannelList2();
                            updateChannelBadge();
                            LocalStorage.putString2("currentChannel", Integer.toString(channelIndex));
                            uiHandler.removeCallbacks(autoHideTask);
                            uiHandler.postDelayed(autoHideTask, 1000);
                        }
                    } catch (NumberFormatException e) {
                        Logger.logError(e);
                    }
                }
            }
        }

        if (!st.isEmpty()) {
            epgCache.remove(st);
            LocalStorage.putMap("allTimers", epgCache);
        }
    }

    static RelativeLayout getTopBar(FullscreenActivity activity) {
        return activity.rootLayout;
    }

    static String getActiveKey(FullscreenActivity activity) {
        return activity.activeKey;
    }

    static void setChannelSwitchPending(FullscreenActivity activity, boolean value) {
        activity.channelSwitchPending = value;
    }

    static void setLoaded(FullscreenActivity activity, boolean value) {
        activity.menuLoaded = value;
    }

    static void showNowPlaying(FullscreenActivity activity, float x, float y, String name, int number, String logo, String group) {
        activity.postPlaybackUpdate(x, y, name, number, logo, group);
    }

    static void scrollListItem(FullscreenActivity activity, ListView list, int position) {
        activity.scrollListTo(list, position);
    }

    private void moveSelection(ListView listView, int position) {
        int row;

        if (hasSubtitleTracks) {
            row = largeRows;
        }
        else {
            row = columnCount;
        }

        if (listView.getSelectedItemPosition() + position >= listView.getAdapter().getCount()) {
            listView.setSelection(listView.getAdapter().getCount() - 1);
        }
        else if (listView.getSelectedItemPosition() + position < 0) {
            listView.setSelection(0);

        } else {

            if (listView.getSelectedItemPosition() - listView.getFirstVisiblePosition() > row - 2) {
                listView.setSelectionFromTop(listView.getSelectedItemPosition() + position, listView.getHeight() - (listView.getHeight() / row));
            }
            else {
                listView.setSelectionFromTop(listView.getSelectedItemPosition() + position, listView.getHeight() / row * (1 + listView.getSelectedItemPosition() - listView.getFirstVisiblePosition()));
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
        if (currentGroupIndex != categoryPosition) {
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
}
