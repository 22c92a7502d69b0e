package com.dalvinia.net.http;

/**
 * Limits the rate at which a virtual user takes in bytes, to simulate a slower network. The
 * thread that reports the bytes is held back for as long as the bytes would take to arrive at the
 * configured bit rate. A limit of 0 or less, or an infinite one, means no limit.
 */
public class BandwidthThrottle
{
    public BandwidthThrottle()
    {
    }

    /**
     * Sets the limit in bits per second.
     */
    public synchronized void setBandwidthLimitbpS(double bits_per_second)
    {
        if (bits_per_second <= 0 || Double.isInfinite(bits_per_second) || Double.isNaN(bits_per_second))
            _ns_per_byte = 0;
        else
            _ns_per_byte = 8e9 / bits_per_second;
        _next_free_ns = 0;
    }

    /**
     * Accounts for bytes just received, waiting as long as needed to keep the configured rate.
     */
    public void processBytes(int bytes)
    {
        long wait_ns;
        synchronized (this)
        {
            if (_ns_per_byte == 0 || bytes <= 0)
                return;
            long now = System.nanoTime();
            long start = Math.max(now, _next_free_ns);
            _next_free_ns = start + (long) (bytes * _ns_per_byte);
            wait_ns = _next_free_ns - now;
        }
        // short waits are carried over to later reads rather than slept one by one
        if (wait_ns < MIN_SLEEP_NS)
            return;
        try
        {
            Thread.sleep(wait_ns / 1000000L, (int) (wait_ns % 1000000L));
        }
        catch (InterruptedException ie)
        {
            Thread.currentThread().interrupt();
        }
    }

    private static final long MIN_SLEEP_NS = 2000000L;

    private double _ns_per_byte = 0;
    private long _next_free_ns = 0;
}
