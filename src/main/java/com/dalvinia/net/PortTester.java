package com.dalvinia.net;

import com.aldelix.util.Debug;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.List;

/**
 * Finds free local ports for servers.
 */
public final class PortTester {
    private PortTester() {
    }

    /**
     * Finds a run of consecutive ports that a server can bind on this machine.
     *
     * @param count how many consecutive ports are needed
     * @return the first port of the run
     * @throws IllegalStateException if no such run is found
     */
    public static int findAvailableServerPorts(int count) {
        if (count < 1)
            throw new IllegalArgumentException("count must be at least 1: " + count);
        for (int first = FIRST_PORT; first + count - 1 <= LAST_PORT; first++) {
            int free = countAvailable(first, count);
            if (free == count)
                return first;
            // skip past the port that was taken
            first += free;
        }
        throw new IllegalStateException("no " + count + " consecutive free ports found between " + FIRST_PORT
                + " and " + LAST_PORT);
    }

    /**
     * @return true if a server can bind the port now
     */
    public static boolean isAvailable(int port) {
        ServerSocket socket = null;
        try {
            socket = new ServerSocket();
            socket.setReuseAddress(false);
            socket.bind(new InetSocketAddress(port));
            return true;
        } catch (IOException ioe) {
            return false;
        } finally {
            if (socket != null) {
                try {
                    socket.close();
                } catch (IOException ioe) {
                    Debug.log.out("PortTester.isAvailable(" + port + ")", ioe);
                }
            }
        }
    }

    /**
     * @return how many of the ports from first on are free before the first taken one
     */
    private static int countAvailable(int first, int count) {
        List<Integer> free = new ArrayList<Integer>(count);
        for (int port = first; port < first + count; port++) {
            if (!isAvailable(port))
                break;
            free.add(port);
        }
        return free.size();
    }

    /** The usual first port of the recording proxy. */
    public static final int FIRST_PORT = 2525;
    public static final int LAST_PORT = 65535;
}
