/*
 * Drives the app from the command line and has no fixed assertions; all input comes from system
 * properties. Screen.start opens the app with the chosen account, or with none. Each
 * comma-separated key is then pressed, or for "wait:MS" the clock is advanced and the screen waits
 * until idle. print dumps the screen after the start and after every step. The screenshot and
 * close sit in a finally block, so a failing step still leaves an image of the last screen and
 * releases the Screen.
 */
package app.mivevik;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLog;

import java.io.File;

/**
 * The start command (README "Start"): starts the program against the provider stand-in, presses
 * the keys given on the command line and prints what the screen shows after the start and after
 * each key; writes a screenshot at the end.
 *
 * <pre>
 *   mvn -q test -Dtest=Start -Dkeys=DPAD_CENTER,DPAD_DOWN,DPAD_CENTER
 * </pre>
 *
 * -Daccount=1001 (default; 1002, another cid, or "none"), -Dkeys=K1,K2,... (KeyEvent names without
 * KEYCODE_, "NAME:long" for a long press, "wait:MS" to let MS of clock time pass),
 * -Dshot=target/screen.png (default), -Dlog=true prints the app's log (Robolectric's logcat).
 * Not part of the normal test run (pom.xml excludes it; -Dtest=Start selects it).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {

    @Test
    public void start() throws Exception {
        String account = System.getProperty("account", "1001");
        String keys = System.getProperty("keys", "").trim();
        File shot = new File(System.getProperty("shot", "target/screen.png"));
        // The log is routed to stdout before Screen.start, so log lines written during the start
        // are printed too.
        if (Boolean.parseBoolean(System.getProperty("log", "false"))) ShadowLog.stream = System.out;

        // "none" becomes a null account; any other value, such as 1002, is passed through
        // unchanged.
        Screen screen = Screen.start(account.equals("none") ? null : account);
        print("start (account " + account + ")", screen);
        try {
            // An empty -Dkeys gives no steps. Doubled or trailing commas give empty items, which
            // the check below skips; for example "A,,B" presses A and then B.
            for (String key : keys.isEmpty() ? new String[0] : keys.split(",")) {
                key = key.trim();
                if (key.isEmpty()) continue;
                if (key.startsWith("wait:")) {
                    // "wait:250" yields 250 once the five-character prefix is cut. A value that is
                    // not a number throws NumberFormatException, which ends the loop, but the
                    // finally block still writes the screenshot.
                    screen.advance(Long.parseLong(key.substring(5))).waitIdle();
                } else {
                    screen.key(key);
                }
                print("key " + key, screen);
            }
        } finally {
            screen.screenshot(shot);
            System.out.println("=== screenshot: " + shot.getAbsolutePath());
            screen.close();
        }
    }

    private static void print(String header, Screen screen) {
        System.out.println("=== " + header);
        System.out.print(screen.dump());
        // -Dtree=true adds Screen.tree after the dump. The flush keeps each block in order with
        // any log lines that go to the same stream.
        if (Boolean.parseBoolean(System.getProperty("tree", "false"))) System.out.print(screen.tree());
        System.out.flush();
    }
}
