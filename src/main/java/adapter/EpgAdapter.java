/*
 * Supplies the rows of a program list: the data map holds parallel lists under "epg", "start",
 * "stop" and "desc", indexed by row position. getItem copies one position out of each list into a
 * fresh map of strings, and getView binds that map to a recycled row showing a time range, a title
 * coloured by focus or live time, a reminder icon and an archive icon. The constructor works out
 * the channel-wide active flag once, and getView reads it for every row. getView also repeats the
 * rule match per row.
 */
package adapter;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.text.format.DateUtils;
import android.util.ArrayMap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.TextView;

import app.mivevik.R;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Objects;

public class EpgAdapter extends BaseAdapter implements ListAdapter {
	private final Activity activity;
	private Map data;
	private List rules;
	private String channelId;
	private String channelUrl;
	private boolean showDate;
	/**
	 * Boxed flag, started at false by the constructor. getItem reports it as the string "true" or
	 * "false" under "arc".
	 */
	private Boolean active;
	private String key;
	private Map reminders;
	private String archiveDays;
	/**
	 * Epoch seconds. In mode 1 it picks the highlighted row; in other modes it must be 0 for the
	 * live row to be highlighted.
	 */
	private long focusTime;
	private int mode;
	/**
	 * startTime, stopTime and programTitle are scratch values overwritten on every bound row, so
	 * they only describe the row bound last.
	 */
	private long startTime;
	private long stopTime;
	private String programTitle;
	private Map cache = new ArrayMap();
	private List pending = new ArrayList();
	/**
	 * Taken again for each isUpcoming test and each bound row, so rows compare against the live
	 * clock.
	 */
	long nowSeconds = System.currentTimeMillis() / 1000;

	/**
	 * Stored as the row's tag, so a recycled row reuses its looked-up views instead of calling
	 * findViewById again.
	 */
	private static class ViewHolder {
		TextView timeText, nameText;
		ImageView arcIcon;
		View reminderIcon, spareIcon;
	}

	/**
	 * showDate is unboxed into a primitive field, so it must be non-null. rules must be non-null
	 * too, because both the constructor and getView iterate it.
	 */
	public EpgAdapter(Activity activity, Map data, List rules, String channelId, String channelUrl, Boolean showDate, String key, Map reminders, String archiveDays, long focusTime, int mode) {
		this.activity = activity;
		this.data = data;
		this.rules = rules;
		this.channelId = channelId;
		this.channelUrl = channelUrl;
		this.showDate = showDate;
		this.key = key;
		this.reminders = reminders;
		this.archiveDays = archiveDays;
		this.focusTime = focusTime;
		this.mode = mode;
		this.active = false;
		// Archive days (not "0") mark the whole channel active without consulting the rules.
		if (archiveDays != null && !archiveDays.isEmpty() && !archiveDays.equals("0")) {
			active = true;
		}
		else {
			// active becomes true when a rule lists channelId and one of its check strings occurs
			// in channelUrl. Nothing follows this loop, so returning at the first match keeps active
			// true.
			for (int i = 0; i < rules.size(); i++) {
				Object item = rules.get(i);
				if (item instanceof Map) {
					Map<String, Object> rule = (Map<String, Object>) item;
					Object check = rule.get("check");
					Object channels = rule.get("channels");
					if (check instanceof List && channels instanceof List) {
						List<String> checkList = (List<String>) check;
						List<String> channelList = (List<String>) channels;
						for (int j = 0; j < checkList.size(); j++) {                            // Use String.contains() for substring matching (e.g. "for Zayiflama" matches "Zayiflama")
							if (channelUrl.contains(checkList.get(j)) && channelList.contains(channelId)) {
								active = true;
								return;
							} else {
								active = false;
							}
						}
					}
				}
			}
		}

	}

	/**
	 * Compares the live clock with the row's start, strictly. With start "1100" and now 1000 the
	 * result is true; at now 1100 it is false. A row built without a start list carries "0", so it
	 * is never upcoming. getItem runs twice here and builds two separate maps.
	 */
	public boolean isUpcoming(int position) {
		nowSeconds = System.currentTimeMillis() / 1000;
		if (getItem(position) != null && nowSeconds < Long.parseLong(Objects.requireNonNull((String) getItem(position).get("start")))) {
			return true;
		}
		return false;
	}

	@Override
	public Map getItem(int position) {
		// Returns null when data is missing or "epg" is not a list. The other lists are optional,
		// and non-list values are treated as absent.
		if (this.data != null && this.data.get("epg") instanceof List) {
			List epg = (List) this.data.get("epg");
			Object startObj = this.data.get("start");
			List start = startObj instanceof List ? (List) startObj : null;
			Object stopObj = this.data.get("stop");
			List stop = stopObj instanceof List ? (List) stopObj : null;
			Object descObj = this.data.get("desc");
			List description = descObj instanceof List ? (List) descObj : null;
			// Null here, not an exception, for an empty list. A non-empty list still requires
			// position < its size.
			if (epg.isEmpty()) {
				return null;
			}
			// Every value is stored as a string. A missing start or stop list yields "0", the
			// epoch. position must be a valid index in each list present.
			Map item = new ArrayMap();
			item.put("epg", String.valueOf(epg.get(position)));
			item.put("start", String.valueOf(start != null ? start.get(position) : "0"));
			item.put("stop", String.valueOf(stop != null ? stop.get(position) : "0"));
			item.put("arc", String.valueOf(active));
			if (description != null) {
				item.put("description", String.valueOf(description.get(position)));
			}
			return item;
		}
		return null;
	}

