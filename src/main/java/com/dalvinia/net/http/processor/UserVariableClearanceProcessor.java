/*
 * Removes one named variable from the virtual user's state each time a transaction reaches this
 * processor. It reports the after-extraction priority class, and the transaction, response,
 * connection handler, user and assembler it is given are not read.
 */
package com.dalvinia.net.http.processor;

import com.dalvinia.net.http.HttpResponse;
import com.dalvinia.net.http.HttpTransaction;
import com.dalvinia.net.http.UserState;
import com.dalvinia.net.http.io.ServerConnectionHandler;
import com.dalvinia.trainer.playback.VirtualUser;
import com.dalvinia.trainer.playback.datasource2.DataSourceAssembler;

/**
 * Clears a user variable after the last transaction that reads it, so its memory is freed and a
 * stale value is never used later.
 */
public class UserVariableClearanceProcessor extends TransactionProcessor
{
    public UserVariableClearanceProcessor(String variable_name)
    {
        _variable_name = variable_name;
    }

    public String getVariableName()
    {
        return _variable_name;
    }

    @Override
    public int getPriorityClass()
    {
        // This priority class places the clearing after the processors that extract values from
        // the response.
        return PRIORITY_AFTER_EXTRACTION;
    }

    @Override
    public boolean processTransaction(HttpTransaction txn, HttpResponse response, UserState state,
                                      ServerConnectionHandler handler, VirtualUser user, DataSourceAssembler assembler)
    {
        // A later read of the variable by this user finds it cleared.
        state.clearVariable(_variable_name);
        return false;
    }

    @Override
    public String toString()
    {
        return "UserVariableClearanceProcessor[" + _variable_name + ']';
    }

    private final String _variable_name;

    private static final long serialVersionUID = 1L;
}
