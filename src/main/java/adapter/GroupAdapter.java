/*
 * Lists channel groups, each a Map with a "name" and a "pos" start index, numbered from 1, with a
 * heart icon for "Favourites" and a list icon for the others. Each row's channel count comes from
 * the next group's pos, or from the total given at construction for the last group, so groups need
 * ascending pos values.
 */
package adapter;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.TextView;

import app.mivevik.R;

import java.util.List;
import java.util.Map;

public class GroupAdapter extends BaseAdapter implements ListAdapter {
  private final Activity activity;
  private final int totalCount;
  private List groups;
  public GroupAdapter(Activity activity, List groups, int total) {
    this.activity = activity;
    this.groups = groups;
    this.totalCount = total;
  }
  @Override public Map getItem(int position) {
    // An empty list gives null; any other out-of-range position still throws from List.get.
    if (groups.isEmpty()) return null;
    return (Map) groups.get(position);
  }
  @Override public int getCount() { if (groups.size() == 0) return 0; else return groups.size(); }
  @Override public long getItemId(int position) { return position; }
  @Override public View getView(int position, View convertView, ViewGroup parent) {
    View v = convertView; GroupHolder h;
    if (v == null) {
      v = activity.getLayoutInflater().inflate(R.layout.list_item_group, parent, false);
      h = new GroupHolder();
      h.numberText = v.findViewById(R.id.groupNumberTextView);
      h.iconView = v.findViewById(R.id.groupIcon);
      h.nameText = v.findViewById(R.id.groupNameTextView);
      h.countText = v.findViewById(R.id.channelCountTextView);
      v.setTag(h);
    } else h = (GroupHolder) v.getTag();
    Map group = getItem(position);
    String name = (String) group.get("name");
    // pos is a decimal string: groups at "0" and "10" with a total of 25 give counts of 10 and 15.
    String pos = (String) group.get("pos");
    // Channel count is the distance to the next group's start, or to the total for the last group.
    Integer count = (position + 1 != getCount()) ? Integer.parseInt((String) getItem(position + 1).get("pos")) - Integer.parseInt(pos) : totalCount - Integer.parseInt(pos);
    h.numberText.setText(Integer.toString(position + 1));
    // The name is compared exactly with "Favourites"; a null name throws here.
    if (name.equals("Favourites")) h.iconView.setImageDrawable(activity.getDrawable(R.drawable.ic_heart));
    else h.iconView.setImageDrawable(activity.getDrawable(R.drawable.ic_list));
    h.nameText.setText(name);
    h.countText.setText(Integer.toString(count) + " " + "Channels");
    return v;
  }
  private static class GroupHolder {
    TextView numberText;
    ImageView iconView;
    TextView nameText;
    TextView countText;
  }
}
