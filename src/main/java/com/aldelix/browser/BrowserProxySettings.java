package com.aldelix.browser;

import com.dalvinia.net.http.proxy.IELocalBypassCalculator;
import com.dalvinia.net.http.proxy.ProxyIgnoreList;
import com.dalvinia.net.http.proxy.WildcardHostIgnoreFilter;
import com.dalvinia.net.http.proxy.iProxyIgnoreCalculator;

import java.io.Serializable;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;

/**
 * The proxy configuration of a browser or of the system: whether a proxy is used, the proxy
 * server of each protocol, the hosts that bypass the proxy, an automatic configuration (PAC) URL,
 * and a few HTTP settings that go with it.
 * <p>
 * Settings read from the Windows registry also keep each value in the form it was read (its
 * "resource": a registry value or the raw string), so the same form can be written back when the
 * original configuration is restored. A resource of null means the value was not read from the
 * registry (or was changed); it is then created from the plain value when written.
 * <p>
 * The proxy servers are kept as entries "protocol=host:port", e.g. "http=proxy:8080".
 */
public class BrowserProxySettings implements Serializable, Cloneable {
    public BrowserProxySettings() {
        this(false, null, null, false, false, null);
    }

    /**
     * @param use_proxy whether the proxy servers are used
     * @param protocols proxy server entries "protocol=host:port" (may be null)
     * @param exceptions hosts (wildcard patterns) that bypass the proxy (may be null)
     * @param use_auto_proxy whether the automatic configuration URL is used
     * @param use_system_settings whether the browser follows the system-wide configuration
     * @param name name of the configuration (where it came from)
     */
    public BrowserProxySettings(boolean use_proxy, ArrayList<String> protocols, List<String> exceptions,
            boolean use_auto_proxy, boolean use_system_settings, String name) {
        _use_proxy = use_proxy;
        _proxy_protocols = protocols == null ? new ArrayList<String>() : new ArrayList<String>(protocols);
        _proxy_exceptions = exceptions == null ? new ArrayList<String>() : new ArrayList<String>(exceptions);
        _use_auto_proxy = use_auto_proxy;
        _use_system_settings = use_system_settings;
        _name = name;
    }

    /**
     * @return settings that follow the system-wide proxy configuration
     */
    public static BrowserProxySettings newUsingSystemSettings(String name) {
        return new BrowserProxySettings(false, null, null, false, true, name);
    }

    /**
     * @return a copy whose lists and alternate connections are copies too
     */
    public BrowserProxySettings getClone() {
        try {
            BrowserProxySettings clone = (BrowserProxySettings) super.clone();
            clone._proxy_protocols = new ArrayList<String>(_proxy_protocols);
            clone._proxy_exceptions = new ArrayList<String>(_proxy_exceptions);
            if (_connection_options != null)
                clone._connection_options = new ArrayList<ConnectionOption<?>>(_connection_options);
            clone._alternate_connections = new LinkedHashMap<String, BrowserProxySettings>();
            for (Map.Entry<String, BrowserProxySettings> me : _alternate_connections.entrySet())
                clone._alternate_connections.put(me.getKey(), me.getValue().getClone());
            if (_user_preferences != null)
                clone._user_preferences = new HashMap<String, Serializable>(_user_preferences);
            return clone;
        } catch (CloneNotSupportedException cnse) {
            throw new IllegalStateException(cnse);
        }
    }

    public String getName() {
        return _name;
    }

    public void setName(String name) {
        _name = name;
    }

    // **************************************************************************
    //      Browser preferences saved with the settings
    // **************************************************************************

    /**
     * @return the browser preferences that go with these settings (may be null)
     */
    public Map<String, Serializable> getBrowserUserPreferences() {
        return _user_preferences;
    }

    public void setBrowserUserPreferences(Map<String, Serializable> preferences) {
        _user_preferences = preferences;
    }

    // **************************************************************************
    //      Proxy use
    // **************************************************************************

    public boolean useProxy() {
        return _use_proxy;
    }

    public void setUseProxy(boolean use_proxy) {
        if (use_proxy != _use_proxy)
            _use_proxy_resource = null;
        _use_proxy = use_proxy;
    }

    public void setUseProxy(Object resource, boolean use_proxy) {
        _use_proxy_resource = resource;
        _use_proxy = use_proxy;
    }

    public Object getUseProxyResource() {
        return _use_proxy_resource;
    }

