package com.dalvinia.net.http.filter;

import com.aldelix.param.OutOfDataError;
import com.dalvinia.net.http.HttpMessage;
import com.dalvinia.net.http.NetworkContext;
import com.dalvinia.net.http.UserState;
import com.dalvinia.net.http.actors.Actor;
import com.dalvinia.trainer.playback.datasource2.DataSource;
import com.dalvinia.trainer.playback.datasource2.DataSourceReplacementContext;
import com.dalvinia.trainer.playback.datasource2.Http;

import java.io.Serializable;
import java.util.Set;

/**
 * Replaces one region of a recorded request with other bytes when the request is sent. Filters
 * of one message run by priority (10, 50, then 70 for the start line and 90 for the headers), so
 * a later filter can use the output of earlier ones.
 */
public abstract class HttpFilter implements Actor, Serializable
{
    public static final int SEGMENT_START_LINE = 0;
    public static final int SEGMENT_HEADERS = 1;
    public static final int SEGMENT_BODY = 2;

    protected HttpFilter(int segment, int priority)
    {
        _segment = segment;
        _priority = priority;
    }

    /**
     * Returns the segment the filter applies to: 0 start line, 1 headers, 2 body.
     */
    public int getMessageSegment()
    {
        return _segment;
    }

    public int getPriority()
    {
        return _priority;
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
     * Returns the user variable the filter reads, or null.
     */
    public String getVariableName()
    {
        return null;
    }

    /**
     * Returns the ID of the transaction that must complete before the filter can run, or 0.
     */
    public int getPrerequisiteTransactionID()
    {
        return 0;
    }

    /**
     * Returns the region of the message that the filter replaces, or null if the filter does not
     * apply to the message.
     */
    public abstract FilterTarget findTarget(HttpMessage message);

    /**
     * Returns the bytes that replace the target.
     *
     * @param map where the filters of the message apply (may be used to find other filters' data)
     * @param buffer the output of the filters resolved before (may be null)
     * @param target the region replaced (may be null)
     */
    public abstract byte[] resolveFilter(HttpMessage message, UserState state, NetworkContext context, FilterMap map,
                                         FilterDataBuffer buffer, FilterTarget target)
        throws OutOfDataError;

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

    @Override
    public String toString()
    {
        return getClass().getSimpleName() + (_tag != null ? "[" + _tag + ']' : "");
    }

    private final int _segment;
    private final int _priority;
    private String _tag;

    private static final long serialVersionUID = 1L;
}
