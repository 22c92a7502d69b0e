/*
 * Reads and writes the Windows Internet proxy configuration, moving values between the registry,
 * BrowserProxySettings and, when enabled, the per-connection options of
 * InternetHandle.GLOBAL_HANDLE. Reading first decides between per-user and machine scope from the
 * policy key, then the machine key, and takes proxy values from the chosen key. HTTP 1.1 and
 * page-refresh values always come from the current-user key. Saving writes each value back under
 * the current user, reusing the raw registry value kept in the settings so the original type is
 * preserved, or building one shaped like the original. A static set, computed once at class load,
 * decides for which launch contexts connection options are also queried and stored, including
 * those of each RAS connection. For recording, a clone of the original settings gets
 * auto-detection and .ins handling applied.
 */
package com.aldelix.browser;

import com.aldelix.net.StreamUtils;
import com.aldelix.trainer.model.SystemProperties;
import com.aldelix.trainer.server.SystemFactory;
import com.aldelix.trainer.server.VistaSystem;
import com.aldelix.trainer.server.WindowsSystem;
import com.aldelix.util.Debug;
import com.aldelix.util.DebugProperties;
import com.aldelix.util.iSystem;
import com.dalvinia.net.http.proxy.AutoProxyCalculator;
import com.dalvinia.net.http.proxy.IELocalBypassCalculator;
import com.dalvinia.net.http.proxy.ProxyIgnoreList;
import com.dalvinia.net.http.proxy.WildcardHostIgnoreFilter;
import com.dalvinia.net.http.proxy.iProxyIgnoreCalculator;
import com.dalvinia.util.StringUtils;
import com.dalvinia.util.Utils;
import com.dalvinia.windows.inet.InternetHandle;
import com.dalvinia.windows.ras.RasEntryName;
import com.dalvinia.windows.registry.CurrentUserReference;
import com.dalvinia.windows.registry.InvalidRegistryTypeException;
import com.dalvinia.windows.registry.RegistryKey;
import com.dalvinia.windows.registry.RegistryReference;
import com.dalvinia.windows.registry.RegistryRoot;
import com.dalvinia.windows.registry.SubKeyReference;

import java.io.BufferedReader;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.Proxy;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.EnumSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Set;
import java.util.StringTokenizer;

/**
 * All members are static, and the only state is the per-context connection-option set fixed by the
 * static initializer, so readers and writers see the same decision for the whole run.
 */
@SuppressWarnings("PMD.AvoidDuplicateLiterals")
public final class WindowsProxySettings {

    // debug flag used to log whether the PERCON API is enabled per context
    public static boolean DEBUG_WIN_INET_AUTO_ENABLE =
            DebugProperties.getDebugState(
                    "InternetExplorer.WinInetExtensionsAutoEnable");

    /**
     * The windows registry key for proxy information
     */
    public static final String PROXY_KEY =
            "SOFTWARE\\Microsoft\\Windows\\CurrentVersion\\Internet Settings";

    /**
     * The windows registry key value defining if system wide proxy settings are
     * to be ignored
     */
    private static final String PROXY_SETTINGS_PER_USER = "ProxySettingsPerUser";

    /**
     * The windows registry key value defining if proxy is enabled
     */
    private static final String PROXY_ENABLED = "ProxyEnable";

    /**
     * The windows registry key value listing defining a list of proxy servers
     * and protocol types
     */
    private static final String PROXY_SERVER_LIST = "ProxyServer";

    /**
     * The windows registry key value defining the list of sites bypassing the
     * proxy
     */
    private static final String PROXY_OVERRIDE_LIST = "ProxyOverride";

    /**
     * The windows registry key value defining the autoproxy configuration url
     */
    private static final String AUTO_CONFIGURE_URL = "AutoConfigURL";

    /**
     * The windows registry key value defining if page must be refreshed from
     * the server
     */
    public static final String REFRESH_FROM_SERVER = "SyncMode5";

    /**
     * The windows registry key value defining if Http1.1 support is on
     */
    public static final String HTTP_11_ENABLED = "EnableHttp1_1";

    /**
     * The windows registry key value defining if Http1.1 support is on through
     * proxy
     */
    public static final String HTTP_11_THROUGH_PROXY = "ProxyHttp1.1";

    /**
     * The constant used in the list of proxy ignore sites to indicate URLs that
     * will not use the specified proxy server(s).
     */
    private static final String IGNORE_LOCAL = "<local>";

    /**
     * Value of the registry key to always refresh from server
     */
    public static final int REFRESH_ALWAYS = 3;

    /**
     * Value of the registry key to refresh from server on start
     */
    public static final int REFRESH_ON_START = 2;

    /**
     * Bitmask value for AutoDetectProxy setting for the
     * INTERNET_OPTION_PER_CONNECTION_OPTION.
     */
    private static final byte AUTO_DETECT_PROXY_CONNECTION_OPTION_MASK = 0x08;

    /**
     * Default url buffer size (for auto proxy url loads).
     */
    private static final int AUTO_PROXY_URL_DEFAULT_BUFFER_SIZE = 4096;

    // proxy autoconfig constants
    private static final int PROXY_AUTO_DETECT_TYPE_DHCP = 0x1;
    /**
     * Combined with the DHCP flag in loadWindowsSystemwideSettingsForRecording, giving 0x1 | 0x2 =
     * 3 so that both detection methods are requested in one call.
     */
    private static final int PROXY_AUTO_DETECT_TYPE_DNS_A = 0x2;

