/*
 * Turns audio and subtitle track lists into one flat chooser list. It holds an "Audio" section
 * header, then the audio tracks, and, only when text tracks exist, a "Text" header, the text
 * tracks and a "Disable" entry keyed "3-off". Rows keyed "section" use the header layout and
 * cannot be clicked. All other rows use the track layout. The current selections are read from
 * FullscreenActivity's static fields on each getItem call, so each bind greys the currently
 * selected entries.
 */
package adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import app.mivevik.FullscreenActivity;
import app.mivevik.R;
import app.mivevik.common.App;
import app.mivevik.net.ChannelItem;

import androidx.core.content.ContextCompat;

import java.util.ArrayList;
import java.util.List;

public class TrackAdapter extends BaseAdapter {
	private final List<ChannelItem> audioTracks;
	private final List<ChannelItem> textTracks;
	private final List<ChannelItem> items;
	/**
	 * Only an initial snapshot. getItem refreshes both keys, and getView calls getItem before it
	 * colours a row.
	 */
	private String currentAudioKey = FullscreenActivity.audioTrack;
	private String currentTextKey = FullscreenActivity.subtitleTrack;

	public TrackAdapter(List audioTracks, List textTracks) {
		this.audioTracks = audioTracks;
		this.textTracks = textTracks;
		this.items = new ArrayList<>();

		// Add Audio Header
		items.add(new ChannelItem("Audio", "section"));
		items.addAll(audioTracks);

		// Add Subtitles Header
		if (textTracks.size() > 0) {
			items.add(new ChannelItem("Text", "section"));
			items.addAll(textTracks);
			items.add(new ChannelItem("Disable", "3-off"));
		}
	}

	@Override
	public ChannelItem getItem(int position) {
		currentAudioKey = FullscreenActivity.audioTrack;
		currentTextKey = FullscreenActivity.subtitleTrack;
		return items.get(position);
	}

	@Override
	public boolean areAllItemsEnabled() {
		return false;
	}

	@Override
	public boolean isEnabled(int position) {
		// Headers return type 0, so only track rows are clickable.
		return getItemViewType(position) == 1;
	}

	@Override
	public int getCount() {
		return items.size();
	}

	@Override
	public long getItemId(int position) {
		// Every row reports id 0, so ids cannot tell rows apart.
		return 0;
	}

	@Override
	public int getViewTypeCount() {
		return 2;
	}

	@Override
	public int getItemViewType(int position) {
		// The key alone decides the type. A track whose key happened to be "section" would render
		// as a header.
		if (getItem(position).getKey().equals("section")) {
			return 0;
		} else {
			return 1;
		}
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		int type = getItemViewType(position);
		View view = convertView;
		// Because getViewTypeCount is 2, a recycled view always comes from a row of the same type
		// and matches the layout this position needs.
		if (null == view) {
			switch (type) {
				case 0:
					view = LayoutInflater.from(parent.getContext()).inflate(R.layout.row_header, parent, false);
					break;
				case 1:
					view = LayoutInflater.from(parent.getContext()).inflate(R.layout.row_track, parent, false);
					break;
				default:
					view = LayoutInflater.from(parent.getContext()).inflate(R.layout.row_track, parent, false);
			}
		}

		ChannelItem item = getItem(position);

		switch (type) {
			case 0:
				// The header label picks the icon, so only the "Audio" header gets the audio icon
				// and the "Text" header falls to the subtitles icon.
				if (item.getLabel().contains("Audio")) {
					view.findViewById(R.id.sTitle).setBackgroundResource(R.drawable.ic_audio);
				} else {
					view.findViewById(R.id.sTitle).setBackgroundResource(R.drawable.ic_subtitles);
				}
				break;
			// A key equal to either current selection is greyed. When no subtitle is selected, any
			// key containing "off" (the "3-off" entry) is greyed instead. Every other row gets the
			// dark-theme secondary colour, so recycled rows are always recoloured.
			case 1:
				((TextView) view.findViewById(R.id.txt)).setText(item.getLabel());

				// The selected track is greyed. With no currentTextKey, the "off" entry is greyed as
				// the selection instead.
				if (item.getKey().equals(currentAudioKey) || item.getKey().equals(currentTextKey)) {
					((TextView) view.findViewById(R.id.txt)).setTextColor(ContextCompat.getColor(App.applicationContext, R.color.grey));
				} else if (currentTextKey == null && item.getKey().contains("off")) {
					((TextView) view.findViewById(R.id.txt)).setTextColor(ContextCompat.getColor(App.applicationContext, R.color.grey));
				} else {
					((TextView) view.findViewById(R.id.txt)).setTextColor(ContextCompat.getColor(App.applicationContext, android.R.color.secondary_text_dark));
				}
		}

		return view;
	}

}
