/*
 * Adapts a UserState to IContextualUserState by forwarding reads and writes to it. A missing
 * variable becomes false in hasUserVariable, and a null value becomes a clear.
 */
package com.dalvinia.net.http.userstate;

import com.aldelix.param.MissingVariableError;
import com.dalvinia.net.http.UserState;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * Shows a plain {@link UserState} as a contextual user state.
 */
public class ContextualUserStateAdapter implements IContextualUserState
{
    public ContextualUserStateAdapter(UserState state)
    {
        _state = state;
    }

    @Override
    public byte[] getUserVariable(String name) throws MissingVariableError
    {
        return _state.getVariable(name);
    }

    @Override
    public boolean hasUserVariable(String name)
    {
        try
        {
            // Presence is tested by whether findVariable throws MissingVariableError; its result
            // is not used.
            _state.findVariable(name);
            return true;
        }
        catch (MissingVariableError mve)
        {
            return false;
        }
    }

    @Override
    public void setUserVariable(String name, byte[] value)
    {
        // A null value clears the variable instead of being stored.
        if (value == null)
            _state.clearVariable(name);
        else
            _state.setVariable(name, value);
    }

    @Override
    public void clearUserVariable(String name)
    {
        _state.clearVariable(name);
    }

    @Override
    public Collection<String> getUserVariableNames()
    {
        List<String> names = new ArrayList<String>();
        for (String name : _state.getUserVariableNames())
        {
            // Only names that currently have a value are kept, as the interface promises for this
            // method.
            if (hasUserVariable(name))
                names.add(name);
        }
        return names;
    }

    @Override
    public UserState dubiousGetBackingUserState()
    {
        return _state;
    }

    private final UserState _state;
}