    // determine when to enable the PERCON API by default, based on
    // system properties and the current connection settings
    private static final Set<BrowserLaunchContext> ENABLE_PERCON_API_FOR_CONTEXT;
    static {
        // Starts empty; a context is added only when enablePerconFlag resolves to true for it.
        Set<BrowserLaunchContext> flags = EnumSet.noneOf(BrowserLaunchContext.class);
        iSystem system = SystemFactory.getInstance().getSystem();
        SystemProperties sysprops = SystemProperties.getInstance();

        // Stays false on non-Windows systems, so there only an explicit system property can enable
        // a context.
        boolean recommend_percon_enable = false;
        if (system.isWindows()) {
            try {
                // Opened with the same mode the read paths below pass to openKey; the Connections
                // subkey holds the binary connection blobs.
                RegistryKey connections =
                        RegistryRoot.openRegistryCurrentUserSubKey(
                                WindowsProxySettings.PROXY_KEY +
                                        "\\Connections", 1);
                try {
                    byte[] default_properties =
                            connections.getBinaryValue(
                                    "DefaultConnectionSettings");
                    // Only the auto-detect bit of the default connection blob is used as the
                    // recommendation; other bytes are ignored.
                    recommend_percon_enable =
                            isAutoDetectProxySet(default_properties);
                }
                finally {
                    // Closed in finally so the key is released even when the value is missing or
                    // has the wrong type.
                    connections.close();
                }
            } catch (Exception ex) {
                // Any failure here, from a missing key, a missing value or an unexpected type,
                // just means no recommendation, so class loading does not fail because of the
                // registry.
                recommend_percon_enable = false;
            }
        }

        // The external recording window is also enabled by default on a VistaSystem, even without
        // the auto-detect bit; an explicit property still overrides both.
        enablePerconFlag(flags, BrowserLaunchContext.EXTERNAL_RECORDING_WINDOW,
                sysprops.willUseWinInetExtensions(),
                recommend_percon_enable
                        || system instanceof VistaSystem
                );

        // The embedded control has no Vista default: only the property or the auto-detect bit can
        // enable it.
        enablePerconFlag(flags, BrowserLaunchContext.EMBEDDED_CONTROL,
                sysprops.willUseWinInetExtensionsEmbedded(),
                recommend_percon_enable);

        // Wrapped unmodifiable because both isPerConAPIEnabled and the save path read it as a
        // fixed decision.
        ENABLE_PERCON_API_FOR_CONTEXT = Collections.unmodifiableSet(flags);
    }

    /**
     * Needs at least 9 bytes and tests bit 0x08 of the byte at index 8; shorter blobs count as not
     * set. For example a byte value of 0x09 gives 0x09 & 0x08 = 8, which is true, while 0x03 gives
     * 0, which is false. A negative byte still works because the mask keeps only the one bit.
     */
    private static boolean isAutoDetectProxySet(byte[] registry_connection_settings) {
        return (registry_connection_settings.length >= 9
                && (registry_connection_settings[8] & WindowsProxySettings.AUTO_DETECT_PROXY_CONNECTION_OPTION_MASK) > 0);
    }

    /**
     * A non-null property wins in both directions. For example, prop FALSE with a computed true
     * leaves the context out, prop TRUE with a computed false adds it, and a null prop uses the
     * computed value.
     */
    private static void enablePerconFlag(Set<BrowserLaunchContext> flags,
            BrowserLaunchContext ctxt, Boolean prop, boolean value) {
        value = prop != null ? prop : value;
        if (value)
            flags.add(ctxt);
        if (WindowsProxySettings.DEBUG_WIN_INET_AUTO_ENABLE) {
            Debug.log.out("InternetExplorer: PERCON API for context " + ctxt + " enabled="
                    + value);
        }
    }

