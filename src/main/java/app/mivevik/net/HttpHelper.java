package app.mivevik.net;

import T4.A_2;
import T4.B_2;
import T4.C_2;
import T4.D_2;
import T4.F_2;
import T4.G_2;
import T4.H_2;
import T4.y_2;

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

import k5.L_2;
import k5.e_2;
import k5.o_2;

import org.json.JSONObject;

import r5.u_2;

public abstract class HttpHelper {

  /**
   * Wraps the stream in a gzip decoder only when its first two bytes are the gzip magic 0x1f 0x8b.
   * Anything else comes back buffered with no bytes consumed. A null input gives null.
   */
  public static InputStream unwrapGzip(InputStream raw) throws IOException {
    if (raw == null) return null;
    BufferedInputStream in = new BufferedInputStream(raw, 32768);
    // mark/reset lets the two-byte probe be undone, so either returned stream starts at the first
    // byte of the body.
    in.mark(2);
    byte[] sig = new byte[2];
    // A short read, such as an empty or one-byte body, leaves n below 2 and falls through to the
    // plain stream.
    int n = in.read(sig);
    in.reset();
    if (n == 2 && sig[0] == (byte) 0x1f && sig[1] == (byte) 0x8b) {
      return new GZIPInputStream(in, 32768);
    }
    return in;
  }

  /**
   * Returns the raw body for any epgStream value other than "xml". For "xml" the body is
   * decompressed according to the URL suffix, then parsed. The result is the parsed JSON as an
   * in-memory stream, or null if parsing yields null.
   */
  public static InputStream openStream(String url, String epgStream) {
    InputStream is = null;
    D_2 client = App.plainHttpClient.A()
        .c(null)
        .d(5_000, TimeUnit.MILLISECONDS)
        .N(0L, TimeUnit.MILLISECONDS)
        .b();
    y_2 headers = new y_2.a_2()
        .d("User-Agent",
            "Mozilla/5.0 (Linux; Android 11; SM-T870) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/120.0.0.0 Mobile Safari/537.36")
        .e();
    try {
      F_2 request = new F_2.a_2()
          .l(headers)
          .q(url)
          .b();
      H_2 response = client.a(request).c();
      if (!response.C()) throw new IOException("Response code " + response.h());
      is = response.b().a();
        if (!epgStream.equals("plist_off")) {
        if (epgStream.equals("xml")) {
            InputStream xml = is;
            is = null;
            if (url.endsWith(".gz") || url.endsWith(".gzip")) {
              try {
                // unwrapGzip still checks the magic bytes, so a ".gz" URL that serves plain XML is
                // passed through as is.
                xml = unwrapGzip(xml);
              } catch (ZipException e) {
                  Logger.logError(e);
              }
            } else if (url.endsWith(".xz")) {
              try {
                xml = new u_2(xml);
              } catch (ZipException e) {
                  Logger.logError(e);
              }
            } else if (url.endsWith(".zip")) {
              ZipInputStream zip = new ZipInputStream(xml);
              try {
                // Only the first entry of the archive is parsed. getNextEntry positions the stream
                // at its data.
                zip.getNextEntry();
                xml = zip;
              } catch (RuntimeException e) {
                  Logger.logError(e);
              }
            }
            JSONObject jsonObject = EpgXmlParser.parse(xml);
            if (jsonObject != null) {
              is = new ByteArrayInputStream(jsonObject.toString().getBytes());
            }
          try {
            // The parsed result is already a byte array copy, so closing the response here does
            // not affect the returned stream.
            response.b().close();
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

  /**
   * Sends payload through GzipInterceptor, which compresses it. Returns false on any caught
   * exception, including the one thrown when the response check fails.
   */
  public static boolean uploadStream(String targetFile, InputStream payload) {
    D_2 client = App.plainHttpClient.A()
        .a(new GzipInterceptor())
        .d(5_000, TimeUnit.MILLISECONDS)
        .N(0L, TimeUnit.MILLISECONDS)
        .b();

    y_2 headers = new y_2.a_2()
        .d("User-Agent",
            "Mozilla/5.0 (Linux; Android 11; SM-T870) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/120.0.0.0 Mobile Safari/537.36")
        .a("User-Client", App.okHttpTag + " " + C_2.b)
        .e();

    G_2 body = new G_2() {
      @Override
      public B_2 b() {
        return B_2.g("application/octet-stream");
      }

      @Override
      public void g(e_2 b) {
        b.v(L_2.e(payload));
      }
    };

    try {
      F_2 request = new F_2.a_2()
          .l(headers)
          .q(targetFile)
          .n(body)
          .b();
      H_2 response = client.a(request).c();
      if (!response.C())
        throw new IOException("Response code " + response.h());
    } catch (IOException | NullPointerException | IllegalArgumentException e) {
        Logger.logError(e);
      return false;
    }
    return true;
  }

  /**
   * Requests with no body, or with a Content-Encoding header already set, pass through untouched,
   * so a body is never compressed twice.
   */
  static class GzipInterceptor implements A_2 {
    private G_2 gzip(final G_2 body) {

      return new G_2() {
        @Override
        public B_2 b() {
          return body.b();
        }

        @Override
        public long a() {
          return -1; // We don't know the compressed length in advance!
        }

        @Override
        public void g(e_2 sink) {
          o_2 gzipOut = new o_2(sink);
          // Fastest deflate level: less CPU per request at the cost of a larger body.
          gzipOut.a().setLevel(Deflater.BEST_SPEED);
          e_2 gzipSink = L_2.a(gzipOut);
          body.g(gzipSink);
          gzipSink.close();
        }
      };
    }

    @Override
    public H_2 a(A_2.a_2 chain) {
      F_2 originalRequest = chain.b();
      if (originalRequest.a() == null || originalRequest.e("Content-Encoding") != null) {
        return chain.a(originalRequest);
      }

      F_2 compressedRequest = originalRequest.i()
          .k("Content-Encoding", "gzip")
          .m(originalRequest.h(), gzip(originalRequest.a()))
          .b();
      return chain.a(compressedRequest);
    }
  }
}
