package com.dalvinia.net.http.extractor;

import com.aldelix.param.OutOfDataError;
import com.dalvinia.net.http.HttpRequest;
import com.dalvinia.net.http.HttpResponse;
import com.dalvinia.net.http.UserState;
import com.dalvinia.net.http.actors.Actor;
import com.dalvinia.trainer.playback.datasource2.DataSource;
import com.dalvinia.trainer.playback.datasource2.DataSourceAssembler;
import com.dalvinia.trainer.playback.datasource2.DataSourceReplacementContext;
import com.dalvinia.trainer.playback.datasource2.Http;

import java.io.Serializable;
import java.util.Collections;
import java.util.Set;

/**
 * Takes a value out of a response during playback and stores it in a user variable.
 */
public abstract class HttpExtractor implements Actor, Serializable
{
    protected HttpExtractor()
    {
    }

    /**
     * Stores the extracted value(s) in the user state.
     */
    public abstract void extractData(HttpRequest request, HttpResponse response, UserState user,
                                     DataSourceAssembler assembler)
        throws ExtractorSourceNotFoundException, OutOfDataError;

    /**
     * Returns the variable the extractor assigns.
     */
    public abstract String getVariableName();

    /**
     * Returns all variables the extractor assigns.
     */
    public Set<String> getUserVariableNames()
    {
        String name = getVariableName();
        if (name == null)
            return Collections.emptySet();
        return Collections.singleton(name);
    }

    /**
     * Returns a variable the extractor reads, or null.
     */
    public String getDependantVariable()
    {
        return null;
    }

    /**
     * Tests whether the extractor reads the content of the response (not only its headers).
     */
    public boolean requiresContent()
    {
        return true;
    }

    /**
     * Returns a text telling what the extractor does.
     */
    public CharSequence getDescription()
    {
        return toString();
    }

    /**
     * Returns what the extractor looks for, for error messages.
     */
    public Object[] getMatchComponents()
    {
        return new Object[] { getDescription() };
    }

    /**
     * Returns the priority of the extractor; extractors of higher priority run later.
     */
    public int getPriority()
    {
        return _priority;
    }

    public void setPriority(int priority)
    {
        _priority = priority;
    }

    public String getTag()
    {
        return _tag;
    }

    public void setTag(String tag)
    {
        _tag = tag;
    }

    /**
     * Tests whether a failure of the extractor is an error (else the variable keeps its value).
     */
    public boolean isRequired()
    {
        return _required;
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
    private boolean _required = true;
    private int _priority = DEFAULT_PRIORITY;

    public static final int DEFAULT_PRIORITY = 100;

    private static final long serialVersionUID = 1L;
}
