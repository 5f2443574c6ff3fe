/*
 * Robolectric test that drives every option row of SettingsAdapter through storeOption and
 * getValueIndex against the static LocalStorage. It checks the returned text, the raw stored
 * string and the index read back. It also covers key removal, default rows and action rows, and
 * clears the keys after each test.
 */
package adapter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.app.Activity;

import app.mivevik.net.LocalStorage;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Each option row stores the value its reader expects, and a stored value reads back as its option. */
@RunWith(RobolectricTestRunner.class)
public class SettingsAdapterTest {
    /**
     * These are the keys of every option row, so the cleanup after each test removes everything
     * the test can store.
     */
    private static final String[] KEYS = {"bufferSize", "zapType", "preferExtensions", "tunnelingMode", "videoDecoder",
            "autoStart", "fsClock", "continuousPlay", "lrButtonsInMenu", "menuButton", "frameRate"};

    /** LocalStorage keeps its values in a static cache: later tests in this JVM start without these. */
    @After
    public void forget() {
        for (String key : KEYS) LocalStorage.remove(key);
    }

    private static int row(SettingsAdapter a, String key) {
        for (int i = 0; i < a.getCount(); i++) if (a.getKey(i).equals(key)) return i;
        throw new AssertionError(key);
    }

    @Test
    public void storedValuesMatchTheReaders() {
        Activity activity = Robolectric.buildActivity(Activity.class).get();
        // The activity is built without setup(), since only the adapter's data is used. With modes
        // null and ids 7 and 9, frameRate offers Off, Auto, "7" and "9", stored as null, "1", "2"
        // and "3".
        SettingsAdapter a = new SettingsAdapter(activity, null, new ArrayList<>(Arrays.asList(7, 9)));
        // option text, then the stored value, as FullscreenActivity.loadSettings and App read them
        Object[][] cases = {
                {"bufferSize", 3, "Large", "3"},
                {"zapType", 1, "Last frame", "1"},
                {"preferExtensions", 1, "On", "1"},
                {"tunnelingMode", 1, "On", "1"},
                {"videoDecoder", 1, "On", "1"},
                {"autoStart", 1, "On", "1"},
                {"fsClock", 1, "On", "on"},
                {"continuousPlay", 1, "On", "1"},
                {"lrButtonsInMenu", 1, "Group", "1"},
                {"menuButton", 0, "Off", "0"},
                {"frameRate", 1, "Auto", "1"},
                {"frameRate", 3, "9", "3"},
        };
        for (Object[] c : cases) {
            int row = row(a, (String) c[0]);
            assertEquals(c[0] + " text", c[2], a.storeOption(row, (Integer) c[1]));
            assertEquals(c[0] + " stored", c[3], LocalStorage.getString((String) c[0]));
            // getValueIndex returns an Integer, so it is compared as an object with the boxed
            // index in the case.
            assertEquals(c[0] + " read back", c[1], a.getValueIndex(row));
        }
        // "Off" of a key that is on while it exists removes it; a missing or unknown value shows
        // the default option (menuButton: On).
        a.storeOption(row(a, "fsClock"), 0);
        assertFalse(LocalStorage.hasKey("fsClock"));
        a.storeOption(row(a, "frameRate"), 0);
        assertFalse(LocalStorage.hasKey("frameRate"));
        LocalStorage.remove("menuButton");
        assertEquals(1, (int) a.getValueIndex(row(a, "menuButton")));
        // "x" matches none of the values, so the row falls back to its default, 0.
        LocalStorage.putString("bufferSize", "x");
        assertEquals(0, (int) a.getValueIndex(row(a, "bufferSize")));
        // Action rows have no options to step.
        List<String> actions = Arrays.asList("macLock", "newVersion", "appRestart", "settings", "privacyPolicy");
        // getOptionCount returns 0 for each of the action rows.
        for (String key : actions) assertEquals(key, 0, (int) a.getOptionCount(row(a, key)));
    }
}
