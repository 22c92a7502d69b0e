/*
 * Keeps up to a fixed number of idle parsers of each body parser class, each class in its own
 * deque. The get methods hand out a kept parser when there is one and create one otherwise. The
 * pool has no synchronization, so each instance belongs to one thread.
 */
package com.dalvinia.net.http.parsing;

import java.util.ArrayDeque;

/**
 * Keeps body parsers for reuse by the connections of one thread (not thread safe).
 */
public class BodyParserPool
{
    public BodyParserPool()
    {
        // Allows 8 idle parsers per class.
        this(8);
    }

    public BodyParserPool(int capacity)
    {
        _capacity = capacity;
    }

    public BodyParserFixed getFixedParser()
    {
        // poll returns null on an empty deque, which leads to a new parser.
        BodyParserFixed parser = _fixed.poll();
        return (parser != null) ? parser : new BodyParserFixed();
    }

    public BodyParserChunked getChunkedParser()
    {
        BodyParserChunked parser = _chunked.poll();
        return (parser != null) ? parser : new BodyParserChunked();
    }

    public BodyParserUntilClose getUntilCloseParser()
    {
        BodyParserUntilClose parser = _until_close.poll();
        return (parser != null) ? parser : new BodyParserUntilClose();
    }

    /**
     * Resets the parser, recycles its content parser and keeps the parser for reuse.
     */
    public void recycle(BodyParser parser)
    {
        if (parser == null)
            return;
        // The content parser goes back to the factory even when the body parser itself is then
        // dropped because its deque is full.
        ContentParserFactory.getFactory().recycle(parser.getContentParser());
        parser.reset();
        // Classes are compared exactly, so a subclass instance is never kept; a parser that is not
        // kept is simply left unreferenced.
        if (parser.getClass() == BodyParserFixed.class && _fixed.size() < _capacity)
            _fixed.add((BodyParserFixed) parser);
        else if (parser.getClass() == BodyParserChunked.class && _chunked.size() < _capacity)
            _chunked.add((BodyParserChunked) parser);
        else if (parser.getClass() == BodyParserUntilClose.class && _until_close.size() < _capacity)
            _until_close.add((BodyParserUntilClose) parser);
    }

    /**
     * The limit applies to each deque separately, so up to three times this many parsers can be
     * kept.
     */
    private final int _capacity;
    private final ArrayDeque<BodyParserFixed> _fixed = new ArrayDeque<BodyParserFixed>();
    private final ArrayDeque<BodyParserChunked> _chunked = new ArrayDeque<BodyParserChunked>();
    private final ArrayDeque<BodyParserUntilClose> _until_close = new ArrayDeque<BodyParserUntilClose>();
}
