package com.dalvinia.windows.ui.devicecontext;

/**
 * The display settings to change (DEVMODE): only the fields that were set are applied
 * (dmFields). The native code reads the fields.
 */
public class DeviceMode {

    public DeviceMode() {
    }

    public void setWidthPixels(int width) {
        _width = width;
        _fields |= DM_PELSWIDTH;
    }

    public void setHeightPixels(int height) {
        _height = height;
        _fields |= DM_PELSHEIGHT;
    }

    public void setBitDepth(int bits) {
        _bit_depth = bits;
        _fields |= DM_BITSPERPEL;
    }

    public int getFields() {
        return _fields;
    }

    @Override
    public String toString() {
        return "[width=" + _width + ",height=" + _height + ",depth=" + _bit_depth + ",fields=0x" + Integer.toHexString(_fields) + "]";
    }

    public static final int DM_BITSPERPEL = 0x40000;
    public static final int DM_PELSWIDTH = 0x80000;
    public static final int DM_PELSHEIGHT = 0x100000;

    int _width;
    int _height;
    int _bit_depth;
    int _fields;
}