    /**
     * Reads the current Windows proxy settings.
     * 
     * @return the browser proxy settings
     * @throws IOException
     */
    public static BrowserProxySettings readOriginalWindowsSystemwideProxySettings()
            throws IOException {

        // prepare system configuration values
        InternetExplorer.RegistryResource cfg_scope;
        {
            // basic configuration scope/per-user flag, used to determine where
            // the rest of the values are stored
            RegistryReference policy_ref;
            // The policy key takes precedence for the per-user flag; if the key is absent, openKey
            // throws NoSuchElementException and the machine key is tried instead.
            try {
                policy_ref =
                        (new SubKeyReference(RegistryRoot.HKEY_LOCAL_MACHINE,
                                "Software\\Policies\\Microsoft\\Windows\\CurrentVersion\\Internet Settings"));
                RegistryKey policy_key = policy_ref.openKey(1);
                try {
                    cfg_scope =
                            new InternetExplorer.RegistryResource(policy_ref, policy_key,
                                    4, PROXY_SETTINGS_PER_USER);
                } finally {
                    // The key is only needed while the resource is built and is closed even if
                    // construction throws.
                    policy_key.close();
                }
            } catch (NoSuchElementException nsee) {
                cfg_scope = null;
            }
        }

        // calculate user proxy settings if defined
        RegistryReference system_config_ref =
                (new SubKeyReference(RegistryRoot.HKEY_LOCAL_MACHINE,
                        WindowsProxySettings.PROXY_KEY));
        RegistryKey system_config_key;

        // A missing machine key is tolerated as null; every later use checks for null before
        // touching it.
        try {
            system_config_key =
                    system_config_ref.openKey(1);
        } catch (NoSuchElementException nsee) {
            system_config_key = null;
        }

        try {
            // The machine-level flag is consulted only when the policy gave no entry; a resource
            // without an entry is dropped to null so "no flag" has a single representation.
            if (!hasValue(cfg_scope) && (system_config_key != null)) {
                cfg_scope =
                        new InternetExplorer.RegistryResource(system_config_ref,
                                system_config_key, 4,
                                PROXY_SETTINGS_PER_USER);
                if (!cfg_scope.hasEntry())
                    cfg_scope = null;
            }

            BrowserProxySettings settings = new BrowserProxySettings();
            // A nonzero ProxySettingsPerUser selects machine scope; zero or no flag at all selects
            // the current-user key. For example, a value of 1 reads proxy values from HKLM, and 0
            // reads them from HKCU. A flag of unsupported type makes registryValueToBoolean throw
            // IllegalArgumentException out of this method.
            boolean user_scope = (cfg_scope == null)
                    || !WindowsProxySettings.registryValueToBoolean(cfg_scope._resource_value);
            // The scope resource, possibly null, is kept so the save path can write the same
            // registry value back.
            settings.setUserConfigurationScope(cfg_scope, user_scope);

            RegistryReference user_config_ref =
                    (new SubKeyReference(new CurrentUserReference(),
                            WindowsProxySettings.PROXY_KEY));
            // The current-user key is opened in either scope because the HTTP 1.1 and refresh
            // values below are always read from it.
            RegistryKey user_config_key =
                    user_config_ref.openKey(1);

            try {
                // work against system configuration or user configuration
                // as appropriate
                if (user_scope) {
                    // In user scope the machine key is no longer needed, and both variables are
                    // repointed so every proxy read below uses the current-user key.
                    if (system_config_key != null)
                        system_config_key.close();
                    system_config_key = user_config_key;
                    system_config_ref = user_config_ref;
                }
                assert system_config_key != null;
                // proxy enabled
                Object use_proxy =
                        new InternetExplorer.RegistryResource(system_config_ref,
                                system_config_key, 4, PROXY_ENABLED)._resource_value;
                // The raw registry value is stored next to its boolean so a later save can write
                // back the same registry type.
                settings.setUseProxy(use_proxy,
                        WindowsProxySettings.registryValueToBoolean(use_proxy));

                // proxy protocols
                ArrayList<String> proxy_server_list =
                        new ArrayList<String>(3);
                // Fills proxy_server_list with the tokens and returns the raw value, a String or
                // String[], or null when the value is absent.
                Object proxy_servers =
                        loadListResource(system_config_key,
                                PROXY_SERVER_LIST,
                                proxy_server_list);
                // A single untyped server is expanded into http and https entries; see
                // normalizeProxyServerList.
                settings.setProxyProtocols(proxy_servers,
                        normalizeProxyServerList(proxy_server_list));

                // ignore hosts/proxy exceptions
                // parse ProxyOverride in the registry to find addresses
                // to ignore (including local addresses)
                List<String> proxy_override_list =
                        new LinkedList<String>();
                Object proxy_override =
                        loadListResource(system_config_key,
                                PROXY_OVERRIDE_LIST,
                                proxy_override_list);
                // parseIgnoredSites returns null for an empty list and also resets and recomputes
                // the bypass-local flag on settings.
                settings.setProxyIgnoreCalculator(proxy_override,
                        parseIgnoredSites(settings, proxy_override_list));

                // autoproxy configuration url
                String proxy_auto_config;
                try {
                    // A missing AutoConfigURL becomes null, which below also switches autoproxy
                    // off.
                    proxy_auto_config =
                            system_config_key.getStringValue(AUTO_CONFIGURE_URL);
                } catch (NoSuchElementException nsee) {
                    proxy_auto_config= null;
                }
                settings.setAutoProxy(proxy_auto_config);
                // autoproxy is used whenever a configuration url is present,
                // independent of the proxy enable flag
                settings.setUseAutoProxy((proxy_auto_config != null)
                        && (proxy_auto_config.length() > 0));

                // http version 1.1 and proxy http version
                Object use_http11 =
                        new InternetExplorer.RegistryResource(user_config_ref,
                                user_config_key, 4,
                                HTTP_11_THROUGH_PROXY)._resource_value;
                // Read from the current-user key regardless of scope, matching
                // saveNonProxyConfigurationSettings, which writes these values only there.
                settings.setProxyHttpVersion11(use_http11,
                        WindowsProxySettings.registryValueToBoolean(use_http11));
                Object can_http11 =
                        new InternetExplorer.RegistryResource(user_config_ref,
                                user_config_key, 4, HTTP_11_ENABLED)._resource_value;
                settings.setHttpVersion11(can_http11,
                        WindowsProxySettings.registryValueToBoolean(can_http11));

                // page refresh (only the "always" value counts as refresh)
                Number page_refresh =
                        (Number) new InternetExplorer.RegistryResource(
                                user_config_ref,
                                user_config_key, 4,
                                REFRESH_FROM_SERVER)._resource_value;
                // A missing value means no refresh.
                settings.setPageRefresh(page_refresh,
                        (page_refresh != null) && (page_refresh.intValue() == REFRESH_ALWAYS));

                // With the connection-option API enabled, the live default-connection options
                // override the auto-detect flag and autoconfig URL just read from the registry.
                if (isPerConAPIEnabled()) {

                    // snapshot system-wide connection properties
                    List<ConnectionOption<?>> connect_options =
                            createDefaultConnectionOptions(null, settings, true);
                    // The array is built from the same option objects held in the list, so values
                    // filled in by the query are visible through connect_options afterwards.
                    InternetHandle.GLOBAL_HANDLE.queryConnectionOptions(null,
                            connect_options.toArray(new ConnectionOption[connect_options.size()]));

                    // load the effective proxy options to settings
                    // (only flags and autoconfig url are applied)
                    applyConnectionOptionsToProxySettings(connect_options,
                            settings, false);

                    // and now also read the alternate connection settings
                    RasEntryName[] connection_names;
                    try {
                        // The cast and the RAS query share one catch, so a non-Windows system or
                        // any RAS error is logged and treated as having no alternate connections.
                        connection_names =
                                ((WindowsSystem) SystemFactory.getInstance().getSystem()).getRasSupport()
                                        .getDefaultEntryNames();
                    } catch (Exception ex) {
                        Debug.log.out("Error quering RAS:", ex);
                        connection_names = new RasEntryName[0];
                    }

                    @SuppressWarnings("PMD.UseConcurrentHashMap")
                    Map<String, BrowserProxySettings> alt_setting_map =
                            new LinkedHashMap<String, BrowserProxySettings>(); // keep order
                    for (RasEntryName ren : connection_names) {
                        String name = ren.getName();
                        // A connection whose options cannot be read is logged and left out of the
                        // map; the others are still read.
                        try {
                            BrowserProxySettings alt_settings =
                                    readConnectionSettings(name);
                            alt_setting_map.put(name, alt_settings);
                        } catch (IOException ex) {
                            Debug.log.out("WindowsProxySettings - error querying connection: " + name,
                                    ex);
                        }
                    }
                    settings.setAlternateConnectionSettings(alt_setting_map);
                }

                // Returning from inside the nested try still runs both finally blocks, closing the
                // user key and then the key held in system_config_key.
                return settings;
            } finally {
                user_config_key.close();
            }

        } finally {
            if (system_config_key != null)
                system_config_key.close();
        }
    }

