/*
 * Keeps variables in one insertion-ordered map guarded by the object's lock. A null value removes
 * the variable, so the map holds no nulls and a null lookup means the variable is missing.
 */
package com.dalvinia.net.http.userstate;

import com.aldelix.param.MissingVariableError;
import com.dalvinia.net.http.UserState;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Variables that exist without a user: constants made by the program (e.g. the name of the load
 * test), which can be sent to the engines.
 */
public class SyntheticUserState implements IContextualUserState, Serializable
{
    public SyntheticUserState()
    {
    }

    @Override
    public synchronized byte[] getUserVariable(String name) throws MissingVariableError
    {
        // The stored array itself is returned, the same one the caller passed to setUserVariable.
        byte[] value = _variables.get(name);
        if (value == null)
            throw new MissingVariableError(name);
        return value;
    }

    @Override
    public synchronized boolean hasUserVariable(String name)
    {
        return _variables.containsKey(name);
    }

    @Override
    public synchronized void setUserVariable(String name, byte[] value)
    {
        if (value == null)
            _variables.remove(name);
        else
            _variables.put(name, value);
    }

    @Override
    public synchronized void clearUserVariable(String name)
    {
        _variables.remove(name);
    }

    @Override
    public synchronized Collection<String> getUserVariableNames()
    {
        // A copy of the names is returned, so callers can iterate after the lock is released.
        return new ArrayList<String>(_variables.keySet());
    }

    @Override
    public UserState dubiousGetBackingUserState()
    {
        // No UserState lies underneath these variables.
        return null;
    }

    @Override
    public synchronized String toString()
    {
        // Only the names are shown, not the values.
        return "SyntheticUserState" + _variables.keySet();
    }

    private final Map<String, byte[]> _variables = new LinkedHashMap<String, byte[]>();

    private static final long serialVersionUID = 1L;
}
