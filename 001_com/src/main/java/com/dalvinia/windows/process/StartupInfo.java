package com.dalvinia.windows.process;

/**
 * The parts of STARTUPINFO that a new process can be given (WindowsSystem.createProcess); the
 * native code reads the fields. A null StartupInfo means the defaults.
 */
public class StartupInfo {

    /**
     * @param desktop the desktop to start on (lpDesktop, e.g. "winsta0\\default"), or null
     * @param show_window the SW_* value for the first window (wShowWindow); used only when
     *        use_show_window is set (STARTF_USESHOWWINDOW)
     */
    public StartupInfo(String desktop, boolean use_show_window, int show_window) {
        _desktop = desktop;
        _use_show_window = use_show_window;
        _show_window = show_window;
    }

    public String getDesktop() {
        return _desktop;
    }

    public boolean isUseShowWindow() {
        return _use_show_window;
    }

    public int getShowWindow() {
        return _show_window;
    }

    private final String _desktop;
    private final boolean _use_show_window;
    private final int _show_window;
}
