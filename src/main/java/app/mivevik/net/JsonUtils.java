/*
 * Sends form and JSON requests and turns JSON text or streams into Java lists and maps. The
 * request helpers build a client from App.plainHttpClient with a 5-second connect timeout, no read
 * timeout, and fixed User-Agent and User-Client headers. They log the failures they catch and
 * return "" or null. The streaming readers share one static JsonReader: readConfig and readMapList
 * create it over a stream. readRowsArray, readStringArray and readStringListMaps then consume
 * values from wherever it stands, so they need it set and positioned at an array. toMap and toList
 * convert org.json trees recursively into ArrayMap and ArrayList values.
 */
package app.mivevik.net;

import okhttp3.FormBody;
import okhttp3.Headers;
import okhttp3.HttpUrl;
import okhttp3.MediaType;
import okhttp3.OkHttp;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import android.util.ArrayMap;
import android.util.JsonReader;
import android.util.JsonToken;

import app.mivevik.FullscreenActivity;
import app.mivevik.common.App;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public abstract class JsonUtils {
    /**
     * Set by readConfig and readMapList and read by the helpers they call; each new parse replaces
     * it.
     */
    private static JsonReader reader;

    /**
     * This sends a GET, not a POST: params become query parameters. addEncodedQueryParameter keeps
     * existing percent escapes, so "a%20b" arrives as a space, whereas postFormStream escapes the
     * "%" itself. An empty params object makes names() null; the resulting NullPointerException is
     * caught and "" is returned.
     */
    public static String postFormString(String url, JSONObject params) {
        OkHttpClient client = App.plainHttpClient.newBuilder()
                .connectTimeout(5_000, TimeUnit.MILLISECONDS)
                .readTimeout(0L, TimeUnit.MILLISECONDS)
                .build();
        Headers headers = new Headers.Builder()
                .addUnsafeNonAscii("User-Agent",
                        "Mozilla/5.0 (Linux; Android 11; SM-T870) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/120.0.0.0 Mobile Safari/537.36")
                .add("User-Client", App.okHttpTag + " " + OkHttp.VERSION)
                .build();
        HttpUrl.Builder urlBuilder = HttpUrl.get(url).newBuilder();
        try {
            for (int i = 0; i < params.names().length(); i++) {
                urlBuilder.addEncodedQueryParameter(params.names().optString(i), params.optString(params.names().optString(i)));
            }
            Request request = new Request.Builder().headers(headers).url(urlBuilder.build()).build();
            Response response = client.newCall(request).execute();
            if (!response.isSuccessful()) { response.close(); throw new IOException("Response code " + response.code()); }
            // string() reads the whole body into memory and closes it.
            return response.body().string();
        } catch (IOException | NullPointerException | IllegalArgumentException e) {
            Logger.logError(e);
            return "";
        }
    }

    /**
     * Same GET request as postFormString, but query values are escaped by addQueryParameter, and
     * the body stream is returned for any status code, success or not. Null comes back only when
     * the call or the body fails. The parameter loop runs before the try, so the
     * NullPointerException from an empty params object reaches the caller.
     */
    public static InputStream postFormStream(String url, JSONObject params) {
        InputStream is = null;
        OkHttpClient client = App.plainHttpClient.newBuilder()
                .connectTimeout(5_000, TimeUnit.MILLISECONDS)
                .readTimeout(0L, TimeUnit.MILLISECONDS)
                .build();
        Headers headers = new Headers.Builder()
                .addUnsafeNonAscii("User-Agent",
                        "Mozilla/5.0 (Linux; Android 11; SM-T870) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/120.0.0.0 Mobile Safari/537.36")
                .add("User-Client", App.okHttpTag + " " + OkHttp.VERSION)
                .build();
        HttpUrl.Builder urlBuilder = HttpUrl.get(url).newBuilder();
        for (int i = 0; i < params.names().length(); i++) {
            urlBuilder.addQueryParameter(params.names().optString(i), params.optString(params.names().optString(i)));
        }
        Request request = new Request.Builder().headers(headers).url(urlBuilder.build()).build();

        try {
            Response response = client.newCall(request).execute();
            is = response.body().byteStream();
        } catch (IOException | NullPointerException e) {
            Logger.logError(e);
        }
        return is;
    }

    /**
     * Null, empty and malformed text all give null; the parse error is logged.
     */
    public static JSONArray parseArray(String jsonString) {
        if (jsonString == null || jsonString.isEmpty())
            return null;
        try {
            return new JSONArray(jsonString);
        } catch (JSONException e) {
            Logger.logError(e);
        }
        return null;
    }

    /**
     * Never returns null. A JSONException is logged and the items gathered so far are returned,
     * which is an empty list when the text does not parse as an array.
     */
    public static List parseStringList(String jsonString) {
        List list = new ArrayList();
        try {
            JSONArray jsonArray = new JSONArray(jsonString);
            for (int i = 0; i < jsonArray.length(); i++) {
                list.add(jsonArray.getString(i));
            }
        } catch (JSONException e) {
            Logger.logError(e);
        }
        return list;
    }

    /**
     * Converts the parsed object with toMap, so nested objects become ArrayMaps and arrays become
     * lists. Empty or malformed text gives null.
     */
    public static Map parseMap(String jsonString) {
        if (jsonString == null || jsonString.isEmpty())
            return null;
        try {
            return toMap(new JSONObject(jsonString));
        } catch (JSONException e) {
            Logger.logError(e);
        }
        return null;
    }

    public static JSONObject parseObject(String jsonString) {
        if (jsonString == null || jsonString.isEmpty())
            return null;
        try {
            return new JSONObject(jsonString);
        } catch (JSONException e) {
            Logger.logError(e);
        }
        return null;
    }

    /**
     * Each entry becomes a form field, and a List value adds one field per element: {a:[1,2], b:x}
     * posts a=1&a=2&b=x. A "postJson" key switches the whole body to that value as JSON,
     * serialising a Map value with JSONObject, and turns on gzip. The other fields are then built
     * but not sent. A null or empty map returns "" without a request.
     */
    public static String postMap(String url, Map params) {
        String postJson = "";
        boolean canZip = false;
        if (params == null || params.isEmpty())
            return "";
        OkHttpClient client = App.plainHttpClient;
        FormBody.Builder paramsObj = new FormBody.Builder();
        Iterator<Map.Entry<String, Object>> iterator = params.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry<String, Object> entry = iterator.next();
            String key = entry.getKey();
            Object value = entry.getValue();
            if (key.equals("postJson")) {
                if (value instanceof Map) {
                    postJson = new JSONObject((Map) value).toString();
                } else {
                    postJson = String.valueOf(value);
                }
                canZip = true;
            } else {
                if (value instanceof List) {
                    for (Object innerValue : (List) value) {
                        paramsObj.add(key, String.valueOf(innerValue));
                    }
                } else {
                    paramsObj.add(key, String.valueOf(value));
                }
            }
        }

        OkHttpClient.Builder clientBuilder = client.newBuilder()
                .connectTimeout(5_000, TimeUnit.MILLISECONDS)
                .readTimeout(0L, TimeUnit.MILLISECONDS);
        // Only JSON bodies are gzipped. The interceptor adds Content-Encoding: gzip, so the server
        // has to accept compressed requests.
        if (canZip) {
            clientBuilder.addInterceptor(new HttpHelper.GzipInterceptor());
        }
        client = clientBuilder.build();
        Headers headers = new Headers.Builder()
                .addUnsafeNonAscii("User-Agent",
                        "Mozilla/5.0 (Linux; Android 11; SM-T870) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/120.0.0.0 Mobile Safari/537.36")
                .add("User-Client", App.okHttpTag + " " + OkHttp.VERSION)
                .build();
        try {
            Request request = new Request.Builder()
                    .headers(headers)
                    .url(url)
                    .post(canZip
                            ? RequestBody.create(postJson, MediaType.get("application/json; charset=utf-8"))
                            : paramsObj.build()
                    )
                    .build();
            Response response = client.newCall(request).execute();
            if (!response.isSuccessful()) { response.close(); throw new IOException("Response code " + response.code()); }
            return response.body().string();
        } catch (IOException | NullPointerException | IllegalArgumentException e) {
            Logger.logError(e);
        }
        return "";
    }

    /**
     * JSONObject counterpart of postMap. JSONArray values expand to repeated fields through
     * optString, other values use toString, and "postJson" sends its value's text as a gzipped
     * JSON body instead of the form.
     */
    public static String postJson(String url, JSONObject params) {
        String postJson = "";
        boolean canZip = false;
        JSONArray jsonArray = new JSONArray();
        if (params == null || params.length() == 0)
            return "";
        OkHttpClient client = App.plainHttpClient;
        FormBody.Builder paramsObj = new FormBody.Builder();
        for (int i = 0; i < params.names().length(); i++) {
            // isJSONArray is reset for each key while jsonArray keeps the last array seen. The
            // flag is what stops a later scalar from reusing an earlier key's array.
            boolean isJSONArray = false;
            String key = params.names().optString(i);
            Object value = params.opt(params.names().optString(i));
            if (value instanceof JSONArray) {
                jsonArray = params.optJSONArray(key);
                isJSONArray = true;
            }
            if (key.equals("postJson")) {
                postJson = value.toString();
                canZip = true;
            } else {
                if (isJSONArray) {
                    for (int j = 0; j < jsonArray.length(); j++) {
                        paramsObj.add(key, jsonArray.optString(j));
                    }
                } else {
                    paramsObj.add(key, value.toString());
                }
            }
        }
        OkHttpClient.Builder clientBuilder = client.newBuilder()
                .connectTimeout(5_000, TimeUnit.MILLISECONDS)
                .readTimeout(0L, TimeUnit.MILLISECONDS);
        if (canZip) {
            clientBuilder.addInterceptor(new HttpHelper.GzipInterceptor());
        }
        client = clientBuilder.build();
        Headers headers = new Headers.Builder()
                .addUnsafeNonAscii("User-Agent",
                        "Mozilla/5.0 (Linux; Android 11; SM-T870) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/120.0.0.0 Mobile Safari/537.36")
                .add("User-Client", App.okHttpTag + " " + OkHttp.VERSION)
                .build();

        try {
            Request request = new Request.Builder()
                    .headers(headers)
                    .url(url)
                    .post(canZip
                            ? RequestBody.create(postJson, MediaType.get("application/json; charset=utf-8"))
                            : paramsObj.build()
                    )
                    .build();
            Response response = client.newCall(request).execute();
            if (!response.isSuccessful()) { response.close(); throw new IOException("Response code " + response.code()); }
            return response.body().string();
        } catch (IOException | NullPointerException | IllegalArgumentException e) {
            Logger.logError(e);
        }
        return "";
    }

    /**
     * Copies every byte read from source into sink as it passes, so the consumer and the copy see
     * the same bytes. Bytes that are never read are never copied.
     */
    private static class TeeInputStream extends InputStream {
        private final InputStream source;
        private final OutputStream sink;

        public TeeInputStream(InputStream source, OutputStream sink) {
            this.source = source;
            this.sink = sink;
        }

        @Override
        public void close() throws IOException {
            // The finally closes the sink even when closing the source throws.
            try {
                source.close();
            } finally {
                sink.close();
            }
        }
        @Override
        public int read() throws IOException {
            int b = source.read();
            if (b != -1) {
                sink.write(b);
            }
            return b;
        }
        @Override
        public int read(byte[] b, int off, int len) throws IOException {
            // Only the n bytes actually read are written, and an end-of-stream -1 writes nothing.
            int n = source.read(b, off, len);
            if (n != -1) {
                sink.write(b, off, n);
            }
            return n;
        }
    }

    /**
     * Parses the config while copying the bytes read into out. readConfig closes its reader at the
     * end, which closes the tee and with it out, so out is closed when this returns.
     */
    public static List readListTee(InputStream in, OutputStream out) {
        TeeInputStream teeIn = new TeeInputStream(in, out);
        return readConfig(teeIn);
    }

    /**
     * Reads an array of objects whose values are string arrays, keeping key order in ArrayMaps:
     * [{"a":["x","y"]}] gives [{a=[x, y]}]. Any other value shape throws IllegalStateException,
     * which readConfig logs.
     */
    public static List readStringListMaps() throws IOException {
        List list = new ArrayList();
        reader.beginArray();
        while (reader.hasNext()) {
            Map map = new ArrayMap();
            reader.beginObject();
            while (reader.hasNext()) {
                String key = reader.nextName();
                List value = new ArrayList();
                reader.beginArray();
                while (reader.hasNext()) {
                    value.add(reader.nextString());
                }
                reader.endArray();
                map.put(key, value);
            }
            reader.endObject();
            list.add(map);
        }
        reader.endArray();
        return list;
    }

    /**
     * A plain object becomes a map of strings, with JSON null mapped to "", plus "origPos", its
     * index in the top-level array. A nested array is a group of objects kept as one list entry.
     * Inside a group, "pos" must be an integer and is stored as text, and a null value throws.
     * Indexes count groups too: in [{..}, [..], {..}] the objects get origPos "0" and "2".
     */
    public static List readRowsArray() throws IOException {
        ArrayList list = new ArrayList(4000);
        reader.beginArray();
        int pos = 0;
        while (reader.hasNext()) {
            if (reader.peek() == JsonToken.BEGIN_ARRAY) {
                reader.beginArray();
                List l = new ArrayList();
                while (reader.hasNext()) {
                    Map m = new ArrayMap();
                    reader.beginObject();
                    while (reader.hasNext()) {
                        String key = reader.nextName();
                        if (key.equals("pos")) {
                            m.put(key, String.valueOf(reader.nextInt()));
                        } else {
                            String value = reader.nextString();
                            m.put(key, value);
                        }
                    }
                    reader.endObject();
                    l.add(m);
                }
                reader.endArray();
                list.add(l);
            } else {
                Map m = new ArrayMap();
                reader.beginObject();
                while (reader.hasNext()) {
                    String key = reader.nextName();
                    String value;
                    if (reader.peek() == JsonToken.NULL) {
                        reader.nextNull();
                        value = "";
                    } else {
                        value = reader.nextString();
                    }
                    m.put(key, value);
                }
                reader.endObject();
                m.put("origPos", String.valueOf(pos));
                list.add(m);
            }
            pos++;
        }
        reader.endArray();
        return list;
    }

    /**
     * Reads a top-level array of flat objects into HashMaps of strings, with null values becoming
     * "". The reader is not lenient, so malformed JSON throws to the caller. A null stream gives
     * an empty list. The call also replaces the shared reader.
     */
    public static List readMapList(InputStream in) throws IOException {
        List l = new ArrayList();
        if (in == null) return l;
        BufferedReader buffer = new BufferedReader(new InputStreamReader(in));
        reader = new JsonReader(buffer);
        reader.beginArray();
        while (reader.hasNext()) {
            Map<String, String> map = new HashMap<>();
            reader.beginObject();
            while (reader.hasNext()) {
                String key = reader.nextName();
                String value;
                if (reader.peek() == JsonToken.NULL) {
                    reader.nextNull();
                    value = "";
                } else {
                    value = reader.nextString();
                }
                map.put(key, value);
            }
            reader.endObject();
            l.add(map);
        }
        reader.endArray();
        reader.close();
        return l;
    }

    /**
     * Returns the array as JSON text, e.g. ["a","b"], rather than as a list; readConfig stores
     * that text in the FullscreenActivity icon fields.
     */
    public static String readStringArray() throws IOException {
        JSONArray array = new JSONArray();
        reader.beginArray();
        while (reader.hasNext()) {
            array.put(reader.nextString());
        }
        reader.endArray();
        return array.toString();
    }

    /**
     * Accepts two forms. One is an object whose "channels" holds the rows and whose icon and
     * archive keys fill FullscreenActivity fields; unknown keys are skipped. The other is a bare
     * rows array. hasExtraEpg is set before parsing. Fields assigned before an error keep their
     * values, and list keeps the last completed assignment, so it may be empty.
     */
    public static List readConfig(InputStream in) {
        List list = new ArrayList();
        if (in == null) return list;
        BufferedReader buffer = null;
        try {
            // UTF-8 is set explicitly and a 32 KB buffer wraps the stream. Lenient mode accepts
            // relaxed syntax such as unquoted names or single-quoted strings.
            buffer = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8), 32 * 1024);
            reader = new JsonReader(buffer);
            reader.setLenient(true);
            try {
                // The first token chooses the form, and hasExtraEpg records which form was seen
                // even if parsing fails later.
                if (reader.peek() == JsonToken.BEGIN_OBJECT) {
                    FullscreenActivity.hasExtraEpg = true;
                    reader.beginObject();
                    while (reader.hasNext()) {
                        String name = reader.nextName();
                        switch (name) {
                            case "channels":
                                list = readRowsArray();
                                break;
                            case "icons":
                                FullscreenActivity.icons = readStringArray();
                                break;
                            case "iconsSmall":
                                FullscreenActivity.iconsSmall = readStringArray();
                                break;
                            case "iconsHi":
                                FullscreenActivity.iconsHi = readStringArray();
                                break;
                            case "iconsSmallHi":
                                FullscreenActivity.iconsSmallHi = readStringArray();
                                break;
                            case "archive":
                                FullscreenActivity.archiveRules = readStringListMaps();
                                break;
                            default:
                                reader.skipValue();
                                break;
                        }
                    }
                } else {
                    FullscreenActivity.hasExtraEpg = false;
                    list = readRowsArray();
                }
            } catch (IOException | IllegalStateException e) {
                Logger.logError(e);
            } finally {
                reader.close();
            }
        } catch (IOException e) {
            Logger.logError(e);
        }
        return list;
    }

    /**
     * Nested objects become maps through toMap and nested arrays become lists. Other values,
     * including JSONObject.NULL, are added as they are. A null array gives an empty list.
     */
    public static List toList(JSONArray array) {
        List list = new ArrayList();
        if (array == null) return list;
        for (int i = 0; i < array.length(); i++) {
            Object value = array.opt(i);
            if (value instanceof JSONObject) {
                value = toMap((JSONObject) value);
            } else if (value instanceof JSONArray) {
                value = toList((JSONArray) value);
            }
            list.add(value);
        }
        return list;
    }

    /**
     * Object counterpart of toList: each key maps to its converted value in an ArrayMap, and null
     * yields an empty map.
     */
    public static Map toMap(JSONObject object) {
        Map map = new ArrayMap();
        if (object == null) return map;

        Iterator<String> keysItr = object.keys();
        while (keysItr.hasNext()) {
            String key = keysItr.next();
            Object value = object.opt(key);

            if (value instanceof JSONObject) {
                value = toMap((JSONObject) value);
            } else if (value instanceof JSONArray) {
                value = toList((JSONArray) value);
            }

            map.put(key, value);
        }
        return map;
    }
}
