package app.mivevik.common;

import app.mivevik.R;
import app.mivevik.net.LocalStorage;
import app.mivevik.net.Logger;

import okhttp3.Call;
import okhttp3.OkHttpClient;
import okhttp3.Request;

import android.app.Application;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.os.Build;
import android.provider.Settings;
import android.util.Base64;

import androidx.media3.datasource.DataSource;
import androidx.media3.datasource.DefaultDataSource;
import androidx.media3.datasource.okhttp.OkHttpDataSource;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;

import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

/**
 * Process-wide state lives in static fields that onCreate fills. Code that reads them before
 * onCreate runs sees the initializer values, such as an empty versionName and the default clients.
 */
public class App extends Application {
    public static final List refreshIntervals = new ArrayList<>();
    final String fireTvFeature = "amazon.hardware.fire_tv";
    public static Context applicationContext;
    public static String versionName = "";
    /** Where the APK was installed from (e.g. Play Store) when known — {@link
     * android.content.pm.PackageManager#getInstallerPackageName}, or {@code "manual"} if null. */
    public static String installerPackage = "initial";
    public static String defaultUserAgent;
    public static String androidId;
    public static String systemUserAgent;
    public static int sdkVersion;
    public static int targetSdkVersion;
    public static boolean hasFireTvFeature;
    public static Map attestationParams;
    public static boolean unusedFlagX = false;
    private Tracker tracker;
    protected String userAgent;
    protected String referrerHeader = "";
    protected String originHeader = "";
    public static String referer = "";
    public static String origin = "";
    public static boolean unusedFlagR = false;
    public static boolean pageButtonUsed = false;
    public static boolean menuButtonEnabled = true;
    // A held MENU opens the settings (onKeyDown tracks the press, onKeyLongPress opens them).
    public static boolean menuLongPressEnabled = true;
    public static boolean menuButtonUsed = false;
    public static boolean mediaButtonUsed = false;
    public static boolean inBackground = false;
    public static OkHttpClient plainHttpClient = new OkHttpClient();
    public static OkHttpClient redirectHttpClient = new OkHttpClient();
    public static String okHttpTag = "OkHttpClient";
    public static int selectedIntervalIndex = -1;

    /** Helper to convert hex string to base64. */
    public static String hexToBase64(String hex) {
        // Odd lengths are rejected because each byte needs two hex digits. The output is URL-safe
        // Base64 with no padding or line breaks. For example, "0aff" gives bytes 0x0A 0xFF, which
        // encode as "Cv8".
        if (hex == null || hex.length() % 2 != 0) {
            throw new IllegalArgumentException("Input must be a non-null even-length hex string");
        }

        int len = hex.length();
        byte[] data = new byte[len / 2];
        for (int i = 0; i < len; i += 2) {
            // The high digit is shifted left four bits and the low digit added. For example, "a5"
            // is 10 << 4 + 5 = 165, stored as byte -91.
            data[i / 2] = (byte) ((Character.digit(hex.charAt(i), 16) << 4) + Character.digit(hex.charAt(i + 1), 16));
        }
        return Base64.encodeToString(data,
                Base64.URL_SAFE | Base64.NO_PADDING | Base64.NO_WRAP);
    }

    /** Check if string is valid hex. */
    public static boolean isHexString(String str) {
        // The + quantifier rejects the empty string. An odd count of valid digits is also
        // rejected, matching what hexToBase64 accepts.
        return str.matches("^[0-9a-fA-F]+$") && str.length() % 2 == 0;
    }

