/*
 * Checks the one-off migration that LocalStorage.init runs on plain files in the app's files
 * directory. Two files are written, and the private static "initialized" flag is reset by
 * reflection so that init acts as on a first start. Afterwards fsClock must live only in prefs,
 * while epgData stays a file that LocalStorage still reports as a key.
 */
package app.mivevik.net;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.File;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;

import app.mivevik.common.App;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class LocalStorageMigrationTest {

    /** The first start after an upgrade moves plain setting files into prefs, but keeps the local guide. */
    @Test
    public void migrationMovesSettingFilesAndKeepsTheLocalGuide() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        App.applicationContext = context;
        write(context, "fsClock", "on");
        write(context, "epgData", "[{\"channel\":\"101\",\"start\":\"1\",\"stop\":\"2\",\"title\":\"T\"}]");
        // The flag is static, and an earlier test in the same JVM may already have set it.
        Field initialized = LocalStorage.class.getDeclaredField("initialized");
        initialized.setAccessible(true);
        initialized.set(null, false);

        LocalStorage.init(context);

        assertEquals("on", LocalStorage.getString("fsClock"));
        // The setting file is gone once its value has moved into prefs.
        assertTrue(!new File(context.getFilesDir(), "fsClock").exists());
        assertTrue(new File(context.getFilesDir(), "epgData").exists());
        // hasKey reports epgData, although the file was kept rather than moved.
        assertTrue(LocalStorage.hasKey("epgData"));
    }

    private static void write(Context context, String name, String text) throws Exception {
        // MODE_PRIVATE writes into getFilesDir(), the directory the migration reads from.
        try (OutputStream out = context.openFileOutput(name, Context.MODE_PRIVATE)) {
            out.write(text.getBytes(StandardCharsets.UTF_8));
        }
    }
}
