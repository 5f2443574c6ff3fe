/*
 * Holds one static helper that writes a display mode id into window layout params without applying
 * them.
 */
package display;

import android.view.WindowManager;

public abstract class DisplayHelper {
    /**
     * Asks the window for the display mode with this id (API 23+). The caller applies the change
     * with Window.setAttributes.
     */
    public static void setPreferredMode(WindowManager.LayoutParams attrs, Integer modeId) {
        // modeId is auto-unboxed here, so a null id throws NullPointerException.
        attrs.preferredDisplayModeId = modeId;
    }
}