    /**
     * Decodes the connection flags with the same bits createDefaultConnectionOptions writes: 2 for
     * proxy, 4 for autoproxy URL, 8 for auto-detect. For example, flags 0x0B mark the settings as
     * auto-detected and the proxy as in use, with autoproxy off. When clearresources is false,
     * only the auto-detect flag and the autoconfig URL reach the settings; when true, server,
     * bypass and use flags are replaced too.
     */
    private static void applyConnectionOptionsToProxySettings(List<ConnectionOption<?>> options,
            BrowserProxySettings settings, boolean clearresources) {

        // PROXY: decode flags
        Boolean use_proxy = null;
        for (ConnectionOption<?> co : options) {
            try {
                switch (co._option_code) {
                case ConnectionOption.PER_CONN_FLAGS:
                    int value = ((Integer) co._value).intValue();
                    settings.setSettingsAutoDetected((value & 8) == 8);
                    use_proxy = ((value & 2) == 2);
                    if (clearresources ) {
                        settings.setUseAutoProxy((value & 4) == 4);
                        settings.setUseProxy(use_proxy.booleanValue());
                    }
                    break;
                case ConnectionOption.PER_CONN_PROXY_SERVER:
                    if (clearresources) {
                        String server = (String) co._value;
                        ArrayList<String> servers =
                                new ArrayList<String>();
                        // When the flags say no proxy, the server list is left empty, though the
                        // raw string is still kept as the resource. For example, "proxy:8080" with
                        // the proxy on becomes ["http=proxy:8080", "https=proxy:8080"].
                        if (!Boolean.FALSE.equals(use_proxy)) {
                            if (server != null) {
                                Collections.addAll(servers,
                                        server.split(";"));
                            }
                            servers =
                                    normalizeProxyServerList(servers);
                        }
                        settings.setProxyProtocols(server, servers);
                    }
                    break;
                case ConnectionOption.PER_CONN_PROXY_BYPASS:
                    if (clearresources) {
                        String bypasslist = (String) co._value;
                        List<String> proxy_override_list =
                                new ArrayList<String>();
                        if (bypasslist != null) {
                            Collections.addAll(proxy_override_list,
                                    bypasslist.split(";"));
                        }
                        settings.setProxyIgnoreCalculator(bypasslist,
                                parseIgnoredSites(settings, proxy_override_list));
                    }
                    break;
                // The autoconfig URL is applied in both modes, so a null value from the query also
                // clears any URL read from the registry.
                case ConnectionOption.PER_CONN_AUTOCONFIG_URL:
                    String url = (String) co._value;
                    settings.setAutoProxy(url);
                    break;
                default:
                }
            }
            catch (ClassCastException cce) {
                // A value of unexpected type is logged and that option skipped; the loop goes on
                // with the remaining options.
                Debug.log.out("Unrecognized value for PER_CONN_FLAGS", cce);
            }
        }

        // keep the options as the resource used when storing them back
        settings.setConnectionOptionsResource(options);
    }

    /**
     * Opens the current-user key with the mode used for writes here. Registry values are written
     * only when browser._settings exists; the connection-option stage below runs in either case.
     */
    public static void saveCurrentWindowsSystemwideProxySettings(Browser browser,
            BrowserLaunchContext launch_context)
            throws java.lang.Exception {
        // retrieve previous proxy settings
        RegistryKey proxy_key =
                RegistryRoot.openRegistryCurrentUserSubKey(PROXY_KEY,
                        2);
        if (browser._settings != null) {
            try {
                // windows configuration scope
                InternetExplorer.RegistryResource resource_scope =
                        (InternetExplorer.RegistryResource) browser._settings.getConfigurationScopeResource();
                boolean is_user =
                        browser._settings.isUserConfigurationScope();
                if (resource_scope == null) {
                    resource_scope =
                            (InternetExplorer.RegistryResource) booleanToResource(is_user,
                                    browser._settingsOriginal.getConfigurationScopeResource());
                    if (resource_scope != null) {
                        browser._settings.setUserConfigurationScope(resource_scope,
                                is_user);
                    } else if (!is_user) {
                        // With no original resource there is no location known for the
                        // machine-scope flag, so the request is only logged.
                        Debug.log.out("InternetExplorer - unable "
                                        + "to set system wide proxy configuration for workstation "
                                        + "not previously configured for system wide proxy");
                    }
                }
                if (resource_scope != null)
                    resource_scope.restore(PROXY_SETTINGS_PER_USER);
                else if (!is_user) {
                    Debug.log.out("Error - attempted to switch to system wide configuration but parameter storage is unknown");
                }

                // proxy enable
                Object prox_enable = browser._settings.getUseProxyResource();
                // A missing raw value is built from the boolean in the original's type and stored
                // back into the settings, so later saves reuse it.
                if (prox_enable == null) {
                    prox_enable =
                            booleanToResource(browser._settings.useProxy(),
                                    browser._settingsOriginal.getUseProxyResource());
                    browser._settings.setUseProxy(prox_enable,
                            browser._settings.useProxy());
                }
                // saveSetting deletes rather than writes when is_user is false, leaving the shared
                // machine configuration untouched.
                saveSetting(PROXY_ENABLED, proxy_key, prox_enable, is_user);

                // autoproxy url (cleared when autoproxy is not used)
                String auto_proxy;
                // A null URL makes saveSetting delete AutoConfigURL, so autoproxy is off after the
                // save.
                if (browser._settings.useAutoProxy()) {
                    auto_proxy = browser._settings.getAutoProxy();
                } else {
                    auto_proxy = null;
                }
                saveSetting(AUTO_CONFIGURE_URL, proxy_key, auto_proxy,
                        is_user);

                // proxy protocol list
                Object protocols =
                        browser._settings.getProxyProtocolsResource();
                if (protocols == null) {
                    // Passing Object.class makes createProxyProtocolsResource choose the class of
                    // the original resource, so a REG_MULTI_SZ list stays a string array and a
                    // plain string stays a string.
                    protocols = createProxyProtocolsResource(browser,
                            browser._settings, Object.class);
                }
                saveSetting(PROXY_SERVER_LIST, proxy_key, protocols,
                        is_user);

                // proxy exception list
                Object exceptions =
                        browser._settings.getProxyExceptionsResource();
                if (exceptions == null) {
                    exceptions = createProxyExceptionsResource(browser,
                            browser._settings, Object.class);
                }
                saveSetting(PROXY_OVERRIDE_LIST, proxy_key,
                        exceptions, is_user);

                // The HTTP 1.1 and refresh values are written whatever the scope, since they live
                // only under the current user.
                saveNonProxyConfigurationSettings(browser, proxy_key);
            } finally {
                proxy_key.close();
            }
        } else {
            proxy_key.close();
        }

        boolean usepercon;
        // Without a launch context, any enabled context is enough; with one, only that context's
        // flag counts.
        if (launch_context == null) {
            usepercon = WindowsProxySettings.isPerConAPIEnabled();
        } else {
            usepercon =
                    WindowsProxySettings.ENABLE_PERCON_API_FOR_CONTEXT.contains(launch_context);
        }
        if (usepercon) {
            BrowserProxySettings bps = browser.getProxySettings();
            // The default connection is stored first, and a failure there propagates; failures on
            // alternate connections are logged one by one and do not stop the rest.
            storeConnectionOptions(null, browser, bps);
            for (Map.Entry<String, BrowserProxySettings> me : bps.getAlternateConnections().entrySet()) {
                String connection = me.getKey();
                try {
                    storeConnectionOptions(connection, browser, me.getValue());
                } catch (IOException ex) {
                    Debug.log.out("WindowsProxySettings - error changing proxy settings for alternate connection: "
                            + connection, ex);
                }
            }
        }
    }

