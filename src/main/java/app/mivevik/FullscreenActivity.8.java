package app.mivevik;

import adapter.ChannelAdapter;
import adapter.ChannelListAdapter;
import app.mivevik.net.LocalStorage;
import app.mivevik.net.Logger;

import android.app.Activity;
import android.content.Intent;
import android.database.DataSetObserver;
import android.os.AsyncTask;
import android.os.Handler;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.accessibility.AccessibilityManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import app.mivevik.common.App;
import com.google.android.flexbox.FlexboxLayout;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Full-screen channel browser and player. The static fields are shared by every instance of this
 * activity.
 */
public class FullscreenActivity extends Activity implements View.OnClickListener {

	/**
	 * Play mode
	 */
	private static int playMode;
	/** Full channel list (all pages) */
	public static List allChannels = new ArrayList<>();
	public static String currentStreamKey = null;
	/** Name of the current playlist / main group */
	public static String mainGroupName = "";
	public static String hiIconChannels = "";
	private static String cachedValue = "";
	private static String cachedExtraValue = "";

	private TextView headerText;
	private ScrollView channelScroll;
	private String currentTitle;
	private RelativeLayout dialogLayout;
	private TextView footerText;
	private LinearLayout archiveRow;
	private TextView playerLabel;
	private LinearLayout categoryPanel;
	private Toast toast;
	private TextView favouriteLabel;
	private AsyncTask loadTask;
	private String currentDescription;
	private Map epgMap;
	private ListView channelList;
	private AccessibilityManager accessibilityManager;
	private ImageView channelLogo;
	private boolean paused;
	/**
	 * List adapter
	 */
	private ChannelAdapter listAdapter;
	private String currentTime;
	private TextView channelNumberText;
	private RelativeLayout infoBar;
	private String currentLogo;
	private RelativeLayout bottomBar2;
	private ListView epgList;
	private String currentUrl;
	private RelativeLayout playerLayout;
	private String currentName;
	private LinearLayout buttonRow;
	private int previousIndex;
	private ListView categoryListView;
	private ChannelListAdapter groupAdapter;
	private FlexboxLayout tagsLayout;
	private SeekBar seekBar;
	private SeekBar brightnessBar;
	private FrameLayout overlayFrame;
	private RelativeLayout rootLayout;
	private String savedUrl;
	private LinearLayout channelsPanel;
	private View dimView;
	private TextView titleView;
	private TextView bufferLabel;
	private LinearLayout bottomBar4;
	private String savedName;
	private ImageView logoImage;
	private LinearLayout detailPanel;
	private FrameLayout osdOverlay;
	private ImageView backButton;
	private TextView statusText;
	private TextView clockText;
	private View shadeView;
	private ProgressBar progressBar;
	private int retryCount;
	private RelativeLayout controlsLayout;
	private LinearLayout optionsRow;
	private int seekAmount;
	private RelativeLayout loadingPanel;
	private LinearLayout bodyLayout;
	private String startTime;
	private String endTime;
	private String programTitle;
	private EditText filterField;
	private TextView epgTitleText;
	private String programDescription;
	private TextView epgTimeText;
	private String programTime;
	private Map channelMap;
	private TextView epgDescText;
	private boolean initialized = false;
	private boolean destroyed = false;
	private AsyncTask epgTask;
	private AsyncTask episodeTask;
	private AsyncTask channelTask;
	private AsyncTask searchTask;
	private AsyncTask refreshTask;
	private boolean fullscreen;
	private boolean epgLoaded;
	private boolean loading;
	private int jumpStep;
	private boolean muted;
	private boolean keyHandled;
	private boolean playing;
	private List channels;
	private List groupList;
	private List favorites;
	private Map categoryMap;
	private boolean categoriesChanged;
	private boolean infoVisible;
	private boolean epgDirty;
	private boolean hasSubtitles;
	private Map favouriteMap;
	private Map epgCache;
	private boolean externalPlayer;
	private String lastChannel;
	private int clickCount;
	private int columnCount;
	private int channelIndex;
	private int lastKeyCode;
	private String lastUrl;
	private String lastName;
	private String lastGroup;
	private int pageSize;
	private int currentGroupIndex;
	private int groupCount;
	private String searchQuery;
	private long lastKeyTime;
	private int zoomMode;
	private boolean contextMenuOpen;
	private boolean rememberLandscape;
	private Handler hideHandler;
	private Handler updateHandler;
	private Runnable clockRunnable;
	private Runnable hideRunnable;
	private Runnable epgRunnable;
	private Runnable tickRunnable;
	private Runnable updateRunnable;
	/** Runnable that hides controls after an inactivity period */
	private final Runnable hideControlsTask;

