package com.dalvinia.net.http.io;

/**
 * Thrown by a transaction interceptor that cannot handle a response it has to handle.
 */
public class TransactionInterceptException extends Exception
{
    public TransactionInterceptException(String message)
    {
        super(message);
    }

    public TransactionInterceptException(Throwable cause)
    {
        super(cause);
    }

    private static final long serialVersionUID = 1L;
}
