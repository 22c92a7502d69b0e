package com.aldelix.trainer.model;

import com.dalvinia.datamodel.metrics.loadtest.LoadtestResult;

import java.io.Serializable;

/**
 * A replay of a testcase: the testcase built from what was played, and the result measured while
 * playing it.
 */
public class HTTPTestCaseReplay implements Serializable
{
	/**
	 * @param replay the testcase recorded while the original was played
	 * @param original the testcase that was played
	 */
	public HTTPTestCaseReplay(HTTPTestCase replay, HTTPTestCase original)
	{
		if (replay == null)
			throw new NullPointerException("replay");
		_replay = replay;
		_original = original;
	}

	public HTTPTestCase getTestcase()
	{
		return _replay;
	}

	public String getName()
	{
		return _replay.getName();
	}

	/**
	 * Returns the measured result, or null if none was stored.
	 */
	public LoadtestResult getResult()
	{
		return _result;
	}

	public void setResult(LoadtestResult result)
	{
		_result = result;
	}

	@Override
	public String toString()
	{
		return getName();
	}

	private final HTTPTestCase _replay;
	private final HTTPTestCase _original;
	private LoadtestResult _result;
	private static final long serialVersionUID = 1L;
}
