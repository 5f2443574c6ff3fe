/*
 * Builds a fixed list of settings rows once, in the constructor, and serves it to a list view.
 * Each Setting pairs a LocalStorage key with parallel option texts and stored values. getView
 * reads the current choice through getValueIndex, and storeOption writes a chosen index back, so
 * LocalStorage is the only state the rows share with the rest of the app. A caller steps a row by
 * reading getOptionCount and getValueIndex, then calling storeOption with the new index. Rows with
 * empty arrays are action rows, and they show getMenuText instead.
 */
package adapter;

import android.app.Activity;
import android.view.Display;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListAdapter;
import android.widget.TextView;

import app.mivevik.R;
import app.mivevik.common.App;
import app.mivevik.net.LocalStorage;

import java.util.ArrayList;
import java.util.List;

import ui.DisplayModeAdapter;

/**
 * The settings list. Option rows are stepped with LEFT/RIGHT and show the option text in
 * R.id.title; each option has a value stored in LocalStorage under the row's key (null = key
 * removed). Action rows (macLock, newVersion, appRestart, settings, privacyPolicy) have no options: OK opens
 * them, and R.id.menu_value shows their state.
 */
public class SettingsAdapter extends BaseAdapter implements ListAdapter {
  /**
   * These shared arrays are only read, so many rows can point at the same instance.
   */
  private static final String[] OFF_ON = {"Off", "On"};
  private static final String[] ZERO_ONE = {"0", "1"};
  private static final String[] NONE = {};
  private final Activity activity;
  private final List<Setting> settings = new ArrayList<>();

  /**
   * The options and values arrays must have the same length, because getValueIndex returns an
   * index into values and getView uses that same index into options.
   */
  private static class Setting {
    final String key;
    final String title;
    final String[] options;
    final String[] values;
    /** Option shown while the key is not stored. */
    final int defaultIndex;

    Setting(String key, String title, String[] options, String[] values, int defaultIndex) {
      this.key = key;
      this.title = title;
      this.options = options;
      this.values = values;
      this.defaultIndex = defaultIndex;
    }
  }

  /**
   * modes and modeIds are the display modes of the current resolution (modes may be null below
   * API 23): frameRate offers "Off" (key removed), "Auto" ("1") and one fixed mode each ("2" is
   * modeIds[0], and so on).
   */
  public SettingsAdapter(Activity activity, Display.Mode[] modes, List<Integer> modeIds) {
    this.activity = activity;
    // autoStart is on while its key exists, fsClock when it holds "on"; menuButton "0" disables
    // MENU, and a missing key leaves it on.
    settings.add(new Setting("autoStart", "Start on boot", OFF_ON, new String[] {null, "1"}, 0));
    // Values "0" to "3" follow the option order, so the stored digit is the option's index.
    settings.add(new Setting("bufferSize", "Buffer size", new String[] {"Default", "Small", "Medium", "Large"}, new String[] {"0", "1", "2", "3"}, 0));
    settings.add(new Setting("zapType", "Channel switch", new String[] {"Black screen", "Last frame"}, ZERO_ONE, 0));
    settings.add(new Setting("preferExtensions", "Prefer extension decoders", OFF_ON, ZERO_ONE, 0));
    settings.add(new Setting("tunnelingMode", "Tunneling", OFF_ON, ZERO_ONE, 0));
    settings.add(new Setting("videoDecoder", "Extension video decoder", OFF_ON, ZERO_ONE, 0));
    DisplayModeAdapter modeAdapter = new DisplayModeAdapter(modes, modeIds);
    // Two fixed entries come before the modes. For example, modeIds [7, 9] gives options Off,
    // Auto, mode 7, mode 9, with values null, "1", "2", "3". rateValues[0] stays null, so choosing
    // "Off" removes the key.
    String[] rateOptions = new String[modeAdapter.getCount() + 2];
    String[] rateValues = new String[rateOptions.length];
    rateOptions[0] = "Off";
    rateOptions[1] = "Auto";
    rateValues[1] = "1";
    for (int i = 0; i < modeAdapter.getCount(); i++) {
      Display.Mode mode = modeAdapter.getItem(i);
      // When modes is null or does not hold the id, the raw mode id is shown, such as "9".
      rateOptions[i + 2] = mode != null ? DisplayModeAdapter.describe(mode) : String.valueOf(modeAdapter.getItemId(i));
      // The stored value is the list position plus two, not the mode id.
      rateValues[i + 2] = String.valueOf(i + 2);
    }
    settings.add(new Setting("frameRate", "Match frame rate", rateOptions, rateValues, 0));
    settings.add(new Setting("continuousPlay", "Continuous play", OFF_ON, ZERO_ONE, 0));
    settings.add(new Setting("fsClock", "Clock", OFF_ON, new String[] {null, "on"}, 0));
    settings.add(new Setting("lrButtonsInMenu", "LEFT/RIGHT in channel list", new String[] {"Page", "Group"}, ZERO_ONE, 0));
    // defaultIndex 1 makes a missing key show "On".
    settings.add(new Setting("menuButton", "MENU button", OFF_ON, ZERO_ONE, 1));
    // Action rows use the empty NONE arrays, so getOptionCount returns 0 and getView takes the
    // menu-text branch.
    settings.add(new Setting("macLock", "Lock MAC", NONE, NONE, 0));
    settings.add(new Setting("newVersion", "Update app", NONE, NONE, 0));
    settings.add(new Setting("appRestart", "Restart app", NONE, NONE, 0));
    settings.add(new Setting("settings", "Playlist settings", NONE, NONE, 0));
    settings.add(new Setting("privacyPolicy", "Privacy policy", NONE, NONE, 0));
  }

