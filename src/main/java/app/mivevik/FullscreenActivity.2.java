package app.mivevik;

import android.app.Activity;
import android.os.AsyncTask;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import androidx.media3.exoplayer.ExoPlayer;

public class FullscreenActivity extends Activity implements View.OnClickListener {
    public static String currentTitle = "";
    private TextView playerLabel;
    private LinearLayout categoryPanel;
    private String groupTitle;
    private LinearLayout controlsLayout;
    private TextView favouriteLabel;
    private ExoPlayer player;
    private TextView messageText;
    private RelativeLayout infoBar;
    private RelativeLayout bottomBar;
    private LinearLayout bottomRow;
    private LinearLayout channelRow;
    private LinearLayout listLayout;
    private EditText searchField;
    private ImageButton playButton;
    private ProgressBar loadingBar;
    private FrameLayout overlayFrame;
    private String channelName;
    private View emptyView;
    private RelativeLayout rootLayout;
    private View overlayBottom;
    private TextView titleView;
    private ImageView logoView;
    private String channelPosition;
    private boolean controlsSuppressed = false;
    private final int primaryValue;
    private final int secondaryValue;
    private AsyncTask loadTask;
    private boolean controlsVisible;
    private boolean autoHide;
    private boolean hasSubtitleTracks;
    private int retryCount;
    private int sortOrder;
    private String pendingChannel;
    private int selectedPosition;
    private boolean optionEnabled;
    private Handler uiHandler;
    private Handler hideHandler;
    private Runnable hideControlsTask2;
    private Runnable channelRunnable;

    private void showSearchMode() {
        hasSubtitleTracks = true;
        channelRow.setVisibility(View.GONE);
        searchField.setVisibility(View.VISIBLE);
        rootLayout.announceForAccessibility("Search");
        controlsLayout.setVisibility(View.GONE);
        logoView.setBackgroundResource(2131231032);
        titleView.setText("Search");
        favouriteLabel.setText("Favourite");
        searchField.requestFocus();
        searchField.addTextChangedListener(new TextWatcher() {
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
                FullscreenActivity.setPendingRunnable(FullscreenActivity.this, () -> applyFilter(s));
                // Outside an active search the text is kept but nothing is filtered.
                if (FullscreenActivity.isSearchActive(FullscreenActivity.this)) {
                    FullscreenActivity.getHandler(FullscreenActivity.this)
                            .postDelayed(FullscreenActivity.getSearchRunnable(FullscreenActivity.this),
                            FullscreenActivity.getRetryDelay(FullscreenActivity.this));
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
                    FullscreenActivity.getListView(FullscreenActivity.this).setVisibility(View.GONE);
                    FullscreenActivity.getEmptyLabel(FullscreenActivity.this).setVisibility(View.VISIBLE);
                } else {
                    if (FullscreenActivity.isSearchActive(FullscreenActivity.this)) {
                        // Jumps back to the first match so the highlight does not stay on a row
                        // that has moved.
                        FullscreenActivity.getListView(FullscreenActivity.this).setSelection(0);
                    }
                    FullscreenActivity.getListView(FullscreenActivity.this).setVisibility(View.VISIBLE);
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
                        FullscreenActivity.getListView(FullscreenActivity.this).requestFocus();
                        return true;
                    }

                    if (keyCode == KeyEvent.KEYCODE_BUTTON_B
                            || keyCode == KeyEvent.KEYCODE_ESCAPE) {
                        FullscreenActivity.handleSearchDismiss(FullscreenActivity.this);
                        return true;
                    }

                }
                // Swallow media, paging and channel keys while typing
                return keyCode == KeyEvent.KEYCODE_MEDIA_REWIND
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

    private void pausePlayback() {
        // A visible player is paused through an action; otherwise the held player is called
        // directly.
        if (isPlayerVisible()) {
            sendAction("pause");
        } else {
            e0.C_2 playerControl = player;
            // With no player, this returns before controls are shown or pending tasks are
            // cancelled.
            if (playerControl == null) {
                return;
            }
            playerControl.e();
        }

        // Controls appear only if the info bar is hidden and controls are not suppressed.
        if (infoBar.getVisibility() != View.VISIBLE && (!controlsSuppressed)) {
            showControls();
        }

        // Both handlers are cleared so neither queued task runs after pausing.
        hideHandler.removeCallbacks(channelRunnable);
        uiHandler.removeCallbacks(hideControlsTask2);
        playButton.setImageResource(2131231029);
    }

    /**
     * Static accessors give the listener classes access to private fields.
     */
    static TextView getSearchLabel(FullscreenActivity activity) {
        return activity.messageText;
    }

    static String getSelectedGroup(FullscreenActivity activity) {
        return activity.channelPosition;
    }

    static LinearLayout getCategoryLayout(FullscreenActivity activity) {
        return activity.bottomRow;
    }

    /**
     * The value is stored as given, with no range check.
     */
    static void setSortOrder(FullscreenActivity activity, int i) {
        activity.sortOrder = i;
    }

    static void reloadContent(FullscreenActivity activity) {
        activity.applyChannelData();
    }

    static void handleSearchDismiss(FullscreenActivity activity) {
        activity.restoreNormalMode();
    }
}
