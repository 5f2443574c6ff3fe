/*
 * Hands callers a KeyGenParameterSpec.Builder for the given keystore alias and purposes.
 */
package app.mivevik.net;

import android.security.keystore.KeyGenParameterSpec;

public abstract class KeyGenSpecs {

    public static KeyGenParameterSpec.Builder builder(final String alias, final int purposes) {
        return new KeyGenParameterSpec.Builder(alias, purposes);
    }
}
