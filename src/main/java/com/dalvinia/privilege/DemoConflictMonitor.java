package com.dalvinia.privilege;

import com.aldelix.util.Debug;
import com.aldelix.util.TextFactory;

import java.io.IOException;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.Collections;

import jtools.license.ControllerLicenseMonitor;
import jtools.license.LicenseEvent;
import jtools.license.LicenseEventListener;
import jtools.license.LicenseMonitorMemento;

/**
 * Announces the free (demo) edition on the licence monitor when no licence is installed, and logs
 * other demo copies seen on the network at the same time.
 */
public class DemoConflictMonitor implements LicenseEventListener {

    /**
     * Does nothing when licences are installed (they are announced by the PrivilegeManager), when
     * the licence monitor is not available, or when already set up.
     *
     * @throws IOException when the announcement cannot be sent
     */
    public static synchronized void setup() throws IOException {
        if (_setup_done) {
            return;
        }
        if (PrivilegeManager.getInstance().getNumberPrivilegeSets() > 0) {
            return;
        }
        ControllerLicenseMonitor monitor = ControllerLicenseMonitor.getInstance();
        if (monitor == null) {
            return;
        }
        _setup_done = true;

        monitor.addLicenseEventListener(new DemoConflictMonitor());

        String hostname;
        try {
            hostname = InetAddress.getLocalHost().getHostAddress();
        } catch (UnknownHostException uhe) {
            hostname = "localhost";
        }
        // shared: any number of demo copies may run; a conflict is only logged
        monitor.addMementos(Collections.singleton(
            new LicenseMonitorMemento("CONTROLLER", hostname, "0", PrivilegeManager.DEMO_LICENSE, true)));
        monitor.sendAnnouncement();
    }

    public void demoConflictDiscovered(LicenseEvent e) {
        Debug.log.out(TextFactory.getText("DemoConflictMonitor.demo_conflict", new Object[] { e.getMemento().getAddress() }));
    }

    private static boolean _setup_done = false;
}
