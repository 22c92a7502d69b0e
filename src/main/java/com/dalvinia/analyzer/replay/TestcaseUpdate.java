package com.dalvinia.analyzer.replay;

import com.aldelix.trainer.model.HTTPTestCase;

/**
 * A change of a replay testcase, applied in order on the thread of the testcase's updater.
 */
public abstract class TestcaseUpdate
{
	/**
	 * @param source the object the change comes from (e.g. a transaction), or null
	 */
	public TestcaseUpdate(Object source)
	{
		_source = source;
	}

	public Object getSource()
	{
		return _source;
	}

	/**
	 * Applies the change to the replay testcase.
	 */
	public abstract void update(HTTPTestCase replay_testcase);

	private final Object _source;
}
