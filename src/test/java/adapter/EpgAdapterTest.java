/*
 * Robolectric tests of EpgAdapter over a three-programme schedule laid out around now. They check
 * the map each row exposes, isUpcoming, and which marks getView shows for archive days, archive
 * rules and reminders. The last case checks times beyond the signed 32-bit range.
 */
package adapter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import app.mivevik.R;

/** The rows of the EPG screen: reminder and archive marks, upcoming rows. */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class EpgAdapterTest {

    /**
     * Seconds rather than milliseconds, to match the schedule times and the reminder times.
     */
    private final long now = System.currentTimeMillis() / 1000L;

    /**
     * Morning News ended an hour ago, Film runs until 10 minutes from now, and Evening News starts
     * in 10 minutes. Only the first programme has a description.
     */
    private Map<String, Object> schedule() {
        Map<String, Object> data = new HashMap<>();
        data.put("epg", Arrays.asList("Morning News", "Film", "Evening News"));
        data.put("start", Arrays.asList(now - 7200, now - 3600, now + 600));
        data.put("stop", Arrays.asList(now - 3600, now + 600, now + 4200));
        data.put("desc", Arrays.asList("first", "", ""));
        return data;
    }

    @Test
    public void remindersArchiveMarksAndUpcomingRows() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        Map<String, Object> reminders = new HashMap<>();
        // The single reminder time equals Evening News's start.
        reminders.put("1", new ArrayList<>(Collections.singletonList(now + 600)));

        // Archive days of the channel ("7") mark every programme that has begun.
        EpgAdapter withDays = new EpgAdapter(activity, schedule(), new ArrayList<>(), "101", "url", true, "1",
                reminders, "7", 0L, 0);
        assertEquals(3, withDays.getCount());
        // Film has begun, so it is not upcoming; Evening News starts in the future, so it is.
        assertFalse(withDays.isUpcoming(1));
        assertTrue(withDays.isUpcoming(2));
        assertEquals("true", withDays.getItem(0).get("arc"));
        // The start time comes back as a string of epoch seconds.
        assertEquals(String.valueOf(now + 600), withDays.getItem(2).get("start"));
        assertEquals("first", withDays.getItem(0).get("description"));
        // The two programmes that have begun get the archive mark; the future one does not.
        assertEquals(Arrays.asList(true, true, false), marks(activity, withDays, R.id.arc));
        // The reminder stored under the adapter's key marks its programme.
        assertEquals(Arrays.asList(false, false, true), marks(activity, withDays, R.id.imgIndicatorLayout));
        assertEquals("Evening News", ((TextView) withDays.getView(2, null, new FrameLayout(activity)).findViewById(R.id.name)).getText());

        // Without archive days ("" or "0"), a rule naming the channel and a word of the title decides.
        List<Object> rules = Collections.singletonList(rule(Arrays.asList("News"), Arrays.asList("101")));
        EpgAdapter byRule = new EpgAdapter(activity, schedule(), rules, "101", "World News", true, "2",
                reminders, "", 0L, 0);
        assertEquals("true", byRule.getItem(0).get("arc"));
        assertEquals(Arrays.asList(true, true, false), marks(activity, byRule, R.id.arc));
        // No reminders are stored under key "2", so no row gets a reminder mark.
        assertEquals(Arrays.asList(false, false, false), marks(activity, byRule, R.id.imgIndicatorLayout));
        EpgAdapter otherChannel = new EpgAdapter(activity, schedule(), rules, "102", "World News", true, "2",
                reminders, "0", 0L, 0);
        // Rows of channel 102, which the rule does not list and which has "0" archive days, all
        // report arc "false".
        assertEquals("false", otherChannel.getItem(0).get("arc"));
        assertEquals(Arrays.asList(false, false, false), marks(activity, otherChannel, R.id.arc));

        // Times past 2038 (beyond an int) still match their reminder.
        Map<String, Object> late = new HashMap<>();
        late.put("epg", Collections.singletonList("Late"));
        // 2200000000 is larger than Integer.MAX_VALUE, 2147483647, so both times stay longs.
        late.put("start", Collections.singletonList(2200000000L));
        late.put("stop", Collections.singletonList(2200003600L));
        late.put("desc", Collections.singletonList(""));
        reminders.put("3", Collections.singletonList(2200000000L));
        EpgAdapter after2038 = new EpgAdapter(activity, late, new ArrayList<>(), "101", "url", true, "3", reminders, "7", 0L, 0);
        assertEquals(Collections.singletonList(true), marks(activity, after2038, R.id.imgIndicatorLayout));
    }

    private static List<Boolean> marks(Activity activity, EpgAdapter adapter, int id) {
        List<Boolean> shown = new ArrayList<>();
        for (int i = 0; i < adapter.getCount(); i++) {
            shown.add(adapter.getView(i, null, new FrameLayout(activity)).findViewById(id).getVisibility() == View.VISIBLE);
        }
        return shown;
    }

    private static Map<String, Object> rule(List<String> check, List<String> channels) {
        Map<String, Object> rule = new HashMap<>();
        rule.put("check", check);
        rule.put("channels", channels);
        return rule;
    }
}
