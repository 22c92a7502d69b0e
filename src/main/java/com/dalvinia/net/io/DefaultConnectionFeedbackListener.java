package com.dalvinia.net.io;

import com.dalvinia.net.hostname.CachingResolver;
import com.dalvinia.net.hostname.HostnameResolver;

import java.net.InetAddress;
import java.net.SocketException;

/**
 * Moves an address that failed to the end of the host's cached address list, so the next
 * connections to the host try the other addresses first.
 */
public class DefaultConnectionFeedbackListener implements ConnectionFeedbackListener {
    public void connectionToAddressFailed(BaseChannelHandler handler, InetAddress failedaddress,
            InetAddress nextaddress, SocketException exception) {
        demoteConnectionsToAddress(handler, failedaddress);
    }

    /**
     * @return true if the address was moved (it was not already the last one tried)
     */
    protected boolean demoteConnectionsToAddress(BaseChannelHandler handler, InetAddress address) {
        HostnameResolver resolver = handler.getHostnameResolver();
        if (resolver instanceof CachingResolver)
            return ((CachingResolver) resolver).demoteAddress(handler.getHostname(), address);
        return false;
    }
}
