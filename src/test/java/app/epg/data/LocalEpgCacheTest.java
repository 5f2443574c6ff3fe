package app.epg.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Map;

import app.mivevik.common.App;

/** The local guide (file "epgData") as the info bar and the EPG screen read it. */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class LocalEpgCacheTest {

    @Test
    public void nowNextAndDayScheduleOfTheLocalGuide() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        App.applicationContext = context;
        long now = System.currentTimeMillis() / 1000L;
        // Channel 7: on now, then a programme without a length (it ends where the next begins),
        // then a later one. Channel 8 has nothing on now. Entries without "channel" stay on the
        // channel named before.
        String file = "["
                + entry("\"channel\":\"7\",", now - 600, now + 600, "Now", "Line one<br />Line two")
                + "," + entry("", now + 600, now + 600, "Next", null)
                + "," + entry("", now + 1800, now + 3600, "Later", null)
                + "," + entry("\"channel\":\"8\",", now - 7200, now - 3600, "Gone", null)
                + "]";
        try (OutputStream out = context.openFileOutput("epgData", Context.MODE_PRIVATE)) {
            out.write(file.getBytes(StandardCharsets.UTF_8));
        }

        LocalEpgCache.load("epgData");
        LocalEpgCache.generateMulti();

        Map single = LocalEpgCache.getSingle("7");
        assertEquals("Now", single.get("epg1"));
        assertEquals("Next", single.get("epg2"));
        assertEquals(now - 600, single.get("start1"));
        assertEquals(now + 600, single.get("start2"));
        // The next programme has no length of its own: it ends where "Later" begins.
        assertEquals(now + 1800, single.get("stop2"));
        assertEquals("Line one<br />Line two", single.get("description"));
        assertNull(LocalEpgCache.getSingle("8"));

        Map schedule = LocalEpgCache.getSchedule("7");
        assertEquals(Arrays.asList("Now", "Next", "Later"), schedule.get("epg"));
        assertEquals(Arrays.asList(now - 600, now + 600, now + 1800), schedule.get("start"));
        assertEquals(Arrays.asList(now + 600, now + 1800, now + 3600), schedule.get("stop"));
        assertEquals(Arrays.asList("Line one<br />Line two", "", ""), schedule.get("desc"));
        assertEquals(Arrays.asList(), LocalEpgCache.getSchedule("9").get("epg"));
    }

    private static String entry(String channel, long start, long stop, String title, String description) {
        return "{" + channel + "\"start\":\"" + start + "\",\"stop\":\"" + stop + "\",\"title\":\"" + title + "\""
                + (description == null ? "" : ",\"description\":\"" + description + "\"") + "}";
    }
}