    /** Check if url is valid. */
    public static boolean isValidUrl(String urlString) {
        try {
            // toURI adds stricter syntax checks on top of the URL constructor, and a failure in
            // either means invalid.
            new URL(urlString).toURI();
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Every call builds attestationParams with a fresh nonce and a timestamp in seconds.
     * Exceptions are logged and swallowed, so attestationParams may stay null or keep its previous
     * map.
     */
    public static void initAttestation() {
        try {
            // Check if we already have a key
            String existingFingerprint = LocalStorage.getString("key_fingerprint");
            String nonce = UUID.randomUUID().toString();
            long timestamp = System.currentTimeMillis() / 1000L;

            // A missing or empty stored fingerprint means first use. The reuse branch sends no
            // pub_key, method or cert_chain.
            if (existingFingerprint == null || existingFingerprint.isEmpty()) {
                // First time: generate key, certificate, and prepare signing

                Map attestationData = KeyAttestor.createAttestationData(nonce);

                // Generate nonce signature, timestamp, and HMAC
                String keyFingerprint = (String) attestationData.get("key_fingerprint");
                String nonceSignature = KeyAttestor.signNonce(nonce);
                String nonceTsHmac = KeyAttestor.computeTimestampHmac(nonce, timestamp, keyFingerprint);

                // Extract and store key_fingerprint and pub_key in local storage, only once signing
                // succeeded: if it throws, the next call is a first use again and sends the public key.
                LocalStorage.putString("key_fingerprint", (String) attestationData.get("key_fingerprint"));
                LocalStorage.putString("pub_key", (String) attestationData.get("pub_key"));
                LocalStorage.putString("attest_method", (String) attestationData.get("method"));

                // Build attestation params for API calls
                attestationParams = new HashMap();
                attestationParams.put("key_fingerprint", keyFingerprint);
                attestationParams.put("nonce", nonce);
                attestationParams.put("nonce_signature", nonceSignature);
                attestationParams.put("nonce_timestamp", timestamp);
                attestationParams.put("nonce_ts_hmac", nonceTsHmac);
                attestationParams.put("pub_key", attestationData.get("pub_key"));
                attestationParams.put("method", attestationData.get("method"));
                attestationParams.put("cert_chain", attestationData.get("cert_chain"));
            } else {
                // Reuse existing key
                // Generate nonce signature, timestamp, and HMAC
                String nonceSignature = KeyAttestor.signNonce(nonce);
                String nonceTsHmac = KeyAttestor.computeTimestampHmac(nonce, timestamp, existingFingerprint);

                // Build attestation params for API calls
                attestationParams = new HashMap();
                attestationParams.put("key_fingerprint", existingFingerprint);
                attestationParams.put("nonce", nonce);
                attestationParams.put("nonce_signature", nonceSignature);
                attestationParams.put("nonce_timestamp", timestamp);
                attestationParams.put("nonce_ts_hmac", nonceTsHmac);
            }
        } catch (Exception e) {
            Logger.logError(e);
        }
    }

    public DataSource.Factory newDataSourceFactory() {
        return new DefaultDataSource.Factory(this, buildLoaderWithHeaders());
    }

    /** Lazily creates and caches the tracker. */
    public synchronized Tracker getTracker() {
        // Synchronized so that concurrent first calls share one instance.
        if (tracker == null) {
            tracker = GoogleAnalytics.getInstance(this).newTracker(R.xml.analytics);
        }

        return tracker;
    }

    /** Builds a factory that sends the stored Referer, Origin and User-Agent headers with each request. */
    public OkHttpDataSource.Factory buildLoaderWithHeaders() {
        // Headers are captured at build time, so later set or apply calls only affect loaders
        // built afterwards. An empty Referer or Origin is left out, but User-Agent is always sent.
        Map headers = new HashMap();
        if (!referrerHeader.isEmpty()) {
            headers.put("Referer", referrerHeader);
        }
        if (!originHeader.isEmpty()) {
            headers.put("Origin", originHeader);
        }
        headers.put("User-Agent", userAgent);

        return new OkHttpDataSource.Factory(new Call.Factory() {
            @Override public Call newCall(Request f) {
                // The static field is read on each call, so a reassigned redirectHttpClient takes
                // effect here too.
                return redirectHttpClient.newCall(f);
            }
        }).setDefaultRequestProperties(headers);
    }

    public void applyOrigin() {
        // The apply methods copy the process-wide static values into this instance's header
        // fields.
        originHeader = origin;
    }

    public void applyReferer() {
        referrerHeader = referer;
    }

    public void applyUserAgent() {
        userAgent = defaultUserAgent;
    }

    /**
     * Stores the Origin header for later requests.
     */
    public void setOrigin(String originParam) {
        this.originHeader = originParam;
    }

    public void setReferer(String refererParam) {
        this.referrerHeader = refererParam;
    }

    /**
     * Stores the User-Agent for later requests.
     */
    public void setUserAgent(String userAgentParam) {
        this.userAgent = userAgentParam;
    }

    @Override public void onCreate() {
        super.onCreate();
        Logger.logInfo("onCreate " + this.getClass().getSimpleName());

        // requireNonNull stops startup if the http.agent property is absent. The same value seeds
        // all three user-agent fields.
        String userAgent = System.getProperty("http.agent");
        Objects.requireNonNull(userAgent);
        systemUserAgent = userAgent;
        this.userAgent = userAgent;
        defaultUserAgent = userAgent;
        applicationContext = getApplicationContext();
        // This must run before the LocalStorage read of "menuButton" below.
        LocalStorage.init(applicationContext);

        // Get Android Device Identifier
        androidId = Settings.Secure.getString(getContentResolver(),
                Settings.Secure.ANDROID_ID);

        // Get app version name
        try {
            // On NameNotFoundException, any field not yet set keeps its default: "" for
            // versionName and 0 for targetSdkVersion.
            versionName = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
            ApplicationInfo info = getPackageManager().getApplicationInfo(getPackageName(), 0);
            targetSdkVersion = info.targetSdkVersion;
        } catch (PackageManager.NameNotFoundException e) {
            Logger.logError(e);
        }
        try {
            // A null installer becomes "manual". If the call throws, the field keeps "initial".
            installerPackage = getPackageManager().getInstallerPackageName(getPackageName());
            if (installerPackage == null) {
                installerPackage = "manual";
            }
        } catch (Throwable e) {
            Logger.logError(e);
        }
        hasFireTvFeature = getPackageManager().hasSystemFeature(fireTvFeature);

        // Hide menu button if disabled in settings
        if (LocalStorage.getString("menuButton").equals("0")) {
            menuButtonEnabled = false;
        }

        sdkVersion = Build.VERSION.SDK_INT;

        // These are appended on every onCreate, giving nine entries at indices 0 to 8.
        refreshIntervals.addAll(Arrays.asList("Auto", "Manual", "1 h", "3 h",
                "6 h", "12 h", "24 h", "72 h", "168 h"));

        // The redirect-following client is built from the same builder after the plain one
        OkHttpClient.Builder okHttpBuilder = new OkHttpClient.Builder()
                .connectTimeout(20, TimeUnit.SECONDS)
                .readTimeout(20, TimeUnit.SECONDS)
                .writeTimeout(20, TimeUnit.SECONDS);
        // This client is built before followRedirects and followSslRedirects are applied, so only
        // redirectHttpClient carries them. Both clients share the three 20-second settings.
        plainHttpClient = okHttpBuilder.build();
        redirectHttpClient = okHttpBuilder
                .followRedirects(true)
                .followSslRedirects(true)
                .build();

        Configuration configuration = getResources().getConfiguration();
        // These checks only log and change no state.
        if (configuration.navigation == Configuration.NAVIGATION_DPAD) {
            Logger.logInfo("DPAD detected");
        }
        PackageManager packageManager = getPackageManager();
        if (packageManager.hasSystemFeature(PackageManager.FEATURE_TOUCHSCREEN)) {
            Logger.logInfo("Device has a touch screen.");
        }
    }

}
