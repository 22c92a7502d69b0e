package com.aldelix.trainer.model;

import com.aldelix.model.ElementEvent;
import com.dalvinia.datamodel.goals.PageDurationGoal;
import com.dalvinia.util.ResourceMetadata;

import java.io.Serializable;
import java.util.List;
import java.util.Observer;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Base of the testcase and load profile models: a named item with a start and stop time, whose
 * observers are told about changes. Observers are not saved with the item, and a copy starts
 * without observers.
 */
@SuppressWarnings("deprecation")
public abstract class TestCase implements Serializable, Cloneable
{
	protected TestCase()
	{
	}

	public String getName()
	{
		return _strName;
	}

	public void setName(String name)
	{
		_strName = name;
		setChanged();
		notifyObservers(this);
	}

	public long getStartTime()
	{
		return _lStartTime;
	}

	public void setStartTime(long time)
	{
		_lStartTime = time;
	}

	public long getStopTime()
	{
		return _lStopTime;
	}

	public void setStopTime(long time)
	{
		_lStopTime = time;
	}

	/**
	 * Marks the start of the item (e.g. of a recording) at the given time.
	 */
	public void start(long time)
	{
		_lStartTime = time;
		_lStopTime = time;
	}

	/**
	 * Marks the end of the item now.
	 */
	public void stop()
	{
		_lStopTime = System.currentTimeMillis();
		setChanged();
		notifyObservers(this);
	}

	/**
	 * Returns the time between start and stop (ms).
	 */
	public long getDuration()
	{
		return _lStopTime - _lStartTime;
	}

	/**
	 * Tells the observers about a change of an element of this item.
	 */
	public void notify(ElementEvent event)
	{
		setChanged();
		notifyObservers(event);
	}

	public ResourceMetadata getMetadata()
	{
		if (_metadata == null)
			_metadata = new ResourceMetadata();
		return _metadata;
	}

	/**
	 * Returns the duration goal for an element of this item, or null if it has none.
	 */
	public PageDurationGoal getDurationGoal(Object element)
	{
		return null;
	}

	/**
	 * Tests whether the most recent replay ran without serious errors.
	 */
	public boolean lastReplayIsSuccessful()
	{
		return false;
	}

	/**
	 * Called before the item is used in a test.
	 */
	public void prepareForTest()
	{
	}

	public void addObserver(Observer observer)
	{
		if (observer != null && !observers().contains(observer))
			observers().add(observer);
	}

	/**
	 * Marks the item as changed; the next {@link #notifyObservers(Object)} tells the observers.
	 */
	protected synchronized void setChanged()
	{
		_changed = true;
	}

	/**
	 * Tells the observers about a change, if the item was marked as changed.
	 */
	public void notifyObservers(Object argument)
	{
		synchronized (this)
		{
			if (!_changed)
				return;
			_changed = false;
		}
		for (Observer observer : observers())
			observer.update(null, argument);
	}

	private synchronized List<Observer> observers()
	{
		if (_observers == null)
			_observers = new CopyOnWriteArrayList<Observer>();
		return _observers;
	}

	@Override
	public Object clone() throws CloneNotSupportedException
	{
		TestCase copy = (TestCase) super.clone();
		copy._observers = null;
		copy._changed = false;
		return copy;
	}

	/**
	 * Returns a copy that shares no mutable content with this item.
	 */
	public Object deepClone() throws CloneNotSupportedException
	{
		return clone();
	}

	@Override
	public String toString()
	{
		return _strName;
	}

	protected String _strName;
	protected long _lStartTime;
	protected long _lStopTime;
	protected ResourceMetadata _metadata;
	private transient List<Observer> _observers;
	private transient boolean _changed;
	private static final long serialVersionUID = 1L;
}