    /**
     * Writes one connection's proxy options, with null naming the default connection, reusing the
     * options captured at read time when present.
     */
    private static void storeConnectionOptions(String connection, Browser browser,
            BrowserProxySettings settings)
            throws IOException {
        // retrieve options from BrowserProxySettings, if available, or create
        // them from the current Browser/BrowserProxySettings
        List<ConnectionOption<?>> connection_options =
                settings.getConnectionOptionsResource();
        if (connection_options == null) {
            // Built with the browser and will_query false, so missing server and bypass strings
            // are generated from the settings.
            connection_options =
                    createDefaultConnectionOptions(browser,
                            settings, false);
        }

        // if the settings were auto-detected, also set the auto-discovery flags
        ConnectionOption<Integer> decache_autoproxy = null;
        // Auto-detected settings also get the auto-discovery flags option with value 1, placed
        // after all the others.
        if (settings.getSettingsAutoDetected()) {
            decache_autoproxy = ConnectionOption.optionProxyAutoDiscoveryFlags();
            decache_autoproxy._value = 1;
        }

        // store them back to general options list
        int set_opt_size = connection_options.size();
        if (decache_autoproxy != null)
            set_opt_size++;
        // Because the array is one slot larger than the list when decache_autoproxy exists,
        // toArray fills the first slots and leaves the last one for it. For example, 4 options
        // give an array of length 5, with the extra option at index 4.
        ConnectionOption[] set_options =
                connection_options.toArray(new ConnectionOption[set_opt_size]);
        if (decache_autoproxy != null)
            set_options[set_options.length - 1] = decache_autoproxy;

        // store to global instance
        storeOptions(connection, set_options);
    }

    /**
     * The options are logged before the call so the exact values sent appear in the debug log even
     * if the call fails.
     */
    private static void storeOptions(String connection, ConnectionOption<?>[] options) throws IOException {
        Debug.log
                .out("InternetExplorer.saveCurrentProxySettings() - setting ConnectionOptions for connection "
                        + connection + ": " + Arrays.asList(options));
        InternetHandle.GLOBAL_HANDLE.setConnectionOptions(connection, options);
    }

    /**
     * Public entry that owns the key: it opens the current-user settings key for writing and
     * closes it in finally after the shared writer runs.
     */
    public static void saveNonProxyConfigurationSettings(Browser browser)
            throws IOException {
        RegistryKey proxy_key =
                RegistryRoot.openRegistryCurrentUserSubKey(PROXY_KEY,
                        2);
        try {
            saveNonProxyConfigurationSettings(browser, proxy_key);
        } finally {
            proxy_key.close();
        }
    }

    /**
     * Each value is passed with is_user true, so only a null value causes a delete;
     * booleanToResource returns null when the original settings had no resource for that value.
     */
    private static void saveNonProxyConfigurationSettings(Browser browser,
            RegistryKey proxy_key)
            throws IOException {

        // http version (always written)
        Object http_version = browser._settings.getHttpVersion11Resource();
        if (http_version == null) {
            boolean ok11 = browser._settings.willUseHttpVersion11();
            http_version =
                    WindowsProxySettings.booleanToResource(ok11,
                            browser._settingsOriginal.getHttpVersion11Resource());
            browser._settings.setHttpVersion11(http_version, ok11);
        }
        saveSetting(HTTP_11_ENABLED, proxy_key, http_version, true);

        // http version through proxy (always written)
        Object proxy_version =
                browser._settings.getProxyHttpVersion11Resource();
        if (proxy_version == null) {
            boolean ok11 = browser._settings.willUseProxyHttpVersion11();
            proxy_version =
                    WindowsProxySettings.booleanToResource(ok11,
                            browser._settingsOriginal.getProxyHttpVersion11Resource());
            browser._settings.setProxyHttpVersion11(proxy_version,
                    ok11);
        }
        saveSetting(HTTP_11_THROUGH_PROXY, proxy_key,
                proxy_version, true);

        // page refresh (always written)
        Object page_refresh = browser._settings.getPageRefreshResource();
        // Without a raw value, refresh maps to REFRESH_ALWAYS (3) and no refresh to
        // REFRESH_ON_START (2); both are Integers, so saveSetting writes them with setIntValue.
        // This value is not stored back into the settings, unlike the two above.
        if (page_refresh == null) {
            if (browser._settings.willRefresh()) {
                page_refresh = REFRESH_ALWAYS;
            } else {
                page_refresh = REFRESH_ON_START;
            }
        }
        saveSetting(REFRESH_FROM_SERVER, proxy_key,
                page_refresh, true);
    }