    /**
     * @return true if a proxy server is set and used
     */
    public boolean hasExplicitProxy() {
        return _use_proxy && !_proxy_protocols.isEmpty();
    }

    // **************************************************************************
    //      Proxy servers
    // **************************************************************************

    /**
     * @return the proxy server entries "protocol=host:port"
     */
    public ArrayList<String> getProxyProtocols() {
        return _proxy_protocols;
    }

    public void setProxyProtocols(Object resource, ArrayList<String> protocols) {
        _proxy_protocols_resource = resource;
        _proxy_protocols = protocols == null ? new ArrayList<String>() : new ArrayList<String>(protocols);
    }

    public Object getProxyProtocolsResource() {
        return _proxy_protocols_resource;
    }

    /**
     * Sets the proxy server of a protocol.
     *
     * @param protocol e.g. "http", "https"
     * @param host proxy host
     * @param port proxy port
     */
    public void setProxy(String protocol, String host, int port) {
        setProxy(protocol, host + ':' + port);
    }

    /**
     * Sets the proxy server of a protocol.
     *
     * @param protocol e.g. "http", "https"
     * @param host_port proxy "host:port"
     */
    public void setProxy(String protocol, String host_port) {
        String prefix = protocol.toLowerCase() + '=';
        Iterator<String> entries = _proxy_protocols.iterator();
        while (entries.hasNext()) {
            if (entries.next().toLowerCase().startsWith(prefix))
                entries.remove();
        }
        _proxy_protocols.add(prefix + host_port.trim());
        _proxy_protocols_resource = null;
    }

    public String getHttpProxyHost() {
        return getProxyHost("http");
    }

    public int getHttpProxyPort() {
        return getProxyPort("http");
    }

    public String getHttpsProxyHost() {
        return getProxyHost("https");
    }

    public int getHttpsProxyPort() {
        return getProxyPort("https");
    }

    /**
     * @return the "host:port" of the proxy server of the protocol, or null if none is set
     */
    public String getProxyHostPort(String protocol) {
        String prefix = protocol.toLowerCase() + '=';
        String any = null;
        for (String entry : _proxy_protocols) {
            String e = entry.trim();
            int eq = e.indexOf('=');
            if (eq < 0) {
                // a server for every protocol
                if (any == null)
                    any = e;
            } else if (e.toLowerCase().startsWith(prefix)) {
                return e.substring(eq + 1).trim();
            }
        }
        return any;
    }

    /**
     * @return the proxy host of the protocol, or null if none is set
     */
    public String getProxyHost(String protocol) {
        String host_port = getProxyHostPort(protocol);
        if (host_port == null)
            return null;
        int colon = portSeparator(host_port);
        return colon < 0 ? host_port : host_port.substring(0, colon);
    }

    /**
     * @return the proxy port of the protocol, 80 when the entry has none, or -1 if no proxy is set
     */
    public int getProxyPort(String protocol) {
        String host_port = getProxyHostPort(protocol);
        if (host_port == null)
            return -1;
        int colon = portSeparator(host_port);
        if (colon < 0)
            return DEFAULT_PROXY_PORT;
        try {
            return Integer.parseInt(host_port.substring(colon + 1).trim());
        } catch (NumberFormatException nfe) {
            return DEFAULT_PROXY_PORT;
        }
    }

    private static int portSeparator(String host_port) {
        int colon = host_port.lastIndexOf(':');
        int bracket = host_port.lastIndexOf(']');
        if (colon < bracket)
            return -1;
        if (bracket < 0 && colon != host_port.indexOf(':'))
            return -1; // a bare IPv6 address
        return colon;
    }

    // **************************************************************************
    //      Proxy exceptions
    // **************************************************************************

    /**
     * @return the hosts (wildcard patterns) that bypass the proxy; "&lt;local&gt;" stands for the
     *         local addresses
     */
    public List<String> getProxyExceptions() {
        return _proxy_exceptions;
    }

    public void setProxyExceptions(List<String> exceptions) {
        _proxy_exceptions = exceptions == null ? new ArrayList<String>() : new ArrayList<String>(exceptions);
        _proxy_exceptions_resource = null;
        _proxy_ignore_calculator = null;
    }

    public Object getProxyExceptionsResource() {
        return _proxy_exceptions_resource;
    }

