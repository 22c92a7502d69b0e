package com.dalvinia.net.http.io;

/**
 * Thrown when a user may not open a connection to a server.
 */
public class ServerAccessDeniedException extends Exception
{
    public ServerAccessDeniedException(String message)
    {
        super(message);
    }

    private static final long serialVersionUID = 1L;
}