    private static boolean hasValue(
            InternetExplorer.RegistryResource rr) {
        // Treats a null resource and a resource without an entry the same way, so callers need a
        // single check.
        return (rr != null) && rr.hasEntry();
    }

    /**
     * Maps a raw registry value to a flag: null is false, a Number is true when nonzero, and a
     * byte[] is true when its first byte is nonzero. For example, Integer 0 gives false, Long 5
     * gives true, byte[]{0,1} gives false and an empty array gives false. Any other type, such as
     * a String, throws IllegalArgumentException.
     */
    static boolean registryValueToBoolean(Object o) {
        if (o == null) {
            return false;
        } else if (o instanceof Number) {
            return (((Number) o).intValue() != 0);
        } else if (o instanceof byte[]) {
            byte[] bts = (byte[]) o;
            return ((bts.length > 0) && (bts[0] != 0));
        }
        throw new IllegalArgumentException("Unsupported type: " + o.getClass());
    }

    /**
     * Reads a value as a list, adding its items to values and returning the raw value for later
     * saves. It first tries a plain string; InvalidRegistryTypeException reports the real type,
     * and the loop retries with it. A missing value returns null and leaves values untouched.
     */
    private static Object loadListResource(RegistryKey key, String name,
            List<? super String> values) throws IOException {
        int type = 1; // REG_SZ
        try {
            while (true) {
                try {
                    switch (type) {
                    case 1: // REG_SZ
                        String value = key.getStringValue(name);
                        StringTokenizer tokenizer =
                                new StringTokenizer(value, ";");
                        while (tokenizer.hasMoreTokens()) {
                            String str = tokenizer.nextToken();
                            values.add(str);
                        }
                        return value;
                    case 7: // REG_MULTI_SZ
                        List<String> results = key.getMultiStringValue(name);
                        values.addAll(results);
                        // Returning a String[] rather than a String lets the save path tell a
                        // multi-string value from a plain one.
                        return results.toArray(new String[results.size()]);
                    default:
                        Debug.log.out("InternetExplorer.loadListResource - value "
                                        + name
                                        + " unparsable as list"
                                        + " - instead was of type: " + type);
                        // Any type other than the two handled is logged and read as absent,
                        // without touching values.
                        return null;
                    }
                } catch (InvalidRegistryTypeException irte) {
                    // retry with the actual type of the value
                    type = irte.TYPE;
                }
            }
        } catch (NoSuchElementException nsee) {
            return null;
        }
    }

    /**
     * Changes only single-entry lists, in place: an entry without '=' such as "proxy:80" becomes
     * "http=proxy:80" and "https=proxy:80", while an entry that already names its protocol is
     * re-added unchanged. Empty or multi-entry lists are returned as is.
     */
    private static ArrayList<String> normalizeProxyServerList(ArrayList<String> addresses) {
        if (addresses.size() == 1) {
            String address = addresses.remove(0);
            if (address.indexOf('=') < 0) {
                addresses.add("http=" + address);
                addresses.add("https=" + address);
            } else {
                addresses.add(address);
            }
        }
        return addresses;
    }

    /**
     * Splits on ';', dropping empty tokens, and keeps the unsplit string as the raw resource next
     * to the built calculator.
     */
    public static void parseIgnoreList(BrowserProxySettings settings, String ignore_list) {
        List<String> sites =
                new LinkedList<String>();

        StringTokenizer tokenizer = new StringTokenizer(ignore_list, ";");
        while (tokenizer.hasMoreTokens()) {
            String str = tokenizer.nextToken();
            sites.add(str);
        }

        settings.setProxyIgnoreCalculator(ignore_list, parseIgnoredSites(settings, sites));
    }

    /**
     * Builds one filter per entry, in list order. The bypass-local flag is reset first so a stale
     * true cannot survive a list without "<local>". An empty list yields a null calculator. For
     * example, "*.corp" and " <local>" give a wildcard filter followed by the local-address
     * calculator, with the flag set.
     */
    private static iProxyIgnoreCalculator parseIgnoredSites(BrowserProxySettings settings,
            Collection<String> ignore_list) {
        settings.setBypassLocalAddresses(false);
        if (ignore_list.isEmpty())
            return null;
        
        Iterator<String> it = ignore_list.iterator();
        ProxyIgnoreList pil = new ProxyIgnoreList();
        while (it.hasNext()) {
            // Entries are trimmed because registry lists often carry spaces after ';', and
            // "<local>" must match exactly.
            String token = it.next().trim();
            // "<local>" bypasses local addresses, everything else is a
            // wildcard host pattern
            iProxyIgnoreCalculator filter;
            if (IGNORE_LOCAL.equals(token)) {
                settings.setBypassLocalAddresses(true);
                filter = IELocalBypassCalculator.INSTANCE;
            } else {
                filter = new WildcardHostIgnoreFilter(token, Boolean.TRUE);
            }
            pil.addFilter(filter);
        }

        return pil;
    }

    /**
     * True when at least one launch context was enabled at class load; read and save paths use
     * this to decide whether connection options matter at all.
     */
    public static boolean isPerConAPIEnabled() {
        return ( !WindowsProxySettings.ENABLE_PERCON_API_FOR_CONTEXT.isEmpty() );
    }

    /**
     * Reads a RAS or named connection: option templates are built from empty settings, so flags
     * hold 1 and the strings are null. The query fills them, and applying them with clearresources
     * true copies every value into the new settings.
     */
    public static BrowserProxySettings readConnectionSettings(String connection)
            throws IOException {
        BrowserProxySettings settings = new BrowserProxySettings();

        List<ConnectionOption<?>> options = createDefaultConnectionOptions(null, settings, true);
        // create an array of options to get
        InternetHandle.GLOBAL_HANDLE.queryConnectionOptions(connection,
                options.toArray(new ConnectionOption[options.size()]));

        // load the proxy options to settings
        applyConnectionOptionsToProxySettings(options, settings, true);

        // and debug them
        Debug.log
                .out("InternetExplorer.readConnectionSettings() - retrieved ConnectionOptions for connection "
                        + connection + ": " + options);

        return settings;
    }

