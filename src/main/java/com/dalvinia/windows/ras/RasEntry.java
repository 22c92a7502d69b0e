package com.dalvinia.windows.ras;

/**
 * The settings of a phonebook entry (RASENTRY) that the network lookup uses. Created by the
 * native code.
 */
public class RasEntry {

    /**
     * @param device_name the device name (szDeviceName)
     * @param device_type the device type (szDeviceType, e.g. "vpn", "modem")
     * @param options the RASEO_* option flags (dwfOptions)
     * @param type the entry type (dwType, e.g. 2 RASET_Vpn)
     */
    public RasEntry(String device_name, String device_type, int options, int type) {
        _device_name = device_name;
        _device_type = device_type;
        _options = options;
        _type = type;
    }

    public String getDeviceName() {
        return _device_name;
    }

    public String getDeviceType() {
        return _device_type;
    }

    public int getOptions() {
        return _options;
    }

    public int getType() {
        return _type;
    }

    private final String _device_name;
    private final String _device_type;
    private final int _options;
    private final int _type;
}
