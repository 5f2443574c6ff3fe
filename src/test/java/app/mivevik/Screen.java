package app.mivevik;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.media.AudioTrack;
import android.media.MediaFormat;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Looper;
import android.os.SystemClock;
import android.view.Display;
import android.view.InputDevice;
import android.view.KeyCharacterMap;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.Adapter;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.media3.common.MediaItem;
import androidx.media3.common.PlaybackException;
import androidx.media3.exoplayer.ExoPlayer;
import androidx.media3.exoplayer.mediacodec.MediaCodecUtil;

import app.mivevik.common.App;
import app.mivevik.net.LocalStorage;

import com.bumptech.glide.Glide;
import com.bumptech.glide.Priority;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.Options;
import com.bumptech.glide.load.data.DataFetcher;
import com.bumptech.glide.load.model.GlideUrl;
import com.bumptech.glide.load.model.ModelLoader;
import com.bumptech.glide.load.model.ModelLoaderFactory;
import com.bumptech.glide.load.model.MultiModelLoaderFactory;
import com.bumptech.glide.signature.ObjectKey;

import okhttp3.Call;
import okhttp3.Request;
import okhttp3.Response;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.MediaCodecInfoBuilder;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.shadows.ShadowDisplay;
import org.robolectric.shadows.ShadowDisplayManager;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowMediaCodecList;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.nio.ByteBuffer;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.ThreadPoolExecutor;

import stubs.keystore.AndroidKeyStoreStandIn;
import stubs.provider.ProviderStandIn;

/**
 * The host side of the start: runs FullscreenActivity under Robolectric against the provider
 * stand-in, as the device and the network would. Use it from a Robolectric test (runs on the main
 * looper thread; for {@link #screenshot} annotate the test class with
 * {@code @GraphicsMode(GraphicsMode.Mode.NATIVE)}):
 *
 * <pre>
 *   Screen s = Screen.start("1001");          // account 1001, playlist loaded, first channel playing
 *   s.key("DPAD_CENTER").key("DPAD_DOWN");    // open the list, move down (waits for the work each starts)
 *   s.key("DPAD_CENTER:long");                // long press
 *   System.out.println(s.dump());             // what the screen shows
 *   s.close();
 * </pre>
 *
 * What it sets up (the host's part, no project class of its own): the provider stand-in (once per
 * JVM), an interceptor on App's two OkHttp clients and a Glide URL loader over them (the app's
 * URLs stay as written; their hosts reach the stand-in, as a hosts file would), the keystore
 * stand-in ("AndroidKeyStore"), audio decoders for the stand-in's streams (ShadowMediaCodec;
 * they decode to silence), an audio output that plays in step with the clock ({@link
 * DeviceAudioTrack}), a TV display (960x540 dp, xhdpi, 1920x1080 px at 60 and 50 Hz, not in touch
 * mode, the window focused) and the account in LocalStorage as the provider's sign-up would store
 * it. The program's own activities that it starts come to the front as on a device (the screen,
 * the keys and the dump follow them); other apps' intents are only noted (startedActivities).
 * Time: the main looper and Robolectric's clock only move when the harness moves them (key,
 * waitIdle, advance); the stand-in, the loaders and AsyncTasks run in real time. App.onCreate
 * needs the system property http.agent and runs before the test body, so surefire sets it
 * (pom.xml); {@link #start} sets it too for Applications created later in the JVM.
 */
public final class Screen implements AutoCloseable {
    /** The accounts of stubs/provider/data/accounts.json: cid, secret, keep. */
    private static final String[][] ACCOUNTS = {{"1001", "alpha", "1"}, {"1002", "beta", "0"}};
    /** Real-time limits. */
    static final long START_LIMIT_MS = 30_000, IDLE_LIMIT_MS = 5_000;
    /** Fake-clock step per pump and how many unchanged pumps count as idle. */
    static final long STEP_MS = 10;
    /**
     * Each pump moves the clock STEP_MS and sleeps as long in real time, so twelve unchanged pumps
     * mean waitIdle returns after at least about 120 ms of quiet; any change resets the count.
     */
    static final int STABLE_PUMPS = 12;
    /**
     * Used as http.agent only when the property is absent, so a value surefire already set is
     * kept.
     */
    static final String AGENT = "Dalvik/2.1.0 (Linux; U; Android 15; Robolectric)";
    /** Decoders registered for the stand-in's TS audio (MPEG-1 Layer III / II, AAC for good measure). */
    static final String[] AUDIO_TYPES = {"audio/mpeg", "audio/mpeg-L2", "audio/mp4a-latm"};

    private static ProviderStandIn server;
    /**
     * Filled by the default uncaught-exception handler from any thread, hence the synchronized
     * list; start() clears it and errorMark records where the latest key began.
     */
    private static final List<String> backgroundErrors = Collections.synchronizedList(new ArrayList<>());
    /**
     * Makes installUncaughtHandler chain its handler over the previous one once per JVM rather
     * than once per start.
     */
    private static boolean handlerInstalled;

    /** The program's activities on screen, bottom first; the top one is shown and gets the keys. */
    private final List<ActivityController<? extends Activity>> stack = new ArrayList<>();
    /** The latest FullscreenActivity (activity(), player()). */
    private ActivityController<FullscreenActivity> main;
    /**
     * Descriptions of every intent the program started, oldest first, in describe()'s form; never
     * cleared, and a non-empty list ends start()'s wait.
     */
    private final List<String> started = new ArrayList<>();
    /**
     * Counts taken when start() or key() begins; dump() reports only the toasts and background
     * errors that came after them.
     */
    private int toastMark, errorMark;

    // Start -----------------------------------------------------------------------------------

