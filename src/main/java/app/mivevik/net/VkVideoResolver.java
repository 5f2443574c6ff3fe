/*
 * Resolves a video page link to a stream URL and a title. It posts the video id to the site's
 * al_video.php endpoint and reads the player parameters from the JSON reply. resolveVideo returns
 * {title, url}. If the request or the parsing fails, the title is "" and the URL is a localhost
 * placeholder whose extension depends on the quality. The parseSegmentN helpers read the Nth
 * dash-separated integer from a string.
 */
package app.mivevik.net;

import app.mivevik.common.App;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import java.io.IOException;

import org.json.JSONObject;

public abstract class VkVideoResolver {
    /**
     * Sent as the User-Agent header on every resolve request.
     */
    public static String userAgent = "Mozilla/5.0 (Macintosh; Intel Mac OS X 10_15_7) AppleWebKit/605.1.15 (KHTML, like Gecko) Version/16.4 Safari/605.1.15";

    /**
     * Returns field 2 of a '-'-split string as an int, so "12-34-56" gives 56. A null string, a
     * missing field or non-numeric text gives 0.
     */
    public static Integer parseSegment2(String str) {
        Integer i = 0;
        if (str == null) {
            return i;
        }
        String[] split = str.split("-");
        try {
            i = Integer.parseInt(split[2].trim());
        } catch (NumberFormatException | ArrayIndexOutOfBoundsException e) {
            Logger.logError(e);
        }
        return i;
    }

    /**
     * Reads field 1, so "12-34-56" gives 34.
     */
    public static Integer parseSegment1(String str) {
        Integer i = 0;
        if (str == null) {
            return i;
        }
        String[] split = str.split("-");
        try {
            i = Integer.parseInt(split[1].trim());
        } catch (NumberFormatException | ArrayIndexOutOfBoundsException e) {
            Logger.logError(e);
        }
        return i;
    }

    /**
     * Reads field 3. "12-34-56" has no such field, so the ArrayIndexOutOfBoundsException is caught
     * and 0 is returned.
     */
    public static Integer parseSegment3(String str) {
        Integer i = 0;
        if (str == null) {
            return i;
        }
        String[] split = str.split("-");
        try {
            i = Integer.parseInt(split[3].trim());
        } catch (NumberFormatException | ArrayIndexOutOfBoundsException e) {
            Logger.logError(e);
        }
        return i;
    }

    /**
     * Reads field 0, so "12-34-56" gives 12. A leading '-' leaves field 0 empty, which gives 0.
     */
    public static Integer parseSegment0(String str) {
        Integer i = 0;
        if (str == null) {
            return i;
        }
        String[] split = str.split("-");
        try {
            i = Integer.parseInt(split[0].trim());
        } catch (NumberFormatException | ArrayIndexOutOfBoundsException e) {
            Logger.logError(e);
        }
        return i;
    }

    public static String[] resolveVideo(String link, String quality) {
        String videoId;
        try {
            // The id follows "/video" (vk.com, m.vk.com, vkontakte.com), without a query or fragment.
            int at = link.lastIndexOf("/video");
            // "…/video123_456?t=5" yields "123_456", and a link without "/video" is used whole. A
            // remainder made only of '?' or '#' splits into an empty array, which the catch turns
            // into an empty id.
            videoId = (at >= 0 ? link.substring(at + 6) : link).split("[?#]")[0];
        } catch (ArrayIndexOutOfBoundsException e) {
            Logger.logError(e);
            videoId = "";
        }
        // Placeholders are an m3u8 URL for "live" and an avi URL otherwise. link and quality must
        // be non-null; a null fails before any request is made.
        String[] videoUrl = {quality.equals("live") ? "http://localhost/vk-fail.m3u8" : "http://localhost/vk-fail.avi"};
        String[] title = {""};
        // The single-element arrays hold the title and URL that every return path reads.
        OkHttpClient client = App.plainHttpClient;
        RequestBody body = RequestBody.create("al=1&autoplay=1&claim=&context=video_other&force_no_repeat=true&is_video_page=true&list=&module=video_other&show_next=1&t=&video=" + videoId,
                MediaType.parse("application/x-www-form-urlencoded"));
        // The headers match a browser XHR request, and Referer carries the original link.
        Request request = new Request.Builder().url("https://vk.com/al_video.php?act=show").post(body).addHeader("Accept", "*/*").addHeader("Accept-Language", "en-GB,en;q=0.9").
                addHeader("Content-Type", "application/x-www-form-urlencoded").addHeader("Priority", "u=3, i").addHeader("User-Agent", userAgent).addHeader("X-Requested-With", "XMLHttpRequest").
                header("Referer", link).build();
        try {
            Response response = client.newCall(request).execute();
            // A non-success status closes the response and returns the placeholders.
            if (!response.isSuccessful()) {
                Logger.logInfo("HTTP error! Status: " + response.code());
                response.close();
                return new String[] { title[0], videoUrl[0] };
            }
            try {
                // payload is a JSON array encoded as a string; the player config sits at
                // payload[1][4].player. A missing level throws NullPointerException, caught below.
                JSONObject json = JsonUtils.parseArray(JsonUtils.parseObject(response.body().string()).optString("payload")).optJSONArray(1).optJSONObject(4).optJSONObject("player");
                JSONObject params = json.optJSONArray("params").optJSONObject(0);
                // "live" reads only hls_live, while other qualities prefer hls and fall back to
                // hls_live. optString gives "" for a missing key, so once params is found, a reply
                // without either key returns an empty URL instead of the placeholder.
                if (quality.equals("live")) {
                    videoUrl[0] = params.optString("hls_live");
                } else {
                    videoUrl[0] = params.optString("hls");
                    if (videoUrl[0].isEmpty()) videoUrl[0] = params.optString("hls_live");
                }
                title[0] = params.optString("md_title");
            } catch (NullPointerException e) {
                Logger.logError(e);
            }
        } catch (IOException e) {
            // Network errors are logged, and the current title and URL are returned.
            Logger.logError(e);
        }
        return new String[] { title[0], videoUrl[0] };
    }
}
