/*
 * Stand-in for jtools.license.ControllerLicenseMonitor of the maker's private licence library,
 * which is not available. The controller's monitor announces the controller's licences and
 * listens on the group address and port of MulticastProperties. Each announcement received from
 * another monitor becomes LicenseEvents for the listeners:
 * - announceReceived for every memento;
 * - a licence serial that this monitor also announces (unless both sides mark it shared, as site
 *   licences are): conflictDiscovered, then invalidLicense;
 * - a TERMINATE memento for a serial of this monitor: terminateReceived, then invalidLicense;
 * - a demo memento: demoStarted, and demoConflictDiscovered when this monitor announces a demo
 *   licence too.
 * On a conflict the monitor answers with its own announcement (answers are not answered), so the
 * other side sees the conflict as well.
 */
package jtools.license;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.MulticastSocket;
import java.net.SocketException;

import jtools.net.MulticastProperties;

public class ControllerLicenseMonitor extends LicenseMonitor {

    /**
     * The monitor of this program, created on first use.
     *
     * @return the monitor, or null when its socket cannot be opened (a later call tries again)
     */
    public static synchronized ControllerLicenseMonitor getInstance() {
        if (_instance == null) {
            try {
                _instance = new ControllerLicenseMonitor();
            } catch (IOException ex) {
                System.err.println("ControllerLicenseMonitor: unable to listen for licence announcements: " + ex);
                return null;
            }
        }
        return _instance;
    }

    private ControllerLicenseMonitor() throws IOException {
        InetAddress group = MulticastProperties.getGroupAddress();
        int port = MulticastProperties.getGroupPort();
        MulticastSocket socket = new MulticastSocket(null);
        try {
            socket.setReuseAddress(true);
            socket.bind(new InetSocketAddress(port));
            if (group.isMulticastAddress()) {
                socket.joinGroup(new InetSocketAddress(group, port), null);
            }
        } catch (IOException ex) {
            socket.close();
            throw ex;
        }
        _socket = socket;

        Thread listener = new Thread(new Runnable() {
            public void run() {
                listen();
            }
        }, "Licence Monitor Listener");
        listener.setDaemon(true);
        listener.start();
    }

    /**
     * Stops listening.
     */
    public void close() {
        _socket.close();
    }

    private void listen() {
        byte[] buffer = new byte[MAX_DATAGRAM];
        while (!_socket.isClosed()) {
            DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
            try {
                _socket.receive(packet);
            } catch (SocketException se) {
                return; // closed
            } catch (IOException ex) {
                continue;
            }
            Announcement announcement;
            try {
                announcement = decode(packet.getData(), packet.getOffset(), packet.getLength());
            } catch (IOException ex) {
                continue; // not an announcement
            }
            if (getInstanceId().equals(announcement._instance_id)) {
                continue; // our own
            }
            received(announcement);
        }
    }

    private void received(Announcement announcement) {
        boolean conflict = false;
        for (LicenseMonitorMemento remote : announcement._mementos) {
            LicenseEvent evt = new LicenseEvent(this, remote);
            fire(Callback.ANNOUNCE, evt);

            if (LicenseMonitorMemento.TERMINATE.equals(remote.getType())) {
                if (findLocal(remote.getLicense()) != null) {
                    fire(Callback.TERMINATE, evt);
                    fire(Callback.INVALID, evt);
                }
            } else if (remote.isDemo()) {
                fire(Callback.DEMO_STARTED, evt);
                if (hasLocalDemo()) {
                    fire(Callback.DEMO_CONFLICT, evt);
                    conflict = true;
                }
            } else {
                LicenseMonitorMemento local = findLocal(remote.getLicense());
                if (local != null && !(local.isShared() && remote.isShared())) {
                    fire(Callback.CONFLICT, evt);
                    fire(Callback.INVALID, evt);
                    conflict = true;
                }
            }
        }

        if (conflict && !announcement._reply) {
            try {
                send(true);
            } catch (IOException ex) {
                System.err.println("ControllerLicenseMonitor: unable to answer an announcement: " + ex);
            }
        }
    }

    private LicenseMonitorMemento findLocal(String license) {
        for (LicenseMonitorMemento local : getMementos()) {
            if (local.getLicense().equals(license)) {
                return local;
            }
        }
        return null;
    }

    private boolean hasLocalDemo() {
        for (LicenseMonitorMemento local : getMementos()) {
            if (local.isDemo()) {
                return true;
            }
        }
        return false;
    }

    private enum Callback { ANNOUNCE, DEMO_STARTED, DEMO_CONFLICT, CONFLICT, TERMINATE, INVALID }

    private void fire(Callback callback, LicenseEvent evt) {
        for (LicenseEventListener listener : getListeners()) {
            try {
                switch (callback) {
                case ANNOUNCE:
                    listener.announceReceived(evt);
                    break;
                case DEMO_STARTED:
                    listener.demoStarted(evt);
                    break;
                case DEMO_CONFLICT:
                    listener.demoConflictDiscovered(evt);
                    break;
                case CONFLICT:
                    listener.conflictDiscovered(evt);
                    break;
                case TERMINATE:
                    listener.terminateReceived(evt);
                    break;
                case INVALID:
                    listener.invalidLicense(evt);
                    break;
                }
            } catch (RuntimeException re) {
                // one failing listener must not stop the others or the listener thread
                System.err.println("ControllerLicenseMonitor: listener failed: " + re);
            }
        }
    }

    private static ControllerLicenseMonitor _instance = null;

    private final MulticastSocket _socket;
}
