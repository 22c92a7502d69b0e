/*
 * Holds the fixed description of one remote network connection: an id, a display name, the device
 * name and type, and two flags. All values are set once in the constructor and read through the
 * getters, and toString joins most of them into one readable label.
 */
package com.dalvinia.net.http.proxy;

/**
 * A remote network connection of this machine (dial-up or VPN), which may have its own proxy
 * settings.
 */
public class RemoteNetworkDescription
{
    public RemoteNetworkDescription(String id, String name, String device_name, String device_type,
                                    boolean remote_default_gateway, boolean vpn)
    {
        _id = id;
        _name = name;
        _device_name = device_name;
        _device_type = device_type;
        _remote_default_gateway = remote_default_gateway;
        _vpn = vpn;
    }

    public String getId()
    {
        return _id;
    }

    public String getName()
    {
        return _name;
    }

    public String getDeviceName()
    {
        return _device_name;
    }

    public String getDeviceType()
    {
        return _device_type;
    }

    @Override
    public String toString()
    {
        // For example, name "Office", device type "vpn" and device name "Miniport" with the VPN
        // flag set give "Office (vpn Miniport, VPN)"; without the flag the ", VPN" suffix is left
        // out.
        return _name + " (" + _device_type + ' ' + _device_name + (_vpn ? ", VPN" : "") + ')';
    }

    private final String _id;
    private final String _name;
    private final String _device_name;
    private final String _device_type;
    private final boolean _remote_default_gateway;
    private final boolean _vpn;
}
