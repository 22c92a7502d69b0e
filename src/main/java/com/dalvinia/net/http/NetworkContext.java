package com.dalvinia.net.http;

import com.dalvinia.net.NetworkSpeedSetting;
import com.dalvinia.net.hostname.HostnameResolver;
import com.dalvinia.net.hostname.HostnameResolverFactory;
import com.dalvinia.net.http.auth.ProxyAuthenticationStateFactory;
import com.dalvinia.net.http.proxy.iProxyAddressFactory;
import com.dalvinia.trainer.playback.SslConnectionPreferences;

import java.net.InetAddress;

/**
 * The network settings shared by the connections of one client (a virtual user or the recorder):
 * proxies, name resolution, local address, socket options, TLS options, bandwidth and what to
 * keep of the content received.
 */
public class NetworkContext
{
    public NetworkContext()
    {
        this(null, null, null);
    }

    /**
     * @param proxy_calculator chooses the proxy of each request; null connects directly
     * @param local_address local address that connections bind to; null for any
     * @param resolver_factory creates the host name resolver; null to use the system resolver
     */
    public NetworkContext(iProxyAddressFactory proxy_calculator, InetAddress local_address,
                          HostnameResolverFactory resolver_factory)
    {
        _proxy_calculator = proxy_calculator;
        _local_address = local_address;
        if (resolver_factory != null)
            _hostname_resolver = resolver_factory.createResolver();
    }

    // ---------------------------------------------------------------------------------------------
    //      Proxies
    // ---------------------------------------------------------------------------------------------

    public synchronized void setProxyCalculator(iProxyAddressFactory calculator)
    {
        _proxy_calculator = calculator;
    }

    public synchronized void setProxyCalculator(iProxyAddressFactory calculator,
                                                ProxyAuthenticationStateFactory authentication)
    {
        _proxy_calculator = calculator;
        _proxy_authentication = authentication;
    }

    /**
     * Returns the proxy chooser, or null when every connection is direct.
     */
    public synchronized iProxyAddressFactory getProxyCalculator()
    {
        return _proxy_calculator;
    }

    /**
     * Returns the "host:port" of the proxy to use for the URL, or null for a direct connection.
     */
    public String getProxyFor(String host, String url)
    {
        iProxyAddressFactory calculator = getProxyCalculator();
        if (calculator == null)
            return null;
        try
        {
            return calculator.getProxyAddress(host, url);
        }
        catch (Exception e)
        {
            com.aldelix.util.Debug.log.out("NetworkContext.getProxyFor() - unable to determine proxy for " + url, e);
            return null;
        }
    }

    public synchronized ProxyAuthenticationStateFactory getProxyAuthenticationStateFactory()
    {
        return _proxy_authentication;
    }

    // ---------------------------------------------------------------------------------------------
    //      Host names and addresses
    // ---------------------------------------------------------------------------------------------

    public synchronized HostnameResolver getHostnameResolver()
    {
        return _hostname_resolver;
    }

    public synchronized void setHostnameResolver(HostnameResolver resolver)
    {
        _hostname_resolver = resolver;
    }

    /**
     * Returns the local address that connections bind to, or null for any.
     */
    public InetAddress getLocalAddress()
    {
        return _local_address;
    }

    /**
     * Sets a host[:port] that replaces the host of every connection (null for none); the Host
     * headers of the requests stay unchanged.
     */
    public void setHostRedirect(String host_port)
    {
        _host_redirect = (host_port == null || host_port.trim().length() == 0) ? null : host_port.trim();
    }

    public String getHostRedirect()
    {
        return _host_redirect;
    }

    public void setMaxConnectionsPerHost(int max)
    {
        _max_connections_per_host = max;
    }

    /**
     * Returns the most connections one user opens to one host at a time.
     */
    public int getMaxConnectionsPerHost()
    {
        return _max_connections_per_host;
    }

    public void setMaxIPConnectionAttemptsPerHostname(int max)
    {
        _max_ip_attempts = max;
    }

    /**
     * Returns how many of a host's addresses are tried before a connection fails.
     */
    public int getMaxIPConnectionAttemptsPerHostname()
    {
        return _max_ip_attempts;
    }

