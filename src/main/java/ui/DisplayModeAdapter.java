/*
 * Adapts a list of mode ids, paired with an array of Display.Mode, for a list view. getCount
 * follows the ids. getItem finds the mode for an id by a linear scan and returns null when it is
 * absent. getView and SettingsAdapter both use describe for the row text.
 */
package ui;

import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import app.mivevik.R;

import java.util.List;
import java.util.Locale;

/**
 * Lists the display modes whose ids are in modeIds, in that order; the caller collects the modes
 * that share the current resolution, so the rows differ in refresh rate.
 */
public class DisplayModeAdapter extends BaseAdapter {
  private final Display.Mode[] modes;
  private final List<Integer> modeIds;

  public DisplayModeAdapter(Display.Mode[] modes, List<Integer> modeIds) {
    this.modes = modes;
    this.modeIds = modeIds;
  }

  /**
   * "1920x1080 50 Hz"; a fractional rate keeps two decimals, "1920x1080 59.94 Hz".
   */
  public static String describe(Display.Mode mode) {
    float rate = mode.getRefreshRate();
    // A whole-number rate prints without decimals, so 50.0 gives "50". Any other rate uses two
    // decimals with Locale.US, so 59.94 gives "59.94" with a dot in every locale.
    String hz = (rate == Math.round(rate)) ? String.valueOf(Math.round(rate)) : String.format(Locale.US, "%.2f", rate);
    return mode.getPhysicalWidth() + "x" + mode.getPhysicalHeight() + " " + hz + " Hz";
  }

  @Override public int getCount() {
    return modeIds.size();
  }

  /**
   * The mode with the id at this position, or null when modes does not hold it.
   */
  @Override public Display.Mode getItem(int position) {
    // Each call scans modes from the start: the cost is one pass per lookup.
    int id = modeIds.get(position);
    if (modes != null) {
      for (Display.Mode mode : modes) {
        if (mode.getModeId() == id) return mode;
      }
    }
    // This is reached when modes is null or holds no mode with this id.
    return null;
  }

  @Override public long getItemId(int position) {
    return modeIds.get(position);
  }

  @Override public View getView(int position, View convertView, ViewGroup parent) {
    View v = convertView;
    if (v == null) {
      v = LayoutInflater.from(parent.getContext()).inflate(R.layout.row_display_mode, parent, false);
    }
    Display.Mode mode = getItem(position);
    TextView modeText = v.findViewById(R.id.modeText);
    modeText.setText(mode != null ? describe(mode) : "");
    return v;
  }
}
