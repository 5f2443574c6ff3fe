/*
 * Shows each entry of a Map as a row whose text is the entry's value. The entries are copied into
 * a list at construction, so positions follow the map's iteration order and entries added to the
 * map later do not appear.
 */
package adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import app.mivevik.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;

public class EntryAdapter extends BaseAdapter {
  private final List entries = new ArrayList();
  public EntryAdapter(Map data) {
    entries.addAll(data.entrySet());
  }
  @Override public Entry getItem(int position) {
    return (Entry) entries.get(position);
  }
  @Override public int getCount() {
    return entries.size();
  }
  @Override public long getItemId(int position) {
    // The key's text is parsed as a long, so a key that does not print as an integer throws
    // NumberFormatException.
    return Long.parseLong(((Entry) entries.get(position)).getKey().toString());
  }
  @Override public View getView(int position, View convertView, ViewGroup parent) {
    View v = convertView;
    if (v == null) {
      v = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_item_entry, parent, false);
    }
    Entry e = getItem(position);
    TextView valueText = v.findViewById(R.id.output);
    // A value that is not a CharSequence throws ClassCastException.
    valueText.setText((CharSequence) e.getValue());
    return v;
  }
}
