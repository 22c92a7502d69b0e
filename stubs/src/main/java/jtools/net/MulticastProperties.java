/*
 * Stand-in for jtools.net.MulticastProperties of the maker's private "jtools" library, which is
 * not available. It holds the group address and port on which licence monitors announce
 * themselves; SystemProperties sets them from its LicmonAddress / LicmonPort settings.
 */
package jtools.net;

import java.io.IOException;
import java.net.InetAddress;

public final class MulticastProperties {

    private static volatile String _group_address = null;
    private static volatile String _group_port = null;

    private MulticastProperties() {
    }

    /**
     * @param address a multicast group, or a unicast address such as 127.0.0.1
     */
    public static void setGroupAddress(String address) {
        _group_address = address;
    }

    /**
     * @param port the UDP port, as text
     */
    public static void setGroupPort(String port) {
        _group_port = port;
    }

    /**
     * @throws IOException when no address was set or it does not resolve
     */
    public static InetAddress getGroupAddress() throws IOException {
        String address = _group_address;
        if (address == null) {
            throw new IOException("licence monitor group address not set");
        }
        return InetAddress.getByName(address.trim());
    }

    /**
     * @throws IOException when no port was set or it is no valid port
     */
    public static int getGroupPort() throws IOException {
        String port = _group_port;
        if (port == null) {
            throw new IOException("licence monitor group port not set");
        }
        try {
            int value = Integer.parseInt(port.trim());
            if (value <= 0 || value > 65535) {
                throw new IOException("invalid licence monitor port: " + port);
            }
            return value;
        } catch (NumberFormatException nfe) {
            throw new IOException("invalid licence monitor port: " + port, nfe);
        }
    }
}
