package com.dalvinia.net.http.userstate;

import com.aldelix.param.MissingVariableError;
import com.dalvinia.net.http.UserState;

import java.util.Collection;

/**
 * User variables as seen from one place of playback: the user's own variables, combined with
 * constants of the page, the testcase or the whole load test.
 */
public interface IContextualUserState
{
    /**
     * Returns the value of the variable.
     *
     * @throws MissingVariableError if the variable has no value
     */
    byte[] getUserVariable(String name) throws MissingVariableError;

    /**
     * Tests whether the variable has a value.
     */
    boolean hasUserVariable(String name);

    void setUserVariable(String name, byte[] value);

    void clearUserVariable(String name);

    /**
     * Returns the names of the variables that have a value.
     */
    Collection<String> getUserVariableNames();

    /**
     * Returns the plain user state underneath, or null if there is none. Writing to it bypasses
     * the layering, hence the name.
     */
    UserState dubiousGetBackingUserState();
}
