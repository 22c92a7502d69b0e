package com.aldelix.browser;

import java.io.Serializable;

/**
 * One per-connection option of the Windows internet settings (INTERNET_PER_CONN_OPTION): an
 * option code and its value. The value is an Integer for flag options and a String otherwise;
 * null means not set.
 *
 * @param <T> the type of the value
 */
public final class ConnectionOption<T> implements Serializable {
    public ConnectionOption(int option_code, Class<T> value_type) {
        _option_code = option_code;
        _value_type = value_type;
    }

    /** INTERNET_PER_CONN_FLAGS: 1 direct, 2 proxy, 4 auto-config URL, 8 auto-detect. */
    public static ConnectionOption<Integer> optionProxyTypeFlags() {
        return new ConnectionOption<Integer>(PER_CONN_FLAGS, Integer.class);
    }

    /** INTERNET_PER_CONN_PROXY_SERVER. */
    public static ConnectionOption<String> optionProxyServer() {
        return new ConnectionOption<String>(PER_CONN_PROXY_SERVER, String.class);
    }

    /** INTERNET_PER_CONN_PROXY_BYPASS. */
    public static ConnectionOption<String> optionProxyBypass() {
        return new ConnectionOption<String>(PER_CONN_PROXY_BYPASS, String.class);
    }

    /** INTERNET_PER_CONN_AUTOCONFIG_URL. */
    public static ConnectionOption<String> optionProxyAutoconfigUrl() {
        return new ConnectionOption<String>(PER_CONN_AUTOCONFIG_URL, String.class);
    }

    /** INTERNET_PER_CONN_AUTODISCOVERY_FLAGS. */
    public static ConnectionOption<Integer> optionProxyAutoDiscoveryFlags() {
        return new ConnectionOption<Integer>(PER_CONN_AUTODISCOVERY_FLAGS, Integer.class);
    }

    @Override
    public String toString() {
        String name;
        switch (_option_code) {
        case PER_CONN_FLAGS:
            name = "FLAGS";
            break;
        case PER_CONN_PROXY_SERVER:
            name = "PROXY_SERVER";
            break;
        case PER_CONN_PROXY_BYPASS:
            name = "PROXY_BYPASS";
            break;
        case PER_CONN_AUTOCONFIG_URL:
            name = "AUTOCONFIG_URL";
            break;
        case PER_CONN_AUTODISCOVERY_FLAGS:
            name = "AUTODISCOVERY_FLAGS";
            break;
        default:
            name = String.valueOf(_option_code);
        }
        return name + '=' + _value;
    }

    public static final int PER_CONN_FLAGS = 1;
    public static final int PER_CONN_PROXY_SERVER = 2;
    public static final int PER_CONN_PROXY_BYPASS = 3;
    public static final int PER_CONN_AUTOCONFIG_URL = 4;
    public static final int PER_CONN_AUTODISCOVERY_FLAGS = 5;

    /** The option code. */
    public final int _option_code;
    /** The value; set before the option is stored, filled when it is queried. */
    public T _value;
    private final Class<T> _value_type;

    private static final long serialVersionUID = 1L;
}
