package com.dalvinia.net.http.userstate;

import com.aldelix.param.MissingVariableError;
import com.dalvinia.net.http.UserState;

import java.nio.charset.StandardCharsets;
import java.util.Collection;

/**
 * A contextual user state with text setters, over another state. An explicit core state can be
 * named as the backing user state.
 */
public class ContextualUserStateFacade implements IContextualUserState
{
    public ContextualUserStateFacade(IContextualUserState state)
    {
        this(state, null);
    }

    public ContextualUserStateFacade(IContextualUserState state, UserState core)
    {
        _state = state;
        _core = core;
    }

    /**
     * Returns the state this facade shows.
     */
    public IContextualUserState getImplementation()
    {
        return _state;
    }

    /**
     * Sets the variable to the UTF-8 bytes of the text.
     */
    public void setUserVariable(String name, String value)
    {
        _state.setUserVariable(name, value == null ? null : value.getBytes(StandardCharsets.UTF_8));
    }

    @Override
    public void setUserVariable(String name, byte[] value)
    {
        _state.setUserVariable(name, value);
    }

    @Override
    public byte[] getUserVariable(String name) throws MissingVariableError
    {
        return _state.getUserVariable(name);
    }

    @Override
    public boolean hasUserVariable(String name)
    {
        return _state.hasUserVariable(name);
    }

    @Override
    public void clearUserVariable(String name)
    {
        _state.clearUserVariable(name);
    }

    @Override
    public Collection<String> getUserVariableNames()
    {
        return _state.getUserVariableNames();
    }

    @Override
    public UserState dubiousGetBackingUserState()
    {
        if (_core != null)
            return _core;
        return _state.dubiousGetBackingUserState();
    }

    private final IContextualUserState _state;
    private final UserState _core;

}