    /**
     * Sets the exceptions as read (a list separated by ';', or an array of entries) together with
     * the calculator built from them.
     */
    public void setProxyIgnoreCalculator(Object resource, iProxyIgnoreCalculator calculator) {
        _proxy_exceptions_resource = resource;
        _proxy_ignore_calculator = calculator;
        ArrayList<String> exceptions = new ArrayList<String>();
        if (resource instanceof String) {
            StringTokenizer tokens = new StringTokenizer((String) resource, ";");
            while (tokens.hasMoreTokens()) {
                String token = tokens.nextToken().trim();
                if (token.length() > 0)
                    exceptions.add(token);
            }
        } else if (resource instanceof String[]) {
            exceptions.addAll(Arrays.asList((String[]) resource));
        } else if (resource instanceof Iterable<?>) {
            for (Object o : (Iterable<?>) resource)
                exceptions.add(String.valueOf(o));
        }
        _proxy_exceptions = exceptions;
    }

    /**
     * @return the calculator that decides which hosts bypass the proxy, or null when no host does
     */
    public iProxyIgnoreCalculator getProxyIgnoreCalculator() {
        if (_proxy_ignore_calculator == null && (_bypass_local || !_proxy_exceptions.isEmpty())) {
            ProxyIgnoreList list = new ProxyIgnoreList();
            if (_bypass_local && !_proxy_exceptions.contains(LOCAL_EXCEPTION))
                list.addFilter(IELocalBypassCalculator.INSTANCE);
            for (String exception : _proxy_exceptions) {
                String token = exception.trim();
                if (token.length() == 0)
                    continue;
                if (LOCAL_EXCEPTION.equals(token))
                    list.addFilter(IELocalBypassCalculator.INSTANCE);
                else
                    list.addFilter(new WildcardHostIgnoreFilter(token, Boolean.TRUE));
            }
            _proxy_ignore_calculator = list;
        }
        return _proxy_ignore_calculator;
    }

    public void setBypassLocalAddresses(boolean bypass) {
        if (bypass != _bypass_local)
            _proxy_ignore_calculator = null;
        _bypass_local = bypass;
    }

    // **************************************************************************
    //      Automatic configuration
    // **************************************************************************

    public boolean useAutoProxy() {
        return _use_auto_proxy;
    }

    public void setUseAutoProxy(boolean use_auto_proxy) {
        _use_auto_proxy = use_auto_proxy;
    }

    /**
     * @return the automatic configuration (PAC) URL, or null
     */
    public String getAutoProxy() {
        return _auto_proxy;
    }

    public void setAutoProxy(String url) {
        _auto_proxy = url;
    }

    /**
     * @return the automatic configuration URL, or null if none is set
     * @throws MalformedURLException if the URL is not valid
     */
    public URL getAutoProxyUrl() throws MalformedURLException {
        if (_auto_proxy == null || _auto_proxy.trim().length() == 0)
            return null;
        return new URL(_auto_proxy.trim());
    }

    /**
     * @return true if the settings were found by automatic detection (WPAD)
     */
    public boolean getSettingsAutoDetected() {
        return _settings_auto_detected;
    }

    public void setSettingsAutoDetected(boolean detected) {
        _settings_auto_detected = detected;
    }

    // **************************************************************************
    //      System settings and scope
    // **************************************************************************

    /**
     * @return true if the browser follows the system-wide proxy configuration
     */
    public boolean getUseSystemSettings() {
        return _use_system_settings;
    }

    public void setUseSystemSettings(boolean use_system_settings) {
        _use_system_settings = use_system_settings;
    }

    /**
     * @return true if the configuration belongs to the user, false for one shared by the machine
     */
    public boolean isUserConfigurationScope() {
        return _user_scope;
    }

    public void setUserConfigurationScope(boolean user_scope) {
        if (user_scope != _user_scope)
            _scope_resource = null;
        _user_scope = user_scope;
    }

    public void setUserConfigurationScope(Object resource, boolean user_scope) {
        _scope_resource = resource;
        _user_scope = user_scope;
    }

    public Object getConfigurationScopeResource() {
        return _scope_resource;
    }

    // **************************************************************************
    //      HTTP settings
    // **************************************************************************

    /**
     * @return the resource of the HTTP/1.1 setting, or null
     */
    public Object getHttpVersion11Resource() {
        return _http11_resource;
    }

