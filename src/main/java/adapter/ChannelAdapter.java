/*
 * Backs a channel list view: rows come from a List of channel Maps, shown through a list of
 * Integer indexes into that list or, after a search, through a mix of group header Maps and
 * indexes. The constructor and updateChannels build the index list for the chosen view mode and
 * point sourceList, baseList and displayList at it together. getItem resolves each display entry
 * back to its channel Map, and getView fills the row from that Map plus the EPG maps, icon number
 * sets, favourites, reminders and filter rules. The filter searches sourceList and swaps
 * displayList in publishResults, and an empty query restores baseList.
 */
package adapter;

import app.mivevik.net.LocalStorage;

import android.app.Activity;
import android.util.ArrayMap;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.widget.BaseAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import app.mivevik.R;
import app.mivevik.common.App;

import com.bumptech.glide.Glide;

import app.mivevik.net.JsonUtils;
import app.mivevik.net.Logger;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;

public class ChannelAdapter extends BaseAdapter implements ListAdapter, Filterable {
  private final Activity activity;
  private final List channels;
  /**
   * Channel numbers parsed from smallIconList; a chNr found here gets the narrow logo width unless
   * it is also in hiResIconNumbers.
   */
  private final Set<String> smallIconNumbers = new HashSet<>();
  private final int defaultIconWidth;
  private final String smallIconList;
  /**
   * Channel numbers parsed from hiResIconList; in getView these take precedence over the small
   * set.
   */
  private final Set<String> hiResIconNumbers = new HashSet<>();
  private final String hiResIconList;
  /**
   * Group markers, each a Map whose "pos" string is the channel index where the group starts;
   * viewMode n selects marker n-1.
   */
  private final List positionMarkers;
  private final List filterRules;
  private List favouriteChannels;
  private final Map reminders;
  private final int iconWidthPx;
  /**
   * 0 shows every non-favourite channel numbered by row; any other value selects one group, whose
   * rows show each channel's own "pos".
   */
  private volatile int viewMode;
  private List visibleIndexes;
  /**
   * The channel list that Integer entries in displayList index into. These fields are volatile
   * because performFiltering reads them off the UI thread.
   */
  private volatile List sourceList;
  /**
   * The index list that an empty filter query restores.
   */
  private volatile List baseList;
  /**
   * What getCount and getItem read; after filtering it holds header Maps as well as Integers.
   */
  private volatile List displayList;
  private boolean highlightEnabled;
  private boolean editing;
  /**
   * Display position whose name text pulses while highlightEnabled is set.
   */
  private int highlightPosition = 0;
  private Map epgData;
  /**
   * Run after each published filter result, when not null.
   */
  private Runnable updateCallback;

