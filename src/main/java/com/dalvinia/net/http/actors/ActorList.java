package com.dalvinia.net.http.actors;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * An ordered list of the actors of one kind configured on a transaction.
 *
 * @param <T> the kind of actor
 */
public class ActorList<T extends Actor> implements Serializable, Iterable<T>
{
    public ActorList()
    {
    }

    public int size()
    {
        return _actors.size();
    }

    public T get(int index)
    {
        return _actors.get(index);
    }

    public void add(T actor)
    {
        if (actor == null)
            throw new NullPointerException("actor");
        _actors.add(actor);
    }

    public T remove(int index)
    {
        return _actors.remove(index);
    }

    public boolean remove(T actor)
    {
        return _actors.remove(actor);
    }

    public boolean contains(T actor)
    {
        return _actors.contains(actor);
    }

    public void clear()
    {
        _actors.clear();
    }

    @Override
    public Iterator<T> iterator()
    {
        return _actors.iterator();
    }

    @Override
    public String toString()
    {
        return _actors.toString();
    }

    protected final List<T> _actors = new ArrayList<T>(2);

    private static final long serialVersionUID = 1L;
}
