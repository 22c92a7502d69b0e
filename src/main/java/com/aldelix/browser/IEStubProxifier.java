package com.aldelix.browser;

import com.aldelix.util.Debug;
import com.aldelix.util.DebugProperties;

import java.io.File;
import java.util.concurrent.TimeUnit;

import peltanor.SetProxy;

/**
 * This implementation of SetProxy integrates with our Java
 * infrastructure (e.g., logging).
 *
 *
 */
public class IEStubProxifier extends SetProxy {

    /**
     * Both flags are written by the native callbacks and read in waitForLaunch, always under this
     * object's lock.
     */
    private boolean _proxy_changed = false ;
    private boolean _timeout_received = false ;
    private long _timeout ;
    private TimeUnit _timeout_unit ;

    public IEStubProxifier()
    {
        // The default wait is 60 seconds. proxyNextLaunch passes it to the stub in whole seconds.
        setTimeout( 60, TimeUnit.SECONDS );
    }

    public void setTimeout( long time, TimeUnit unit )
    {
        if ( unit == null )
            throw new NullPointerException();
        // Only positive timeouts are accepted, because waitForLaunch treats a non-positive
        // remaining delay as expired.
        if ( time <= 0 )
            throw new IllegalArgumentException( Long.toString(time) );
        _timeout = time;
        _timeout_unit = unit;
    }

    /** Callback from the native stub, notifying that we got a proxy
    configuration. */
    @Override
    public void onSetProxy() {
        if ( _debug_progress )
            Debug.log.out( "IEStubProxifier - proxy configuration applied" );
        // The flag is set and waiters are woken under the lock, so waitForLaunch cannot miss the
        // change. The superclass callback runs outside the lock.
        synchronized(this) {
            _proxy_changed = true ;
            notifyAll();
        }
        super.onSetProxy() ;
    }

    /** Callback from the native stub, notifying that it has timed out. */
    @Override
    public void onTimeout() {
        if ( _debug_progress )
            Debug.log.out( "IEStubProxifier - timed out" );
        synchronized(this) {
            _timeout_received = true ;
            notifyAll();
        }
        super.onTimeout() ;
    }

    /** Fetch a server string to pass to the stub. */
    private static String getProxificationString( BrowserProxySettings settings )
    {
        String httphost = settings.getHttpProxyHost() ;
        int httpport = settings.getHttpProxyPort() ;
        String httpshost = settings.getHttpsProxyHost() ;
        int httpsport = settings.getHttpsProxyPort() ;
        StringBuilder builder = new StringBuilder(100) ;
        appendHostPort( builder, httphost, httpport ) ;
        // Same host and port gives "localhost:8080". Otherwise the result is "http=localhost:8080
        // https=localhost:8443".
        if ( (httpport != httpsport) || !httphost.equals(httpshost) ) {
            builder.insert( 0, "http=" ) ;
            builder.append( " https=" ) ;
            appendHostPort( builder, httpshost, httpsport ) ;
        }
        return builder.toString() ;
    }

    private static void appendHostPort( StringBuilder builder, String host, int port ) {
        builder.append( host ) ;
        builder.append( ':' ) ;
        builder.append( port ) ;
    }

    /** Ask the stub to apply the specified proxy settings to the next
    launched instance of the given browser's executable.
    @param browser Browser that'll do the launching.
    @param settings Proxy settings to inject into the launching browser.
    @throws Exception On failure to get the proxy settings ready.
    @throws UnsatisfiedLinkError On failure to load the JNI stub.
    */
    public void proxyNextLaunch(Browser browser, BrowserProxySettings settings) throws Exception {
        prepForProxification();
        synchronized(this) {
            _proxy_changed = false ;
            _timeout_received = false ;
        }
        String execname = new File(browser.getPath()).getName() ;
            // strip the extension
        int dot = execname.lastIndexOf('.');
        if ( dot >= 0 )
            execname = execname.substring( 0, dot );
        // toSeconds truncates, so a timeout of 1500 milliseconds is passed as 1.
        setNextInstanceProxyServer(
                execname,
                1,
                (int)_timeout_unit.toSeconds(_timeout),
                getProxificationString(settings)
            );
    }

    /** Adds debug logging to the inherited implementation. */
    @Override
    public void setNextInstanceProxyServer(String executable, int n, int timeout_seconds,
                                           String proxy) throws Exception {
        if ( _debug_progress )
            Debug.log.out( "IEStubProxifier - preparing proxification for "+executable+", "+n+", "+timeout_seconds+", "+proxy );
        super.setNextInstanceProxyServer(executable, n, timeout_seconds, proxy);
    }

    /** Wait for the stub to see the next launch.
    @see #proxyNextLaunch
    @return Returns true if the proxy config was applied, false if the
    timeout expired.
    @throws InterruptedException On interruption while waiting.
    */
    public synchronized boolean waitForLaunch() throws InterruptedException {
        // calculate our waiting threshold; ensures timeouts even in function of spurious wakeups
        long delay_ns = _timeout_unit.toNanos(_timeout) ;
        // The deadline is fixed once, so repeated or spurious wakeups only shorten the remaining
        // wait.
        long quiting_time = System.nanoTime() + delay_ns ;
        while ( (delay_ns > 0) & !(_proxy_changed | _timeout_received) ) {
            TimeUnit.NANOSECONDS.timedWait(this, delay_ns) ;
            delay_ns = quiting_time - System.nanoTime() ;
        }
        // When both callbacks arrived, the applied proxy wins and this returns true.
        return _proxy_changed ;
    }


    private static boolean _stubs_loaded = false ;
    public static boolean _debug_progress
        = DebugProperties.getDebugState("IEStubProxifier.progress");

    /** Gets the stubs loaded idempotently.
    @throws UnsatisfiedLinkError On failure to load the native library. */
    private static synchronized void prepForProxification() {
        if ( !_stubs_loaded ) {
            // If loading throws, _stubs_loaded stays false and the next call tries again.
            System.loadLibrary("PeltaNorProxy") ;
            _stubs_loaded = true ;
        }
    }

    /** Returns true only if stubs are loaded. */
    public static synchronized boolean isSupported() {
        try {
            prepForProxification() ;
        }
        catch ( UnsatisfiedLinkError ule ) {
            // A failed native load is reported as unsupported instead of being thrown.
            return false ;
        }
        return _stubs_loaded ;
    }

    /** Proxify this process using the provided proxy settings.
    @param settings Proxy settings.
    @throws UnsatisfiedLinkError On failure to ensure that stubs are loaded.
    @throws Exception On failure to proxify the process.
    */
    public static synchronized void setInProcessProxyServer( BrowserProxySettings settings )
        throws Exception
    {
        prepForProxification() ;
        String proxy = getProxificationString(settings) ;
        if ( _debug_progress )
            Debug.log.out( "IEStubProxifier - preparing in-process proxy settings: "+proxy );
        // This uses a plain SetProxy, so the logging overrides in this class do not apply to this
        // call.
        new SetProxy().setInProcessProxyServer( proxy );
    }
}
