/*
 * Holds the open repositories in a list guarded by the object's own lock, and tells observers of
 * each add, replace and remove. Each change is made inside the lock, while observers are called
 * after it is released. An observer can therefore read the list, but it may already see later
 * changes. Observers sit in a copy-on-write list, so they can be added while a notification is
 * running.
 */
package com.dalvinia.repository;

import org.apache.commons.collections.ListObserver;

import java.util.AbstractList;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The list of open repositories. Observers are told of every change.
 */
public class RepositoryList extends AbstractList<Repository>
{
	public void addObserver(ListObserver observer)
	{
		_observers.add(observer);
	}

	@Override
	public synchronized Repository get(int index)
	{
		return _repositories.get(index);
	}

	@Override
	public synchronized int size()
	{
		return _repositories.size();
	}

	@Override
	public void add(int index, Repository repository)
	{
		synchronized (this)
		{
			_repositories.add(index, repository);
			modCount++;
		}
		for (ListObserver observer : _observers)
			observer.elementsAdded(this, index, 1);
	}

	@Override
	public Repository set(int index, Repository repository)
	{
		Repository old;
		synchronized (this)
		{
			// Unlike add and remove, a replace leaves modCount unchanged, since the size stays the
			// same.
			old = _repositories.set(index, repository);
		}
		for (ListObserver observer : _observers)
			observer.elementReplaced(this, index);
		return old;
	}

	@Override
	public Repository remove(int index)
	{
		Repository removed;
		synchronized (this)
		{
			removed = _repositories.remove(index);
			modCount++;
		}
		for (ListObserver observer : _observers)
			observer.elementRemoved(this, removed, index);
		return removed;
	}

	private final List<Repository> _repositories = new ArrayList<Repository>();
	private final List<ListObserver> _observers = new CopyOnWriteArrayList<ListObserver>();
}
