/*
 * Stand-in for peltanor.SetProxy, the maker's JNI class of the "PeltaNorProxy" native library
 * (a Windows DLL that applies proxy settings to Internet Explorer processes). The native library
 * is not available; the class declares its native methods and callbacks so that callers compile.
 * Callers load the library themselves (System.loadLibrary("PeltaNorProxy")) before using it.
 */
package peltanor;

public class SetProxy {

    public SetProxy() {
    }

    /**
     * Asks the stub to give the next n launched instances of the executable (name without
     * extension) the proxy server string, waiting at most timeout_seconds.
     */
    public native void setNextInstanceProxyServer(String executable, int n, int timeout_seconds, String proxy)
            throws Exception;

    /**
     * Applies the proxy server string to the WinINet settings of this process.
     */
    public native void setInProcessProxyServer(String proxy) throws Exception;

    /** Called by the native stub when a launched instance received the proxy settings. */
    public void onSetProxy() {
    }

    /** Called by the native stub when no instance was launched before the timeout. */
    public void onTimeout() {
    }
}
