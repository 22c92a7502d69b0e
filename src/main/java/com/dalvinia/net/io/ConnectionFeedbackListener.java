package com.dalvinia.net.io;

import java.net.InetAddress;
import java.net.SocketException;

/**
 * Told about the connection attempts of a {@link BaseChannelHandler} to the addresses of a host.
 */
public interface ConnectionFeedbackListener {
    /**
     * A connection to one address of the host failed and the next address will be tried.
     *
     * @param handler the handler connecting
     * @param failedaddress the address that failed
     * @param nextaddress the address tried next
     * @param exception the failure
     */
    void connectionToAddressFailed(BaseChannelHandler handler, InetAddress failedaddress, InetAddress nextaddress,
            SocketException exception);
}