    // ---------------------------------------------------------------------------------------------
    //      Sockets
    // ---------------------------------------------------------------------------------------------

    /**
     * Returns the receive buffer size of the sockets, or 0 or less for the system default.
     */
    public int getSocketReceiveBufferSize()
    {
        return _socket_receive_buffer_size;
    }

    public void setSocketReceiveBufferSize(int size)
    {
        _socket_receive_buffer_size = size;
    }

    /**
     * Returns the time (ms) a transaction may wait for the server, or 0 for no limit.
     */
    public long getSocketTimeout()
    {
        return _socket_timeout;
    }

    public void setSocketTimeout(long ms)
    {
        _socket_timeout = ms;
    }

    // ---------------------------------------------------------------------------------------------
    //      TLS
    // ---------------------------------------------------------------------------------------------

    public SslConnectionPreferences getSslConnectionPreferences()
    {
        return _ssl_preferences;
    }

    public void setSslConnectionPreferences(SslConnectionPreferences preferences)
    {
        _ssl_preferences = preferences;
    }

    /**
     * When disabled, no server name indication is sent in the TLS handshake.
     */
    public void setDisableSNI(boolean disable)
    {
        _disable_sni = disable;
    }

    public boolean isSNIDisabled()
    {
        return _disable_sni;
    }

    /**
     * When set, server certificates are checked against the trusted certificates and the host
     * name; otherwise every server certificate is accepted, as a browser user would click through.
     */
    public void setUseStrictSSLSecurityChecks(boolean strict)
    {
        _strict_ssl = strict;
    }

    public boolean willUseStrictSSLSecurityChecks()
    {
        return _strict_ssl;
    }

    // ---------------------------------------------------------------------------------------------
    //      Content and bandwidth
    // ---------------------------------------------------------------------------------------------

    /**
     * Returns true if response bodies keep their raw bytes (as sent, possibly chunked and
     * compressed) besides the decoded content.
     */
    public boolean willPreserveRawContent()
    {
        return _preserve_raw_content;
    }

    public void setPreserveRawContent(boolean preserve)
    {
        _preserve_raw_content = preserve;
    }

    public void setContentSaveDelegate(ContentSaveDelegate delegate)
    {
        _content_save_delegate = delegate;
    }

    /**
     * Returns true if the content of the response must be kept. Without a delegate all content is
     * kept.
     */
    public boolean checkSaveContentFor(HttpTransaction txn, HttpResponse response)
    {
        ContentSaveDelegate delegate = _content_save_delegate;
        if (delegate == null)
            return true;
        return delegate.checkSaveContentFor(txn, response);
    }

    public BandwidthThrottle getIncomingBandwidthThrottle()
    {
        return _incoming_throttle;
    }

    /**
     * Limits the incoming bandwidth to the download speed of the setting.
     */
    public void setIncomingBandwidthLimit(NetworkSpeedSetting setting)
    {
        if (setting == null)
            _incoming_throttle.setBandwidthLimitbpS(0);
        else
            _incoming_throttle.setBandwidthLimitbpS(setting.getDownloadSpeedBitsPerSec());
    }

    private iProxyAddressFactory _proxy_calculator;
    private ProxyAuthenticationStateFactory _proxy_authentication;
    private HostnameResolver _hostname_resolver;
    private InetAddress _local_address;
    private String _host_redirect;
    private int _max_connections_per_host = DEFAULT_MAX_CONNECTIONS_PER_HOST;
    private int _max_ip_attempts = DEFAULT_MAX_IP_ATTEMPTS;
    private int _socket_receive_buffer_size = 0;
    private long _socket_timeout = 0;
    private SslConnectionPreferences _ssl_preferences;
    private boolean _disable_sni = false;
    private boolean _strict_ssl = false;
    private boolean _preserve_raw_content = true;
    private ContentSaveDelegate _content_save_delegate;
    private final BandwidthThrottle _incoming_throttle = new BandwidthThrottle();

    /** Browsers open up to six connections per host. */
    public static final int DEFAULT_MAX_CONNECTIONS_PER_HOST = 6;
    public static final int DEFAULT_MAX_IP_ATTEMPTS = 3;
}
