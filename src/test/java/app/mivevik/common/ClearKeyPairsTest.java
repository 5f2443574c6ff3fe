/*
 * Checks App's static helpers that startPlayer applies to a channel's ClearKey data. isHexString
 * decides whether a value is converted at all. hexToBase64 turns hex into unpadded URL-safe
 * Base64. isValidUrl tells a licence server URL apart from a "kid:key" pair.
 */
package app.mivevik.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The rules a channel's "kid:key" ClearKey pairs and licence URL go through (startPlayer). */
@RunWith(RobolectricTestRunner.class)
public class ClearKeyPairsTest {

    @Test
    public void hexPairsBecomeUnpaddedBase64UrlAndUrlsAreLicenceServers() {
        assertTrue(App.isHexString("00112233445566778899aabbccddeeff"));
        assertEquals("ABEiM0RVZneImaq7zN3u_w", App.hexToBase64("00112233445566778899aabbccddeeff"));
        // Two bytes give three Base64 characters, with no "=" padding appended.
        assertEquals("Cv8", App.hexToBase64("0aff"));
        // not hex (copied as given): odd length, other characters, empty
        assertFalse(App.isHexString("abc"));
        // This has an even length but contains characters outside 0-9a-f, such as "_", so it stays
        // as given.
        assertFalse(App.isHexString("ABEiM0RVZneImaq7zN3u_w"));
        assertFalse(App.isHexString(""));
        // a drmKey that is a URL is the licence server, key pairs are not
        assertTrue(App.isValidUrl("https://iptv.provider.example/licence"));
        // The colon-joined pair has no scheme, so it is treated as key pairs and not as a licence
        // URL.
        assertFalse(App.isValidUrl("00112233445566778899aabbccddeeff:0f1e2d3c4b5a69788796a5b4c3d2e1f0"));
    }
}
