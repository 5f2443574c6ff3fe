// Stand-in for the IPTV provider: its data (accounts, channel lists, VK ids, from accounts.json)
// and the programme guide it generates around the current time. Written for tests; no provider code.
package stubs.provider;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

final class Catalog {
    static final String PROVIDER = "https://iptv.provider.example";

    final JSONObject root;
    final JSONObject channels;

    Catalog(JSONObject root) throws JSONException {
        this.root = root;
        this.channels = root.getJSONObject("channels");
    }

    static Catalog load() throws IOException, JSONException {
        try (InputStream in = Catalog.class.getResourceAsStream("/stubs/provider/accounts.json")) {
            if (in == null) throw new IOException("stubs/provider/accounts.json is not on the class path");
            return new Catalog(new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8)));
        }
    }

    /** The channel with this key (as in stream URLs), or null. */
    JSONObject channel(String key) {
        return key == null ? null : channels.optJSONObject(key);
    }

    /** The channel with a guide whose chNr is this, or null. */
    JSONObject byChNr(String chNr) {
        for (Iterator<String> it = channels.keys(); it.hasNext(); ) {
            JSONObject c = channels.optJSONObject(it.next());
            if (c.optString("chNr").equals(chNr) && c.has("epg")) return c;
        }
        return null;
    }

    static int archiveDays(JSONObject channel) {
        return Integer.parseInt(channel.optString("chArc", "15"));
    }

    // Playlist -------------------------------------------------------------------------------

    /**
     * The list of the account matching cid, secret and keep: row 0 the groups, then one flat row
     * per channel; as a bare array or as the object with icon lists and archive rules, as the
     * account says. Any other account gets a list with no channels.
     */
    String playlist(String cid, String secret, String keep) throws JSONException {
        JSONObject account = null;
        JSONArray accounts = root.getJSONArray("accounts");
        for (int i = 0; i < accounts.length(); i++) {
            JSONObject a = accounts.getJSONObject(i);
            if (a.getString("cid").equals(cid) && a.getString("secret").equals(secret) && a.getString("keep").equals(keep)) {
                account = a;
            }
        }
        if (account == null) return "[[]]";
        JSONObject list = root.getJSONObject("lists").getJSONObject(account.getString("list"));
        JSONArray rows = new JSONArray(), groups = new JSONArray();
        JSONArray icons = new JSONArray(), iconsHi = new JSONArray();
        rows.put(groups);
        JSONArray groupDefs = list.getJSONArray("groups");
        for (int g = 0; g < groupDefs.length(); g++) {
            JSONObject group = groupDefs.getJSONObject(g);
            groups.put(new JSONObject().put("name", group.getString("name")).put("pos", rows.length() - 1)
                    .put("new", group.optString("new", "false")));
            JSONArray keys = group.getJSONArray("channels");
            for (int k = 0; k < keys.length(); k++) {
                JSONObject c = channels.getJSONObject(keys.getString(k));
                JSONObject row = new JSONObject();
                for (Iterator<String> it = c.keys(); it.hasNext(); ) {
                    String name = it.next();
                    if (c.get(name) instanceof String && !name.equals("icon")) row.put(name, c.getString(name));
                }
                if (!row.has("chUrl")) row.put("chUrl", streamUrl(keys.getString(k), c));
                row.put("pos", String.valueOf(rows.length())).put("gr", group.getString("name"));
                if (c.optString("icon").equals("std")) icons.put(c.getString("chNr"));
                if (c.optString("icon").equals("hi")) iconsHi.put(c.getString("chNr"));
                rows.put(row);
            }
        }
        if (account.optString("form").equals("array")) return rows.toString();
        return new JSONObject().put("channels", rows).put("icons", icons).put("iconsSmall", icons)
                .put("iconsHi", iconsHi).put("iconsSmallHi", iconsHi)
                .put("archive", list.optJSONArray("archive") != null ? list.getJSONArray("archive") : new JSONArray())
                .toString();
    }

    /** Where a channel's own media lives on the stand-in: a WAV file, live MPEG-TS over HTTP, or live HLS. */
    static String streamUrl(String key, JSONObject channel) {
        if (channel.has("wav")) return PROVIDER + "/vod/" + key + ".wav";
        JSONObject stream = channel.optJSONObject("stream");
        return PROVIDER + "/live/" + key + (stream != null && stream.has("progressive") ? "/stream.ts" : "/index.m3u8");
    }

    // Programme guide --------------------------------------------------------------------------

    record Programme(long start, long stop, String title, String desc) {}

    /**
     * Programmes overlapping [from, to). Each UTC day starts at midnight with programme 0; lengths
     * cycle through epg.minutes (the last one is cut at midnight) and titles through epg.titles,
     * shifted by one each day.
     */
    static List<Programme> guide(JSONObject channel, long from, long to) {
        List<Programme> out = new ArrayList<>();
        JSONObject epg = channel.optJSONObject("epg");
        if (epg == null) return out;
        JSONArray minutes = epg.optJSONArray("minutes"), titles = epg.optJSONArray("titles");
        for (long day = Math.floorDiv(from, 86400); day * 86400 < to; day++) {
            long start = day * 86400, midnight = start + 86400;
            for (int k = 0; start < midnight; k++) {
                long stop = Math.min(midnight, start + 60L * minutes.optInt(k % minutes.length()));
                String title = titles.optString((int) ((k + day) % titles.length()));
                if (stop > from && start < to) {
                    out.add(new Programme(start, stop, title, title + " on " + channel.optString("chName")
                            + ".<br />Programme " + (k + 1) + " of the day, " + clock(start).substring(0, 5)
                            + "-" + clock(stop).substring(0, 5) + " UTC."));
                }
                start = stop;
            }
        }
        return out;
    }

    /** The programme running at t, or null without a guide. */
    static Programme at(JSONObject channel, long t) {
        List<Programme> p = guide(channel, t, t + 1);
        return p.isEmpty() ? null : p.get(0);
    }

    static String clock(long t) {
        long s = Math.floorMod(t, 86400);
        return String.format("%02d:%02d:%02d", s / 3600, s / 60 % 60, s % 60);
    }

    /** now/next of one channel (epg/single); "epg1":"" when there is no guide. */
    static JSONObject single(JSONObject channel, long now) throws JSONException {
        Programme cur = channel == null ? null : at(channel, now);
        if (cur == null) {
            return new JSONObject().put("epg1", "").put("epg2", "").put("description", "")
                    .put("start1", 0).put("start2", 0).put("stop2", 0);
        }
        Programme next = at(channel, cur.stop());
        return new JSONObject().put("epg1", cur.title()).put("epg2", next.title()).put("description", cur.desc())
                .put("start1", cur.start()).put("start2", cur.stop()).put("stop2", next.stop());
    }

    /** now/next for the list (epg/multi): titles and times per chNr; unknown ids are left out. */
    JSONObject multi(List<String> chNrs, long now) throws JSONException {
        JSONObject epg1 = new JSONObject(), start1 = new JSONObject(), start2 = new JSONObject(), stop2 = new JSONObject();
        for (String chNr : chNrs) {
            JSONObject channel = byChNr(chNr);
            Programme cur = channel == null ? null : at(channel, now);
            if (cur == null) continue;
            epg1.put(chNr, cur.title());
            start1.put(chNr, cur.start());
            start2.put(chNr, cur.stop());
            stop2.put(chNr, at(channel, cur.stop()).stop());
        }
        return new JSONObject().put("epg1", epg1).put("start1", start1).put("start2", start2).put("stop2", stop2)
                .put("empty", epg1.length() == 0);
    }

    /** Parallel arrays epg/start/stop/desc of the programmes overlapping [from, to). */
    static JSONObject list(JSONObject channel, long from, long to) throws JSONException {
        JSONArray epg = new JSONArray(), start = new JSONArray(), stop = new JSONArray(), desc = new JSONArray();
        if (channel != null) {
            for (Programme p : guide(channel, from, to)) {
                epg.put(p.title());
                start.put(p.start());
                stop.put(p.stop());
                desc.put(p.desc());
            }
        }
        return new JSONObject().put("epg", epg).put("start", start).put("stop", stop).put("desc", desc);
    }

    // VK ----------------------------------------------------------------------------------------

    /**
     * The al_video.php answer for a VK video id: {"payload": "<JSON array text>"} with the player
     * params at payload[1][4].player.params[0]. A live id gives hls_live (its channel's live HLS),
     * a clip gives hls (a recording of its channel, the last full hour, seconds long). Null for an
     * unknown id.
     */
    String vk(String id, long now) throws JSONException {
        JSONObject video = root.getJSONObject("vk").optJSONObject(id);
        if (video == null) return null;
        String key = video.getString("channel");
        JSONObject channel = channels.getJSONObject(key), params = new JSONObject();
        String live = PROVIDER + "/live/" + key + "/index.m3u8";
        if (video.has("live")) {
            Programme cur = at(channel, now);
            params.put("hls_live", live).put("md_title", video.getString("title") + (cur != null ? ": " + cur.title() : ""));
        } else {
            long utc = now / 3600 * 3600 - 3600;
            params.put("hls", live + "?utc=" + utc + "&lutc=" + (utc + video.getInt("seconds")))
                    .put("md_title", video.getString("title") + " (" + clock(utc).substring(0, 5) + " UTC)");
        }
        JSONObject player = new JSONObject().put("type", "vk").put("params", new JSONArray().put(params));
        JSONArray page = new JSONArray().put("").put("").put("").put("").put(new JSONObject().put("player", player));
        return new JSONObject().put("payload", new JSONArray().put(0).put(page).toString()).put("langVersion", "stand-in").toString();
    }
}
