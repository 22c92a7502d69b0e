package com.dalvinia.net.http;

/**
 * Helpers that create transactions and fill in their metrics.
 */
public final class HttpTransactionFactory
{
    private HttpTransactionFactory()
    {
    }

    /**
     * Creates a transaction for a request.
     */
    public static HttpTransaction createTransaction(HttpRequest request, boolean secure)
    {
        HttpTransaction txn = new HttpTransaction();
        txn.setRequest(request);
        txn.setSecure(secure);
        return txn;
    }

    /**
     * Records the size of the transaction's request and the wall-clock time at which it started,
     * given as a System.nanoTime() value.
     */
    public static void setRequestMetrics(HttpTransaction txn, long request_start_time_ns)
    {
        HttpTransactionMetrics metrics = txn.getMetrics();
        HttpRequest request = txn.getRequest();
        if (request != null)
            metrics.setRequestSize(request.getLength());
        if (request_start_time_ns != 0L)
        {
            long elapsed_ms = (System.nanoTime() - request_start_time_ns) / 1000000L;
            metrics.setRequestStartTime(System.currentTimeMillis() - elapsed_ms);
        }
    }
}
