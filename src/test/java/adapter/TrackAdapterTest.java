/*
 * Checks the rows TrackAdapter builds from an audio list and a text list, and which of them it
 * greys, by reading each position's label, enabled flag and rendered text color. The current
 * choices come from the static FullscreenActivity.audioTrack and subtitleTrack fields. The tests
 * set these fields, and the After method clears them, so a choice made in one test never carries
 * into the next.
 */
package adapter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import app.mivevik.FullscreenActivity;
import app.mivevik.R;
import app.mivevik.net.ChannelItem;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

/** The track menu's rows: Audio header and tracks, then (only with text tracks) Text header, tracks and Disable; the current choices greyed. */
@RunWith(RobolectricTestRunner.class)
public class TrackAdapterTest {
    private final List<ChannelItem> audio = List.of(new ChannelItem("EN", "1-1-0-0"), new ChannelItem("DE", "1-1-1-0"));
    private final List<ChannelItem> text = List.of(new ChannelItem("EN", "3-3-0-0"));

    @After
    public void forget() {
        FullscreenActivity.audioTrack = null;
        FullscreenActivity.subtitleTrack = null;
    }

    private static List<String> rows(TrackAdapter a) {
        List<String> rows = new ArrayList<>();
        // Header positions are the disabled ones, so tagging them lets one list assert both the
        // labels and which rows can be picked.
        for (int i = 0; i < a.getCount(); i++) rows.add(a.getItem(i).getLabel() + (a.isEnabled(i) ? "" : " (header)"));
        return rows;
    }

    @Test
    public void rowsHeadersAndDisable() {
        assertEquals(List.of("Audio (header)", "EN", "DE", "Text (header)", "EN", "Disable"), rows(new TrackAdapter(audio, text)));
        // With two audio tracks and one text track, the positions are 0 Audio header, 1 and 2
        // audio, 3 Text header, 4 text and 5 Disable.
        assertEquals("3-off", new TrackAdapter(audio, text).getItem(5).getKey());
        // An empty text list drops the Text header and the Disable row together, which leaves
        // three rows.
        assertEquals(List.of("Audio (header)", "EN", "DE"), rows(new TrackAdapter(audio, new ArrayList<>())));
    }

    @Test
    public void currentChoicesAreGreyed() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // The grey is resolved through a real activity context so that it can be compared with the
        // color of the inflated TextView.
        int grey = ContextCompat.getColor(activity, R.color.grey);
        // This key belongs to DE, the second audio entry at position 2, so of the audio rows only
        // position 2 is expected grey.
        FullscreenActivity.audioTrack = "1-1-1-0";
        TrackAdapter a = new TrackAdapter(audio, text);
        List<Boolean> greyed = new ArrayList<>();
        // Positions 0 and 3 are skipped because they are headers.
        for (int i : new int[] {1, 2, 4, 5}) {
            TextView t = a.getView(i, null, new FrameLayout(activity)).findViewById(R.id.txt);
            greyed.add(t.getCurrentTextColor() == grey);
        }
        // no subtitle chosen: "Disable" is the current text row
        assertEquals(List.of(false, true, false, true), greyed);

        // The same adapter is asked again after the change, so the test expects getView to read
        // the subtitle choice on each call rather than at construction.
        FullscreenActivity.subtitleTrack = "3-3-0-0";
        TextView en = a.getView(4, null, new FrameLayout(activity)).findViewById(R.id.txt);
        TextView off = a.getView(5, null, new FrameLayout(activity)).findViewById(R.id.txt);
        assertTrue(en.getCurrentTextColor() == grey);
        assertFalse(off.getCurrentTextColor() == grey);
    }
}
