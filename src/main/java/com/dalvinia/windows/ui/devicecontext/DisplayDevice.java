package com.dalvinia.windows.ui.devicecontext;

/**
 * A display device (DISPLAY_DEVICE) from EnumDisplayDevices. Created by the native code.
 */
public class DisplayDevice {

    /**
     * @param device_name the device name (e.g. "\\.\DISPLAY1")
     * @param device_string the description of the adapter
     * @param state_flags the DISPLAY_DEVICE_* state flags (1 attached to the desktop, 4 primary)
     */
    public DisplayDevice(String device_name, String device_string, int state_flags) {
        _device_name = device_name;
        _device_string = device_string;
        _state_flags = state_flags;
    }

    /**
     * @return whether all bits of the flag are set
     */
    public boolean hasStateFlag(int flag) {
        return (_state_flags & flag) == flag;
    }

    @Override
    public String toString() {
        return _device_name + " (" + _device_string + ", flags=0x" + Integer.toHexString(_state_flags) + ")";
    }

    public final String _device_name;
    public final String _device_string;
    public final int _state_flags;
}
