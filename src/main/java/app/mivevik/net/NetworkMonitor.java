/*
 * Relays system network availability to a Listener. The constructor builds one ConnectivityManager
 * callback that forwards onAvailable and onLost, register starts delivery and unregister stops it.
 * Callbacks fire per network, so moving between networks can report several of each.
 */
package app.mivevik.net;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkRequest;

public class NetworkMonitor {

    private final ConnectivityManager connectivityManager;
    private final ConnectivityManager.NetworkCallback networkCallback;
    private Listener listener;

    public NetworkMonitor(Context context, Listener listener) {
        connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        this.listener = listener;
        networkCallback = new ConnectivityManager.NetworkCallback() {

            @Override
            public void onAvailable(Network network) {
                if (NetworkMonitor.this.listener != null) NetworkMonitor.this.listener.onAvailable();
            }

            @Override
            public void onLost(Network network) {
                if (NetworkMonitor.this.listener != null) NetworkMonitor.this.listener.onLost();
            }
        };
    }

    public void register() {
        NetworkRequest networkRequest = new NetworkRequest.Builder().build();
        connectivityManager.registerNetworkCallback(networkRequest, networkCallback);
    }

    /**
     * Unregistering a callback that is not registered throws IllegalArgumentException; swallowing
     * it lets unregister run more than once.
     */
    public void unregister() {
        try {
            connectivityManager.unregisterNetworkCallback(networkCallback);
        } catch (Exception ignored) {}
    }

    public interface Listener {
        void onAvailable();

        void onLost();
    }
}
