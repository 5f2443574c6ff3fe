/*
 * Tests how DeviceInfo.buildDeviceJson derives its identity fields from App.androidId and from the
 * "uuid" and "macClone" entries in LocalStorage. The first call stores the android id as uuid, and
 * later calls read that stored value back, so the steps below depend on their order. forget
 * removes both keys because LocalStorage's cache outlives the test.
 */
package app.mivevik.net;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import app.mivevik.common.App;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The device JSON's identity rules on API 35 (the uuid branch: no MAC of the device is sent). */
@RunWith(RobolectricTestRunner.class)
public class DeviceInfoTest {

    /** LocalStorage keeps its values in a static cache: later tests in this JVM start without these. */
    @After
    public void forget() {
        LocalStorage.remove("uuid");
        LocalStorage.remove("macClone");
    }

    @Test
    public void identityFromStoredOrNewUuid() throws Exception {
        // First call: the android id becomes the stored uuid and the MAC (random "1").
        App.androidId = "0123456789abcdef";
        JSONObject json = DeviceInfo.buildDeviceJson();
        // The mac is the id's first twelve hex digits split into colon pairs: "0123456789ab"
        // becomes "01:23:45:67:89:ab".
        assertEquals("01:23:45:67:89:ab", json.getString("mac"));
        assertEquals("0123456789abcdef", json.getString("udid"));
        assertEquals("1", json.getString("random"));
        // serial holds the same twelve digits in upper case.
        assertEquals("0123456789AB", json.getString("serial"));
        assertEquals("0123456789abcdef", LocalStorage.getString("uuid"));
        assertEquals("app.mivevik.android", json.getString("appid"));
        // There is no clone field while macClone is unset.
        assertFalse(json.has("clone"));
        // Later calls keep the stored uuid: colon form as is, dashed form by its last group;
        // macClone is reported.
        LocalStorage.putString("uuid", "AA:BB:CC:DD:EE:FF");
        LocalStorage.putString("macClone", "1");
        json = DeviceInfo.buildDeviceJson();
        // A stored colon form is lower-cased and used as the mac. random "0" marks a uuid that was
        // read back from storage.
        assertEquals("aa:bb:cc:dd:ee:ff", json.getString("mac"));
        assertEquals("0", json.getString("random"));
        assertEquals("1", json.getString("clone"));
        LocalStorage.putString("uuid", "123e4567-e89b-12d3-a456-a1b2c3d4e5f6");
        // For a dashed UUID, the last group, "a1b2c3d4e5f6", supplies the twelve digits.
        assertEquals("a1:b2:c3:d4:e5:f6", DeviceInfo.buildDeviceJson().getString("mac"));
        // Without an android id a random UUID is made and stored (random "2").
        LocalStorage.remove("uuid");
        App.androidId = null;
        json = DeviceInfo.buildDeviceJson();
        assertEquals("2", json.getString("random"));
        // The random UUID is stored, and the mac is built from its last twelve hex digits, so the
        // mac without colons is the tail of the stored value.
        assertTrue(LocalStorage.getString("uuid").endsWith(json.getString("mac").replace(":", "")));
    }
}
