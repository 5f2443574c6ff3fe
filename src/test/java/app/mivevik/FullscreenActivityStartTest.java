/*
 * Starts FullscreenActivity with no reachable provider and polls until it launches another
 * activity. It then checks that the next activity is NoListActivity, with the boolean extra
 * "nolist" set, and that the screen itself is finishing.
 */
package app.mivevik;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class FullscreenActivityStartTest {

    /** No provider is reachable: the playlist load fails and the screen hands over to NoListActivity. */
    @Test
    public void startsWithoutProviderAndOpensNoList() throws InterruptedException {
        ActivityController<FullscreenActivity> controller =
                Robolectric.buildActivity(FullscreenActivity.class).create().start().resume();
        FullscreenActivity activity = controller.get();
        Intent next = null;
        // Each round gives 50 ms of real time to work off the main looper, then runs main-looper
        // tasks due within 50 ms. The loop stops at the first started activity or after 200
        // rounds, about 10 s.
        for (int i = 0; i < 200 && next == null; i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            next = shadowOf(activity).getNextStartedActivity();
        }
        assertNotNull("NoListActivity started", next);
        assertEquals(NoListActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(next.getBooleanExtra("nolist", false));
        assertTrue(activity.isFinishing());
    }
}
