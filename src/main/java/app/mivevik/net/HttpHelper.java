/*
 * Fetches and sends HTTP bodies through clients built from App.plainHttpClient, each with a
 * 5-second connect timeout, no read timeout and a fixed browser User-Agent. openStream downloads a
 * URL. For the "xml" format it unpacks gz, xz or zip by URL suffix, parses the result with
 * EpgXmlParser and returns that JSON as bytes. uploadStream posts a stream as octet-stream through
 * GzipInterceptor, which compresses any request body not already carrying Content-Encoding.
 * unwrapGzip sniffs the gzip magic bytes so that plain bodies pass through unchanged.
 */
package app.mivevik.net;

import okhttp3.Headers;
import okhttp3.Interceptor;
import okhttp3.MediaType;
import okhttp3.OkHttp;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import app.epg.data.EpgXmlParser;
import app.mivevik.common.App;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.concurrent.TimeUnit;
import java.util.zip.Deflater;
import java.util.zip.GZIPInputStream;
import java.util.zip.ZipException;
import java.util.zip.ZipInputStream;

import okio.BufferedSink;
import okio.GzipSink;
import okio.Okio;

import org.json.JSONObject;

import org.tukaani.xz.XZInputStream;

public abstract class HttpHelper {

  /**
   * Peeks at the first two bytes without consuming them: mark(2) plus reset rewinds the buffer, so
   * the returned stream starts at byte zero either way. A body beginning 0x1f 0x8b, the gzip
   * magic, is wrapped in a GZIPInputStream. Anything else comes back buffered but unchanged.
   */
  public static InputStream unwrapGzip(InputStream raw) throws IOException {
    if (raw == null) return null;
    BufferedInputStream in = new BufferedInputStream(raw, 32768);
    in.mark(2);
    byte[] sig = new byte[2];
    // A network stream may hand over one byte at a time, so the probe reads until it has two. An
    // empty or one-byte body leaves n below 2 and falls through to the plain stream.
    int n = 0;
    while (n < 2) {
      int r = in.read(sig, n, 2 - n);
      if (r < 0) break;
      n += r;
    }
    in.reset();
    if (n == 2 && sig[0] == (byte) 0x1f && sig[1] == (byte) 0x8b) {
      return new GZIPInputStream(in, 32768);
    }
    return in;
  }

  /**
   * Returns the raw body for any format value other than "xml". For "xml" the body is
   * decompressed according to the URL suffix, then parsed. The result is the parsed JSON as an
   * in-memory stream, or null if parsing yields null.
   */
  public static InputStream openStream(String url, String format) {
    InputStream is = null;
    // Deriving a client per call keeps the shared client's pool and settings but drops the
    // response cache. The zero read timeout lets a large guide file stream without a time limit.
    OkHttpClient client = App.plainHttpClient.newBuilder()
        .cache(null)
        .connectTimeout(5_000, TimeUnit.MILLISECONDS)
        .readTimeout(0L, TimeUnit.MILLISECONDS)
        .build();
    Headers headers = new Headers.Builder()
        .addUnsafeNonAscii("User-Agent",
            "Mozilla/5.0 (Linux; Android 11; SM-T870) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/120.0.0.0 Mobile Safari/537.36")
        .build();
    try {
      Request request = new Request.Builder()
          .headers(headers)
          .url(url)
          .build();
      Response response = client.newCall(request).execute();
      if (!response.isSuccessful()) { response.close(); throw new IOException("Response code " + response.code()); }
      is = response.body().byteStream();
        // Any format other than "xml" leaves is as the raw body stream, and the caller then owns
        // that stream.
        if (!format.equals("plist_off")) {
        if (format.equals("xml")) {
            InputStream xml = is;
            is = null;
            // The gzip branch sniffs the magic bytes instead of trusting the suffix, so a .gz URL
            // served already decompressed is still read as plain XML. A bad gzip header is logged
            // and parsing still goes ahead.
            if (url.endsWith(".gz") || url.endsWith(".gzip")) {
              try {
                xml = unwrapGzip(xml);
              } catch (ZipException e) {
                  Logger.logError(e);
              }
            } else if (url.endsWith(".xz")) {
              try {
                xml = new XZInputStream(xml);
              } catch (ZipException e) {
                  Logger.logError(e);
              }
            } else if (url.endsWith(".zip")) {
              // Only the first zip entry is parsed: getNextEntry positions the stream at its data,
              // and reads end where that entry ends.
              ZipInputStream zip = new ZipInputStream(xml);
              try {
                zip.getNextEntry();
                xml = zip;
              } catch (RuntimeException e) {
                  Logger.logError(e);
              }
            }
            // The parsed guide is turned back into JSON text and handed out as an in-memory
            // stream, so the network body can be closed straight after.
            JSONObject jsonObject = EpgXmlParser.parse(xml);
            if (jsonObject != null) {
              is = new ByteArrayInputStream(jsonObject.toString().getBytes());
            }
          try {
            response.body().close();
          } catch (NullPointerException e) {
              Logger.logError(e);
          }
        } else {
            return is;
        }
      }
    } catch (IOException | NullPointerException | IllegalArgumentException e) {
        Logger.logError(e);
    }
    return is;
  }

