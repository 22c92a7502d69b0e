package com.dalvinia.net;

/**
 * The server closed the connection while a request was being written or its response read.
 */
public class UnexpectedConnectionCloseError extends NetworkError {
    public UnexpectedConnectionCloseError(String description, Throwable exception) {
        super(description, exception);
    }

    private static final long serialVersionUID = 1L;
}
