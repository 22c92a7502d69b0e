package com.dalvinia.net.http.parsing;

import java.io.IOException;

/**
 * Thrown when bytes received do not form a valid HTTP message or content.
 */
public class ParsingException extends IOException
{
    public ParsingException(String message)
    {
        super(message);
    }

    public ParsingException(String message, Throwable cause)
    {
        super(message, cause);
    }

    private static final long serialVersionUID = 1L;
}