  public static boolean uploadStream(String url, InputStream payload) {
    OkHttpClient client = App.plainHttpClient.newBuilder()
        .addInterceptor(new GzipInterceptor())
        .connectTimeout(5_000, TimeUnit.MILLISECONDS)
        .readTimeout(0L, TimeUnit.MILLISECONDS)
        .build();

    Headers headers = new Headers.Builder()
        .addUnsafeNonAscii("User-Agent",
            "Mozilla/5.0 (Linux; Android 11; SM-T870) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/120.0.0.0 Mobile Safari/537.36")
        .add("User-Client", App.okHttpTag + " " + OkHttp.VERSION)
        .build();

    // writeTo copies payload to the connection as it is read. The default content length of -1
    // lets OkHttp stream the body without knowing its size.
    RequestBody body = new RequestBody() {
      @Override
      public MediaType contentType() {
        return MediaType.get("application/octet-stream");
      }

      @Override
      public void writeTo(BufferedSink sink) throws IOException {
        sink.writeAll(Okio.source(payload));
      }
    };

    try {
      Request request = new Request.Builder()
          .headers(headers)
          .url(url)
          .post(body)
          .build();
      // Only the status matters, so the response is closed at once; code() and isSuccessful()
      // still read the status line afterwards. True is returned just for a 2xx status.
      Response response = client.newCall(request).execute();
      response.close();
      if (!response.isSuccessful())
        throw new IOException("Response code " + response.code());
    } catch (IOException | NullPointerException | IllegalArgumentException e) {
        Logger.logError(e);
      return false;
    }
    return true;
  }

  static class GzipInterceptor implements Interceptor {
    private RequestBody gzip(final RequestBody body) {

      return new RequestBody() {
        @Override
        public MediaType contentType() {
          return body.contentType();
        }

        @Override
        public long contentLength() {
          return -1; // We don't know the compressed length in advance!
        }

        @Override
        public void writeTo(BufferedSink sink) throws IOException {
          // BEST_SPEED trades compression ratio for less CPU per request. Closing the buffered
          // sink flushes the deflater and appends the gzip trailer; without it the server would
          // receive a truncated stream.
          GzipSink gzipOut = new GzipSink(sink);
          gzipOut.deflater().setLevel(Deflater.BEST_SPEED);
          BufferedSink gzipSink = Okio.buffer(gzipOut);
          body.writeTo(gzipSink);
          gzipSink.close();
        }
      };
    }

    @Override
    public Response intercept(Interceptor.Chain chain) throws IOException {
      Request originalRequest = chain.request();
      // Requests without a body, or with an encoding already set, are sent untouched, so a body is
      // never compressed twice.
      if (originalRequest.body() == null || originalRequest.header("Content-Encoding") != null) {
        return chain.proceed(originalRequest);
      }

      Request compressedRequest = originalRequest.newBuilder()
          .header("Content-Encoding", "gzip")
          .method(originalRequest.method(), gzip(originalRequest.body()))
          .build();
      return chain.proceed(compressedRequest);
    }
  }
}
