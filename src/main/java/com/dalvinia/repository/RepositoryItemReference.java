package com.dalvinia.repository;

import java.io.Serializable;

/**
 * Holds a (possibly large) part of a repository item, such as a message body or the metrics of
 * a result. The part is saved with the item that holds the reference. {@link #delete()} frees the
 * part when the item no longer needs it.
 */
public class RepositoryItemReference<T> implements Serializable
{
	public RepositoryItemReference(T item)
	{
		_item = item;
	}

	/**
	 * Returns the part, or null once the reference was deleted.
	 */
	public synchronized T getItem()
	{
		return _item;
	}

	/**
	 * Drops the part; later calls to {@link #getItem()} return null.
	 */
	public synchronized void delete()
	{
		_item = null;
	}

	private T _item;
	private static final long serialVersionUID = 1L;
}
