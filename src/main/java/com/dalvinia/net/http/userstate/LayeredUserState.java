/*
 * Reads scan the layers in array order and answer from the first non-null layer that has the
 * variable. setUserVariable, clearUserVariable and the backing user state all go to the primary
 * alone.
 */
package com.dalvinia.net.http.userstate;

import com.aldelix.param.MissingVariableError;
import com.dalvinia.net.http.UserState;

import java.util.Collection;
import java.util.LinkedHashSet;

/**
 * Looks variables up in several states in turn (the first that has the variable wins) and writes
 * to one primary state. Null layers are skipped.
 */
public class LayeredUserState implements IContextualUserState
{
    public LayeredUserState(IContextualUserState[] layers, IContextualUserState primary)
    {
        _layers = layers;
        _primary = primary;
    }

    @Override
    public byte[] getUserVariable(String name) throws MissingVariableError
    {
        for (IContextualUserState layer : _layers)
        {
            // hasUserVariable is asked before getUserVariable, so a layer without the variable is
            // passed over instead of throwing. With layers page then user, both holding x, the
            // page's value is returned.
            if (layer != null && layer.hasUserVariable(name))
                return layer.getUserVariable(name);
        }
        throw new MissingVariableError(name);
    }

    @Override
    public boolean hasUserVariable(String name)
    {
        for (IContextualUserState layer : _layers)
        {
            if (layer != null && layer.hasUserVariable(name))
                return true;
        }
        return false;
    }

    @Override
    public void setUserVariable(String name, byte[] value)
    {
        // Writes reach only the primary, so clearing there leaves a value in another layer
        // visible. If the primary is not among the layers, a value set here is never read back.
        _primary.setUserVariable(name, value);
    }

    @Override
    public void clearUserVariable(String name)
    {
        _primary.clearUserVariable(name);
    }

    @Override
    public Collection<String> getUserVariableNames()
    {
        // A LinkedHashSet drops names held by several layers and keeps the order in which they are
        // first met.
        Collection<String> names = new LinkedHashSet<String>();
        for (IContextualUserState layer : _layers)
        {
            if (layer != null)
                names.addAll(layer.getUserVariableNames());
        }
        return names;
    }

    @Override
    public UserState dubiousGetBackingUserState()
    {
        return _primary.dubiousGetBackingUserState();
    }

    private final IContextualUserState[] _layers;
    private final IContextualUserState _primary;
}
