/*
 * Base of response checks: subclasses implement validate, returning a failure description or null.
 * They inherit Actor methods that report null dependencies and keep the validator itself when
 * references are replaced.
 */
package com.dalvinia.net.http.validator;

import com.dalvinia.net.http.HttpResponse;
import com.dalvinia.net.http.HttpTransaction;
import com.dalvinia.net.http.UserState;
import com.dalvinia.net.http.actors.Actor;
import com.dalvinia.trainer.playback.datasource2.DataSource;
import com.dalvinia.trainer.playback.datasource2.DataSourceReplacementContext;
import com.dalvinia.trainer.playback.datasource2.Http;

import java.io.Serializable;
import java.util.Set;

/**
 * Checks a response received during playback.
 */
public abstract class HttpValidator implements Actor, Serializable
{
    protected HttpValidator()
    {
    }

    /**
     * Returns a description of the failure, or null if the response is valid.
     */
    public abstract String validate(HttpTransaction txn, UserState state, HttpResponse response);

    @Override
    public Set<DataSource<Http>> getDependencies()
    {
        return null;
    }

    @Override
    public Actor replaceReferences(DataSourceReplacementContext references)
    {
        // The base holds no data source references, so there is nothing to replace and the same
        // instance is returned.
        return this;
    }

    private static final long serialVersionUID = 1L;
}
