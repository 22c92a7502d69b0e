package com.dalvinia.net.http.extractor;

/**
 * Thrown when the text an extractor takes its value from is not in the response.
 */
public class ExtractorSourceNotFoundException extends Exception
{
    public ExtractorSourceNotFoundException(String message)
    {
        super(message);
    }

    private static final long serialVersionUID = 1L;
}
