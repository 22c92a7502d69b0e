package com.aldelix.trainer.model;

import com.aldelix.model.ElementEvent;
import com.dalvinia.datamodel.goals.PageDurationGoal;
import com.dalvinia.util.ResourceMetadata;

import java.io.Serializable;
import java.util.Observable;

/**
 * Base of the testcase and load profile models: a named item with a start and stop time, whose
 * observers are told about changes.
 */
@SuppressWarnings("deprecation")
public abstract class TestCase extends Observable implements Serializable, Cloneable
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
	 * Returns the estimated duration of one run (ms), or null if it cannot be estimated.
	 */
	public Long getPredictedDuration()
	{
		return predictDuration();
	}

	protected Long predictDuration()
	{
		return null;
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

	@Override
	public Object clone() throws CloneNotSupportedException
	{
		return super.clone();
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
	private static final long serialVersionUID = 1L;
}
