/*
 * Builds the identification JSON that the app sends for this device. buildDeviceJson first tries
 * to take a hardware MAC from candidate network interfaces, rejecting any reading found in a fixed
 * placeholder list. It uses a MAC-shaped id derived from a persisted uuid instead when no MAC is
 * usable, when the SDK or target SDK is 33 or higher, or when a macClone key is stored. That uuid
 * comes from the Android id or from a random UUID. LocalStorage carries state between calls:
 * "uuid" keeps the derived id stable, and "macOld" records the hardware MAC so a later uuid-based
 * run can still report it.
 */
package app.mivevik.net;

import android.os.Build;

import app.mivevik.common.App;

import java.io.UnsupportedEncodingException;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.net.URLEncoder;
import java.util.Enumeration;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class DeviceInfo {
    /**
     * A reading that exactly matches one of these values (case-sensitive) counts as no usable MAC,
     * as do null and empty strings.
     */
    private static final String[] placeholderMacs = {
            "00:15:18:01:81:31",
            "02:00:00:00:00:00",
            "02:03:05:07:34:2A",
            "08:00:27:0E:38:B3",
            "36:C9:E3:F1:B8:05",
    };

    /**
     * Formats the first 12 characters as six colon-separated pairs. Shorter input is left-padded
     * with '0', so "abc" becomes "00:00:00:00:0a:bc". Longer input keeps only its first 12
     * characters.
     */
    public static String toColonMac(String macAddress) {
        StringBuilder mac = new StringBuilder();
        if (macAddress.length() < 12) {
            // String.format right-aligns the value in 12 columns using spaces, and replace then
            // turns every space, including any space already in the input, into '0'.
            macAddress = String.format("%1$" + 12 + "s", macAddress).replace(' ', '0');
        }
        for (int i = 0; i < 12; i += 2) {
            mac.append(macAddress.substring(i, i + 2));
            if (i != 10) {
                mac.append(":");
            }
        }
        return mac.toString();
    }

    /**
     * Takes the text after the last '-' and puts a colon after each odd index except the last
     * character, so "aabbccddeeff" becomes "aa:bb:cc:dd:ee:ff". Input with no '-' is processed
     * whole.
     */
    public static String dashedToColonMac(String uuid) {
        String[] parts = uuid.split("-");
        String lastPart = parts[parts.length-1];
        StringBuilder mac = new StringBuilder();
        // Берём последнюю часть после дефиса и расставляем двоеточия
        for (int i = 0; i < lastPart.length(); i++) {
            if (i > 0 && i % 2 != 0 && i != lastPart.length()-1) {
                mac.append(lastPart.charAt(i)).append(":");
            } else {
                mac.append(lastPart.charAt(i));
            }
        }
        return mac.toString();
    }

    /**
     * Returns the name of the first interface that is up, is not loopback, has a hardware address
     * and is named eth* or wlan*. It returns null when nothing matches, when the enumeration is
     * null, or when listing throws SocketException.
     */
    public static String findActiveInterface() {
        try {
            for (Enumeration<NetworkInterface> interfaces = NetworkInterface.getNetworkInterfaces
                    (); interfaces != null && interfaces.hasMoreElements(); ) {
                NetworkInterface networkInterface = interfaces.nextElement();
                String iface = networkInterface.getName();
                if (networkInterface.isUp() && !networkInterface.isLoopback() &&
                        networkInterface.getHardwareAddress() != null &&
                        (iface.startsWith("eth") || iface.startsWith("wlan"))) {
                    return iface;
                }
            }
        } catch (SocketException e) {
            Logger.logError(e);
        }
        return null;
    }

    public static JSONObject buildDeviceJson() {
        int sdk = App.sdkVersion;
        int targetSdk = App.targetSdkVersion;
        String mac = "";
        String macOld = "";
        String uuid;
        String uid;
        String extUrl = LocalStorage.getString("extUrl");
        String serial;
        String model;
        String clone = "0";
        String phone = "1";
        String random = "0";

        String activeIface = findActiveInterface();
        String[] interfaces = new String[] {
                activeIface,
                "wlan0",
                "eth0"
        };
        boolean useUuid = true;

        // Candidates are tried in order: the active interface (skipped when null), then wlan0,
        // then eth0. The first non-empty, non-placeholder reading wins.
        for (String iface : interfaces) {
            if (iface != null) {
                mac = MacAddressReader.readMacAddress(iface);
                if (!mac.isEmpty() && !isPlaceholderMac(mac)) {
                    useUuid = false;
                    break;
                }
            }
        }
        // без подходящего MAC-адреса идентификатор строится из uuid
        if (useUuid) {
            // mac may still hold the last rejected reading, so it is cleared before the uuid
            // branch fills it.
            mac = "";
        }
        // macOld is the eth0 reading, kept only when it is a real MAC that differs from the chosen
        // one.
        macOld = MacAddressReader.readMacAddress("eth0");
        if (!macOld.isEmpty() && isPlaceholderMac(macOld)) {
            macOld = "";
        }
        if (!macOld.isEmpty() && macOld.equals(mac)) {
            macOld = "";
        }
        // A stored macClone key forces the uuid branch even when a hardware MAC was found, and
        // adds clone=1 to the JSON.
        if (LocalStorage.hasKey("macClone")) {
            useUuid = true;
            clone = "1";
        }
        if ((targetSdk >= 33 // android 13+
                || sdk >= 33 // android 13+
                || useUuid)) {
            // On the first run through this branch, the Android id is used when present
            // (random=1), otherwise a random UUID (random=2). Either value is saved under "uuid"
            // so later calls rebuild the same mac.
            if (!LocalStorage.hasKey("uuid")) { // uuid
                if (App.androidId != null && !App.androidId.isEmpty()) { // androidId
                    uid = App.androidId;
                    mac = toColonMac(App.androidId);
                    random = "1";
                } else {
                    uid = UUID.randomUUID().toString();//randomUID
                    mac = dashedToColonMac(uid);
                    random = "2";
                }
                LocalStorage.putString("uuid", uid);
            } else {
                uuid = LocalStorage.getString("uuid");
                // The stored form decides the conversion. Values containing ':' are already
                // MAC-shaped, values containing '-' go through dashedToColonMac, and anything else
                // goes through toColonMac.
                if(uuid.contains(":")){
                    mac = uuid;
                } else {
                    if(uuid.contains("-")) {
                        mac = dashedToColonMac(uuid);
                    } else {
                        mac = toColonMac(uuid);
                    }
                }
                uid = uuid;
            }

            // A stored macOld, written by the hardware branch on an earlier run, is reported when
            // it differs from the derived mac.
            if(LocalStorage.hasKey("macOld")) {
                String macOldStored = LocalStorage.getString("macOld");
                if(!macOldStored.equals(mac)) {
                    macOld = macOldStored;
                }
            }
        } else {
            // In the hardware branch no udid is sent, and the chosen MAC is saved as macOld for a
            // later switch to the uuid branch.
            uid = "";
            LocalStorage.putString("macOld", mac);
        }
        // Outside SDK 26–28, Build.SERIAL is read directly and phone is set to 0. A null, blank,
        // "unknown" or "unavailable" serial, or either of the two fixed values listed, falls back
        // to the mac without colons.
        if (sdk < 26 || sdk > 28) {
            serial = Build.SERIAL;
            if (serial == null
                    || serial.trim().isEmpty()
                    || serial.trim().equalsIgnoreCase("unknown")
                    || serial.trim().equalsIgnoreCase("unavailable")
                    || serial.equals("1234567890")
                    || serial.equals("0123456789ABCDEF")) {
                serial = mac.replace(":", "");
            }
            phone = "0";
        } else {
            // On SDK 26–28, Build.getSerial may throw SecurityException. In that case the
            // mac-based serial is used and phone becomes 2; when the call succeeds, phone stays at
            // 1.
            try {
                serial = Build.getSerial();
            } catch (SecurityException e) {
                Logger.logError(e);
                serial = mac.replace(":", "");
                phone = "2";
            }
        }


        serial = serial.toUpperCase();
        mac = mac.toLowerCase();
        macOld = macOld.toLowerCase();
        model = Build.MODEL;
        try {
            // extUrl is URL-encoded; if encoding fails, the raw value is sent.
            extUrl = URLEncoder.encode(extUrl, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            Logger.logError(e);
        }

        JSONObject json = new JSONObject();
        try {
            json.put("mac", mac);
            // Optional fields appear only when set: macOld and udid when non-empty, uid when
            // stored, and clone when it is not "0".
            if(!macOld.isEmpty()) {
                json.put("macOld", macOld);
            }
            if(!uid.isEmpty()) {
                json.put("udid", uid);
            }
            if(LocalStorage.hasKey("uid")) {
                json.put("uid", LocalStorage.getString("uid"));
            }
            json.put("manuf", "Android");
            json.put("serial", serial);
            json.put("model", model);
            json.put("sdk", sdk);
            json.put("extUrl", extUrl);
            json.put("source", App.installerPackage);
            json.put("appid", "app.mivevik.android");
            json.put("build", 426);
            json.put("phone", phone);
            json.put("random", random);
            if (!clone.equals("0")) {
                json.put("clone", clone);
            }
            // Attestation params are written last, so any key they share with an earlier field
            // replaces that field's value.
            Map map = App.attestationParams;
            if (map != null) {
                for (Map.Entry entry : (Set<Map.Entry>) map.entrySet()) {
                    json.put((String) entry.getKey(), entry.getValue());
                }
            }
        } catch (JSONException e) {
            // A JSONException stops the filling, and the partly built object is still returned.
            Logger.logError(e);
        }

        return json;
    }

    /**
     * Null and empty both count as placeholders, so a false result means a non-empty MAC that is
     * not on the list.
     */
    private static boolean isPlaceholderMac(String mac) {
        if (mac != null && !mac.isEmpty()) {
            for (String placeholder : placeholderMacs) {
                if (placeholder.equals(mac)) {
                    return true;
                }
            }
            return false;
        }
        return true;
    }
}
