package com.dalvinia.net.http;

import java.io.Serializable;

/**
 * Timing and size measurements of one HTTP transaction. Durations are in milliseconds.
 */
public class HttpTransactionMetrics implements Serializable, Cloneable
{
    public HttpTransactionMetrics()
    {
    }

    /** Time spent establishing the connection (0 when an open connection was reused). */
    public long getConnectionDuration()
    {
        return _connection_duration;
    }

    public void setConnectionDuration(long ms)
    {
        _connection_duration = ms;
    }

    /** Time spent writing the request. */
    public long getRequestDuration()
    {
        return _request_duration;
    }

    public void setRequestDuration(long ms)
    {
        _request_duration = ms;
    }

    /** Time from the end of the request to the first byte of the response. */
    public long getTimeToFirstByte()
    {
        return _time_to_first_byte;
    }

    public void setTimeToFirstByte(long ms)
    {
        _time_to_first_byte = ms;
    }

    /** Time from the first to the last byte of the response. */
    public long getResponseDuration()
    {
        return _response_duration;
    }

    public void setResponseDuration(long ms)
    {
        _response_duration = ms;
    }

    /**
     * Returns the total duration of the transaction: connection, request, wait and response.
     */
    public long getDuration()
    {
        return _connection_duration + _request_duration + _time_to_first_byte + _response_duration;
    }

    public void setRequestSize(int bytes)
    {
        _request_size = bytes;
    }

    public int getResponseSize()
    {
        return _response_size;
    }

    public void setResponseSize(int bytes)
    {
        _response_size = bytes;
    }

    /** Wall-clock time (ms since the epoch) at which the request started, or 0 if unknown. */
    public long getRequestStartTime()
    {
        return _request_start_time;
    }

    public void setRequestStartTime(long ms)
    {
        _request_start_time = ms;
    }

    @Override
    public Object clone()
    {
        try
        {
            return super.clone();
        }
        catch (CloneNotSupportedException cnse)
        {
            throw new IllegalStateException(cnse);
        }
    }

    @Override
    public String toString()
    {
        return "connect=" + _connection_duration + "ms, request=" + _request_duration + "ms, ttfb=" + _time_to_first_byte
            + "ms, response=" + _response_duration + "ms, size=" + _request_size + '/' + _response_size;
    }

    private long _connection_duration;
    private long _request_duration;
    private long _time_to_first_byte;
    private long _response_duration;
    private int _request_size;
    private int _response_size;
    private long _request_start_time;

    private static final long serialVersionUID = 1L;
}
