package com.aldelix.net;

import com.aldelix.util.Debug;
import com.dalvinia.net.http.HttpTransaction;
import com.dalvinia.net.http.HttpTransactionMetrics;

import java.lang.reflect.Method;
import java.lang.reflect.Modifier;

//-------------------------------------------------------------------------------------------------
// TransactionTimingInfo
//-------------------------------------------------------------------------------------------------
/**
 * Internal system data class which allows HttpTransaction instances created during test execution
 * to dynamically record their own request/connection/response timings.
 */
//-------------------------------------------------------------------------------------------------
public final class TransactionTimingInfo
//-------------------------------------------------------------------------------------------------
{
     /** Transaction whose timing data is being provided. */
    public TransactionTimingInfo( HttpTransaction txn )
    {
        super();
        _txn = txn;
    }

//..................................................................................................
// readable timing attributes
//..................................................................................................

    /** Gets the WALL clock time at which the request started. */
    public long             getRequestStartTime()
        { return _request_start_time_ms; }

    /**
     * Combines the recorded wall-clock start with the request duration stored in the transaction
     * metrics, which requestCompleted writes.
     */
    public long             getRequestFinishedTime()
        { return ( _request_start_time_ms + getRequestDuration() ); }

    public long             getRequestDuration()
        { return _txn.getMetrics().getRequestDuration(); }

    /**
     * On a reused connection this returns the request start, so the connection duration works out
     * to 0.
     */
    public long             getRequestInitiatedNanos()
        { return ( _new_connection_created_for_request ? _request_initiated_time_ns :
                    _request_start_time_ns ); }

    /**
     * Get WALL clock time when request was initiated, or 0 to indicate this was not captured.
     *
     * @return time in milliseconds
     */
    public long getRequestInitiatedTime()
    {
        // Stays 0 until requestInitiated has been called.
        return _request_initiated_time_ms;
    }

    /**
     * Converts the monotonic gap to a wall-clock time. For example, a start at 1000 ms with the
     * response arriving 250,000,000 ns later gives 1250.
     */
    public long             getResponseStartTime()
        { return ( _request_start_time_ms + nsToMs(_response_start_time_ns - _request_start_time_ns) ); }

    /**
     * Counts from the initiated time, not the request start. If requestInitiated was never called,
     * the result is just the transaction duration.
     */
    public long             getResponseCompletedTime()
    { return ( getRequestInitiatedTime() + _txn.getMetrics().getDuration() ); }

    public long             getResponseDuration()
        { return _txn.getMetrics().getResponseDuration(); }

    public long             getTransactionDuration()
    { return _txn.getMetrics().getDuration(); }

    /**
     * Is 0 for a reused connection because getRequestInitiatedNanos then returns the request
     * start.
     */
    public long             getConnectionDuration()
        { return nsToMs( _request_start_time_ns - getRequestInitiatedNanos() ); }

    /** Gets the HttpTransaction to which this TimingInfo instance belongs. */
    public HttpTransaction getTransaction()
        { return _txn; }

    /** Gets the full URL representation (including protocol and authority) from the provided
     *  transaction. */
    public String getFullURL()
        { return _txn.getRequest().getFullURL( _txn.isSecure() ); }

    /**
     * Lists every public, non-static, no-argument getter that returns a primitive or a String.
     * Getters returning other types, such as getTransaction, are left out. Each entry is preceded
     * by a newline.
     */
    public String toString()
    {
        StringBuilder result = new StringBuilder(400);
        boolean first = false;
    	for ( Method meth : TransactionTimingInfo.class.getMethods() )
    	{
    		final int mod = meth.getModifiers();
    		final Class<?> rettype = meth.getReturnType();
            if ( meth.getName().startsWith("get") &&
                 Modifier.isPublic(mod) && !Modifier.isStatic(mod) &&
                 meth.getParameterTypes().length == 0 &&
                 ( rettype.isPrimitive() || rettype == String.class ) )
            {
                try {
                    if ( !first )
                        result.append('\n');
                    first = false;
                    result.append( meth.getName() );
                    result.append(" = ");
                    result.append( meth.invoke( this, (Object[])null ) );
                }
                catch ( Exception e ) {
                    // A getter that throws is logged and the listing continues with the next
                    // method.
                    Debug.log.out( "TransactionTimingInfo.toString() : ", e );
                }
			}
		}
		return result.toString();
    }

//..................................................................................................
// fields writable during processing
//..................................................................................................

    /** WALL clock time at which request was initiated. */
    public volatile long _request_initiated_time_ms = 0L;
    /** Monotonic clock time at which request was initiated. */
    public volatile long _request_initiated_time_ns = 0L;
    /** WALL clock time at which current request started. */
    public volatile long _request_start_time_ms = 0L;
    /** Monotonic clock time at which current request started. */
    public volatile long _request_start_time_ns = 0L;
    /** Monotonic clock time at which current request completed. */
    public volatile long _request_stop_time_ns = 0L;
    /** Monotonic clock time at which current response started. */
    public volatile long _response_start_time_ns = 0L;

    /** Indicates whether a connection was created to handle the request execution. Initialized to
     *  false.
     */
    public volatile boolean _new_connection_created_for_request = false;

    /**
     * Converts nanos to millis.
     *
     * @param ns value in nanos
     * @return value in millis.
     */
    public static long nsToMs(long ns)
    {
        // Rounds to the nearest millisecond: 1,499,999 ns gives 1 and 1,500,000 ns gives 2.
        return (Math.round(ns / 1e6));
    }

    public void setNewConnectionCreatedForRequest(boolean newConn)
    {
    	_new_connection_created_for_request = newConn;

        // Before requestStarted there is no start time, and requestStarted will compute the
        // duration itself. Because of this, the connection duration ends up recorded whichever of
        // the two calls comes first.
        if (_request_start_time_ns != 0L)
        {
            // With a new connection but no requestInitiated call, the initiated nanos are 0 and no
            // duration is written.
            if (getRequestInitiatedNanos() != 0L)
            {
                _txn.getMetrics().setConnectionDuration(nsToMs(_request_start_time_ns - getRequestInitiatedNanos()));
            }
        }
    }
    
    public boolean getNewConnectionCreatedForRequest()
    {
    	return _new_connection_created_for_request;
    }

    public void requestInitiated()
    {
        _request_initiated_time_ms = System.currentTimeMillis();
        _request_initiated_time_ns = System.nanoTime();
    }

    /**
     * The connection duration computed here uses the current connection flag.
     * setNewConnectionCreatedForRequest recomputes it if the flag changes later.
     */
    public void requestStarted()
    {
        _request_start_time_ms = System.currentTimeMillis();
        _request_start_time_ns = System.nanoTime();

        // Calculate connection duration from the time the request was initiated
        if (getRequestInitiatedNanos() != 0L)
            _txn.getMetrics().setConnectionDuration(nsToMs(_request_start_time_ns - getRequestInitiatedNanos()));
    }

    /**
     * requestStarted must be called first, or the duration is measured from 0.
     */
    public void requestCompleted()
    {
        _request_stop_time_ns = System.nanoTime();
        _txn.getMetrics().setRequestDuration( nsToMs( _request_stop_time_ns - _request_start_time_ns ) );
    }

    /**
     * Time to first byte is measured from the end of the request, not from its start.
     */
    public void responseStarted()
    {
        _response_start_time_ns = System.nanoTime();
        _txn.getMetrics().setTimeToFirstByte( nsToMs( _response_start_time_ns - _request_stop_time_ns ) );
    }

    /**
     * Requires responseStarted first, because the duration is measured from the response start.
     */
    public void responseCompleted()
    {
        final long stop_ns = System.nanoTime();
        _txn.getMetrics().setResponseDuration( nsToMs( stop_ns - _response_start_time_ns ) );
    }

    /** When running unit tests we may want to manually create an unsent TransactionTimingInfo
     *  instance for testing purposes - use this ONLY for unit testing. */
    public static TransactionTimingInfo createTestInfo( HttpTransaction txn )
    {
        // The monotonic start is set to 0, so the stop and response times become plain offsets. A
        // 20 ms request duration gives a stop of 20,000,000 ns. The wall start is back-dated by
        // the total duration so that the transaction appears to end now.
        TransactionTimingInfo info = new TransactionTimingInfo( txn );
        HttpTransactionMetrics metrics = txn.getMetrics();
        info._request_start_time_ms = System.currentTimeMillis() - metrics.getDuration();
        info._request_start_time_ns = 0L;
        info._request_stop_time_ns = info._request_start_time_ns + (metrics.getRequestDuration()*1000000L);
        info._response_start_time_ns = info._request_stop_time_ns + (metrics.getTimeToFirstByte()*1000000L);
        return info;
    }

//..................................................................................................
// fields
//..................................................................................................

    final public HttpTransaction _txn;
}
