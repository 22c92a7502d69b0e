/*
 * Stand-in for jtools.license.LicenseMonitorMemento of the maker's private licence library, which
 * is not available. One entry of a licence monitor announcement: who announces (type, address,
 * port) which licence serial, and whether that licence may be in use on several hosts at once.
 */
package jtools.license;

import java.net.InetAddress;
import java.net.UnknownHostException;

public final class LicenseMonitorMemento {

    /** Serials of demo licences start with this. */
    public static final String DEMO_PREFIX = "demo-";

    /** Type of an announcement that tells the holders of a licence to stop using it. */
    public static final String TERMINATE = "TERMINATE";

    /**
     * @param type who announces, e.g. "CONTROLLER"
     * @param address the announcing host's address
     * @param port the announcing program's port, as text
     * @param license the licence serial
     * @param shared whether the licence may be used on several hosts (site and demo licences)
     */
    public LicenseMonitorMemento(String type, String address, String port, String license, boolean shared) {
        if (type == null || address == null || port == null || license == null) {
            throw new NullPointerException();
        }
        _type = type;
        _address = address;
        _port = port;
        _license = license;
        _shared = shared;
    }

    /**
     * An unshared memento of this host.
     */
    public LicenseMonitorMemento(String type, String port, String license) {
        this(type, localAddress(), port, license, false);
    }

    public String getType() {
        return _type;
    }

    public String getAddress() {
        return _address;
    }

    public String getPort() {
        return _port;
    }

    public String getLicense() {
        return _license;
    }

    public boolean isShared() {
        return _shared;
    }

    public boolean isDemo() {
        return _license.startsWith(DEMO_PREFIX);
    }

    @Override
    public String toString() {
        return _type + "@" + _address + ":" + _port + " " + _license + (_shared ? " (shared)" : "");
    }

    private static String localAddress() {
        try {
            return InetAddress.getLocalHost().getHostAddress();
        } catch (UnknownHostException uhe) {
            return "localhost";
        }
    }

    private final String _type;
    private final String _address;
    private final String _port;
    private final String _license;
    private final boolean _shared;
}
