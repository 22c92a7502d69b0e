/*
 * Stand-in for jtools.license.LicenseMonitor of the maker's private licence library, which is not
 * available. A licence monitor announces the licences in use by this program to the other copies
 * on the network: sendAnnouncement sends one UDP datagram with its mementos to the group address
 * and port of MulticastProperties (a multicast group, or a unicast address such as 127.0.0.1).
 */
package jtools.license;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

import jtools.net.MulticastProperties;

public abstract class LicenseMonitor {

    protected LicenseMonitor() {
    }

    public void addLicenseEventListener(LicenseEventListener listener) {
        if (listener == null) {
            throw new NullPointerException();
        }
        _listeners.add(listener);
    }

    /**
     * Adds mementos to those announced by this monitor.
     */
    public void addMementos(Collection<LicenseMonitorMemento> mementos) {
        _mementos.addAll(mementos);
    }

    public List<LicenseMonitorMemento> getMementos() {
        return new ArrayList<LicenseMonitorMemento>(_mementos);
    }

    /**
     * Sends this monitor's mementos to the licence monitor group.
     *
     * @throws IOException when the group is not set or the datagram cannot be sent
     */
    public void sendAnnouncement() throws IOException {
        send(false);
    }

    /**
     * @param reply whether this announcement answers another one (a reply is not answered)
     */
    protected void send(boolean reply) throws IOException {
        InetAddress group = MulticastProperties.getGroupAddress();
        int port = MulticastProperties.getGroupPort();
        byte[] data = encode(_instance_id, reply, _mementos);
        DatagramSocket socket = new DatagramSocket();
        try {
            socket.send(new DatagramPacket(data, data.length, group, port));
        } finally {
            socket.close();
        }
    }

    protected List<LicenseEventListener> getListeners() {
        return _listeners;
    }

    /**
     * Identifies this monitor in its announcements, so that it can ignore its own.
     */
    protected String getInstanceId() {
        return _instance_id;
    }

    static byte[] encode(String instance_id, boolean reply, Collection<LicenseMonitorMemento> mementos) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream(256);
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeUTF(MAGIC);
        out.writeUTF(instance_id);
        out.writeBoolean(reply);
        List<LicenseMonitorMemento> list = new ArrayList<LicenseMonitorMemento>(mementos);
        out.writeInt(list.size());
        for (LicenseMonitorMemento memento : list) {
            out.writeUTF(memento.getType());
            out.writeUTF(memento.getAddress());
            out.writeUTF(memento.getPort());
            out.writeUTF(memento.getLicense());
            out.writeBoolean(memento.isShared());
        }
        out.flush();
        if (bytes.size() > MAX_DATAGRAM) {
            throw new IOException("announcement too large: " + bytes.size() + " bytes");
        }
        return bytes.toByteArray();
    }

    /**
     * An announcement as received.
     */
    static final class Announcement {
        final String _instance_id;
        final boolean _reply;
        final List<LicenseMonitorMemento> _mementos;

        Announcement(String instance_id, boolean reply, List<LicenseMonitorMemento> mementos) {
            _instance_id = instance_id;
            _reply = reply;
            _mementos = mementos;
        }
    }

    /**
     * @throws IOException when the data is no announcement
     */
    static Announcement decode(byte[] data, int offset, int length) throws IOException {
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(data, offset, length));
        if (!MAGIC.equals(in.readUTF())) {
            throw new IOException("not a licence announcement");
        }
        String instance_id = in.readUTF();
        boolean reply = in.readBoolean();
        int count = in.readInt();
        if (count < 0 || count > MAX_DATAGRAM) {
            throw new IOException("invalid memento count: " + count);
        }
        List<LicenseMonitorMemento> mementos = new ArrayList<LicenseMonitorMemento>(count);
        for (int i = 0; i < count; i++) {
            String type = in.readUTF();
            String address = in.readUTF();
            String port = in.readUTF();
            String license = in.readUTF();
            boolean shared = in.readBoolean();
            mementos.add(new LicenseMonitorMemento(type, address, port, license, shared));
        }
        return new Announcement(instance_id, reply, mementos);
    }

    private static final String MAGIC = "jtools.license/1";
    static final int MAX_DATAGRAM = 65507;

    private final String _instance_id = UUID.randomUUID().toString();
    private final List<LicenseMonitorMemento> _mementos = new CopyOnWriteArrayList<LicenseMonitorMemento>();
    private final List<LicenseEventListener> _listeners = new CopyOnWriteArrayList<LicenseEventListener>();
}
