package com.dalvinia.privilege;

import java.net.InetAddress;
import java.net.UnknownHostException;

/**
 * Helpers for activating a licence on this workstation.
 */
public class LicenseActivator {

    /**
     * @return the name of this host, as sent with an activation request; "localhost" when it
     *         cannot be found
     */
    public static String getHostName() {
        try {
            return InetAddress.getLocalHost().getHostName();
        } catch (UnknownHostException uhe) {
            return "localhost";
        }
    }
}
