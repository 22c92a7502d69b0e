package com.dalvinia.net;

import com.aldelix.trainer.model.SystemProperties;
import com.aldelix.util.Debug;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.UnknownHostException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Hands out the local addresses that the virtual users of this engine bind their connections to,
 * in turn, so the load comes from several addresses of a machine with more than one. The addresses
 * are listed in the configuration file {@value #CONFIGURATION_FILE} (one address per line, '#'
 * starts a comment). Without the file, or with no usable address in it, connections bind to no
 * particular address.
 */
public final class NetworkAddressFactory {
    private NetworkAddressFactory() {
    }

    /**
     * @return the next local address to bind to, or null for the system's choice
     */
    public static InetAddress getNextAddress() {
        synchronized (NetworkAddressFactory.class) {
            if (_addresses.isEmpty())
                return null;
            InetAddress address = _addresses.get(_next % _addresses.size());
            _next = (_next + 1) % _addresses.size();
            return address;
        }
    }

    /**
     * @return the addresses handed out (empty when none are configured)
     */
    public static synchronized List<InetAddress> getAddresses() {
        return Collections.unmodifiableList(new ArrayList<InetAddress>(_addresses));
    }

    /**
     * Sets up the addresses when the engine starts as its own program, and logs them.
     */
    public static void externalInitialize() {
        loadConfigurationFile();
        List<InetAddress> addresses = getAddresses();
        if (addresses.isEmpty())
            Debug.log.out("NetworkAddressFactory - virtual users use the default local address");
        else
            Debug.log.out("NetworkAddressFactory - virtual users use the local addresses " + addresses);
    }

    /**
     * Reads the configuration file again.
     */
    public static void loadConfigurationFile() {
        File file = getConfigurationFile();
        List<InetAddress> addresses = new ArrayList<InetAddress>();
        if (file.exists()) {
            try {
                BufferedReader in = new BufferedReader(new InputStreamReader(new FileInputStream(file),
                        StandardCharsets.UTF_8));
                try {
                    String line;
                    while ((line = in.readLine()) != null) {
                        int comment = line.indexOf('#');
                        if (comment >= 0)
                            line = line.substring(0, comment);
                        line = line.trim();
                        if (line.length() == 0)
                            continue;
                        InetAddress address = parseLocalAddress(line);
                        if (address != null && !addresses.contains(address))
                            addresses.add(address);
                    }
                } finally {
                    in.close();
                }
            } catch (IOException ioe) {
                Debug.log.out("NetworkAddressFactory - unable to read " + file, ioe);
            }
        }
        synchronized (NetworkAddressFactory.class) {
            _addresses = addresses;
            _next = 0;
        }
    }

    private static InetAddress parseLocalAddress(String text) {
        try {
            InetAddress address = InetAddress.getByName(text);
            if (!address.isLoopbackAddress() && NetworkInterface.getByInetAddress(address) == null) {
                Debug.log.out("NetworkAddressFactory - " + text + " is not an address of this machine, ignored");
                return null;
            }
            return address;
        } catch (UnknownHostException uhe) {
            Debug.log.out("NetworkAddressFactory - invalid address " + text + ", ignored");
        } catch (IOException ioe) {
            Debug.log.out("NetworkAddressFactory - unable to check address " + text, ioe);
        }
        return null;
    }

    private static File getConfigurationFile() {
        return new File(SystemProperties.getConfigFileLocation(), CONFIGURATION_FILE);
    }

    public static final String CONFIGURATION_FILE = "ip_addresses.cfg";

    private static List<InetAddress> _addresses = new ArrayList<InetAddress>();
    private static int _next = 0;
}
