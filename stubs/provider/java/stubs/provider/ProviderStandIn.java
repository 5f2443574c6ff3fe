// Stand-in for the IPTV provider's services (playlist, EPG, archive, streams, icons, MAC lock,
// update download) and for the VK page request, as notes/server.md describes the app's calls.
// A test-side HTTP server on 127.0.0.1; no real provider code.
package stubs.provider;

import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import okhttp3.HttpUrl;
import okhttp3.Interceptor;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.zip.GZIPInputStream;

/**
 * Usage: {@code ProviderStandIn s = ProviderStandIn.start();} then add {@link #interceptor()} to
 * the app's OkHttp clients; the app's URLs (https://HOST/PATH?Q) reach it as
 * http://127.0.0.1:PORT/HOST/PATH?Q. Every request is printed with {@link #PREFIX} and kept in
 * {@link #requests()}. {@link #stop()} ends it.
 */
public final class ProviderStandIn {
    public static final String PREFIX = "[provider-stand-in] ";
    /** The provider's placeholder host names (one provider) and vk.com. */
    public static final Set<String> HOSTS = Set.of("iptv.provider.example", "iptv.example", "tv.provider.example",
            "iptv.tvservice.example", "cdn.example", "epg.host.example", "lock.host.example", "updates.example", "vk.com");
    /** Longest recording served for one archive request, in seconds. */
    static final long MAX_RECORDING = 4 * 3600;

    private static volatile ProviderStandIn running;

    /** One request as it arrived: method, original host, path with query, Range header, body (gunzipped; text or a size). */
    public static final class Hit {
        public final String method, host, path, range, body;

        Hit(String method, String host, String path, String range, String body) {
            this.method = method;
            this.host = host;
            this.path = path;
            this.range = range;
            this.body = body;
        }

        @Override public String toString() {
            return method + " " + host + " " + path + (range.isEmpty() ? "" : " [" + range + "]") + (body.isEmpty() ? "" : " " + body);
        }
    }

    private final Catalog catalog;
    private final HttpServer server;
    private final ExecutorService pool;
    private final List<Hit> hits = new CopyOnWriteArrayList<>();

