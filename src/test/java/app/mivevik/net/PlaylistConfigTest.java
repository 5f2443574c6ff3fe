/*
 * Checks that JsonUtils.readConfig turns a playlist stream into a list of rows and fills
 * FullscreenActivity's static icons, iconsSmallHi, archiveRules and hasExtraEpg, for both the
 * object form and a bare array. It also checks that LocalEpgCache, after loading a guide file and
 * generating from it, puts its own now/next over the server's for the channels it covers. All of
 * this state is static, so each readConfig call here sees what the previous call left behind, and
 * the guide test clears the cache at its end.
 */
package app.mivevik.net;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import app.epg.data.LocalEpgCache;
import app.mivevik.FullscreenActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** The two playlist forms readConfig reads, and the local guide's now/next merged over the server's. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistConfigTest {

    @Test
    public void readsObjectAndBareArrayForms() {
        // In the object form, element 0 of "channels" is a list of group maps and each later
        // element is one channel map. Numbers and null come back as strings ("0", "7", ""), and a
        // top-level key the reader does not use, such as "unknown", does not stop the parse.
        List rows = JsonUtils.readConfig(stream("{\"channels\":[[{\"name\":\"News\",\"pos\":0,\"new\":\"false\"}],"
                + "{\"chNr\":\"101\",\"chName\":\"One\",\"chArc\":7,\"par\":null}],\"icons\":[\"101\"],\"iconsSmallHi\":[\"102\"],"
                + "\"archive\":[{\"check\":[\"News\"],\"channels\":[\"101\"]}],\"unknown\":{\"x\":1}}"));
        // The object form sets hasExtraEpg; the bare array read below sets it back to false.
        assertTrue(FullscreenActivity.hasExtraEpg);
        assertEquals(2, rows.size());
        assertEquals("0", ((Map) ((List) rows.get(0)).get(0)).get("pos"));
        Map row = (Map) rows.get(1);
        assertEquals("7", row.get("chArc"));
        assertEquals("", row.get("par"));
        // origPos is the channel's index in the channels array. The group list takes index 0, so
        // the first channel map gives "1".
        assertEquals("1", row.get("origPos"));
        // The icon ids are held with their JSON quotes, so the check looks for "\"101\"", not
        // "101".
        assertTrue(FullscreenActivity.icons.contains("\"101\""));
        assertTrue(FullscreenActivity.iconsSmallHi.contains("\"102\""));
        assertEquals(List.of("101"), ((Map) FullscreenActivity.archiveRules.get(0)).get("channels"));

        // The bare array gives the same row shape with no icon or archive keys. A chNr that is not
        // a number ("avi") still makes a row, so the result holds 3 rows.
        rows = JsonUtils.readConfig(stream("[[{\"name\":\"Basic\",\"pos\":0}],{\"chNr\":\"101\"},{\"chNr\":\"avi\"}]"));
        assertFalse(FullscreenActivity.hasExtraEpg);
        assertEquals(3, rows.size());

        // a nested value aborts the parse; no stream gives no list
        assertTrue(JsonUtils.readConfig(stream("[[],{\"chNr\":{\"a\":1}}]")).size() < 2);
        assertTrue(JsonUtils.readConfig(null).isEmpty());
    }

    @Test
    public void localGuideNowNextOverridesTheServers() throws Exception {
        // The guide's start and stop are epoch seconds, so now is in seconds to match the longs
        // asserted below.
        long now = System.currentTimeMillis() / 1000;
        // The first programme runs from now-60 to now+60, so it is current; the second starts when
        // the first stops, so it is the next one.
        Files.write(new File(RuntimeEnvironment.getApplication().getFilesDir(), "epgData").toPath(),
                ("[{\"channel\":\"103\",\"start\":\"" + (now - 60) + "\",\"stop\":\"" + (now + 60) + "\",\"title\":\"Local\"},"
                        + "{\"channel\":\"103\",\"start\":\"" + (now + 60) + "\",\"stop\":\"" + (now + 120) + "\",\"title\":\"Later\"}]")
                        .getBytes(StandardCharsets.UTF_8));
        LocalEpgCache.load("epgData");
        // The cache is loaded from the file and generated before getMulti is asked to merge.
        LocalEpgCache.generateMulti();

        Map server = new HashMap();
        // The server answer gets the four maps the merge is checked on, each keyed by channel
        // number.
        for (String key : new String[] {"epg1", "start1", "start2", "stop2"}) server.put(key, new HashMap());
        ((Map) server.get("epg1")).put("101", "Server");
        ((Map) server.get("epg1")).put("103", "Stale");
        Map merged = LocalEpgCache.getMulti(server);

        // Channel 101 is not in the local guide, so the server's title stays. For 103, the local
        // "Local" replaces "Stale", start1 is the current programme's start (now-60) and start2 is
        // the next one's (now+60).
        assertEquals("Server", ((Map) merged.get("epg1")).get("101"));
        assertEquals("Local", ((Map) merged.get("epg1")).get("103"));
        assertEquals(now - 60, ((Map) merged.get("start1")).get("103"));
        assertEquals(now + 60, ((Map) merged.get("start2")).get("103"));
        // The loaded guide is static, so clearing it keeps it out of later tests.
        LocalEpgCache.clear();
    }

    private static ByteArrayInputStream stream(String json) {
        return new ByteArrayInputStream(json.getBytes(StandardCharsets.UTF_8));
    }
}
