/*
 * Launches the main activity from a broadcast only while the autoStart key is present in
 * LocalStorage; the key's value is never read, only its presence.
 */
package app.mivevik;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import app.mivevik.net.LocalStorage;

/**
 * The boot broadcast: starts FullscreenActivity while "Start on boot" is set (LocalStorage
 * "autoStart" stored; FullscreenActivity.onStart drops it when starting from the background is not
 * allowed), otherwise does nothing.
 */
public class BootReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        if (LocalStorage.hasKey("autoStart")) {
            // A receiver's context is not an Activity, so the new-task flag is needed to start one
            // from it.
            context.startActivity(new Intent(context, FullscreenActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        }
    }
}
