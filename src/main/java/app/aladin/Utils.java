/*
 * Reads network details of the device from the Java network interfaces: one interface's hardware
 * address as text, and the first non-loopback IP address of a chosen family.
 */
package app.aladin;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.Collections;

public class Utils {
    // The hardware address of that interface as "AA:BB:..", or null where there is none.
    public static String getMACAddress(String interfaceName) {
        try {
            NetworkInterface nif = NetworkInterface.getByName(interfaceName);
            byte[] mac = nif == null ? null : nif.getHardwareAddress();
            // A missing interface and one with no hardware address both yield null.
            if (mac == null || mac.length == 0) return null;
            StringBuilder buf = new StringBuilder();
            // %02X turns each byte, negative ones too, into two upper-case hex digits plus a
            // colon, and the last colon is cut off; six bytes give 17 characters.
            for (byte b : mac) buf.append(String.format("%02X:", b));
            return buf.substring(0, buf.length() - 1);
        } catch (Exception e) {
            return null;
        }
    }

    // The first address of this machine that is not a loopback one, or null.
    public static String getIPAddress(boolean useIPv4) {
        try {
            for (NetworkInterface nif : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                for (InetAddress addr : Collections.list(nif.getInetAddresses())) {
                    // With useIPv4 false, any address that is not IPv4, so an IPv6 one, qualifies;
                    // the first match in the system's interface order wins.
                    if (!addr.isLoopbackAddress() && (addr instanceof Inet4Address) == useIPv4) {
                        return addr.getHostAddress();
                    }
                }
            }
        } catch (Exception e) {
            return null;
        }
        return null;
    }
}