    /**
     * Produces four options in a fixed order: flags, server, bypass and autoconfig URL. The order
     * matters because applyConnectionOptionsToProxySettings needs the flags before the server.
     * When querying, or without a browser, values are only copied from the settings and never
     * generated.
     */
    private static List<ConnectionOption<?>> createDefaultConnectionOptions(Browser browser,
            BrowserProxySettings source, boolean will_query) {
        List<ConnectionOption<?>> options = new ArrayList<ConnectionOption<?>>(4);

        // connection type
        ConnectionOption<Integer> co_type =
                ConnectionOption.optionProxyTypeFlags();
        int type = 0;
        if (source.useProxy())
            type |= 2; // proxy
        if (source.useAutoProxy())
            type |= 4; // autoproxy url
        if (source.getSettingsAutoDetected())
            type |= 8; // auto detect
        // At least one bit is always set, so flags are never zero. For example, proxy plus
        // auto-detect gives 2 | 8 = 10, and nothing enabled gives 1 for a direct connection.
        if (type == 0)
            type = 1; // direct
        co_type._value = type;
        options.add(co_type);

        // proxy server
        ConnectionOption<String> co_server =
                ConnectionOption.optionProxyServer();
        Object prot_saved = source.getProxyProtocolsResource();
        // Only a String resource is reused; a String[] taken from a multi-string registry value is
        // not, and the server string is regenerated from the protocol list when generation is
        // allowed.
        if (prot_saved instanceof String)
            co_server._value = (String) prot_saved;
        if ((co_server._value == null) && (browser != null) && !will_query) {
            co_server._value =
                    createProxyProtocolsResource(browser, source, String.class);
        }
        options.add(co_server);

        // proxy bypass
        ConnectionOption<String> co_proxy_bypass =
                ConnectionOption.optionProxyBypass();
        Object bypass_saved = source.getProxyExceptionsResource();
        if (bypass_saved instanceof String)
            co_proxy_bypass._value = (String) bypass_saved;
        if ((co_proxy_bypass._value == null) && (browser != null) && !will_query) {
            co_proxy_bypass._value =
                    createProxyExceptionsResource(browser, source, String.class);
        }
        options.add(co_proxy_bypass);

        ConnectionOption<String> co_proxy_autoconfig =
                ConnectionOption.optionProxyAutoconfigUrl();
        // Copied even when autoproxy is off; whether it is used depends on bit 4 of the flags.
        co_proxy_autoconfig._value = source.getAutoProxy();
        options.add(co_proxy_autoconfig);

        return options;
    }

    /**
     * A null list is treated as empty. An empty list with no requested type yields null, which
     * saveSetting turns into a delete; otherwise the type defaults to String. For example,
     * ["http=p:80", "https=p:80"] becomes "http=p:80;https=p:80".
     */
    private static <T> T createProxyResource(List<String> protos, Class<T> type) {
        if (protos == null)
            protos = Collections.emptyList();
        if (protos.isEmpty() && (type == null))
            return null;

        if (type == null)
            type = (Class<T>) String.class;

        return WindowsProxySettings.toResource(protos, ";", type);
    }

    private static <T> T createProxyProtocolsResource(Browser browser,
            BrowserProxySettings settings,
            Class<T> resource_type) {
        // attempt to create the same resource type (if easily guessable)
        if ((resource_type == null) || (resource_type == Object.class)) {
            // The type is taken from the original resource so the value is written back with the
            // same registry type; it can be null, which createProxyResource handles.
            resource_type =
                    (Class<T>) Utils.lookupClass(browser._settingsOriginal.getProxyProtocolsResource());
        }

        return WindowsProxySettings.createProxyResource(settings.getProxyProtocols(),
                resource_type);
    }

    private static <T> T createProxyExceptionsResource(Browser browser, BrowserProxySettings settings,
            Class<T> resource_type) {
        // attempt to create the same resource type (if easily guessable)
        if ((resource_type == null) || (resource_type == Object.class)) {
            // Same type lookup as for the protocol list, applied to the original exceptions
            // resource.
            resource_type =
                    (Class<T>) Utils.lookupClass(browser._settingsOriginal.getProxyExceptionsResource());
        }

        return WindowsProxySettings.createProxyResource(settings.getProxyExceptions(),
                resource_type);
    }

    /**
     * Handles autoproxy URLs whose path ends in ".ins", in any case: the file is fetched, and each
     * key=value line in its [Proxy] section is applied to the settings. Only after the whole file
     * is read is autoproxy switched off, so the URL is not later used as a script. Any failure is
     * logged; values applied before it stay, and autoproxy stays on.
     */
    public static void processWindowsINSAutoProxyConfiguration(BrowserProxySettings settings) {
        // an autoproxy url pointing to an .ins file is read here and its
        // [Proxy] section applied to the settings directly
        if (!settings.useAutoProxy())
            return;

        URL autoproxy_url;
        try {
            // A malformed URL is logged and the settings are left unchanged.
            autoproxy_url = settings.getAutoProxyUrl();
        } catch (MalformedURLException mue) {
            Debug.log.out("InternetExplorer.processInsAutoProxyConfiguration() "
                            + "- invalid autoproxy url detected", mue);
            return;
        }
        if ((autoproxy_url != null) && autoproxy_url.getPath().toLowerCase().endsWith(".ins")) {
            try {
                // retrieve the contents
                URLConnection con =
                        autoproxy_url.openConnection(Proxy.NO_PROXY);
                StringBuilder loaded = null;
                // The whole file is buffered for the debug log only when autoconfig tracing is on.
                if (AutoProxyCalculator._debug_autoconfig_trap) {
                    loaded = new StringBuilder(10240 + 180);
                    loaded.append("InternetExplorer.processInsAutoProxyConfiguration() - processed file ");
                    loaded.append(autoproxy_url).append(Utils.EOL);
                }
                BufferedReader in =
                        new BufferedReader(StreamUtils.openTextStream(con));
                try {
                boolean in_proxy = false;
                String line;
                while ((line = in.readLine()) != null) {
                    if (loaded != null)
                        loaded.append(line).append(Utils.EOL);

                    // A section header switches the state; only an exact, case-sensitive "[Proxy]"
                    // enables handling, and any later header switches it off again.
                    if (line.startsWith("[") && line.endsWith("]")) {
                        in_proxy = "[Proxy]".equals(line);
                        continue;
                    }
                    if (!in_proxy)
                        continue;

                    // Lines without '=' are skipped, and key and value are not trimmed, so keys
                    // must match exactly.
                    int key_sep = line.indexOf('=');
                    if (key_sep < 0)
                        continue;
                    String key = line.substring(0, key_sep);
                    String value = line.substring(key_sep + 1);

                    if (key.endsWith("_Proxy_Server")) {
                        String protocol;
                        // Protocol_Proxy_Servers
                        if ("Secure_Proxy_Server".equals(key))
                            protocol = "https";
                        else
                            protocol =
                                    key.substring(0, key.indexOf('_')).toLowerCase();
                        settings.setProxy(protocol, value);
                    } else if ("Proxy_Enable".equals(key)) {
                        try {
                            // Any nonzero integer enables the proxy; a non-numeric value is logged
                            // and the flag left unchanged.
                            settings.setUseProxy(Integer.parseInt(value) != 0);
                        } catch (NumberFormatException nfe) {
                            Debug.log.out("Error parsing Proxy_Enable in autoconfig script", nfe);
                        }
                    } else if ("Proxy_Override".equals(key)) {
                        parseIgnoreList(settings, value);
                    }
                }
                } finally {
                    in.close();
                }

                settings.setUseAutoProxy(false);

                if (loaded != null)
                    Debug.log.out(loaded.toString());
            } catch (Exception e) {
                Debug.log.out("InternetExplorer.processInsAutoProxyConfiguration() "
                                + "- error processing proxy configuration from "
                                + autoproxy_url,
                        e);
            }
        }
    }

