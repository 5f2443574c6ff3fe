/*
 * Reads one network interface's hardware address through java.net.NetworkInterface and turns it
 * into colon-separated upper-case hex. Every failure path returns the empty string.
 */
package app.mivevik.net;

import java.net.NetworkInterface;
import java.net.SocketException;

public abstract class MacAddressReader {
    /**
     * Hardware address of the named interface as upper-case "XX:XX:XX:XX:XX:XX", the case of
     * DeviceInfo's placeholder list. A missing interface, one without an address or a read error
     * gives "", never null.
     */
    public static String readMacAddress(String iface) {
        try {
            NetworkInterface networkInterface = NetworkInterface.getByName(iface);
            if (networkInterface == null) return "";
            byte[] address = networkInterface.getHardwareAddress();
            if (address == null || address.length == 0) return "";
            StringBuilder hex = new StringBuilder();
            for (byte b : address) {
                // Masking with 0xff stops negative bytes from sign-extending, so each byte gives
                // exactly two digits and six bytes give twelve. The result goes to
                // DeviceInfo.toColonMac.
                hex.append(String.format("%02X", b & 0xff));
            }
            return DeviceInfo.toColonMac(hex.toString());
        } catch (SocketException e) {
            // The error is logged, and control falls through to the empty-string return.
            Logger.logError(e);
        }
        return "";
    }
}
