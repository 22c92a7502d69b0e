package com.dalvinia.net.http.extractor;

import com.dalvinia.net.http.actors.ActorList;

/**
 * The extractors of a transaction, and the subset of them that run during playback (by default
 * all, in order).
 */
public class HttpExtractorList extends ActorList<HttpExtractor>
{
    public HttpExtractorList()
    {
    }

    public HttpExtractor getExtractor(int index)
    {
        return get(index);
    }

    public void addExtractor(HttpExtractor extractor)
    {
        add(extractor);
        _active = null;
    }

    public HttpExtractor removeExtractor(int index)
    {
        _active = null;
        return remove(index);
    }

    /**
     * Returns the extractors to run, in the order to run them.
     */
    public HttpExtractor[] getActiveExtractors()
    {
        HttpExtractor[] active = _active;
        if (active == null)
            active = _actors.toArray(new HttpExtractor[_actors.size()]);
        return active;
    }

    /**
     * Sets the extractors to run and their order (after dependency analysis).
     */
    public void setActiveExtractors(HttpExtractor[] extractors)
    {
        _active = extractors;
    }

    private transient HttpExtractor[] _active;

    private static final long serialVersionUID = 1L;
}