  @Override public int getCount() {
    return settings.size();
  }

  @Override public String getItem(int position) {
    return settings.get(position).key;
  }

  @Override public long getItemId(int position) {
    return position;
  }

  public String getKey(int position) {
    return settings.get(position).key;
  }

  /**
   * 0 for action rows.
   */
  public Integer getOptionCount(int position) {
    return settings.get(position).options.length;
  }

  /**
   * Index of the stored value; the row's default when the key is missing or holds no option's
   * value.
   */
  public Integer getValueIndex(int position) {
    Setting s = settings.get(position);
    // Only a stored string equal to one of the values gives its index. A null entry in values
    // never matches, because stored.equals(null) is false. With autoStart, a stored "1" gives
    // index 1 and a missing key gives the default 0.
    if (LocalStorage.hasKey(s.key)) {
      String stored = LocalStorage.getString(s.key);
      for (int i = 0; i < s.values.length; i++) {
        if (stored.equals(s.values[i])) return i;
      }
    }
    return s.defaultIndex;
  }

  /**
   * Stores option index under the row's key (a null value removes the key) and returns the
   * option text.
   */
  public String storeOption(int position, int index) {
    Setting s = settings.get(position);
    // The index is not range-checked: an index past the arrays, or any index on an action row,
    // throws ArrayIndexOutOfBoundsException.
    LocalStorage.putString(s.key, s.values[index]);
    return s.options[index];
  }

  /**
   * State shown on an action row: "On"/"Off" for the MAC lock, the app version for the update.
   */
  private String getMenuText(Setting s) {
    // The lock shows "On" while the key exists, whatever its value.
    if (s.key.equals("macLock")) return LocalStorage.hasKey("macLock") ? "On" : "Off";
    if (s.key.equals("newVersion")) return App.versionName;
    // The other action rows show an empty string.
    return "";
  }

  @Override public View getView(int position, View convertView, ViewGroup parent) {
    View v = convertView;
    SettingHolder h;
    // A new row is inflated once and its three TextViews are cached in the tag, so recycled rows
    // skip findViewById.
    if (v == null) {
      v = activity.getLayoutInflater().inflate(R.layout.row_setting, parent, false);
      h = new SettingHolder();
      h.nameText = v.findViewById(R.id.menu_title);
      h.valueText = v.findViewById(R.id.title);
      h.menuText = v.findViewById(R.id.menu_value);
      v.setTag(h);
    } else h = (SettingHolder) v.getTag();
    Setting s = settings.get(position);
    h.nameText.setText(s.title);
    // Both visibilities are set on every bind, because a recycled view may last have shown the
    // other kind of row.
    if (s.options.length > 0) {
      // Storage is read on each bind, so a row shows the value stored at the time it is bound.
      h.valueText.setText(s.options[getValueIndex(position)]);
      h.valueText.setVisibility(View.VISIBLE);
      h.menuText.setVisibility(View.GONE);
    } else {
      h.menuText.setText(getMenuText(s));
      h.menuText.setVisibility(View.VISIBLE);
      h.valueText.setVisibility(View.GONE);
    }
    return v;
  }

  private static class SettingHolder {
    TextView nameText;
    TextView valueText;
    TextView menuText;
  }
}
