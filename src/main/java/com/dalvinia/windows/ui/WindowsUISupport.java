package com.dalvinia.windows.ui;

import com.aldelix.trainer.server.XPSystem;
import com.dalvinia.windows.ui.devicecontext.DeviceMode;
import com.dalvinia.windows.ui.devicecontext.DisplayDevice;

import java.io.IOException;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * Desktops and display settings of Windows (user32), through the native library that XPSystem
 * loads.
 */
public class WindowsUISupport {

    /**
     * @param system the system, whose creation loaded the native library
     */
    public static WindowsUISupport createInstance(XPSystem system) {
        if (system == null) {
            throw new NullPointerException();
        }
        return new WindowsUISupport();
    }

    private WindowsUISupport() {
    }

    /**
     * @param flags the EnumDisplayDevices flags
     * @return the display devices of the system (read-only)
     */
    public List<DisplayDevice> getDisplayDevices(int flags) throws IOException {
        return Collections.unmodifiableList(Arrays.asList(enumDisplayDevices(flags)));
    }

    /**
     * @return the desktop of the calling thread (GetThreadDesktop); it need not be closed
     */
    public Desktop getCurrentThreadDesktop() throws IOException {
        return new Desktop(getThreadDesktop(), false);
    }

    /**
     * Opens the desktop that receives user input (OpenInputDesktop); the caller must close it.
     *
     * @param access the desired access (e.g. Integer.MIN_VALUE for MAXIMUM_ALLOWED)
     */
    public Desktop openInputDesktop(int flags, boolean inherit, int access) throws IOException {
        return new Desktop(openInputDesktopHandle(flags, inherit, access), true);
    }

    /**
     * Changes the settings of the default display (ChangeDisplaySettings).
     */
    public void changeDisplaySettings(DeviceMode mode, int flags) throws IOException {
        changeDisplaySettings(null, mode, flags);
    }

    /**
     * Changes the settings of the display device (ChangeDisplaySettingsEx).
     *
     * @param device the device name, or null for the default display
     * @throws IOException when the change fails (with the DISP_CHANGE_* result)
     */
    public void changeDisplaySettings(String device, DeviceMode mode, int flags) throws IOException {
        int result = changeDisplaySettingsEx(device, mode, flags);
        if (result != 0) {
            throw new IOException("display settings not changed (DISP_CHANGE " + result + ")");
        }
    }

    private static native DisplayDevice[] enumDisplayDevices(int flags) throws IOException;

    private static native long getThreadDesktop() throws IOException;

    private static native long openInputDesktopHandle(int flags, boolean inherit, int access) throws IOException;

    /** @return the DISP_CHANGE_* result, 0 on success */
    private static native int changeDisplaySettingsEx(String device, DeviceMode mode, int flags);
}