    /**
     * Works on a clone so the original settings stay as read from the system. Auto-detected
     * settings get their autoconfig URL looked up through DHCP and DNS (flags 3) with a 4096-byte
     * buffer. Autoproxy is used only if a URL was found; a detection IOException is logged and the
     * clone kept as is, before any .ins file is applied.
     */
    public static BrowserProxySettings loadWindowsSystemwideSettingsForRecording(Browser browser) {
        BrowserProxySettings settings = browser.getOriginalProxySettings().getClone();
        if (settings.getSettingsAutoDetected()) {
            try {
                settings.setAutoProxy(InternetExplorer.detectAutoProxyUrl(AUTO_PROXY_URL_DEFAULT_BUFFER_SIZE,
                        PROXY_AUTO_DETECT_TYPE_DHCP | PROXY_AUTO_DETECT_TYPE_DNS_A));
                Debug.log
                        .out("InternetExplorer.loadSettingsForRecording() - detected autoproxy url: "
                                + settings.getAutoProxy());
                settings.setUseAutoProxy(settings.getAutoProxy() != null);
            } catch (IOException pce) {
                Debug.log
                        .out("InternetExplorer.loadSettingsForRecording() - error during proxy configuration autodetect:",
                                pce);
            }
        }

        processWindowsINSAutoProxyConfiguration(settings);

        return settings;
    }

    /**
     * Checks String first, so Object or CharSequence targets also get the joined string. A
     * String[] target gets the list as an array, and any other type throws
     * UnsupportedOperationException.
     */
    private static <T> T toResource(List<String> l, String sep, Class<T> target_type) {
        if (target_type.isAssignableFrom(String.class))
            return target_type.cast(StringUtils.writeWithSeparator(l, sep));
        if (target_type.isAssignableFrom(String[].class))
            return target_type.cast(l.toArray(new String[l.size()]));
        throw new UnsupportedOperationException("unsupported resource type: "
                + target_type);
    }

    /**
     * Writes one value under the current-user key, choosing the registry setter from the value's
     * Java type. Outside user scope, or for a null value, the value is deleted instead. Any type
     * not listed throws IllegalArgumentException.
     */
    private static void saveSetting(String param, RegistryKey user_key, Object value,
            boolean is_user) throws IOException {
        if (!is_user || (value == null))
            // don't mess with the shared configuration
            user_key.deleteValue(param);
        else if (value instanceof String)
            user_key.setStringValue(param, (String) value);
        else if (value instanceof String[])
            user_key.setMultiStringValue(param, (String[]) value);
        else if (value instanceof Iterable<?>)
            user_key.setMultiStringValue(param, (Iterable<String>) value);
        else if (value instanceof Integer)
            user_key.setIntValue(param, ((Integer) value).intValue());
        else if (value instanceof Long)
            user_key.setLongValue(param, ((Long) value).longValue());
        else if (value instanceof byte[])
            user_key.setBinaryValue(param, (byte[]) value);
        else
            throw new IllegalArgumentException("Unsupported value type: " + value.getClass());
    }

    /**
     * Returns a value shaped like example, carrying b. A RegistryResource is rebuilt around its
     * converted inner value. A byte[] becomes a new zeroed array of the same length whose first
     * byte is 1 when b is true. Integer and Long become 0 or 1 of the same class. For example,
     * (true, Long 0) gives Long 1, and (false, byte[]{1,5}) gives byte[]{0,0}.
     */
    @SuppressWarnings("PMD.UselessParentheses")
    static Object booleanToResource(boolean b, Object example) {
        if (example instanceof InternetExplorer.RegistryResource) {
            InternetExplorer.RegistryResource rr = (InternetExplorer.RegistryResource) example;
            return new InternetExplorer.RegistryResource(rr, booleanToResource(b, rr._resource_value));
        }

        if (example instanceof byte[]) {
            byte[] hold = (byte[]) example;
            hold = new byte[hold.length];
            if (b)
                hold[0] = (byte) 0x01;
            example = hold;
        } else if (example instanceof Number) {
            int value = b ? (1) : (0);
            if (example instanceof Integer)
                example = value;
            else if (example instanceof Long)
                example = Long.valueOf(value);
        }

        // Other Number subclasses, null and other types come back unchanged, so a null example
        // yields null and the caller's save deletes the value.
        return example;
    }
}