    public void setHttpVersion11(boolean http11) {
        if (http11 != _http11)
            _http11_resource = null;
        _http11 = http11;
    }

    public void setHttpVersion11(Object resource, boolean http11) {
        _http11_resource = resource;
        _http11 = http11;
    }

    public boolean willUseHttpVersion11() {
        return _http11;
    }

    /**
     * @return the resource of the HTTP/1.1-through-proxies setting, or null
     */
    public Object getProxyHttpVersion11Resource() {
        return _proxy_http11_resource;
    }

    public void setProxyHttpVersion11(boolean http11) {
        if (http11 != _proxy_http11)
            _proxy_http11_resource = null;
        _proxy_http11 = http11;
    }

    public void setProxyHttpVersion11(Object resource, boolean http11) {
        _proxy_http11_resource = resource;
        _proxy_http11 = http11;
    }

    public boolean willUseProxyHttpVersion11() {
        return _proxy_http11;
    }

    /**
     * @param resource the page refresh value as read, or null
     * @param refresh true if pages are always refreshed from the server
     */
    public void setPageRefresh(Number resource, boolean refresh) {
        _page_refresh_resource = resource;
        _page_refresh = refresh;
    }

    public Object getPageRefreshResource() {
        return _page_refresh_resource;
    }

    public boolean willRefresh() {
        return _page_refresh;
    }

    // **************************************************************************
    //      Connections (Windows)
    // **************************************************************************

    /**
     * @return the per-connection options as read, or null
     */
    public List<ConnectionOption<?>> getConnectionOptionsResource() {
        return _connection_options;
    }

    public void setConnectionOptionsResource(List<ConnectionOption<?>> options) {
        _connection_options = options;
    }

    /**
     * Sets the settings of the dial-up and VPN connections, by connection name.
     */
    public void setAlternateConnectionSettings(Map<String, BrowserProxySettings> settings) {
        _alternate_connections = settings == null ? new LinkedHashMap<String, BrowserProxySettings>()
                : new LinkedHashMap<String, BrowserProxySettings>(settings);
    }

    /**
     * @return the settings of the dial-up and VPN connections, by connection name
     */
    public Map<String, BrowserProxySettings> getAlternateConnections() {
        return Collections.unmodifiableMap(_alternate_connections);
    }

    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder(128);
        builder.append(" [");
        if (_use_system_settings)
            builder.append("system settings; ");
        builder.append("proxy ");
        builder.append(_use_proxy ? "on" : "off");
        if (!_proxy_protocols.isEmpty())
            builder.append(' ').append(_proxy_protocols);
        if (!_proxy_exceptions.isEmpty())
            builder.append("; except ").append(_proxy_exceptions);
        if (_use_auto_proxy || _auto_proxy != null) {
            builder.append("; auto-config ");
            builder.append(_use_auto_proxy ? "on " : "off ");
            builder.append(_auto_proxy);
        }
        if (_settings_auto_detected)
            builder.append("; auto-detect");
        if (!_alternate_connections.isEmpty())
            builder.append("; connections ").append(_alternate_connections.keySet());
        builder.append(']');
        return builder.toString();
    }

    private String _name;
    private Map<String, Serializable> _user_preferences;

    private boolean _use_proxy;
    private Object _use_proxy_resource;
    private ArrayList<String> _proxy_protocols;
    private Object _proxy_protocols_resource;
    private ArrayList<String> _proxy_exceptions;
    private Object _proxy_exceptions_resource;
    private transient iProxyIgnoreCalculator _proxy_ignore_calculator;
    private boolean _bypass_local;

    private boolean _use_auto_proxy;
    private String _auto_proxy;
    private boolean _settings_auto_detected;
    private boolean _use_system_settings;

    private boolean _user_scope = true;
    private Object _scope_resource;
    private boolean _http11 = true;
    private Object _http11_resource;
    private boolean _proxy_http11 = true;
    private Object _proxy_http11_resource;
    private boolean _page_refresh;
    private Number _page_refresh_resource;

    private List<ConnectionOption<?>> _connection_options;
    private LinkedHashMap<String, BrowserProxySettings> _alternate_connections =
            new LinkedHashMap<String, BrowserProxySettings>();

    /** The exception entry that stands for the local (intranet) addresses. */
    public static final String LOCAL_EXCEPTION = "<local>";
    public static final int DEFAULT_PROXY_PORT = 80;

    private static final long serialVersionUID = 1L;
}
