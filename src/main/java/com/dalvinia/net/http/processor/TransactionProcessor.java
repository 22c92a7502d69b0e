package com.dalvinia.net.http.processor;

import com.dalvinia.net.http.HttpResponse;
import com.dalvinia.net.http.HttpTransaction;
import com.dalvinia.net.http.UserState;
import com.dalvinia.net.http.actors.Actor;
import com.dalvinia.net.http.io.ServerConnectionHandler;
import com.dalvinia.trainer.playback.VirtualUser;
import com.dalvinia.trainer.playback.datasource2.DataSource;
import com.dalvinia.trainer.playback.datasource2.DataSourceAssembler;
import com.dalvinia.trainer.playback.datasource2.DataSourceReplacementContext;
import com.dalvinia.trainer.playback.datasource2.Http;

import java.io.Serializable;
import java.util.Set;

/**
 * Acts on a transaction during playback, at the stage given by its priority class.
 */
public abstract class TransactionProcessor implements Actor, Serializable
{
    /** Runs before the request is built (no handler, no response yet). */
    public static final int PRIORITY_BEFORE_REQUEST = 3;
    /** Runs when the response is complete, before validators and extractors; may cancel them. */
    public static final int PRIORITY_RESPONSE = 0;
    /** Runs after validators and extractors. */
    public static final int PRIORITY_AFTER_EXTRACTION = 2;

    protected TransactionProcessor()
    {
    }

    /**
     * Returns the stage at which the processor runs.
     */
    public abstract int getPriorityClass();

    /**
     * Processes the transaction.
     *
     * @param response the response, or null before the request
     * @param handler the connection that carried the transaction, or null before the request
     * @return true to cancel the rest of the processing of the transaction
     */
    public abstract boolean processTransaction(HttpTransaction txn, HttpResponse response, UserState state,
                                               ServerConnectionHandler handler, VirtualUser user,
                                               DataSourceAssembler assembler);

    public String getTag()
    {
        return _tag;
    }

    public void setTag(String tag)
    {
        _tag = tag;
    }

    @Override
    public Set<DataSource<Http>> getDependencies()
    {
        return null;
    }

    @Override
    public Actor replaceReferences(DataSourceReplacementContext references)
    {
        return this;
    }

    private String _tag;

    private static final long serialVersionUID = 1L;
}
