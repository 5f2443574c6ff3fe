/*
 * Checks how NetworkMonitor connects to ConnectivityManager, using Robolectric's
 * ShadowConnectivityManager. register must add a NetworkCallback that passes onAvailable and
 * onLost on to the Listener. The test fires every registered callback by hand with a single shadow
 * Network. The second test turns on strict unregistration and checks three cases: unregister
 * before register, a null listener, and a repeated unregister. None may throw, and no callback may
 * remain at the end.
 */
package app.mivevik.net;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowConnectivityManager;
import org.robolectric.shadows.ShadowNetwork;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class NetworkMonitorTest {

    private final Context context = RuntimeEnvironment.getApplication();
    private final ShadowConnectivityManager connectivity =
            shadowOf((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE));
    /**
     * A Network with id 1; the callbacks only need some Network object to pass along.
     */
    private final Network network = ShadowNetwork.newInstance(1);

    @Test
    public void handsNetworkCallbacksOn() {
        List<String> events = new ArrayList<>();
        new NetworkMonitor(context, new NetworkMonitor.Listener() {
            @Override
            public void onAvailable() {
                events.add("available");
            }

            @Override
            public void onLost() {
                events.add("lost");
            }
        }).register();

        // Every registered callback is fired, so a second registration would show up as duplicated
        // events.
        for (ConnectivityManager.NetworkCallback callback : connectivity.getNetworkCallbacks()) {
            callback.onAvailable(network);
            callback.onLost(network);
        }

        assertEquals(Arrays.asList("available", "lost"), events);
    }

    @Test
    public void unregisterIsSafeTwiceAndWithoutListener() {
        // In strict mode the shadow throws when asked to remove a callback that is not registered.
        connectivity.setStrictUnregistration(true);
        NetworkMonitor monitor = new NetworkMonitor(context, null);
        // Unregistering before any register must do nothing.
        monitor.unregister();
        monitor.register();
        for (ConnectivityManager.NetworkCallback callback : connectivity.getNetworkCallbacks()) {
            // With a null listener, the forwarded callbacks must not throw.
            callback.onAvailable(network);
            callback.onLost(network);
        }

        monitor.unregister();
        monitor.unregister();

        // After two unregister calls, no callback is left registered.
        assertEquals(0, connectivity.getNetworkCallbacks().size());
    }
}
