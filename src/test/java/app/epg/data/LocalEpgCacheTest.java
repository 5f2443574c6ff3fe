/*
 * Checks the guide path from XMLTV text to LocalEpgCache. parse() runs EpgXmlParser over a tv
 * document, and LocalEpgCache.load("epgData") then reads what that produced. The test then
 * compares the schedule, now/next and multi-channel lookups with the programmes it wrote. Times
 * are built from epoch seconds, so every expected start and stop is exact. The tests call load
 * after parse, and generateMulti before the now/next lookups.
 */
package app.epg.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

/** An XMLTV guide parsed into epgData (EpgXmlParser) and read back as now/next and schedules. */
@RunWith(RobolectricTestRunner.class)
public class LocalEpgCacheTest {

    private static String xmltv(long s, String zone) {
        // The digits are always in UTC, and the zone text is appended as given, so the same
        // seconds can be written with " +0000", "+0100" or no offset.
        SimpleDateFormat f = new SimpleDateFormat("yyyyMMddHHmmss");
        f.setTimeZone(TimeZone.getTimeZone("UTC"));
        return f.format(new Date(s * 1000)) + zone;
    }

    private static String programme(String ch, long start, long stop, String zone, String inner) {
        return "<programme channel=\"" + ch + "\" start=\"" + xmltv(start, zone) + "\" stop=\"" + xmltv(stop, zone) + "\">" + inner + "</programme>";
    }

    private static JSONObject parse(String body) {
        return EpgXmlParser.parse(new ByteArrayInputStream(("<tv>" + body + "</tv>").getBytes(StandardCharsets.UTF_8)));
    }

    @Test
    public void parserTimesAndFields() throws Exception {
        // A feed of programmes only names each channel by its own id; times with "+0000", with no
        // space before the offset, or with no offset (UTC) all count; a programme without a start
        // is dropped; desc is stored as "description".
        JSONObject result = parse(programme("a", 3600, 7200, " +0000", "<title>One</title><sub-title>Part</sub-title><desc>About</desc>")
                + programme("a", 10800, 12600, "+0100", "<title>Two</title>")
                + programme("b", 7200, 9000, "", "<title>Three</title>")
                + "<programme channel=\"b\" stop=\"" + xmltv(9000, "") + "\"><title>Lost</title></programme>");
        assertEquals("{\"a\":\"a\",\"b\":\"b\"}", result.getJSONObject("channels").toString());
        // The second "a" programme has the UTC digits of 10800 marked "+0100", so it is read one
        // hour earlier, as 7200, which the asserted start list shows.
        LocalEpgCache.load("epgData");
        // Raw schedule entries keep start and stop as strings, while getSchedule returns them as
        // longs.
        Map one = (Map) ((List) LocalEpgCache.schedules.get("a")).get(0);
        assertEquals(Arrays.asList("3600", "7200", "One", "Part", "About"),
                Arrays.asList(one.get("start"), one.get("stop"), one.get("title"), one.get("sub-title"), one.get("description")));
        assertEquals(Arrays.asList(3600L, 7200L), LocalEpgCache.getSchedule("a").get("start"));
        // Channel "b" keeps only one start because the programme that has only a stop is dropped.
        assertEquals(Arrays.asList(7200L), LocalEpgCache.getSchedule("b").get("start"));
    }

    @Test
    public void programmeWithoutChannelLeavesTheRestLoadable() {
        parse("<programme start=\"" + xmltv(0, "") + "\" stop=\"" + xmltv(60, "") + "\"><title>None</title></programme>"
                + programme("a", 3600, 7200, "", "<title>One</title>"));
        LocalEpgCache.load("epgData");
        // The programme without a channel is skipped without stopping the parse, so "a" still gets
        // its title.
        assertEquals(Arrays.asList("One"), LocalEpgCache.getSchedule("a").get("epg"));
    }

    @Test
    public void nowNextAndSchedulesFromTheGuide() {
        long now = System.currentTimeMillis() / 1000;
        // h is the start of the current UTC hour, so now falls in [h, h + 3600), inside "Now" once
        // its zero length is extended.
        long h = now - now % 3600;
        // Channel "n": a zero-length entry runs to the next start; channel "e": the last entry has
        // no successor.
        parse("<channel id=\"n\"><display-name>News</display-name></channel>"
                + programme("n", h - 3600, h, " +0000", "<title>Early</title>")
                + programme("n", h, h, " +0000", "<title>Now</title><desc>Desc</desc>")
                + programme("n", h + 3600, h + 7200, " +0000", "<title>Next</title>")
                + programme("e", h, h + 3600, " +0000", "<title>Last</title>"));
        LocalEpgCache.load("epgData");
        LocalEpgCache.generateMulti();

        Map single = LocalEpgCache.getSingle("n");
        // The stop of "Now" becomes the next start, h + 3600, so the second slot, with start2 and
        // stop2, comes from "Next".
        assertEquals(Arrays.asList("Now", "Next", "Desc", h, h + 3600, h + 7200),
                Arrays.asList(single.get("epg1"), single.get("epg2"), single.get("description"),
                        single.get("start1"), single.get("start2"), single.get("stop2")));
        // "Last" has no following entry, so this text fills the second slot.
        assertEquals("End of Programming", LocalEpgCache.getSingle("e").get("epg2"));
        assertNull(LocalEpgCache.getSingle("other"));

        Map schedule = LocalEpgCache.getSchedule("n");
        assertEquals(Arrays.asList("Early", "Now", "Next"), schedule.get("epg"));
        // The stop of "Now" reads h + 3600, the start of "Next", rather than the written stop h.
        assertEquals(Arrays.asList(h, h + 3600, h + 7200), schedule.get("stop"));
        // Missing descriptions appear as empty strings, which keeps this list aligned with the
        // titles.
        assertEquals(Arrays.asList("", "Desc", ""), schedule.get("desc"));
        assertEquals(schedule, LocalEpgCache.getArchive("n"));

        // The multi map is grouped first by field name and then by channel id.
        Map multi = LocalEpgCache.getMulti(null);
        assertEquals("Now", ((Map) multi.get("epg1")).get("n"));
        assertEquals(h, ((Map) multi.get("start1")).get("n"));
        // For "e", the second start is h + 3600, the stop of "Last", where the end-of-programming
        // slot begins.
        assertEquals(h + 3600, ((Map) multi.get("start2")).get("e"));
    }
}
