package com.dalvinia.net.http.userstate;

import java.nio.charset.StandardCharsets;

/**
 * Creates the values of user variables.
 */
public final class UserVariables
{
    private UserVariables()
    {
    }

    /**
     * Returns the value of a variable holding the text (its UTF-8 bytes).
     */
    public static byte[] create(String text)
    {
        return text == null ? null : text.getBytes(StandardCharsets.UTF_8);
    }
}