	@Override
	public int getCount() {
		// The row count comes only from "epg", so any present "start", "stop" or "desc" list must
		// be at least this long or getItem throws.
		if (this.data != null && data.get("epg") instanceof List) {
			return ((List) data.get("epg")).size();
		}
		return 0;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View rowView;
		ViewHolder viewHolder;

		// A new row is inflated only when there is nothing to recycle. Otherwise the holder is
		// taken from the tag set on the first inflation.
		if (convertView == null) {
			LayoutInflater inflater = activity.getLayoutInflater();
			rowView = inflater.inflate(R.layout.row_epg, parent, false);

			viewHolder = new ViewHolder();
			viewHolder.timeText = rowView.findViewById(R.id.time);
			viewHolder.reminderIcon = rowView.findViewById(R.id.imgIndicatorLayout);
			viewHolder.nameText = rowView.findViewById(R.id.name);

			viewHolder.arcIcon = rowView.findViewById(R.id.arc);
			viewHolder.spareIcon = rowView.findViewById(R.id.spare);
			rowView.setTag(viewHolder);
		} else {
			rowView = convertView;
			viewHolder = (ViewHolder) rowView.getTag();
		}

		Map item = getItem(position);

		if (item != null) {
			nowSeconds = System.currentTimeMillis() / 1000;
			programTitle = (String) item.get("epg");
			// Times are epoch seconds, kept as long (an int overflows after 2038-01-19).
			startTime = Long.parseLong((String) item.get("start"));
			stopTime = Long.parseLong((String) item.get("stop"));
			// Seconds are multiplied by 1000 because Date and DateUtils take milliseconds.
			Date startDate = new Date(startTime * 1000);
			Date stopDate = new Date(stopTime * 1000);
			@SuppressLint("SimpleDateFormat")
			final DateFormat timeFormat = new SimpleDateFormat("HH:mm");
			String stopStr = timeFormat.format(stopDate);
			// A program starting today always shows "HH:mm - HH:mm". One on another day shows only
			// its dated start when showDate is set, and otherwise the same plain range.
			if (DateUtils.isToday(startTime * 1000)) {
				String startStr = timeFormat.format(startDate);
				viewHolder.timeText.setText(startStr + " - " + stopStr);
			} else if (showDate) {
				@SuppressLint("SimpleDateFormat")
				final DateFormat dateTimeFormat = new SimpleDateFormat("EEE MM/dd HH:mm");
				String startStr = dateTimeFormat.format(startDate);
				viewHolder.timeText.setText(startStr);
			} else {
				String startStr = timeFormat.format(startDate);
				viewHolder.timeText.setText(startStr + " - " + stopStr);
			}
            
            viewHolder.nameText.setText(programTitle);
			// Intervals are half-open. With start 100 and stop 200, a focusTime of 150 is white
			// and a focusTime of 200 is grey. Every branch sets a colour, so a recycled row never
			// keeps a previous row's highlight.
			if (mode == 1 && focusTime >= startTime && focusTime < stopTime) {
				viewHolder.nameText.setTextColor(activity.getResources().getColor(R.color.white));
			} else if (mode != 1 && focusTime == 0 &&  nowSeconds >= startTime && nowSeconds < stopTime) {
				viewHolder.nameText.setTextColor(activity.getResources().getColor(R.color.white));
			} else {
				viewHolder.nameText.setTextColor(activity.getResources().getColor(R.color.grey));
			}

				// Show the reminder icon when this start time is stored under the adapter's key
				boolean hasReminder = false;
				// Stored values are compared as strings, so a stored Long 1000 and a stored "1000"
				// both match startTime 1000. Every branch sets the visibility for the same
				// recycling reason. reminders must be non-null.
				if (reminders.containsKey(key)) {
					Object stored = reminders.get(key);
					List<?> startTimes = stored instanceof List ? (List<?>) stored : null;
					String s = Long.toString(startTime);
					if (startTimes != null && startTimes.stream().anyMatch(v -> String.valueOf(v).equals(s))) {
						hasReminder = true;
					}
					if (hasReminder) {
						viewHolder.reminderIcon.setVisibility(View.VISIBLE);
					} else {
						viewHolder.reminderIcon.setVisibility(View.GONE);
					}

				} else {
					viewHolder.reminderIcon.setVisibility(View.GONE);
				}


				// The archive icon appears only for programs that have already started, when the
				// channel is active or a rule matches channelUrl and channel.
				Boolean showArchive = false;
				// An active channel with a future program drops into the rule scan. That scan also
				// requires startTime <= nowSeconds, so future programs never get the icon. The
				// break only leaves the inner loop, but showArchive stays true once set.
				if (active && startTime <= nowSeconds) {
					showArchive = true;
				} else {
					for (int i = 0; i < rules.size(); i++) {
						Object ruleObj = rules.get(i);
						if (ruleObj instanceof Map) {
							Map<String, Object> rule = (Map<String, Object>) ruleObj;
							Object check = rule.get("check");
							Object channels = rule.get("channels");
							if (check instanceof List && channels instanceof List) {
								List<String> checkList = (List<String>) check;
								List<String> channelList = (List<String>) channels;
								for (int j = 0; j < checkList.size(); j++) { // Use String.contains() for substring matching (e.g. "for Zayiflama" matches "Zayiflama")
									if (channelUrl.contains(checkList.get(j)) && channelList.contains(channelId) && startTime <= nowSeconds) {
										showArchive = true;
										break;
									}
								}
							}
						}
					}
				}
				// Set in both directions so that a recycled row drops an icon it showed before.
				if (showArchive) {
					viewHolder.arcIcon.setVisibility(View.VISIBLE);
				} else {
					viewHolder.arcIcon.setVisibility(View.GONE);
				}
			}


		return rowView;
	}
}
