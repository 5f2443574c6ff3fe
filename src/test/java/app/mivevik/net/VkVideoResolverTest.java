/*
 * Swaps the static App.plainHttpClient for an OkHttp client whose interceptor answers every call
 * with one fixed status and body, and records each request's URL and form body.
 * VkVideoResolver.resolveVideo is then run against fake VK page answers. page builds the shape the
 * resolver reads: an object whose "payload" is a JSON array encoded as a string, whose element 1
 * is an array holding the player params at index 4. The client captured when the test instance is
 * made is put back after each test, so the swap does not leak into other tests.
 */
package app.mivevik.net;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import app.mivevik.common.App;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Protocol;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;
import okio.Buffer;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/** The VK page answer to {title, HLS url}: live takes hls_live, a clip hls (else hls_live); failures give the placeholder. */
@RunWith(RobolectricTestRunner.class)
public class VkVideoResolverTest {
    /**
     * Read when the test instance is made, before any answer() call has replaced the client.
     */
    private final OkHttpClient original = App.plainHttpClient;
    /**
     * One "url body" entry per request, in call order, across every answer() in a test. The third
     * resolve call is therefore index 2.
     */
    private final List<String> bodies = new ArrayList<>();

    @After
    public void restore() {
        App.plainHttpClient = original;
    }

    /** Every request gets this status and body; the request bodies are kept. */
    private void answer(int code, String body) {
        App.plainHttpClient = new OkHttpClient.Builder().addInterceptor(chain -> {
            Request request = chain.request();
            Buffer sent = new Buffer();
            // The resolver's requests carry a form body; copying it into a Buffer lets the test
            // compare its exact text.
            request.body().writeTo(sent);
            bodies.add(request.url() + " " + sent.readUtf8());
            // OkHttp's Response.Builder refuses to build without a request, protocol, code and
            // message, so all four are set even though only code and body matter here.
            return new Response.Builder().request(request).protocol(Protocol.HTTP_1_1).code(code).message("x")
                    .body(ResponseBody.create(body, MediaType.parse("application/json"))).build();
        }).build();
    }

    private static String page(JSONObject params) throws Exception {
        JSONObject player = new JSONObject().put("player", new JSONObject().put("params", new JSONArray().put(params)));
        // Indices 0 to 3 are fillers, so the player object sits at index 4 of the page array.
        JSONArray page = new JSONArray().put(0).put(1).put(2).put(3).put(player);
        // The payload is a JSON array serialised to a string inside the outer object, so the
        // resolver must parse twice.
        return new JSONObject().put("payload", new JSONArray().put(0).put(page).toString()).toString();
    }

    @Test
    public void streamAndTitleFromThePlayerParams() throws Exception {
        answer(200, page(new JSONObject().put("hls_live", "https://x/live.m3u8").put("hls", "https://x/clip.m3u8").put("md_title", "A &amp; B")));
        // "live" takes hls_live even when hls is present. md_title comes back as given, with its
        // HTML entity still encoded.
        assertArrayEquals(new String[] {"A &amp; B", "https://x/live.m3u8"}, VkVideoResolver.resolveVideo("https://vk.com/video-1_2", "live"));
        // Any kind other than "live" ("avi" here) takes hls.
        assertArrayEquals(new String[] {"A &amp; B", "https://x/clip.m3u8"}, VkVideoResolver.resolveVideo("https://vk.com/video-1_3", "avi"));
        assertEquals("https://vk.com/al_video.php?act=show al=1&autoplay=1&claim=&context=video_other&force_no_repeat=true"
                + "&is_video_page=true&list=&module=video_other&show_next=1&t=&video=-1_2", bodies.get(0));

        // the id from other VK hosts and links with a query
        VkVideoResolver.resolveVideo("https://m.vk.com/video-1_3?list=abc", "avi");
        // Two calls came before this one, so its body is index 2. The m.vk.com host and the
        // ?list=abc query still give the id -1_3.
        assertTrue(bodies.get(2), bodies.get(2).endsWith("&video=-1_3"));

        // a clip without hls plays its hls_live
        answer(200, page(new JSONObject().put("hls_live", "https://x/live.m3u8")));
        // A clip answer with only hls_live falls back to it.
        assertEquals("https://x/live.m3u8", VkVideoResolver.resolveVideo("https://vk.com/video-1_3", "avi")[1]);
    }

    @Test
    public void failuresGiveThePlaceholder() throws Exception {
        // With an error status, the title is "" and the placeholder's extension follows the kind:
        // .m3u8 for "live", .avi otherwise.
        answer(404, "");
        assertArrayEquals(new String[] {"", "http://localhost/vk-fail.m3u8"}, VkVideoResolver.resolveVideo("https://vk.com/video-1_9", "live"));
        assertArrayEquals(new String[] {"", "http://localhost/vk-fail.avi"}, VkVideoResolver.resolveVideo("https://vk.com/video-1_9", "avi"));
        // an answer without the player config (a login page, a changed layout)
        answer(200, "{\"payload\":\"[0,[1]]\"}");
        // The payload parses, but its element 1 has no index 4 holding the player params.
        assertArrayEquals(new String[] {"", "http://localhost/vk-fail.m3u8"}, VkVideoResolver.resolveVideo("https://vk.com/video-1_2", "live"));
        // A body that is not JSON at all.
        answer(200, "<html>");
        assertArrayEquals(new String[] {"", "http://localhost/vk-fail.avi"}, VkVideoResolver.resolveVideo("https://vk.com/video-1_2", "avi"));
        // The interceptor throws, so the call fails with an IOException. The resolver still
        // returns the placeholder rather than throwing.
        App.plainHttpClient = new OkHttpClient.Builder().addInterceptor(chain -> { throw new IOException("offline"); }).build();
        assertEquals("http://localhost/vk-fail.m3u8", VkVideoResolver.resolveVideo("https://vk.com/video-1_2", "live")[1]);
    }
}