    private ProviderStandIn(Catalog catalog) throws IOException {
        this.catalog = catalog;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 50);
        pool = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "provider-stand-in");
            t.setDaemon(true);
            return t;
        });
        server.setExecutor(pool);
        server.createContext("/", this::handle);
    }

    /** Starts a stand-in on 127.0.0.1 with an ephemeral port, with the data of accounts.json. */
    public static ProviderStandIn start() throws IOException {
        ProviderStandIn s;
        try {
            s = new ProviderStandIn(Catalog.load());
        } catch (org.json.JSONException e) {
            throw new IOException("stand-in data: " + e.getMessage(), e);
        }
        s.server.start();
        running = s;
        System.out.println(PREFIX + "listening on http://127.0.0.1:" + s.port());
        return s;
    }

    public int port() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
        pool.shutdownNow();
        if (running == this) running = null;
    }

    /** The requests so far, oldest first. */
    public List<Hit> requests() {
        return Collections.unmodifiableList(hits);
    }

    /** Rewrites requests to any host but 127.0.0.1/localhost to the stand-in that is running at call time. */
    public static Interceptor interceptor() {
        return chain -> {
            ProviderStandIn s = running;
            if (s == null) throw new IOException("provider stand-in is not running");
            return interceptor(s.port()).intercept(chain);
        };
    }

    /** Rewrites https://HOST/PATH?Q (or http) to http://127.0.0.1:port/HOST/PATH?Q, except for 127.0.0.1/localhost. */
    public static Interceptor interceptor(int port) {
        return chain -> {
            HttpUrl url = chain.request().url();
            if (url.host().equals("127.0.0.1") || url.host().equals("localhost")) return chain.proceed(chain.request());
            HttpUrl local = new HttpUrl.Builder().scheme("http").host("127.0.0.1").port(port)
                    .addPathSegment(url.host()).addEncodedPathSegments(url.encodedPath().substring(1))
                    .encodedQuery(url.encodedQuery()).build();
            return chain.proceed(chain.request().newBuilder().url(local).build());
        };
    }

    /** Runs a stand-in until the process ends (for trying it with curl). */
    public static void main(String[] args) throws Exception {
        start();
        Thread.currentThread().join();
    }

    // HTTP -----------------------------------------------------------------------------------

    /** Writes a body of unknown length (chunked) until it ends or the client goes away. */
    private interface Stream {
        void write(OutputStream out) throws IOException, InterruptedException;
    }

    private record Reply(int status, String type, byte[] body, Map<String, String> headers, Stream stream) {
        static Reply of(int status, String type, byte[] body) {
            return new Reply(status, type, body, new LinkedHashMap<>(), null);
        }

        static Reply json(Object json) {
            return of(200, "application/json; charset=utf-8", json.toString().getBytes(StandardCharsets.UTF_8));
        }

        static Reply text(int status, String text) {
            return of(status, "text/plain; charset=utf-8", (text + "\n").getBytes(StandardCharsets.UTF_8));
        }
    }

    private void handle(HttpExchange ex) throws IOException {
        try (ex) {
            String raw = ex.getRequestURI().getRawPath(), query = ex.getRequestURI().getRawQuery();
            int slash = raw.indexOf('/', 1);
            String host = slash < 0 ? raw.substring(1) : raw.substring(1, slash);
            String path = slash < 0 ? "/" : raw.substring(slash);
            Headers in = ex.getRequestHeaders();
            byte[] body = ex.getRequestBody().readAllBytes();
            if ("gzip".equalsIgnoreCase(in.getFirst("Content-Encoding"))) {
                try (InputStream z = new GZIPInputStream(new ByteArrayInputStream(body))) {
                    body = z.readAllBytes();
                }
            }
            String type = String.valueOf(in.getFirst("Content-Type"));
            boolean text = type.contains("json") || type.contains("form") || type.startsWith("text");
            Hit hit = new Hit(ex.getRequestMethod(), host, path + (query == null ? "" : "?" + query),
                    in.getFirst("Range") == null ? "" : in.getFirst("Range"),
                    body.length == 0 ? "" : text ? new String(body, StandardCharsets.UTF_8) : "<" + body.length + " bytes>");
            hits.add(hit);
            System.out.println(PREFIX + (hit.toString().length() > 300 ? hit.toString().substring(0, 300) + "..." : hit));
            Map<String, List<String>> params = params(query);
            if (type.contains("form")) params.putAll(params(new String(body, StandardCharsets.UTF_8)));
            Reply reply;
            try {
                reply = route(ex.getRequestMethod(), host, path, params, type.contains("json") ? new String(body, StandardCharsets.UTF_8) : "", in);
            } catch (RuntimeException | org.json.JSONException e) {
                e.printStackTrace();
                reply = Reply.text(500, "stand-in error: " + e);
            }
            Headers out = ex.getResponseHeaders();
            out.set("Content-Type", reply.type());
            reply.headers().forEach(out::set);
            boolean head = ex.getRequestMethod().equals("HEAD");
            if (reply.stream() != null && !head) {
                ex.sendResponseHeaders(reply.status(), 0);
                try {
                    reply.stream().write(ex.getResponseBody());
                } catch (IOException | InterruptedException gone) {
                    // the client closed the stream, or the stand-in stops
                }
                return;
            }
            if (head) out.set("Content-Length", String.valueOf(reply.body().length));
            ex.sendResponseHeaders(reply.status(), head || reply.body().length == 0 ? -1 : reply.body().length);
            if (!head) ex.getResponseBody().write(reply.body());
        }
    }

    private static Map<String, List<String>> params(String query) {
        Map<String, List<String>> map = new LinkedHashMap<>();
        if (query == null || query.isEmpty()) return map;
        for (String pair : query.split("&")) {
            int eq = pair.indexOf('=');
            String name = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8);
            String value = eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8);
            map.computeIfAbsent(name, k -> new ArrayList<>()).add(value);
        }
        return map;
    }

    private static String param(Map<String, List<String>> params, String name) {
        List<String> v = params.get(name);
        return v == null ? "" : v.get(0);
    }

    // Routes ---------------------------------------------------------------------------------

    private Reply route(String method, String host, String path, Map<String, List<String>> params, String json, Headers in)
            throws IOException, org.json.JSONException {
        long now = System.currentTimeMillis() / 1000;
        if (!HOSTS.contains(host)) return Reply.text(404, "stand-in: unknown host " + host);
        if (host.equals("vk.com")) {
            if (!path.equals("/al_video.php") || !method.equals("POST")) return Reply.text(404, "stand-in: no such VK page");
            String answer = catalog.vk(param(params, "video"), now);
            return answer == null ? Reply.text(404, "stand-in: no VK video " + param(params, "video")) : Reply.json(answer);
        }
        if (host.equals("updates.example")) {
            // The update is a zip that holds only a text note, not an installable APK: it has no
            // AndroidManifest.xml, which Android's package installer needs. So installing this
            // download fails, where the provider's real update package would install.
            Reply r = Reply.of(200, "application/vnd.android.package-archive", Media.updatePackage("app.mivevik", now));
            r.headers().put("Content-Disposition", "attachment; filename=\"mivevik.apk\"");
            return r;
        }
        String channelParam = param(params, "channel");
        switch (path) {
            case "/data":
                return Reply.json(catalog.playlist(param(params, "cid"), param(params, "secret"), param(params, "keep")));
            case "/epg/multi": {
                List<String> list = new ArrayList<>();
                if (!json.isEmpty()) {
                    JSONArray a = new JSONObject(json).optJSONArray("list");
                    for (int i = 0; a != null && i < a.length(); i++) list.add(a.getString(i));
                } else if (params.containsKey("list")) {
                    list.addAll(params.get("list"));
                }
                return Reply.json(catalog.multi(list, now));
            }
            case "/epg/single":
                return Reply.json(Catalog.single(catalog.byChNr(channelParam), now));
            case "/epg/schedule": {
                JSONObject c = catalog.byChNr(channelParam);
                long today = Math.floorDiv(now, 86400) * 86400;
                return Reply.json(Catalog.list(c, c == null ? 0 : today - 86400L * Catalog.archiveDays(c), today + 2 * 86400));
            }
            case "/epg/archive": {
                // the calendar day (the app's time zone) that holds "day": its 00:00 from the guide,
                // a programme start from the archive
                ZoneId zone = ZoneId.systemDefault();
                long asked = Long.parseLong(param(params, "day").isEmpty() ? "0" : param(params, "day"));
                LocalDate day = Instant.ofEpochSecond(asked).atZone(zone).toLocalDate();
                return Reply.json(Catalog.list(catalog.byChNr(channelParam),
                        day.atStartOfDay(zone).toEpochSecond(), day.plusDays(1).atStartOfDay(zone).toEpochSecond()));
            }
            case "/common/scripts/lock_mac.php": {
                String pin = param(params, "pin");
                return Reply.json(new JSONObject().put("result", "ok").put("mac", param(params, "mac"))
                        .put("user", param(params, "user")).put("locked", !pin.isEmpty() && !pin.equals("0000")));
            }
            default:
        }
        if (path.endsWith(".png")) return icon(path);
        String[] parts = path.split("/");
        if (parts.length == 4 && parts[1].equals("live")) return live(parts[2], parts[3], params, in, now);
        if (parts.length == 3 && parts[1].equals("vod") && parts[2].endsWith(".wav")) return wav(parts[2], in);
        return Reply.text(404, "stand-in: no such path " + path);
    }

    /** .../icons[/hi][/small]/NAME.png and .../logo[/small]/NAME.png for chNr values and "youtube"/"vk". */
    private Reply icon(String path) {
        String name = path.substring(path.lastIndexOf('/') + 1, path.length() - 4);
        boolean known = name.equals("youtube") || name.equals("vk");
        for (java.util.Iterator<String> it = catalog.channels.keys(); it.hasNext(); ) {
            known |= catalog.channels.optJSONObject(it.next()).optString("chNr").equals(name);
        }
        if (!known || !(path.startsWith("/icons/") || path.startsWith("/logo/"))) return Reply.text(404, "stand-in: no icon " + path);
        int size = (path.contains("/hi/") ? 128 : 64) / (path.contains("/small/") ? 2 : 1);
        return Reply.of(200, "image/png", Media.png(name, size));
    }

    /**
     * /live/KEY/index.m3u8 (HLS: the live window) and /live/KEY/seg-A-B.ts (its segments);
     * /live/KEY/stream.ts (live MPEG-TS over HTTP, paced at real time, for players that read all
     * PIDs). With ?utc=U[&lutc=L] either one is the recording from U to L (default now).
     */
    private Reply live(String key, String file, Map<String, List<String>> params, Headers in, long now)
            throws org.json.JSONException {
        JSONObject c = catalog.channel(key);
        JSONObject stream = c == null ? null : c.optJSONObject("stream");
        if (stream == null) return Reply.text(404, "stand-in: no stream " + key);
        Reply refused = checkHeaders(c, in);
        if (refused != null) return refused;
        boolean hls = file.equals("index.m3u8");
        if (!hls && !file.equals("stream.ts")) return segment(c, stream, file, now);
        String utcParam = param(params, "utc");
        if (utcParam.isEmpty()) {
            if (hls) return Reply.of(200, "application/vnd.apple.mpegurl", bytes(Media.livePlaylist(now)));
            return tsStream(c, stream, now - 4, Long.MAX_VALUE);
        }
        long utc = Long.parseLong(utcParam);
        long lutc = param(params, "lutc").isEmpty() ? now : Long.parseLong(param(params, "lutc"));
        long end = Math.min(Math.min(lutc, now), utc + MAX_RECORDING);
        if (utc < now - 86400L * Catalog.archiveDays(c) || end <= utc) {
            return Reply.text(404, "stand-in: no recording of " + key + " from " + utc + " to " + end);
        }
        if (hls) return Reply.of(200, "application/vnd.apple.mpegurl", bytes(Media.recordingPlaylist(utc, end)));
        return tsStream(c, stream, utc, end);
    }

    private static Reply segment(JSONObject c, JSONObject stream, String file, long now) {
        if (!file.matches("seg-\\d+-\\d+\\.ts")) return Reply.text(404, "stand-in: no such file " + file);
        String[] ab = file.substring(4, file.length() - 3).split("-");
        long a = Long.parseLong(ab[0]), b = Long.parseLong(ab[1]);
        long depth = 86400L * Math.max(1, Catalog.archiveDays(c));
        if (b <= a || b - a > Media.SEGMENT || b > now + 1 || a < now - depth) return Reply.text(404, "stand-in: no segment " + file);
        return Reply.of(200, "video/mp2t", ts(c, stream, new int[0x2000], a, b));
    }

    /** MPEG-TS from `from` to `end` in pieces; pieces not yet on air wait for their time (live). */
    private static Reply tsStream(JSONObject c, JSONObject stream, long from, long end) {
        return new Reply(200, "video/mp2t", new byte[0], new LinkedHashMap<>(), out -> {
            int[] counters = new int[0x2000];
            for (long t = from; t < end; ) {
                long b = Math.min(end, t + 1);
                while (b > System.currentTimeMillis() / 1000) Thread.sleep(100);
                out.write(ts(c, stream, counters, t, b));
                out.flush();
                t = b;
            }
        });
    }

    /** The TS of [a, b) for a channel: its audio languages, teletext pages showing clock and programme title. */
    private static byte[] ts(JSONObject c, JSONObject stream, int[] counters, long a, long b) {
        List<String> audio = new ArrayList<>();
        JSONArray langs = stream.optJSONArray("audio");
        for (int i = 0; i < langs.length(); i++) audio.add(langs.optString(i));
        List<Media.Page> pages = new ArrayList<>();
        List<String> prefixes = new ArrayList<>();
        JSONArray tt = stream.optJSONArray("teletext");
        for (int i = 0; tt != null && i < tt.length(); i++) {
            JSONObject p = tt.optJSONObject(i);
            pages.add(new Media.Page(p.optString("lang"), p.optString("page")));
            prefixes.add(p.optString("text"));
        }
        return Media.tsSegment(counters, a, b, audio, pages, second -> {
            Catalog.Programme p = Catalog.at(c, second);
            List<String> texts = new ArrayList<>();
            for (String prefix : prefixes) texts.add(prefix + " " + Catalog.clock(second) + " " + (p == null ? "" : p.title()));
            return texts;
        });
    }

    /** A channel with agent/referer/origin only gets its streams when the request carries them. */
    private static Reply checkHeaders(JSONObject c, Headers in) {
        for (String[] h : new String[][] {{"agent", "User-Agent"}, {"referer", "Referer"}, {"origin", "Origin"}}) {
            String want = c.optString(h[0]);
            if (!want.isEmpty() && !want.equals(in.getFirst(h[1]))) {
                return Reply.text(403, "stand-in: " + h[1] + " must be " + want + ", was " + in.getFirst(h[1]));
            }
        }
        return null;
    }

    /** /vod/KEY.wav, whole or a byte range. */
    private Reply wav(String file, Headers in) {
        JSONObject c = catalog.channel(file.substring(0, file.length() - 4));
        JSONObject w = c == null ? null : c.optJSONObject("wav");
        if (w == null) return Reply.text(404, "stand-in: no file " + file);
        byte[] all = Media.wav(w.optInt("seconds", 120), w.optInt("hz", 0));
        String range = in.getFirst("Range");
        Reply r;
        if (range != null && range.startsWith("bytes=")) {
            String[] se = range.substring(6).split("-", -1);
            long from = se[0].isEmpty() ? all.length - Long.parseLong(se[1]) : Long.parseLong(se[0]);
            long to = se[0].isEmpty() || se[1].isEmpty() ? all.length - 1 : Math.min(all.length - 1, Long.parseLong(se[1]));
            if (from < 0 || from >= all.length || to < from) {
                r = Reply.text(416, "stand-in: range " + range + " outside " + all.length);
                r.headers().put("Content-Range", "bytes */" + all.length);
                return r;
            }
            r = Reply.of(206, "audio/wav", Arrays.copyOfRange(all, (int) from, (int) to + 1));
            r.headers().put("Content-Range", "bytes " + from + "-" + to + "/" + all.length);
        } else {
            r = Reply.of(200, "audio/wav", all);
        }
        r.headers().put("Accept-Ranges", "bytes");
        return r;
    }

    private static byte[] bytes(String s) {
        return s.getBytes(StandardCharsets.UTF_8);
    }
}