    /**
     * Starts the screen. account: "1001" or "1002" (stubs/provider/data/accounts.json), another cid
     * (an account the stand-in does not know: empty list), or null (no account stored). Returns
     * when the playlist is loaded and the first playback reached READY (or ENDED / an error), the
     * screen handed over to another activity, or START_LIMIT_MS passed.
     */
    public static Screen start(String account) {
        // App.onCreate reads http.agent, so setting it here covers Applications that Robolectric
        // creates after this point.
        if (System.getProperty("http.agent") == null) System.setProperty("http.agent", AGENT);
        // Installed before the activity starts, so failures on loader or player threads during
        // start-up are captured.
        installUncaughtHandler();
        // Otherwise errors from an earlier Screen in the same JVM would appear in this one's dump.
        backgroundErrors.clear();
        Application app = RuntimeEnvironment.getApplication();
        // a TV: 1920x1080 px at xhdpi, landscape, UI mode television
        RuntimeEnvironment.setQualifiers("+w960dp-h540dp-land-television-xhdpi");
        // and the display modes of its resolution: 60 Hz (the current one) and 50 Hz
        Display.Mode current = ShadowDisplay.getDefaultDisplay().getMode();
        // Both modes reuse the current physical size, so only the refresh rate differs; the
        // current mode keeps its id and becomes the 60 Hz one, and 71 is the id given to the 50 Hz
        // mode.
        int w = current.getPhysicalWidth(), h = current.getPhysicalHeight();
        // Replaces the display's supported modes, so a window's preferredDisplayModeId can be
        // matched to one of them in dump().
        ShadowDisplayManager.setSupportedModes(Display.DEFAULT_DISPLAY,
                ShadowDisplayManager.ModeBuilder.modeBuilder(current.getModeId()).setWidth(w).setHeight(h).setRefreshRate(60f).build(),
                ShadowDisplayManager.ModeBuilder.modeBuilder(71).setWidth(w).setHeight(h).setRefreshRate(50f).build());

        if (server == null) {
            try {
                server = ProviderStandIn.start();
            } catch (IOException e) {
                throw new IllegalStateException("provider stand-in did not start", e);
            }
        }
        // hosts: the app's requests (both shared clients; JsonUtils derives its clients from
        // plainHttpClient, the media DataSource reads redirectHttpClient) go to the stand-in
        App.plainHttpClient = App.plainHttpClient.newBuilder().addInterceptor(ProviderStandIn.interceptor()).build();
        App.redirectHttpClient = App.redirectHttpClient.newBuilder().addInterceptor(ProviderStandIn.interceptor()).build();
        // Replaces Glide's GlideUrl-to-InputStream loader with StandInUrlLoader, whose fetcher
        // reads App.plainHttpClient, and so its interceptor, at the moment each load runs.
        Glide.get(app).getRegistry().replace(GlideUrl.class, InputStream.class, new StandInUrlLoader.Factory());

        AndroidKeyStoreStandIn.install();
        // Must come before the first playback, because the player finds its decoders through the
        // codec lists filled here.
        registerDecoders();
        // a TV has a WebView provider (Robolectric reports none): the web player needs one
        android.content.pm.PackageInfo webView = new android.content.pm.PackageInfo();
        webView.packageName = "com.google.android.webview";
        // Robolectric reports no WebView provider; setting this package makes one appear present.
        org.robolectric.shadows.ShadowWebView.setCurrentWebViewPackage(webView);

        // the account, as the provider's sign-up stores it (LocalStorage "myUzer", "secret", "privateList")
        if (account != null) {
            // Defaults for a cid that is not in ACCOUNTS: it is stored with an empty secret and
            // privateList "0". For example, "1002" matches the second row and stores secret "beta"
            // and privateList "0".
            String secret = "", keep = "0";
            for (String[] a : ACCOUNTS) {
                if (a[0].equals(account)) {
                    secret = a[1];
                    keep = a[2];
                }
            }
            // The three keys are written only when an account is given; with null nothing is
            // stored.
            LocalStorage.putString("myUzer", account);
            LocalStorage.putString("secret", secret);
            LocalStorage.putString("privateList", keep);
        }

        // An ACTION_MAIN intent in the LEANBACK_LAUNCHER category, aimed at FullscreenActivity by
        // class name, as a TV launcher sends it.
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LEANBACK_LAUNCHER)
                .setClassName(app, FullscreenActivity.class.getName());
        Screen s = new Screen();
        // Toasts shown before this start, for example by earlier tests, are not reported.
        s.toastMark = ShadowToast.shownToastCount();
        // a TV has no touch screen: the window is not in touch mode, so views take focus from keys
        androidx.test.platform.app.InstrumentationRegistry.getInstrumentation().setInTouchMode(false);
        // open() puts the activity on the empty stack, so it becomes both main and the top.
        s.open(FullscreenActivity.class, launch);
        // The wall clock bounds the wait; each pump moves the fake clock only STEP_MS while
        // sleeping as long, so the wait covers at most as much simulated time as real time.
        long end = System.currentTimeMillis() + START_LIMIT_MS;
        while (System.currentTimeMillis() < end && !s.startSettled()) {
            s.pump();
        }
        // Even after playback has settled, the work it posted is allowed to run until the screen
        // is quiet, before the test sees it.
        s.waitIdle();
        return s;
    }

    /** The start work is over: playback reached a final state, or the screen went elsewhere. */
    private boolean startSettled() {
        // A finishing or destroyed main activity, or any started activity, means the start handed
        // over and playback is not waited for.
        if (activity().isFinishing() || activity().isDestroyed() || !started.isEmpty()) return true;
        ExoPlayer p = player();
        // No player yet means the playlist load or the first play is still in progress.
        if (p == null) return false;
        int st = p.getPlaybackState();
        // A player error also counts as settled, so a failed stream ends the wait instead of
        // running to START_LIMIT_MS.
        return st == ExoPlayer.STATE_READY || st == ExoPlayer.STATE_ENDED || p.getPlayerError() != null;
    }

    /**
     * Registers each of AUDIO_TYPES twice: in ShadowMediaCodecList, so capability queries find a
     * software decoder, and in ShadowMediaCodec, so creating that decoder by name yields a
     * SilenceDecoder.
     */
    private static void registerDecoders() {
        for (String mime : AUDIO_TYPES) {
            String name = "c2.stand-in." + mime.substring(mime.indexOf('/') + 1) + ".decoder";
            // Advertised as 48 kHz stereo; SilenceDecoder takes the channel count from the format
            // it is actually configured with.
            MediaFormat format = MediaFormat.createAudioFormat(mime, 48000, 2);
            ShadowMediaCodecList.addCodec(MediaCodecInfoBuilder.newBuilder()
                    .setName(name).setIsEncoder(false).setIsSoftwareOnly(true)
                    .setCapabilities(MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder()
                            .setMediaFormat(format).setIsEncoder(false).build())
                    .build());
            // 64 KiB input and output buffers; one silent stereo frame of 4608 bytes fits well
            // within them.
            ShadowMediaCodec.addDecoder(name, new ShadowMediaCodec.CodecConfig(64 * 1024, 64 * 1024, new SilenceDecoder()));
        }
        // MediaCodecUtil caches decoder lookups; clearing the cache makes the new codecs visible
        // even after an earlier query in this JVM.
        MediaCodecUtil.clearDecoderInfoCache();
    }

    /** Decodes each compressed audio access unit to one frame of silence (16-bit PCM, 1152 samples). */
    private static final class SilenceDecoder implements ShadowMediaCodec.CodecConfig.Codec {
        /**
         * Two channels until onConfigured finds a KEY_CHANNEL_COUNT.
         */
        private int channels = 2;

        @Override public void onConfigured(MediaFormat format, android.view.Surface surface, android.media.MediaCrypto crypto, int flags) {
            if (format != null && format.containsKey(MediaFormat.KEY_CHANNEL_COUNT)) {
                // At least one channel, so a zero or negative count still yields a non-empty
                // frame.
                channels = Math.max(1, format.getInteger(MediaFormat.KEY_CHANNEL_COUNT));
            }
        }

        /**
         * Every input buffer is consumed whole, and only a non-empty one produces output.
         */
        @Override public void process(ByteBuffer in, ByteBuffer out) {
            boolean any = in.hasRemaining();
            // Moving the position to the limit marks all input as read, whatever it contained.
            in.position(in.limit());
            if (any) {
                // 1152 samples × 2 bytes × channels gives 4608 bytes for stereo and 2304 for mono,
                // capped by the room left in the output buffer.
                int n = Math.min(out.remaining(), 1152 * 2 * channels);
                // A new byte array is all zeros, which is silence in 16-bit PCM.
                out.put(new byte[n]);
            }
        }
    }

    /**
     * Synchronized together with the flag, so two threads starting screens cannot both chain a
     * handler.
     */
    private static synchronized void installUncaughtHandler() {
        if (handlerInstalled) return;
        handlerInstalled = true;
        Thread.UncaughtExceptionHandler previous = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler((t, e) -> {
            // Recorded in brief() form first, so dump() shows the error even if the previous
            // handler ends the thread quietly.
            backgroundErrors.add("thread " + t.getName() + ": " + brief(e));
            // Passes on to the handler that was there before, or prints the trace when there was
            // none, so the usual reporting still happens.
            if (previous != null) previous.uncaughtException(t, e);
            else e.printStackTrace();
        });
    }

    /** An exception and its causes, each with its first frame in the app's code (or its first frame). */
    static String brief(Throwable e) {
        StringBuilder b = new StringBuilder();
        // Walks the cause chain; a throwable that is its own cause ends the walk instead of
        // repeating itself.
        for (Throwable t = e; t != null; t = t.getCause() == t ? null : t.getCause()) {
            // Each cause after the first goes on its own indented line.
            if (t != e) b.append("\n    caused by ");
            b.append(t);
            StackTraceElement at = null;
            for (StackTraceElement f : t.getStackTrace()) {
                // The first frame is kept as a fallback for when no frame is in the app. or
                // adapter. packages.
                if (at == null) at = f;
                // The first frame whose class starts with app. or adapter. wins and stops the
                // scan, so the app frame closest to the throw is reported.
                if (f.getClassName().startsWith("app.") || f.getClassName().startsWith("adapter.")) {
                    at = f;
                    break;
                }
            }
            // An empty stack trace leaves at as null, and only the exception text is written.
            if (at != null) b.append(" at ").append(at);
        }
        return b.toString();
    }

    /**
     * As the device brings an activity the program starts to the front: the one below pauses,
     * the new one is created, shown and focused, then the one below stops and its window hides.
     */
    @SuppressWarnings("unchecked")
    private void open(Class<? extends Activity> cls, Intent intent) {
        // The current top, if there is one, is the activity the new one will cover.
        ActivityController<? extends Activity> below = stack.isEmpty() ? null : stack.get(stack.size() - 1);
        // Paused before the new one is created, in the order a device uses.
        if (below != null) below.pause();
        ActivityController<? extends Activity> c = Robolectric.buildActivity(cls, intent);
        // main follows only FullscreenActivity instances, so activity() and player() stay on the
        // player screen while another activity is on top.
        if (c.get() instanceof FullscreenActivity) main = (ActivityController<FullscreenActivity>) c;
        stack.add(c);
        // setup() runs the new activity through create, start and resume and makes it visible;
        // window focus then lets its views take key focus.
        c.setup().windowFocusChanged(true);
        // Attached right away, so the first focus move inside the new window is already mirrored.
        trackFocus(c.get());
        if (below != null) {
            // The covered activity loses focus and stops only after the new one is up, keeping the
            // device's order.
            below.windowFocusChanged(false).stop();
            // Hidden so windows() and dump() skip it; closeFinished() makes it visible again when
            // it returns to the top.
            below.get().getWindow().getDecorView().setVisibility(View.INVISIBLE);
        }
    }

    /**
     * As the device does with finished activities: each is destroyed (the last one stays, to show
     * the app closing); when the top one went, the one below comes back (restart, resume, focus).
     */
    private void closeFinished() {
        // The top before any removal, used afterwards to tell whether a different activity now
        // leads.
        ActivityController<? extends Activity> top = top();
        // The stack.size() > 1 condition stops removal at one entry, so the last activity stays
        // for dump() to show even when it is finishing.
        for (int i = 0; i < stack.size() && stack.size() > 1; i++) {
            ActivityController<? extends Activity> c = stack.get(i);
            if (!c.get().isFinishing() && !c.get().isDestroyed()) continue;
            // i-- keeps the index on the entry that moved into this slot.
            stack.remove(i--);
            // An activity that is already destroyed is only dropped from the stack.
            if (c.get().isDestroyed()) continue;
            // Only the top is still resumed; lower ones were stopped when they were covered, so
            // they go straight to destroy.
            if (c == top) c.pause().stop();
            c.destroy();
        }
        // Runs when the top was removed and the one now on top is not finishing itself; a
        // finishing successor is left for the next pass.
        if (top() != top && !top().get().isFinishing()) {
            top().get().getWindow().getDecorView().setVisibility(View.VISIBLE);
            // The returning activity restarts, resumes and regains window focus, undoing what
            // open() did to it.
            top().restart().resume().windowFocusChanged(true);
        }
    }

    /**
     * Throws on an empty stack; every caller runs after start()'s first open(), or checks for an
     * empty stack first.
     */
    private ActivityController<? extends Activity> top() {
        return stack.get(stack.size() - 1);
    }

    /**
     * Robolectric's Activity.getCurrentFocus() returns a value tests set, not the window's focused
     * view as on a device: keep it the window's focus, which the activity's key code asks for.
     */
    private static void trackFocus(Activity a) {
        // Seeds the shadow with whatever view the window had already focused when it was set up.
        shadowOf(a).setCurrentFocus(a.getWindow().getCurrentFocus());
        // The listener updates the shadow on every focus move in that window, including moves made
        // by D-pad navigation.
        a.getWindow().getDecorView().getViewTreeObserver()
                .addOnGlobalFocusChangeListener((before, now) -> shadowOf(a).setCurrentFocus(now));
    }

    // Keys ------------------------------------------------------------------------------------

    /**
     * Presses a key as a remote sends it: name without "KEYCODE_" ("DPAD_CENTER", "PROG_RED", "0",
     * "CHANNEL_UP", "BACK"); "NAME:long" holds it (a key-down, then after the long-press timeout a
     * repeat with repeatCount 1 and FLAG_LONG_PRESS, then the key-up, which the framework marks
     * FLAG_CANCELED_LONG_PRESS when onKeyLongPress took it). The events go into the input pipeline
     * of the top focusable window (ViewRootImpl, as the input dispatcher delivers them): the
     * focused view and its key listeners first, then the activity's onKeyDown/onKeyLongPress/
     * onKeyUp, then focus navigation for unhandled D-pad keys; a dialog on top gets them instead.
     * Then waits for the work the key starts (waitIdle).
     */
    public Screen key(String name) {
        // "DPAD_CENTER:long" is split into the key name and the long-press flag; the five
        // characters removed are ":long".
        boolean longPress = name.endsWith(":long");
        String n = longPress ? name.substring(0, name.length() - 5) : name;
        // Resolved before anything is sent, so a bad name fails without leaving a key half
        // pressed.
        int code = keyCode(n);
        // New marks, so a dump() after this key shows only the toasts and errors it caused.
        toastMark = ShadowToast.shownToastCount();
        errorMark = backgroundErrors.size();
        // One downTime is shared by every event of the press, which is how the framework ties the
        // repeat and the up to their down.
        long down = SystemClock.uptimeMillis();
        send(event(down, down, KeyEvent.ACTION_DOWN, code, 0, 0));
        if (longPress) {
            // the first repeat comes after the long-press timeout and carries FLAG_LONG_PRESS
            advanceLooper(android.view.ViewConfiguration.getLongPressTimeout());
            // The repeat with repeatCount 1 and FLAG_LONG_PRESS is the event that reaches
            // onKeyLongPress.
            send(event(down, SystemClock.uptimeMillis(), KeyEvent.ACTION_DOWN, code, 1, KeyEvent.FLAG_LONG_PRESS));
            advanceLooper(50);
        } else {
            // A short press holds the key for 80 ms of fake time before the release.
            advanceLooper(80);
        }
        // Sent with the original downTime and the clock's current time as its event time.
        send(event(down, SystemClock.uptimeMillis(), KeyEvent.ACTION_UP, code, 0, 0));
        return waitIdle();
    }

    /**
     * Into the window's input pipeline (ViewRootImpl's input stages, as the input dispatcher
     * delivers a key): pre-IME, the view tree from the focused view up (key listeners), the
     * activity's onKeyDown/onKeyLongPress/onKeyUp, then focus navigation for unhandled D-pad keys.
     */
    private void send(KeyEvent e) {
        // Gives input focus to the top focusable window first, so a dialog gets the key instead of
        // the activity under it.
        View target = focusTopWindow();
        android.view.ViewRootImpl root = target == null ? null : target.getViewRootImpl();
        if (root != null) {
            // dispatchInputEvent hands the event to the root's input stages, and the idle below
            // runs them.
            root.dispatchInputEvent(e);
        } else {
            // Without a view root, the key goes straight to the top activity's dispatchKeyEvent.
            top().get().dispatchKeyEvent(e);
        }
        // Runs the input stages and anything the key handlers posted for the current clock time.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The windows on screen (activity, dialogs, popups), bottom first. */
    static List<View> windows() {
        List<View> out = new ArrayList<>();
        for (View v : android.view.WindowManagerGlobal.getInstance().getWindowViews()) {
            // Detached windows and windows that are not VISIBLE are left out, so an activity that
            // open() hid does not appear.
            if (v.isAttachedToWindow() && v.getVisibility() == View.VISIBLE) out.add(v);
        }
        return out;
    }

    private static boolean focusable(View window) {
        ViewGroup.LayoutParams lp = window.getLayoutParams();
        // A window without WindowManager.LayoutParams counts as focusable; otherwise only
        // FLAG_NOT_FOCUSABLE rules it out.
        return !(lp instanceof android.view.WindowManager.LayoutParams)
                || (((android.view.WindowManager.LayoutParams) lp).flags & android.view.WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE) == 0;
    }

    /**
     * As the window manager does: the top focusable window has the input focus (a dialog over the
     * activity), the others lose it. Returns that window's root view.
     */
    private View focusTopWindow() {
        List<View> ws = windows();
        View top = null;
        // Scans down from the top of the window list and stops at the first focusable window.
        for (int i = ws.size() - 1; i >= 0 && top == null; i--) {
            if (focusable(ws.get(i))) top = ws.get(i);
        }
        // With no focusable window, the top activity's decor is returned and focus is left as it
        // is.
        if (top == null) return top().get().getWindow().getDecorView();
        boolean changed = false;
        for (View w : ws) {
            boolean want = w == top;
            // Only windows whose focus differs from the wanted state and that have a view root are
            // notified; the top one gains focus and the rest lose it.
            if (w.hasWindowFocus() != want && w.getViewRootImpl() != null) {
                org.robolectric.shadows.ShadowViewRootImpl shadow = org.robolectric.shadow.api.Shadow.extract(w.getViewRootImpl());
                // Robolectric's ViewRootImpl shadow delivers the window-focus change to that
                // window.
                shadow.callWindowFocusChanged(want);
                changed = true;
            }
        }
        // The focus callbacks post work, and idling runs it before the key goes in.
        if (changed) shadowOf(Looper.getMainLooper()).idle();
        return top;
    }

    private static KeyEvent event(long downTime, long time, int action, int code, int repeat, int flags) {
        // Meta state 0, device VIRTUAL_KEYBOARD and scancode 0; FLAG_FROM_SYSTEM is always added,
        // and the source marks the event as both D-pad and keyboard.
        return new KeyEvent(downTime, time, action, code, repeat, 0, KeyCharacterMap.VIRTUAL_KEYBOARD, 0,
                flags | KeyEvent.FLAG_FROM_SYSTEM, InputDevice.SOURCE_DPAD | InputDevice.SOURCE_KEYBOARD);
    }

    /** KEYCODE_&lt;name&gt; of android.view.KeyEvent ("DPAD_CENTER", "0", "PROG_RED"); a number is taken as the code. */
    static int keyCode(String name) {
        // Case and surrounding spaces are ignored and a KEYCODE_ prefix is accepted: "
        // keycode_back " becomes "BACK".
        String n = name.trim().toUpperCase();
        if (n.startsWith("KEYCODE_")) n = n.substring(8);
        try {
            // Reads KeyEvent's static constant by reflection: "DPAD_CENTER" gives the value of
            // KEYCODE_DPAD_CENTER, and "7" gives that of KEYCODE_7.
            return KeyEvent.class.getField("KEYCODE_" + n).getInt(null);
        } catch (NoSuchFieldException | IllegalAccessException e) {
            // Only two- or three-digit numbers fall back to a raw code: "66" has no KEYCODE_66
            // constant and becomes 66, while a single digit always names a KEYCODE_ digit constant
            // and four digits throw.
            if (n.matches("\\d{2,3}")) return Integer.parseInt(n);
            // Any other unknown name fails the test here.
            throw new IllegalArgumentException("no key KEYCODE_" + n + " (give a KeyEvent name without KEYCODE_, e.g. DPAD_CENTER)");
        }
    }

    // Time ------------------------------------------------------------------------------------

    /**
     * Runs the main looper and lets the background work (AsyncTasks, the player's threads, the
     * stand-in) go on, advancing the clock in small steps, until nothing changes (the screen as
     * dump() shows it without positions, no AsyncTask running, the player not buffering) for a
     * while, or IDLE_LIMIT_MS of real time pass. The clock moves by at most about 10 ms per step.
     */
    public Screen waitIdle() {
        // A bound in real time: a screen that keeps changing makes this return after IDLE_LIMIT_MS
        // without an error.
        long end = System.currentTimeMillis() + IDLE_LIMIT_MS;
        String last = null;
        int stable = 0;
        // Loops until there have been STABLE_PUMPS quiet pumps in a row, or until the deadline.
        while (System.currentTimeMillis() < end && stable < STABLE_PUMPS) {
            pump();
            // fingerprint leaves out player positions, progress values and clock text, so ongoing
            // playback alone does not count as a change.
            String now = fingerprint();
            boolean busy = asyncBusy() || buffering();
            // The count restarts on any change, a running AsyncTask or a buffering player; the
            // first pass never counts because last is still null.
            stable = !busy && now.equals(last) ? stable + 1 : 0;
            last = now;
        }
        return this;
    }

    /** Advances the main looper clock by ms (delayed posts run: auto-hide, timers, ticks), in steps the player's threads follow. */
    public Screen advance(long ms) {
        advanceLooper(ms);
        return this;
    }

    /**
     * Splits ms into steps of at most 50. A 500 ms advance runs as ten idleFor calls, each
     * followed by 2 ms of real sleep so the player and loader threads can react, and by a check
     * for started activities.
     */
    private void advanceLooper(long ms) {
        ShadowLooper main = shadowOf(Looper.getMainLooper());
        for (long left = ms; left > 0; ) {
            long step = Math.min(50, left);
            main.idleFor(Duration.ofMillis(step));
            left -= step;
            sleep(2);
            collectStarted();
        }
        // Runs whatever became due at the final clock time.
        main.idle();
        collectStarted();
    }

    /** One step: due main-looper work, the clock STEP_MS on, a little real time for the other threads. */
    private void pump() {
        ShadowLooper main = shadowOf(Looper.getMainLooper());
        // Runs the work already due first, so the step starts from an empty queue.
        main.idle();
        // The clock then moves STEP_MS, running the delayed posts that fall due.
        main.idleFor(Duration.ofMillis(STEP_MS));
        // Real time equal to the step lets background threads get about as far as the fake clock
        // did.
        sleep(STEP_MS);
        // Runs the callbacks those threads posted to the main looper in the meantime.
        main.idle();
        // Every pump checks for started activities.
        collectStarted();
    }

    private static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            // Restores the interrupt flag instead of swallowing it; the step just ends sooner.
            Thread.currentThread().interrupt();
        }
    }

    private static boolean asyncBusy() {
        // Only a ThreadPoolExecutor exposes active and queued counts; any other executor is
        // treated as idle.
        if (AsyncTask.THREAD_POOL_EXECUTOR instanceof ThreadPoolExecutor) {
            ThreadPoolExecutor pool = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
            // Busy while a task is running or waiting in the queue.
            return pool.getActiveCount() > 0 || !pool.getQueue().isEmpty();
        }
        return false;
    }

    private boolean buffering() {
        ExoPlayer p = player();
        // Buffering counts only when the player wants to play, so a paused player left in
        // BUFFERING does not keep waitIdle going.
        return p != null && p.getPlaybackState() == ExoPlayer.STATE_BUFFERING && p.getPlayWhenReady();
    }

    /** Notes every activity the program started; its own come to the front (open), finished ones go. */
    private void collectStarted() {
        // Before the first open there is no activity to put a started one over.
        if (stack.isEmpty()) return;
        Application app = RuntimeEnvironment.getApplication();
        Intent i;
        // Drains Robolectric's queue of started intents, taking each one once.
        while ((i = shadowOf(app).getNextStartedActivity()) != null) {
            started.add(describe(i));
            // Intents whose component is in the app's own package are opened as activities;
            // implicit intents and other packages' intents are only recorded.
            if (i.getComponent() != null && i.getComponent().getPackageName().equals(app.getPackageName())) {
                try {
                    // The class named in the intent has to be an Activity subclass on the test
                    // classpath.
                    open(Class.forName(i.getComponent().getClassName()).asSubclass(Activity.class), i);
                } catch (ClassNotFoundException e) {
                    throw new IllegalStateException("started " + describe(i), e);
                }
            }
        }
        // Runs after every drain, so activities that finished during the step leave the stack.
        closeFinished();
    }

    // What the screen shows -------------------------------------------------------------------

    /**
     * The screen as text, window by window (the activity, then dialogs/popups under a "-- window"
     * line): each visible TextView with text as {@code id: "text"} ("(TextView)" when it has no
     * id, "[edit]" for input fields), each visible list as {@code list id (n rows, selected i,
     * focused):} with its laid-out rows {@code "  >*+ pos | text | text"} (">" the list's selected
     * position, "*" checked, "+" the row view is selected/activated), spinners and progress/seek
     * bars; then the focused view, the player (state, playWhenReady, position, duration, media
     * item URI, error and its cause), the latest toast since the last key, the activities started
     * so far (action, component, data, type, extras), "activity: finishing", and errors thrown on
     * background threads since the last key. The activity is the top one; after its focused view
     * comes its window's preferred display mode, when one is set.
     */
    public String dump() {
        return dump(true);
    }

    private String fingerprint() {
        // Appends the counts of started activities and background errors, so a new intent or error
        // breaks idleness even when the screen text stays the same.
        return dump(false) + "|" + started.size() + "|" + backgroundErrors.size();
    }

    private String dump(boolean positions) {
        StringBuilder b = new StringBuilder();
        // Always the top activity, which need not be main.
        Activity a = top().get();
        View decor = a.getWindow().getDecorView();
        View focus = null;
        for (View w : windows()) {
            // Windows other than the top activity's decor get a heading line.
            if (w != decor) b.append("-- window ").append(windowTitle(w)).append(":\n");
            walk(w, b, positions);
            // Each focusable window that holds a focus overwrites focus, so the last such window
            // in the list wins.
            if (focusable(w) && w.findFocus() != null) focus = w.findFocus();
        }
        // A detached decor is not in windows(), so it is walked here after the others.
        if (!decor.isAttachedToWindow()) walk(decor, b, positions);
        b.append("focus: ").append(focus == null ? "-" : idName(focus) + " (" + focus.getClass().getSimpleName() + ")").append('\n');
        // A mode id of 0 means the window asks for no particular mode, and nothing is printed.
        int modeId = a.getWindow().getAttributes().preferredDisplayModeId;
        for (Display.Mode m : ShadowDisplay.getDefaultDisplay().getSupportedModes()) {
            if (modeId != 0 && m.getModeId() == modeId) {
                b.append("preferred display mode: ").append(modeId).append(' ').append(m.getPhysicalWidth()).append('x')
                        .append(m.getPhysicalHeight()).append(' ').append(m.getRefreshRate()).append(" Hz\n");
            }
        }
        ExoPlayer p = player();
        if (p == null) {
            b.append("player: none\n");
        } else {
            // Indexed by the playback-state constants 1 to 4; index 0 only fills the unused slot.
            String[] states = {"?", "IDLE", "BUFFERING", "READY", "ENDED"};
            MediaItem item = p.getCurrentMediaItem();
            // A media item without a local configuration prints uri=null.
            Uri uri = item == null || item.localConfiguration == null ? null : item.localConfiguration.uri;
            b.append("player: ").append(states[p.getPlaybackState()]).append(" playWhenReady=").append(p.getPlayWhenReady());
            if (positions) {
                b.append(" position=").append(p.getCurrentPosition()).append("ms");
                // The duration is left out while it is unknown (C.TIME_UNSET).
                if (p.getDuration() != androidx.media3.common.C.TIME_UNSET) b.append(" duration=").append(p.getDuration()).append("ms");
            }
            b.append(" uri=").append(uri).append('\n');
            PlaybackException error = p.getPlayerError();
            if (error != null) {
                b.append("player error: ").append(error.getErrorCodeName()).append(' ').append(error.getMessage()).append('\n');
                Throwable cause = error.getCause();
                if (cause != null) {
                    b.append("  cause: ").append(cause);
                    StackTraceElement[] st = cause.getStackTrace();
                    // At most three frames of the cause, enough to see where it came from.
                    for (int i = 0; i < Math.min(3, st.length); i++) b.append("\n    at ").append(st[i]);
                    b.append('\n');
                }
            }
        }
        int shown = ShadowToast.shownToastCount();
        // Only toasts since the mark are shown; with three shown since then, the line ends
        // "(latest of 3)".
        if (shown > toastMark) {
            b.append("toast: \"").append(ShadowToast.getTextOfLatestToast()).append('"')
                    .append(shown - toastMark > 1 ? " (latest of " + (shown - toastMark) + ")" : "").append('\n');
        }
        // Lists all started activities since the start, not only those since the last key.
        for (String s : started) b.append("started: ").append(s).append('\n');
        if (a.isFinishing()) b.append("activity: finishing\n");
        synchronized (backgroundErrors) {
            // Math.min keeps the start index within the list when a later start() has cleared it.
            for (int i = Math.min(errorMark, backgroundErrors.size()); i < backgroundErrors.size(); i++) {
                b.append("background error: ").append(backgroundErrors.get(i)).append('\n');
            }
        }
        return b.toString();
    }

    private void walk(View v, StringBuilder b, boolean positions) {
        // Views that are not VISIBLE are skipped together with their whole subtree.
        if (v.getVisibility() != View.VISIBLE) return;
        if (v instanceof AbsListView) {
            // Lists are reported by list(), and their children are not walked again.
            list((AbsListView) v, b);
            return;
        }
        if (v instanceof TextView) {
            CharSequence t = ((TextView) v).getText();
            // Blank text is skipped, and an empty EditText shows its hint instead.
            if (t != null && t.toString().trim().length() > 0) {
                boolean moving = v instanceof android.widget.TextClock;
                // A TextClock prints "(clock)" in the fingerprint so that its ticking does not
                // count as a change; newlines are escaped so each view stays on one line.
                String text = moving && !positions ? "(clock)" : t.toString().replace("\n", "\\n");
                b.append(idName(v)).append(v instanceof EditText ? " [edit]" : "").append(": \"").append(text).append("\"\n");
            } else if (v instanceof EditText && ((EditText) v).getHint() != null) {
                b.append(idName(v)).append(" [edit, hint]: \"").append(((EditText) v).getHint()).append("\"\n");
            }
        } else if (v instanceof ProgressBar) {
            ProgressBar pb = (ProgressBar) v;
            // An indeterminate bar always shows as a spinner; a determinate one, such as "[seek]:
            // 40/100", appears only when positions are wanted.
            if (pb.isIndeterminate()) {
                b.append(idName(v)).append(": (spinner)\n");
            } else if (positions) {
                b.append(idName(v)).append(v instanceof SeekBar ? " [seek]" : " [progress]")
                        .append(": ").append(pb.getProgress()).append('/').append(pb.getMax()).append('\n');
            }
        }
        // Groups are walked after their own line, in child order, which follows the layout.
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) walk(g.getChildAt(i), b, positions);
        }
    }

    private void list(AbsListView lv, StringBuilder b) {
        Adapter adapter = lv.getAdapter();
        // A list without an adapter counts as 0 rows.
        int count = adapter == null ? 0 : adapter.getCount();
        int selected = lv.getSelectedItemPosition();
        b.append("list ").append(idName(lv)).append(" (").append(count).append(" rows");
        if (selected != AbsListView.INVALID_POSITION) b.append(", selected ").append(selected);
        // The checked part is printed only when at least one item is checked.
        if (lv.getCheckedItemCount() > 0) b.append(", checked ").append(lv.getCheckedItemPosition());
        b.append(lv.hasFocus() ? ", focused" : "").append("):\n");
        int first = lv.getFirstVisiblePosition();
        // The adapter has rows but none is laid out, for example before the list has been
        // measured.
        if (lv.getChildCount() == 0 && count > 0) b.append("    (no rows laid out)\n");
        for (int i = 0; i < lv.getChildCount(); i++) {
            View row = lv.getChildAt(i);
            if (row.getVisibility() != View.VISIBLE) continue;
            // Children are only the laid-out rows, so adding the first visible position gives the
            // adapter position.
            int pos = first + i;
            List<String> texts = new ArrayList<>();
            texts(row, texts);
            // Three marks: ">" for the list's selected position, "*" for a checked item and "+"
            // for an activated or selected row view; "> +" is a selected, unchecked, highlighted
            // row.
            String mark = (pos == selected ? ">" : " ") + (lv.isItemChecked(pos) ? "*" : " ") + (row.isActivated() || row.isSelected() ? "+" : " ");
            // The position is padded to three characters so rows line up, followed by the row's
            // texts joined with " | ".
            b.append("  ").append(mark).append(' ').append(String.format("%3d", pos)).append(" | ")
                    .append(String.join(" | ", texts)).append('\n');
        }
    }

    /**
     * Collects the non-blank texts of visible views, depth first.
     */
    private static void texts(View v, List<String> out) {
        if (v.getVisibility() != View.VISIBLE) return;
        if (v instanceof TextView) {
            CharSequence t = ((TextView) v).getText();
            if (t != null && t.toString().trim().length() > 0) out.add(t.toString().replace("\n", "\\n"));
        }
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) texts(g.getChildAt(i), out);
        }
    }

    private static String windowTitle(View w) {
        ViewGroup.LayoutParams lp = w.getLayoutParams();
        if (!(lp instanceof android.view.WindowManager.LayoutParams)) return w.getClass().getSimpleName();
        android.view.WindowManager.LayoutParams wlp = (android.view.WindowManager.LayoutParams) lp;
        // Classified by window type: TYPE_APPLICATION is a dialog, the sub-window range is a
        // popup, TYPE_BASE_APPLICATION is the activity, and anything else is shown by its number.
        String kind = wlp.type == android.view.WindowManager.LayoutParams.TYPE_APPLICATION ? "dialog"
                : wlp.type >= android.view.WindowManager.LayoutParams.FIRST_SUB_WINDOW
                        && wlp.type <= android.view.WindowManager.LayoutParams.LAST_SUB_WINDOW ? "popup"
                : wlp.type == android.view.WindowManager.LayoutParams.TYPE_BASE_APPLICATION ? "activity" : "type " + wlp.type;
        String title = String.valueOf(wlp.getTitle());
        // Titles that are empty or contain "/" are left out, so only plain titles appear, as in
        // dialog "X".
        return kind + (title.isEmpty() || title.contains("/") ? "" : " \"" + title + "\"");
    }

    /** Every view of the window, indented: class, id, visibility (V/I/G), size, focus ("F" focused, "f" focusable). */
    public String tree() {
        StringBuilder b = new StringBuilder();
        for (View w : windows()) tree(w, 0, b);
        return b.toString();
    }

    private static void tree(View v, int depth, StringBuilder b) {
        b.append("  ".repeat(depth)).append(v.getClass().getSimpleName()).append(' ').append(idName(v)).append(' ')
                .append("VIG".charAt(v.getVisibility() / 4)).append(' ').append(v.getWidth()).append('x').append(v.getHeight())
                .append(v.isFocused() ? " F" : v.isFocusable() ? " f" : "");
        if (v instanceof TextView && ((TextView) v).getText().length() > 0) {
            b.append(" \"").append(((TextView) v).getText().toString().replace("\n", "\\n")).append('"');
        }
        b.append('\n');
        // Unlike dump(), children are listed whatever their visibility, each one level deeper.
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) tree(g.getChildAt(i), depth + 1, b);
        }
    }

    static String idName(View v) {
        // A view without an id prints its class name in parentheses.
        if (v.getId() == View.NO_ID) return "(" + v.getClass().getSimpleName() + ")";
        try {
            return v.getResources().getResourceEntryName(v.getId());
        } catch (RuntimeException e) {
            // An id with no resource entry, such as one assigned in code, prints as hex.
            return "0x" + Integer.toHexString(v.getId());
        }
    }

    private static String describe(Intent i) {
        StringBuilder b = new StringBuilder();
        if (i.getAction() != null) b.append(i.getAction()).append(' ');
        if (i.getComponent() != null) b.append(i.getComponent().getClassName()).append(' ');
        if (i.getData() != null) b.append(i.getData()).append(' ');
        if (i.getType() != null) b.append("type=").append(i.getType()).append(' ');
        Bundle extras = i.getExtras();
        if (extras != null) {
            List<String> keys = new ArrayList<>(extras.keySet());
            // Keys are sorted so the same intent always gives the same text, which keeps
            // fingerprint comparisons stable.
            Collections.sort(keys);
            for (String k : keys) {
                Object v = extras.get(k);
                // Object arrays print their elements rather than an identity string.
                String s = v instanceof Object[] ? Arrays.toString((Object[]) v) : String.valueOf(v);
                // Long values are cut to 200 characters followed by "...".
                if (s.length() > 200) s = s.substring(0, 200) + "...";
                b.append(k).append('=').append(s).append(' ');
            }
        }
        return b.toString().trim();
    }

    // Access ----------------------------------------------------------------------------------

    /** The latest FullscreenActivity (also when another of the program's activities is on top). */
    public FullscreenActivity activity() {
        // Needs start() to have opened a FullscreenActivity; before that main is null.
        return main.get();
    }

    /** The activity's private ExoPlayer (null before the first play). */
    public ExoPlayer player() {
        try {
            // Reads the activity's private field named player by reflection; if there is no such
            // field, the call fails with IllegalStateException.
            Field f = FullscreenActivity.class.getDeclaredField("player");
            f.setAccessible(true);
            return (ExoPlayer) f.get(activity());
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("FullscreenActivity.player", e);
        }
    }

    public ProviderStandIn server() {
        return server;
    }

    /** The activities started so far (action, component, data, type, extras), oldest first. */
    public List<String> startedActivities() {
        // Collects first, so intents started since the last pump are included.
        collectStarted();
        return Collections.unmodifiableList(started);
    }

    /** Errors thrown on background threads since the start (exception, causes, first app frame). */
    public List<String> backgroundErrors() {
        // Copied under the list's lock, so threads that are still adding cannot disturb the
        // caller's iteration.
        synchronized (backgroundErrors) {
            return new ArrayList<>(backgroundErrors);
        }
    }

    /** Draws the window into a PNG (needs Robolectric's native graphics: @GraphicsMode(NATIVE) on the test class). */
    public void screenshot(File png) {
        // Draws only the top activity's windows, on a canvas the size of its decor.
        View decor = top().get().getWindow().getDecorView();
        // At least 1×1, so a decor that has not been laid out still yields a bitmap.
        int w = Math.max(1, decor.getWidth()), h = Math.max(1, decor.getHeight());
        Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        // A black background under everything.
        canvas.drawColor(0xFF000000);
        List<View> ws = windows();
        // A hidden or detached decor is still drawn first.
        if (!ws.contains(decor)) ws.add(0, decor);
        for (View win : ws) {
            // dialogs and popups over the activity, at their place; a dialog dims what is behind it
            ViewGroup.LayoutParams lp = win.getLayoutParams();
            if (win != decor && lp instanceof android.view.WindowManager.LayoutParams
                    && (((android.view.WindowManager.LayoutParams) lp).flags & android.view.WindowManager.LayoutParams.FLAG_DIM_BEHIND) != 0) {
                // dimAmount becomes an alpha over black: 0.6 gives alpha 153, that is 0x99000000,
                // laid over everything drawn so far.
                canvas.drawColor(Math.round(255 * ((android.view.WindowManager.LayoutParams) lp).dimAmount) << 24);
            }
            int[] at = new int[2];
            win.getLocationOnScreen(at);
            if (win != decor && lp instanceof android.view.WindowManager.LayoutParams) {
                // placed as the window manager would (Robolectric leaves windows at 0,0)
                android.view.WindowManager.LayoutParams wlp = (android.view.WindowManager.LayoutParams) lp;
                android.graphics.Rect placed = new android.graphics.Rect();
                // Gravity 0 is treated as top-start; Gravity.apply places the window's size inside
                // the canvas with its x and y offsets, so CENTER puts a 400×300 window at
                // (760,390) on a 1920×1080 canvas.
                android.view.Gravity.apply(wlp.gravity == 0 ? android.view.Gravity.TOP | android.view.Gravity.START : wlp.gravity,
                        win.getWidth(), win.getHeight(), new android.graphics.Rect(0, 0, w, h), wlp.x, wlp.y, placed,
                        win.getLayoutDirection());
                at[0] = placed.left;
                at[1] = placed.top;
            }
            // Each window is drawn translated to its place, and the canvas is restored for the
            // next one.
            canvas.save();
            canvas.translate(at[0], at[1]);
            win.draw(canvas);
            canvas.restore();
        }
        File dir = png.getAbsoluteFile().getParentFile();
        // Parent folders are created as needed.
        if (dir != null) dir.mkdirs();
        try (OutputStream out = new FileOutputStream(png)) {
            // The quality value does not matter for PNG, which is lossless.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        } catch (IOException e) {
            throw new IllegalStateException("screenshot " + png, e);
        }
    }

    /** Destroys the activities (the top one: pause, stop, destroy) and runs what that posts. */
    @Override public void close() {
        // Works from the top of the stack down, skipping activities that are already destroyed.
        for (int i = stack.size() - 1; i >= 0; i--) {
            if (stack.get(i).get().isDestroyed()) continue;
            // Only the top is still resumed; the ones below were paused and stopped by open().
            if (i == stack.size() - 1) stack.get(i).pause().stop();
            stack.get(i).destroy();
        }
        // Runs what the destroy callbacks posted.
        shadowOf(Looper.getMainLooper()).idle();
    }

    // Audio output ----------------------------------------------------------------------------

    /**
     * A device's AudioTrack plays in real time; Robolectric's reports every written frame as
     * played at once, so a file would play to its end in one step. This one moves the playback
     * head with the (Robolectric) clock while the track plays, never past what was written.
     * Registered for all tests in src/test/resources/robolectric.properties.
     */
    @Implements(AudioTrack.class)
    public static class DeviceAudioTrack extends ShadowAudioTrack {
        /**
         * The AudioTrack this shadow belongs to, read for its play state and sample rate.
         */
        @RealObject private AudioTrack track;
        /**
         * Frames played so far; the count only moves forward with the clock and never passes what
         * was written.
         */
        private long position;
        /**
         * -1 until the first query, so the first call only records the clock.
         */
        private long clockMs = -1;

        @Implementation
        @Override
        protected synchronized int getPlaybackHeadPosition() {
            // Robolectric's value is everything written so far, used here as the upper bound.
            long written = super.getPlaybackHeadPosition();
            long now = SystemClock.uptimeMillis();
            if (clockMs >= 0 && track.getPlayState() == AudioTrack.PLAYSTATE_PLAYING) {
                // Frames equal elapsed ms × sample rate / 1000, so 10 ms at 48000 Hz adds 480
                // frames; time spent paused or stopped adds nothing.
                position += (now - clockMs) * track.getSampleRate() / 1000;
            }
            clockMs = now;
            // Never ahead of the written data, so when writing stops the head stays where the data
            // ends.
            position = Math.min(position, written);
            // The int cast wraps only beyond 2^31 frames, more than 12 hours at 48 kHz.
            return (int) position;
        }
    }

    // Glide -----------------------------------------------------------------------------------

    /** Glide's http(s) loads through App.plainHttpClient, so icon URLs reach the stand-in like the app's other requests. */
    static final class StandInUrlLoader implements ModelLoader<GlideUrl, InputStream> {
        /**
         * Glide asks this factory for the loader, which needs nothing from multiFactory.
         */
        static final class Factory implements ModelLoaderFactory<GlideUrl, InputStream> {
            @NonNull @Override public ModelLoader<GlideUrl, InputStream> build(@NonNull MultiModelLoaderFactory multiFactory) {
                return new StandInUrlLoader();
            }

            /**
             * Nothing to release, since the loaders hold no resources.
             */
            @Override public void teardown() {
            }
        }

        @Override public LoadData<InputStream> buildLoadData(@NonNull GlideUrl url, int width, int height, @NonNull Options options) {
            // The cache key is the URL string, so each distinct icon URL has its own cache entry.
            return new LoadData<>(new ObjectKey(url.toStringUrl()), new Fetcher(url));
        }

        @Override public boolean handles(@NonNull GlideUrl url) {
            // Accepts every GlideUrl, so every network image takes this path.
            return true;
        }
    }

    static final class Fetcher implements DataFetcher<InputStream> {
        private final GlideUrl url;
        /**
         * volatile so that cancel(), which can run on a thread other than the loading one, sees
         * the call that was just set.
         */
        private volatile Call call;
        /**
         * Kept so that cleanup() can close it after Glide has read the stream.
         */
        private Response response;

        Fetcher(GlideUrl url) {
            this.url = url;
        }

        @Override public void loadData(@NonNull Priority priority, @NonNull DataCallback<? super InputStream> callback) {
            // The request copies the GlideUrl's URL and all its headers.
            Request.Builder r = new Request.Builder().url(url.toStringUrl());
            url.getHeaders().forEach(r::addHeader);
            // App.plainHttpClient is read at load time, so the interceptor added by start()
            // applies.
            call = App.plainHttpClient.newCall(r.build());
            try {
                response = call.execute();
                // A non-2xx status or a missing body fails the load with the status code and the
                // URL.
                if (!response.isSuccessful() || response.body() == null) {
                    callback.onLoadFailed(new IOException("HTTP " + response.code() + " " + url.toStringUrl()));
                    return;
                }
                // The stream belongs to the response and stays open until cleanup().
                callback.onDataReady(response.body().byteStream());
            } catch (IOException e) {
                // Network errors, including a cancel during execute, go to onLoadFailed.
                callback.onLoadFailed(e);
            }
        }

        @Override public void cleanup() {
            // Null when the call failed before any response arrived.
            if (response != null) response.close();
        }

        @Override public void cancel() {
            Call c = call;
            // Before loadData starts there is no call to cancel.
            if (c != null) c.cancel();
        }

        @NonNull @Override public Class<InputStream> getDataClass() {
            return InputStream.class;
        }

        @NonNull @Override public DataSource getDataSource() {
            // REMOTE tells Glide the data came from the network, which its disk-cache strategy
            // takes into account.
            return DataSource.REMOTE;
        }
    }
}