  public ChannelAdapter(Activity activity, List channels, List positionMarkers, String smallIconList, String hiResIconList, Map epgData, int viewMode, List filterRules, List favouriteChannels, Map reminders) {
    this.activity = activity;
    this.channels = channels;
    this.positionMarkers = positionMarkers;
    this.smallIconList = smallIconList;
    this.hiResIconList = hiResIconList;
    parseQuotedNames(smallIconList, smallIconNumbers);
    parseQuotedNames(hiResIconList, hiResIconNumbers);
    // 16dp in pixels, e.g. 32px at density 2.0; the logo width for small-icon channels.
    this.iconWidthPx = toPx(16);
    // Every other logo keeps MATCH_PARENT width.
    this.defaultIconWidth = ViewGroup.LayoutParams.MATCH_PARENT;
    this.epgData = epgData;
    this.filterRules = filterRules;
    this.favouriteChannels = favouriteChannels;
    this.reminders = reminders;
    this.viewMode = viewMode;
    // All three display fields start on the same index list, so getItem works before any
    // filtering.
    this.visibleIndexes = buildVisibleIndexes(channels, positionMarkers, viewMode, favouriteChannels);
    baseList = visibleIndexes;
    sourceList = channels;
    displayList = visibleIndexes;
  }
  // Collects every substring enclosed in double quotes.
  private void parseQuotedNames(String s, Set out) {
    // The set is cleared first, so it holds only names from this string.
    out.clear();
    if (s == null || s.isEmpty()) return;
    int start = -1;
    for (int i = 0; i < s.length(); i++) {
      if (s.charAt(i) == '"') {
        if (start == -1) {
          start = i + 1;
        } else {
          // Quotes pair up in order, empty pairs are skipped and an unclosed last quote is
          // dropped: the text "101","","7 yields only 101.
          if (i > start) out.add(s.substring(start, i));
          start = -1;
        }
      }
    }
  }
  /**
   * True only when reminders holds a non-empty List under this key; a missing key or a non-List value
   * counts as none.
   */
  private boolean hasReminders(String channelPos) {
    // Keys are the posForEpg strings passed from getView (origPos, else pos).
    Object v = reminders.get(channelPos);
    List src = (v instanceof List) ? (List) v : null;
    return (src != null && !src.isEmpty());
  }
  private int toPx(int dp) {
    // Rounds dp times screen density to whole pixels.
    return Math.round(dp * activity.getResources().getDisplayMetrics().density);
  }
  // Indexes into channels for the selected group; viewMode 0 lists every channel after the first without a favourite position.
  private List buildVisibleIndexes(List channels, List markers, int viewMode, List favs) {
    List idx = new ArrayList();
    int end; int start; int markerCount = (markers != null) ? markers.size() : 0;
    if (viewMode != 0) {
      try {
        // A group runs from its marker's pos to the next marker's pos, or to the last channel
        // index for the final group. With markers "0", "10", "25" and 30 channels, viewMode 2
        // gives indexes 11 to 25 and viewMode 3 gives 26 to 29.
        start = Integer.parseInt((String) ((Map) markers.get(viewMode - 1)).get("pos"));
        if (viewMode == markerCount)
          end = channels.size() - 1;
        else
          end = Integer.parseInt((String) ((Map) markers.get(viewMode)).get("pos"));
      } catch (NullPointerException | IndexOutOfBoundsException e) {
        // An out-of-range viewMode or null markers fall back to the whole list and the error is
        // logged.
        end = channels.size() - 1;
        start = 0;
        Logger.logError(e);
      }
    }
    else {
      start = 0;
      end = channels.size() - 1;
    }
    // The loop starts at start + 1, so the channel at the marker's own pos is never listed, and
    // index 0 is skipped in viewMode 0 too.
    for (int i = start + 1; i < end + 1; i++) {
      Map ch = (Map) channels.get(i);
      String favPos = (ch != null) ? (String) ch.get("favPos") : null;
      // In viewMode 0, entries with a favPos are left out; in group mode every entry in the range
      // is kept.
      if (viewMode == 0) {
        if (favPos == null) idx.add(i);
      } else idx.add(i);
    }
    return idx;
  }
  private void pulseView(View view)
  {
    // Restarts the fade-out, so out and in keep alternating every 500 ms until the animator is
    // cancelled, as getView does before reusing a row.
    fadeOutView(view);
  }
  private void fadeInView(View view)
  {
    view.animate().alpha(1.0f).setDuration(500).setInterpolator(new AccelerateDecelerateInterpolator()).withEndAction(() -> pulseView(view));
  }
  private void fadeOutView(View view)
  {
    // Alpha is reset to full first, so each pulse starts from 1.0 even after an interrupted fade.
    view.setAlpha(1.0f);
    view.animate().alpha(0.05f).setDuration(500).setInterpolator(new AccelerateDecelerateInterpolator()).withEndAction(() -> fadeInView(view)).start();
  }
  @Override public boolean areAllItemsEnabled() {
    // Header rows from filtering may be disabled, so isEnabled decides per row.
    return false;
  }
  @Override public int getCount() {
    if (displayList == null || displayList.isEmpty()) return 0;
    else return displayList.size();
  }
  @Override public Filter getFilter() {
    return new Filter() {
      @Override protected FilterResults performFiltering(CharSequence constraint) {
        FilterResults r = new FilterResults();
        // The query, names and titles are all lowercased with the default locale, so matching
        // ignores case.
        String q = constraint == null ? "" : constraint.toString().toLowerCase(Locale.getDefault());
        Map epg = null; if (epgData != null) epg = (Map) epgData.get("epg1");
        // Without the "epg1" map only channel names are searched.
        if (q.isEmpty()) { r.values = baseList; r.count = baseList != null ? baseList.size() : 0; }
        else {
          List out = new ArrayList();
          Map grouped = new LinkedHashMap();
          // A channel Map matches when its lowercased chName, or its current EPG title looked up
          // in epg1 by chNr, contains the query; non-Map entries are skipped.
          for (int idx = 0; idx < sourceList.size(); idx++) {
            Object entry = sourceList.get(idx);
            Map row = (entry instanceof Map) ? (Map) entry : null; if (row == null) continue;
            String chnr = (String) row.get("chNr");
            String name = row.get("chName") != null ? ((String) row.get("chName")).toLowerCase(Locale.getDefault()) : "";
            String cur  = (chnr != null && epg != null && epg.containsKey(chnr)) ? ((String) epg.get(chnr)).toLowerCase(Locale.getDefault()) : "";
            if (name.contains(q) || cur.contains(q))
            {
              String gr = ((row.get("gr") != null) ? (String) row.get("gr") : "");
              // The LinkedHashMap keeps groups in first-match order; channels without "gr" fall
              // under the empty group name.
              grouped.putIfAbsent(gr, new ArrayList());
              ((List) grouped.get(gr)).add(idx);
            }
          }
          // Each group gets a header Map followed by its matching indexes, groups in list order.
          for (Object gr : grouped.keySet()) {
            // Matches 3 and 7 in "Sports" and 12 in "Kids" give the list [Sports header, 3, 7,
            // Kids header, 12] with a count of 5.
            Map h = new ArrayMap(); h.put("isHeader", "true"); h.put("gr", gr); out.add(h);
            List matches = (List) grouped.get(gr);
            if (matches != null) out.addAll(matches);
          }
          r.values = out; r.count = out.size();
        }
        return r;
      }
      @Override protected void publishResults(CharSequence constraint, FilterResults results) {
        // Runs on the UI thread and replaces what getItem and getCount see.
        displayList = (List) results.values;
        notifyDataSetChanged();
        if (updateCallback != null) updateCallback.run();
      }
    };
  }
  @Override public long getItemId(int position) {
    return position;
  }
  @Override public View getView(int position, View convertView, ViewGroup parent) {
    View v = convertView;
    ChannelHolder h;
    // Views are looked up once per inflated row and kept in its tag for reuse.
    if (v == null) {
      v = activity.getLayoutInflater().inflate(R.layout.list_item_channel, parent, false);
      h = new ChannelHolder();
      h.headerText = v.findViewById(R.id.headerText);
      h.contentLayout = v.findViewById(R.id.contentLayout);
      h.numberText = v.findViewById(R.id.channelNumberTextView);
      h.editMarker = v.findViewById(R.id.dummyRightView);
      h.logoView = v.findViewById(R.id.channelLogo);
      h.initialsText   = v.findViewById(R.id.channelInitials);
      h.nameText = v.findViewById(R.id.channelNameTextView);
      h.favouriteIcon = v.findViewById(R.id.AI);
      h.archiveIcon = v.findViewById(R.id.hiResIcon);
      h.reminderIcon = v.findViewById(R.id.activity_name);
      h.progressLayout = v.findViewById(R.id.progressLayout);
      h.programText = v.findViewById(R.id.lines);
      h.timeText = v.findViewById(R.id.timeLeft);
      h.progressBar = v.findViewById(R.id.progressBar);
      v.setTag(h);
    } else h = (ChannelHolder) v.getTag();
    // A reused row may still carry a pulse or faded alpha from its previous position, so both are
    // reset before binding.
    v.clearAnimation(); v.setAlpha(1.0f); h.nameText.animate().cancel(); h.nameText.setAlpha(1.0f);
    Map ch = getItem(position); if (ch == null) return v;
    // The row number is position + 1 in viewMode 0 and the channel's "pos" in group mode; a favPos
    // overrides both.
    String displayIndex = (viewMode == 0) ? String.valueOf(position + 1) : (String) ch.get("pos");
    String chNr = (String) ch.get("chNr");
    String chUrl = (String) ch.get("chUrl");
    String logo = (String) ch.get("logo");
    String logoSmall = (String) ch.get("logoSmall");
    String chArc = (String) ch.get("chArc");
    String favPos = (String) ch.get("favPos");
    String group = (String) ch.get("gr");
    String group2 = "";
    if (position > 0) {
      Map prev = getItem(position - 1);
      group2 = (prev != null) ? (String) prev.get("gr") : null;
    }
    // Header rows from filtering show only the group name.
    if ("true".equals(ch.get("isHeader"))) {
      h.headerText.setVisibility(View.VISIBLE); h.contentLayout.setVisibility(View.GONE);
      h.headerText.setText((CharSequence) ch.get("gr"));
    } else {
      h.headerText.setVisibility(View.GONE);
      h.contentLayout.setVisibility(View.VISIBLE);
      // origPos is preferred over pos as the reminders key.
      String posForEpg = (ch.get("origPos") != null) ? (String) ch.get("origPos") : (String) ch.get("pos");
      String chtitle = "", chstart = "", chend = "";
      try {
        // "epg1" holds titles, "start1" start times and "start2" end times, all keyed by chNr and
        // in epoch seconds. A missing start or end map throws and is logged, and a missing time
        // skips the channel; both leave the title empty.
        if (epgData != null && chNr != null &&!chNr.equals("ext")) {
          Map epg = (epgData != null) ? (Map) epgData.get("epg1") : null;
          Map start = (epgData != null) ? (Map) epgData.get("start1") : null;
          Map end = (epgData != null) ? (Map) epgData.get("start2") : null;
          if (epg != null && epg.containsKey(chNr) && start.get(chNr) != null && end.get(chNr) != null) {
            chtitle = (String) epg.get(chNr);
            chstart = String.valueOf(start.get(chNr));
            chend = String.valueOf(end.get(chNr));
          }
        }
      } catch (NullPointerException e) { Logger.logError(e); }
      JSONObject downloadInfo = new JSONObject();
      // chNr "avi" marks a video link: the title becomes the last URL segment with "watch?v="
      // removed, so ".../watch?v=abc123" gives "abc123". Download state is read from LocalStorage
      // under the URL-encoded URL as JSON with saved and total.
      if (chNr != null && chUrl != null && chNr.equals("avi")) {
        String[] urlParts = chUrl.split("/");
        chtitle = urlParts[urlParts.length - 1];
        chtitle = chtitle.replace("watch?v=", "");
        String downloadKey;
        try {
          downloadKey = URLEncoder.encode(chUrl, "UTF-8");
          if (LocalStorage.hasKey(downloadKey)) {
            String downloadJson = LocalStorage.getString(downloadKey);
            if (!downloadJson.isEmpty()) {
              downloadInfo = JsonUtils.parseObject(downloadJson);
            }
          }
        } catch (UnsupportedEncodingException e) { Logger.logError(e); }
      }
      // Hidden by default; only an "avi" row with stored download info shows it.
      h.progressLayout.setVisibility(View.GONE);
      String timeLeft = "";
      if (!chtitle.isEmpty()) {
        if (!chNr.equals("avi")) {
          long time_since = System.currentTimeMillis() / 1000;
          // Minutes left round up and the total truncates. Start 1000, end 4600 and now 2800 give
          // 30 left of 60, a progress of 50 and the text "+30".
          int minutes_left = (int) Math.ceil((Long.parseLong(chend) - time_since) / 60F);
          int minutes_total = (int) (Long.parseLong(chend) - Long.parseLong(chstart)) / 60;
          timeLeft = "+" + Integer.toString(minutes_left);
          int percentage = Math.round(((float) (minutes_total - minutes_left) / (float) minutes_total) * 100);
          h.progressBar.setVisibility(View.VISIBLE);
          h.progressBar.setProgress(percentage);
        } else {
          if (downloadInfo != null && downloadInfo.length() != 0) {
            int saved = downloadInfo.optInt("saved");
            int total = downloadInfo.optInt("total");
            String title = downloadInfo.optString("title");
            // This reduces to saved / total * 100, e.g. 30000 of 120000 gives 25; a total of 0
            // yields NaN, which Math.round turns into 0.
            int percentage = Math.round(((float) (total - (total - saved)) / (float) total) * 100);
            if (total > 0) {
              // total is formatted as milliseconds in H:MM:SS, and a leading "0:" is stripped:
              // 125000 becomes "[02:05] - abc123".
              chtitle = "[" + String.format("%1d:%02d:%02d", TimeUnit.MILLISECONDS.toHours(total), TimeUnit.MILLISECONDS.toMinutes(total) -TimeUnit.HOURS.toMinutes(TimeUnit.MILLISECONDS.toHours(total)), TimeUnit.MILLISECONDS.toSeconds(total) - TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(total))).replaceAll("^0:", "") + "] - " + chtitle;
            }
            h.progressLayout.setVisibility(View.VISIBLE);
            h.progressBar.setVisibility(View.VISIBLE);
            h.progressBar.setProgress(percentage);
          } else {
            h.progressBar.setVisibility(View.GONE);
            h.progressBar.setProgress(0);
          }
        }
      } else {
        h.progressBar.setVisibility(View.GONE);
        h.progressBar.setProgress(0);
      }
      if (favPos != null) h.numberText.setText(favPos); else h.numberText.setText(displayIndex);
      // The edit marker follows setEditing; the number is always shown.
      h.editMarker.setVisibility(editing ? View.VISIBLE : View.GONE); h.numberText.setVisibility(View.VISIBLE);
      if (highlightEnabled && position == highlightPosition) fadeOutView(h.nameText);
      // Logo order: hi-res number set, small number set, logoSmall, logo, then initials. In both
      // number sets, YouTube and VK URLs get a shared service icon instead of the per-number one.
      boolean useHi   = hiResIconNumbers.contains(chNr);
      boolean useSmall = smallIconNumbers.contains(chNr) && !useHi;
      ViewGroup.LayoutParams lp = h.logoView.getLayoutParams(); lp.width = useSmall ? iconWidthPx : defaultIconWidth; h.logoView.setLayoutParams(lp);
      // Clearing cancels any pending Glide load into this reused view, so an earlier row's logo
      // cannot arrive late.
      Glide.with(App.applicationContext).clear(h.logoView);
      h.logoView.setImageDrawable(null);
      h.initialsText.setText("");
      if (useHi)
        if (chUrl != null && (chUrl.contains("youtube.com") || chUrl.contains("youtu.be")))
          Glide.with(App.applicationContext).load("https://cdn.example/icons/hi/small/" + "youtube" + ".png").centerInside().into(h.logoView);
        else if (chUrl != null && (chUrl.contains("vk.com") || chUrl.contains("vkontakte.com")))
          Glide.with(App.applicationContext).load("https://cdn.example/icons/hi/small/" + "vk" + ".png").centerInside().into(h.logoView);
        else
          Glide.with(App.applicationContext).load("https://cdn.example/icons/hi/small/" + chNr + ".png").centerInside().into(h.logoView);
      else if (useSmall)
        if (chUrl != null && (chUrl.contains("youtube.com") || chUrl.contains("youtu.be")))
          Glide.with(App.applicationContext).load("https://cdn.example/icons/small/" + "youtube" + ".png").centerInside().into(h.logoView);
        else if (chUrl != null && (chUrl.contains("vk.com") || chUrl.contains("vkontakte.com")))
          Glide.with(App.applicationContext).load("https://cdn.example/icons/small/" + "vk" + ".png").centerInside().into(h.logoView);
        else
          Glide.with(App.applicationContext).load("https://cdn.example/icons/small/" + chNr + ".png").centerInside().into(h.logoView);
      else if (logoSmall != null && !logoSmall.isEmpty() && !logoSmall.trim().isEmpty())
        Glide.with(App.applicationContext).load(logoSmall).error(R.drawable.app_logo).centerInside().into(h.logoView);
      else if (logo != null && !logo.isEmpty() && !logo.trim().isEmpty())
        Glide.with(App.applicationContext).load(logo).error(R.drawable.app_logo).centerInside().into(h.logoView);
      else {
        // Initials are the first two characters of chName; a null or one-character name leaves
        // them blank.
        h.logoView.setImageDrawable(ContextCompat.getDrawable(this.activity, R.drawable.bg_logo_initials));
        try {
          h.initialsText.setText(((String) (ch.get("chName"))).substring(0,2));
        } catch (NullPointerException | StringIndexOutOfBoundsException e) { h.initialsText.setText(""); }
      }
      h.nameText.setText((CharSequence)(ch.get("chName")));
      if (hasReminders(posForEpg)) h.reminderIcon.setVisibility(View.VISIBLE);
      else h.reminderIcon.setVisibility(View.GONE);
      // Only rows without a favPos can show the heart, and only when some favourite Map matches
      // both chUrl and chNr. Each mismatch hides it until a match stops the loop.
      if (!favouriteChannels.isEmpty() && favPos == null) {
        for (int f = 0; f < favouriteChannels.size(); f++) {
          Map fav = (Map) favouriteChannels.get(f);
          if (Objects.equals(fav.get("chUrl"), chUrl) && Objects.equals(fav.get("chNr"), chNr)) {
            h.favouriteIcon.setVisibility(View.VISIBLE);
            break;
          } else h.favouriteIcon.setVisibility(View.GONE);
        }
      } else h.favouriteIcon.setVisibility(View.GONE);
      // Archive marker: shown when the channel has archive days (chArc other than "0") or its URL
      // and number match a filter rule.
      boolean ruleMatched = false;
      if (chArc == null || chArc.isEmpty() || chArc.equals("0")) {
          // A rule is a Map with a "check" list of URL substrings and a "channels" list of chNr
          // values; rules of any other shape are skipped. Check ["provider"] with channels ["5"]
          // matches chNr "5" whose URL contains "provider".
          for (int g = 0; g < filterRules.size(); g++) {
            Object ruleObj = filterRules.get(g);
            if (!(ruleObj instanceof Map)) continue;
            Map rule     = (Map) ruleObj;
            Object chkObj = rule.get("check");
            Object chObj  = rule.get("channels");
            if (!(chkObj instanceof List) || !(chObj instanceof List)) continue;
            List check = (List) chkObj;
            List chList = (List) chObj;
            for (int f = 0; f < check.size(); f++) {
              if (chUrl != null && chUrl.contains((CharSequence) check.get(f))) {
                if (chList.contains(chNr)) {
                  ruleMatched = true; break;
                }
              }
            }
            if (ruleMatched) break;
          }
          if (!ruleMatched) h.archiveIcon.setVisibility(View.GONE);
          else h.archiveIcon.setVisibility(View.VISIBLE);
      } else {
        h.archiveIcon.setVisibility(View.VISIBLE);
      }
      h.programText.setText(chtitle);
      h.timeText.setText(timeLeft);
    }
    return v;
  }
  @Override public boolean isEnabled(int position) {
    // Channel rows are always enabled, header rows only at position 0, and missing rows or any
    // exception give false.
    try { Map row = getItem(position);
      if (row == null) return false;
      boolean isHeader = "true".equals(row.get("isHeader"));
      if (isHeader) { return position == 0; } else { return true; } } catch (Exception e) { return false; }
  }
  public List updateChannels(List newChannels, List newPositionMarkers, int viewMode, List newFavouriteChannels) {
    // Resetting all display fields drops any active filter result. No notification is sent; the
    // list redraws on the next notifyDataSetChanged.
    List out  = buildVisibleIndexes(newChannels, newPositionMarkers, viewMode, newFavouriteChannels);
    visibleIndexes = out; baseList = out; sourceList = newChannels; displayList = out;
    this.viewMode = viewMode; favouriteChannels = newFavouriteChannels;
    return out;
  }
  @Override public Map getItem(int position) { try {
      // The volatile fields are read once into locals, so a concurrent swap cannot mix lists
      // during one lookup. Integer entries resolve through sourceList, Map entries (headers) are
      // returned as they are, and anything out of range or of another type gives null.
      List src = displayList;
      if (src == null || position < 0 || position >= src.size()) return null;
      Object item = src.get(position);

      if (item instanceof Integer) {
        int idx = ((Integer) item).intValue();
        List channels = sourceList;
        if (channels == null || idx < 0 || idx >= channels.size()) return null;
        Object chObj = channels.get(idx);
        return (chObj instanceof Map) ? (Map) chObj : null;
      } else return (item instanceof Map) ? (Map) item : null;
    } catch (Exception e) { return null; }
  }
  public void setHighlightEnabled(boolean enabled) {
    this.highlightEnabled = enabled;
  }
  public void setHighlightPosition(int index) {
    // Compared with the display position in getView, not a channel index.
    this.highlightPosition = index;
  }
  /**
   * In edit mode every row shows its edit marker (dummyRightView); the caller refreshes the list.
   */
  public void setEditing(boolean editing) {
    // Read only in getView.
    this.editing = editing;
  }
  private static class ChannelHolder {
    View contentLayout;
    TextView headerText;
    TextView numberText;
    TextView nameText;
    View archiveIcon;
    ImageView logoView;
    TextView initialsText;
    View reminderIcon;
    View editMarker;
    View favouriteIcon;
    View progressLayout;
    TextView programText;
    TextView timeText;
    ProgressBar progressBar;
  }
  public void setEpgData(Map epgData) {
    // Redraws rows with the new maps; the filter uses the new epg1 on its next search.
    this.epgData = epgData;
    notifyDataSetChanged();
  }
}