	/**
	 * Private methods
	 */
	private void showChannels() {
		// A list with zero or one entry counts as no list. The activity hands over to
		// NoListActivity and finishes, and nothing below runs.
		if (channels == null || channels.size() <= 1) {
			Intent intent = new Intent(this, NoListActivity.class);
			startActivity(intent);
			finish();
			return;
		}
		bufferLabel = null;
		toast.cancel();      // dismiss any visible Toast notification
		// Pending hide and update callbacks are dropped so they cannot run while the channel list
		// is open.
		hideHandler.removeCallbacks(hideRunnable);
		updateHandler.removeCallbacks(updateRunnable);
		bottomBar2.setVisibility(View.GONE);
		// In play mode 2 only the info bar is hidden. Other modes hide the controls and the body
		// instead.
		if (playMode == 2) {
			infoBar.setVisibility(View.GONE);
		} else {
			controlsLayout.setVisibility(View.GONE);
			bodyLayout.setVisibility(View.GONE);
		}
		// bottomBar4 is hidden only when groups exist.
		if (groupCount > 0) bottomBar4.setVisibility(View.GONE);
		hideConfirmExit();
		// previousIndex keeps the channel that was current when the list was opened.
		previousIndex = channelIndex;
		// The adapter is built only once and reused on later calls, so the constructor arguments
		// are captured only on the first call. Later changes arrive through setEpgData and
		// updateChannels.
		if (listAdapter == null) {
			listAdapter = new ChannelAdapter(this, channels, groupList, mainGroupName, hiIconChannels, categoryMap, currentGroupIndex, allChannels, favorites, epgCache);
		}
		// The adapter is attached only when the list has none yet.
		if (channelList.getAdapter() == null) {
			channelList.setAdapter(listAdapter);
		}

		// epgDirty is cleared only after updateChannels has run. While hasSubtitles is set it
		// stays true, so a later call repeats the update. categoriesChanged is not cleared here.
		if (categoriesChanged || epgDirty) {
			if (categoriesChanged) {
				listAdapter.setEpgData(categoryMap);
			}
			if (epgDirty && !hasSubtitles) {
				listAdapter.updateChannels(channels, groupList, currentGroupIndex, favorites);
				epgDirty = false;
			}
			listAdapter.notifyDataSetChanged();
		}
		// currentGroupIndex 0 means all channels. Group N is read at index N - 1. At 0,
		// infoVisible keeps its previous value.
		if (currentGroupIndex != 0) {
			String isNew = getChannelValue(currentGroupIndex - 1, "new");
			infoVisible = isFlagSet(isNew);
		}
		if (!hasSubtitles) {
			if (currentGroupIndex == 0) {
				logoImage.setBackgroundResource(R.drawable.ic_logo_usa);
				titleView.setText("All channels");
			} else {
				titleView.setText(getChannelValue(currentGroupIndex - 1, "name"));
				if (infoVisible) {
					logoImage.setBackgroundResource(R.drawable.ic_nl);
					favouriteLabel.setText("Edit");
				} else {
					logoImage.setBackgroundResource(R.drawable.ic_logo_usa);
					favouriteLabel.setText("Favourite");
				}
			}
		}
		detailPanel.setVisibility(View.GONE);
		channelsPanel.setVisibility(View.VISIBLE);
		epgList.setVisibility(View.GONE);
		channelList.setVisibility(View.VISIBLE);
		rootLayout.setVisibility(View.VISIBLE);
		rootLayout.announceForAccessibility("Channels");
		archiveRow.setVisibility(View.VISIBLE);
		categoryPanel.setVisibility(View.VISIBLE);
		int targetIndex;
		if (!hasSubtitles) {
			if (currentGroupIndex == 0) {
				// "All channels" root view
				targetIndex = channelIndex - 1;
			} else {
				// Filtered group view — adjust by the group's position offset
				if (groupList != null) {
					int groupPos = parseNumber(getChannelValue(currentGroupIndex - 1, "pos"));
					// Example: channelIndex 15 in a group whose "pos" is "10" gives row (15 - 1) -
					// 10 = 4, the fifth row of the group.
					targetIndex = (channelIndex - 1) - groupPos;
				} else {
					targetIndex = 0;
				}
			}
			// When every row fits within columnCount, the padding and scrollbar are removed.
			// Otherwise a 12 px right padding and an 8 px scrollbar are set; both values are raw
			// pixels.
			if (channelList.getCount() <= columnCount) {
				channelList.setPadding(0, 0, 0, 0);
				channelList.setScrollBarSize(0);
			} else {
				float scale = getResources().getDisplayMetrics().density;
				int rightPadding = 12;
				channelList.setPadding(0, 0, rightPadding, 0);
				channelList.setScrollBarSize(8);
			}
			// With accessibility enabled, the row is selected without a pixel offset.
			if (accessibilityManager.isEnabled()) {
				channelList.setSelection(targetIndex);
			} else {
				// The offset is computed with integer division, so columnCount must be non-zero
				// here. Example: height 900 and columnCount 9 give 100 * 4 = 400 px from the top;
				// columnCount 1 gives an offset of 0.
				channelList.setSelectionFromTop(targetIndex, channelList.getHeight() / columnCount * (columnCount / 2));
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
					if (keyCode != KeyEvent.KEYCODE_DPAD_UP && keyCode != KeyEvent.KEYCODE_DPAD_DOWN && keyCode != 52 && keyCode != KeyEvent.KEYCODE_ENTER && keyCode != 111 && keyCode != 160 && keyCode != 164) {
						switch (keyCode) {
							case KeyEvent.KEYCODE_DPAD_CENTER:
							case 24:
							case 25:
								break;
							default:
								break navigation;
						}
					}
					if (keyCode != KeyEvent.KEYCODE_DPAD_UP || !isNavigationLocked(FullscreenActivity.this) || selectedPosition != 0 || event.getAction() != KeyEvent.ACTION_DOWN) {
						if (keyCode == KeyEvent.KEYCODE_DPAD_UP && canMoveUp(FullscreenActivity.this, getChannelListView(FullscreenActivity.this)) && event.getAction() == KeyEvent.ACTION_DOWN) {
							moveUp(FullscreenActivity.this, getChannelListView(FullscreenActivity.this));
							return true;
						}
						if (keyCode == KeyEvent.KEYCODE_DPAD_DOWN && canMoveDown(FullscreenActivity.this, getChannelListView(FullscreenActivity.this)) && event.getAction() == KeyEvent.ACTION_DOWN) {
							moveDown(FullscreenActivity.this, getChannelListView(FullscreenActivity.this));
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
						case 4:     // KEYCODE_BACK
						case 30:    // KEYCODE_B
						case 36:
						case 67:    // KEYCODE_DEL
						case 97:
							if (isSearchShown(FullscreenActivity.this)) {
								setSearchActive(FullscreenActivity.this, false);
								retryPlayback(FullscreenActivity.this);
							} else if (isNavigationLocked(FullscreenActivity.this)) {
								if (getSearchBox(FullscreenActivity.this).isFocused()) {
									handleSearchDismiss(FullscreenActivity.this);
								} else {
									getSearchBox(FullscreenActivity.this).requestFocus();
								}
							} else {
								setScrollPosition(FullscreenActivity.this, getSavedScrollPosition(FullscreenActivity.this));
								refreshSelection(FullscreenActivity.this);
								prepareForPlayback(FullscreenActivity.this);
							}
							return true;
						case 33:
						case 35:
						case 103:
						case 172:
						case 184:
							break;
						case 37:
						case 102:
						case 165:
							handleOptionsKey(FullscreenActivity.this);
							return true;
						case 40:
						case 99:
						case 186:
							refreshEpgView(FullscreenActivity.this);
							return true;
						case 41:
						case 82:
							// While the menu button is disabled, these keys are consumed with no
							// effect. Otherwise they break to the shared handling after the
							// switch.
							if (!App.menuButtonEnabled) {
								return true;
							}
							break;
						case 49:
						case 62:
						case 85:
						case 999999999:
							if (isLoaded(FullscreenActivity.this)) {
								refreshEpgView(FullscreenActivity.this);
							} else if (isExternalPlayerMode(FullscreenActivity.this)) {
								// The locked path applies when the locked URL is non-empty and no
								// "parentCode" is stored. At page index 3 or above this key does
								// nothing.
								if (getLockedUrl(FullscreenActivity.this) != null && !getLockedUrl(FullscreenActivity.this).isEmpty() && !LocalStorage.hasKey("parentCode")) {
									if (getPageIndex(FullscreenActivity.this) < 3) {
										// Integer.parseInt throws NumberFormatException unless the
										// channel number is a plain integer string.
										showChannelFor(FullscreenActivity.this, getLockedUrl(FullscreenActivity.this), Integer.parseInt(getChannelNumber(FullscreenActivity.this)));
									}
								} else {
									setExternalPlayer(FullscreenActivity.this, true);
									getSearchLabel(FullscreenActivity.this).setText("External player");
									launchExternalPlayer(FullscreenActivity.this, getChannelNumber(FullscreenActivity.this));
								}
							}
							return true;
						case 52:
							handleKeyX(FullscreenActivity.this);
							return true;
						case 96:
						case 106:
						case 107:
							if (isLoaded(FullscreenActivity.this)) {
								if (isCurrentChannelPlayable(FullscreenActivity.this)) {
									if (getFallbackUrl(FullscreenActivity.this) != null && !getFallbackUrl(FullscreenActivity.this).isEmpty() && !LocalStorage.hasKey("parentCode")) {
										if (getPageIndex(FullscreenActivity.this) < 3) {
											showChannelFor(FullscreenActivity.this, getFallbackUrl(FullscreenActivity.this), Integer.parseInt(getSelectedGroup(FullscreenActivity.this)));
										}
									} else if (getStreamType(FullscreenActivity.this).equals("avi")) {
										launchExternalPlayer(FullscreenActivity.this, getSelectedGroup(FullscreenActivity.this));
									} else {
										prepareForPlayback(FullscreenActivity.this);
										playChannel(FullscreenActivity.this, Integer.parseInt(getSelectedGroup(FullscreenActivity.this)));
									}
								}
							} else {
								setMenuOpen(FullscreenActivity.this, true);
								if (getChannelListView(FullscreenActivity.this).getSelectedView().findViewById(R.id.AI).getVisibility() != View.VISIBLE && getChannelListView(FullscreenActivity.this).getSelectedView().findViewById(R.id.activity_name).getVisibility() != View.VISIBLE) {
									applyBooleanUpdate(FullscreenActivity.this, false);
								} else {
									applyBooleanUpdate(FullscreenActivity.this, true);
								}
							}
							return true;
						default:
							// Any other released key is consumed.
							return true;
					}
					// Keys that break out of the release switch end here. With a loaded list they
					// open details when canShowDetails allows it; otherwise they open the options.
					if (isLoaded(FullscreenActivity.this)) {
						if (canShowDetails(FullscreenActivity.this)) {
							showDetails(FullscreenActivity.this);
						}
					} else {
						handleOptionsKey(FullscreenActivity.this);
					}
					return true;
				}
				switch (keyCode) {
					case 21:
						if (selectedPosition == 0) {
							getHandler(FullscreenActivity.this).removeCallbacks(getPendingRunnable(FullscreenActivity.this));
							getHandler(FullscreenActivity.this).postDelayed(getPendingRunnable(FullscreenActivity.this), getHideDelay(FullscreenActivity.this));
						}
						// Paging applies only when the stream title is "1" and navigation is not
						// locked. Page 1 is first reset to 0, so moveToChannel receives -1; page 3
						// passes 2.
						if (getStreamTitle(FullscreenActivity.this).equals("1") && !isNavigationLocked(FullscreenActivity.this)) {
							if (getPageNumber(FullscreenActivity.this) == 1) {
								setPageNumber(FullscreenActivity.this, 0);
							}
							moveToChannel(FullscreenActivity.this, getChannelListView(FullscreenActivity.this), getListAdapter(FullscreenActivity.this), getPageNumber(FullscreenActivity.this) - 1, false);
						} else if (hasPendingSearch(FullscreenActivity.this)) {
							if (!isNavigationLocked(FullscreenActivity.this)) {
								getHandler(FullscreenActivity.this).removeCallbacks(getPendingRunnable(FullscreenActivity.this));
								refreshTrackList(FullscreenActivity.this);
							}
						} else {
							// Otherwise the selection moves back by the selection step, given as a
							// negative amount.
							applyListSelection(FullscreenActivity.this, getChannelListView(FullscreenActivity.this), getSelectionIndex(FullscreenActivity.this) * -1);
						}
						return true;
					case 22:
						if (getStreamTitle(FullscreenActivity.this).equals("1") && !isNavigationLocked(FullscreenActivity.this)) {
							moveToChannel(FullscreenActivity.this, getChannelListView(FullscreenActivity.this), getListAdapter(FullscreenActivity.this), getPageNumber(FullscreenActivity.this) + 1, false);
						} else {
							applyListSelection(FullscreenActivity.this, getChannelListView(FullscreenActivity.this), getSelectionIndex(FullscreenActivity.this));
						}
						return true;
					case 33:
					case 35:
					case 49:
					case 62:
					case 85:
					case 96:
					case 99:
					case 106:
					case 107:
					case 172:
					case 184:
						break;
					case 34:
					case 87:
						// These keys jump to the last row; the keys handled further down jump to
						// the first.
						getChannelListView(FullscreenActivity.this).setSelection(getChannelListView(FullscreenActivity.this).getAdapter().getCount() - 1);
						return true;
					case 41:
					case 82:
						if (!App.menuButtonEnabled) {
							return true;
						}
						break;
					case 44:
					case 108:
					case 126:
						if (isExternalPlayerMode(FullscreenActivity.this)) {
							if (getLockedUrl(FullscreenActivity.this) != null && !getLockedUrl(FullscreenActivity.this).isEmpty() && !LocalStorage.hasKey("parentCode")) {
								if (getPageIndex(FullscreenActivity.this) < 3) {
									showChannelFor(FullscreenActivity.this, getLockedUrl(FullscreenActivity.this), Integer.parseInt(getChannelNumber(FullscreenActivity.this)));
								}
							} else {
								setExternalPlayer(FullscreenActivity.this, true);
								getSearchLabel(FullscreenActivity.this).setText("External player");
								launchExternalPlayer(FullscreenActivity.this, getChannelNumber(FullscreenActivity.this));
							}
						}
						return true;
					case 46:
					case 84:
					case 183:
						if (isInBackground(FullscreenActivity.this) && !isNavigationLocked(FullscreenActivity.this)) {
							if (isSearchShown(FullscreenActivity.this)) {
								setAudioMuted(FullscreenActivity.this, true);
							} else {
								setSearchActive(FullscreenActivity.this, true);
								retryPlayback(FullscreenActivity.this);
							}
						} else {
							if (isFavouriteSelected(FullscreenActivity.this)) {
								setItemFavourite(FullscreenActivity.this, getChannelListView(FullscreenActivity.this), true);
							} else {
								setItemFavourite(FullscreenActivity.this, getChannelListView(FullscreenActivity.this), false);
							}
							updateFavourites(FullscreenActivity.this, getChannelListView(FullscreenActivity.this), 1);
						}
						return true;
					case 47:
						refreshTrackList(FullscreenActivity.this);
						return true;
					case 51:
					case 88:
						getChannelListView(FullscreenActivity.this).setSelection(0);
						return true;
					case 53:
					case 100:
					case 185:
						if (!isNavigationLocked(FullscreenActivity.this)) {
							// The sort type only goes up here. It is not wrapped in this method.
							setSortType(FullscreenActivity.this, getSortType(FullscreenActivity.this) + 1);
							applySortOrder(FullscreenActivity.this);
						}
						return true;
					case 69:
					case 89:
					case 92:
					case 104:
					case 166:
						// "pageButton" is written only while App.unusedFlagS is false. After the
						// first press the flag stays set and the write is skipped.
						if (!App.unusedFlagS) {
							App.unusedFlagS = true;
							LocalStorage.putString2("pageButton", "1");
						}

						// On the first row, pressing this key restarts the pending runnable's
						// delay instead of leaving the old schedule in place.
						if (selectedPosition == 0) {
							getHandler(FullscreenActivity.this).removeCallbacks(getPendingRunnable(FullscreenActivity.this));
							getHandler(FullscreenActivity.this).postDelayed(getPendingRunnable(FullscreenActivity.this), getHideDelay(FullscreenActivity.this));
						}

						// This is the mirror of DPAD left/right: these keys page when the stream
						// title is not "1", and step the selection when it is.
						if (!getStreamTitle(FullscreenActivity.this).equals("1") && !isNavigationLocked(FullscreenActivity.this)) {
							if (getPageNumber(FullscreenActivity.this) == 1) {
								setPageNumber(FullscreenActivity.this, 0);
							}
							moveToChannel(FullscreenActivity.this, getChannelListView(FullscreenActivity.this), getListAdapter(FullscreenActivity.this), getPageNumber(FullscreenActivity.this) - 1, false);
						} else {
							applyListSelection(FullscreenActivity.this, getChannelListView(FullscreenActivity.this), getSelectionIndex(FullscreenActivity.this) * -1);
							if (hasPendingSearch(FullscreenActivity.this)) {
								Logger.logInfo("Search!");
								if (!isNavigationLocked(FullscreenActivity.this)) {
									getHandler(FullscreenActivity.this).removeCallbacks(getPendingRunnable(FullscreenActivity.this));
									refreshTrackList(FullscreenActivity.this);
								}
							}
						}
						return true;
					case 70:
					case 90:
					case 93:
					case 105:
					case 167:
						if (!getStreamTitle(FullscreenActivity.this).equals("1") && !isNavigationLocked(FullscreenActivity.this)) {
							moveToChannel(FullscreenActivity.this, getChannelListView(FullscreenActivity.this), getListAdapter(FullscreenActivity.this), getPageNumber(FullscreenActivity.this) + 1, false);
						} else {
							applyListSelection(FullscreenActivity.this, getChannelListView(FullscreenActivity.this), getSelectionIndex(FullscreenActivity.this));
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
				setKeyRepeating(FullscreenActivity.this, event.getRepeatCount() == 0);
				return true;
			}
		});
		channelList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView e, View view, int position, long id) {
				Map item = (Map) e.getAdapter().getItem(position);
				// Header rows do nothing on click.
				if ("true".equals(getListAdapter(FullscreenActivity.this).getItem(position).get("isHeader"))) return;
				String chNr = (String) item.get("chNr");
				String pos = (String) item.get("pos");
				String par = (String) item.get("par");
				// The pending value is set before the lock check, so a click that ends at the lock
				// also sets it.
				setPendingUrl(FullscreenActivity.this, chNr);
				// A non-empty "par" locks the row unless "parentCode" is stored. Below page index
				// 3 the lock flow opens; at 3 or above only a message is shown.
				if (par != null && !par.isEmpty() && !LocalStorage.hasKey("parentCode")) {
					if (getPageIndex(FullscreenActivity.this) < 3) {
						showChannelFor(FullscreenActivity.this, par, getTrackIndex(FullscreenActivity.this, pos));
					} else {
						showTitleMessage(FullscreenActivity.this, "Channel locked!");
					}
				} else if (isSearchShown(FullscreenActivity.this)) {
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
					if (!isSeekingGroup(FullscreenActivity.this)) {
						setSeekingGroup(FullscreenActivity.this, true);
						focusChannelRow(FullscreenActivity.this, getChannelListView(FullscreenActivity.this).getSelectedItemPosition());
					} else {
						setSeekingGroup(FullscreenActivity.this, false);
					}
					if (getListAdapter(FullscreenActivity.this) != null) {
						getListAdapter(FullscreenActivity.this).setHighlightEnabled(isSeekingGroup(FullscreenActivity.this));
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
						playChannel(FullscreenActivity.this, getTrackIndex(FullscreenActivity.this, pos));
					}
				}
			}
		});
		channelList.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			@Override
			public boolean onItemLongClick(AdapterView parent, View itemView, int position, long itemPosition2) {
				setMenuOpen(FullscreenActivity.this, true);
				// getSelectedView returns null when nothing is selected, which leads to the
				// NullPointerException caught below. In that case the update falls back to false.
				try {
					if (getChannelListView(FullscreenActivity.this).getSelectedView().findViewById(R.id.AI).getVisibility() != View.VISIBLE && getChannelListView(FullscreenActivity.this).getSelectedView().findViewById(R.id.activity_name).getVisibility() != View.VISIBLE) {
						applyBooleanUpdate(FullscreenActivity.this, false);
					} else {
						applyBooleanUpdate(FullscreenActivity.this, true);
					}
				} catch (NullPointerException e) {
					Logger.logError(e);
					applyBooleanUpdate(FullscreenActivity.this, false);
				}
				return true;
			}
		});
		channelList.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView parent, View view, int pos, long id) {
				getHandler(FullscreenActivity.this).removeCallbacks(getPendingRunnable(FullscreenActivity.this));
				// On the first row the pending runnable is rescheduled. On any other row the hint
				// and the dim view are hidden.
				if (pos == 0) {
					getHandler(FullscreenActivity.this).postDelayed(getPendingRunnable(FullscreenActivity.this), getHideDelay(FullscreenActivity.this));
				} else {
					setHintVisible(FullscreenActivity.this, false);
					if (getDimView(FullscreenActivity.this).getVisibility() != View.GONE) {
						getDimView(FullscreenActivity.this).setVisibility(View.GONE);
					}
				}
				updateDetailPosition(FullscreenActivity.this, pos);
				getListAdapter(FullscreenActivity.this).setHighlightPosition(pos);

				if (getSubtitleView(FullscreenActivity.this) != null) {
					getSubtitleView(FullscreenActivity.this).setEllipsize(TextUtils.TruncateAt.END);
				}
				if (view != null) {
					setEpgInfoLabel(FullscreenActivity.this, (TextView) view.findViewById(R.id.lines));
					getHandler(FullscreenActivity.this).removeCallbacks(getTickRunnable(FullscreenActivity.this));
					// The tick runnable is posted after 600 ms only when the info view's second
					// line (line index 1) is ellipsized. It is removed first so that selections
					// made in quick succession leave at most one pending.
					if (getInfoView(FullscreenActivity.this) != null && getInfoView(FullscreenActivity.this).getLayout() != null && getInfoView(FullscreenActivity.this).getLayout().getEllipsisCount(1) > 0) {
						getHandler(FullscreenActivity.this).postDelayed(getTickRunnable(FullscreenActivity.this), 600L);
					}
					if (isSeekingGroup(FullscreenActivity.this)) {
						applyZoom(FullscreenActivity.this, getZoomMode(FullscreenActivity.this), getZoomLevel(FullscreenActivity.this));
					}
					setTitleLabel2(FullscreenActivity.this, getInfoView(FullscreenActivity.this));
					focusChannelRow(FullscreenActivity.this, getZoomLevel(FullscreenActivity.this));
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
				// otherwise, so an unfocused list shows no highlighted row.
				if (hasFocus) {
					getChannelListView(FullscreenActivity.this).setSelector(R.drawable.selection_background);
					getHandler(FullscreenActivity.this).removeCallbacks(getPendingRunnable(FullscreenActivity.this));
					if (canMoveUp(FullscreenActivity.this, getChannelListView(FullscreenActivity.this))) {
						getHandler(FullscreenActivity.this).postDelayed(getPendingRunnable(FullscreenActivity.this), getHideDelay(FullscreenActivity.this));
					}
				} else {
					getChannelListView(FullscreenActivity.this).setSelector(android.R.color.transparent);

					getHandler(FullscreenActivity.this).removeCallbacks(getPendingRunnable(FullscreenActivity.this));
					setHintVisible(FullscreenActivity.this, false);
					if (getDimView(FullscreenActivity.this).getVisibility() != View.GONE) {
						getDimView(FullscreenActivity.this).setVisibility(View.GONE);
					}
					if (getInfoView(FullscreenActivity.this) != null) {
						getInfoView(FullscreenActivity.this).setEllipsize(TextUtils.TruncateAt.END);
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
		// while canMoveUp holds.
		listAdapter.registerDataSetObserver(new DataSetObserver() {
			@Override
			public void onChanged() {
				super.onChanged();
				getHandler(FullscreenActivity.this).removeCallbacks(getPendingRunnable(FullscreenActivity.this));
				if (canMoveUp(FullscreenActivity.this, getChannelListView(FullscreenActivity.this))) {
					getHandler(FullscreenActivity.this).postDelayed(getPendingRunnable(FullscreenActivity.this), getHideDelay(FullscreenActivity.this));
				}
			}
		});
	}

}
