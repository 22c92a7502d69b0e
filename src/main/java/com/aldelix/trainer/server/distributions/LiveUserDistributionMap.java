package com.aldelix.trainer.server.distributions;

import com.aldelix.trainer.controller.engines.EngineConfigurationManager;
import com.aldelix.trainer.controller.engines.EngineMonitor;
import com.aldelix.trainer.model.LoadProfile;
import com.aldelix.util.Debug;
import com.dalvinia.datamodel.metrics.IMetricSet;
import com.dalvinia.datamodel.metrics.ISample;
import com.dalvinia.datamodel.metrics.MetricSetDefinition;
import com.dalvinia.datamodel.metrics.PredefinedMetricDefinition;
import com.dalvinia.datamodel.metrics.loadtest.LoadtestResult;
import com.dalvinia.datamodel.metrics.operation.LiveMetricService;

import java.util.List;

/**
 * The users of a running load test per engine and testcase, with what is known about the engines
 * (how many more users each can take) and the test (how many users are active).
 */
public class LiveUserDistributionMap extends UserDistributionMap
{
	/**
	 * @param repeats for a test that runs to completion, the repeats of each testcase on each
	 *        engine ([engine][testcase]); null otherwise
	 */
	public LiveUserDistributionMap(int engines, LoadProfile profile, int[][] repeats)
	{
		super(engines, profile.getNumberEntries());
		_profile = profile;
		_repeats = repeats;
		_capacities = new int[engines];
		java.util.Arrays.fill(_capacities, Integer.MAX_VALUE);
	}

	public LoadProfile getProfile()
	{
		return _profile;
	}

	/**
	 * Returns the repeats a testcase has on an engine, or -1 when the test does not run to
	 * completion.
	 */
	public int getRepeats(EngineIndex engine, TestcaseIndex testcase)
	{
		if (_repeats == null)
			return -1;
		return _repeats[engine.index][testcase.index];
	}

	public synchronized void setRemainingEngineCapacities(int[] capacities)
	{
		if (capacities.length != _capacities.length)
			throw new IllegalArgumentException("capacities for " + capacities.length + " engines");
		System.arraycopy(capacities, 0, _capacities, 0, capacities.length);
	}

	public synchronized int getRemainingEngineCapacity(EngineIndex engine)
	{
		return _capacities[engine.index];
	}

	/**
	 * Users added to the map use up the capacity of their engines.
	 */
	@Override
	public synchronized void addUsers(int users, EngineIndex engine, TestcaseIndex testcase)
	{
		super.addUsers(users, engine, testcase);
		if (_capacities[engine.index] != Integer.MAX_VALUE)
			_capacities[engine.index] = Math.max(0, _capacities[engine.index] - users);
	}

	/**
	 * Connects the map to the running test: the active users are then read from its samples, and
	 * the remaining capacities can be refreshed from its engines.
	 */
	public synchronized void attachTestStatusListeners()
	{
		_test = LiveMetricService.getActiveInstance().getTest();
		_engines_attached = true;
	}

	/**
	 * Asks the engines of the test how many more users they can take. Engines that cannot be
	 * asked keep their previous figure.
	 */
	public void refreshRemainingEngineCapacities()
	{
		if (!_engines_attached)
			return;
		List<EngineMonitor> engines = EngineConfigurationManager.INSTANCE.getPlaybackManager().getEngineList();
		for (int e = 0; e < engines.size() && e < _capacities.length; e++)
		{
			try
			{
				int capacity = engines.get(e).getEngine().getRemainingCapacity();
				synchronized (this)
				{
					_capacities[e] = Math.max(0, capacity);
				}
			}
			catch (Exception ex)
			{
				Debug.log.out("LiveUserDistributionMap - unable to read the capacity of engine " + e, ex);
			}
		}
	}

	/**
	 * Returns the users active in the test according to its latest sample, or -1 when unknown.
	 */
	public long getActiveUsers()
	{
		LoadtestResult test = _test;
		if (test == null)
			return -1;
		try
		{
			MetricSetDefinition summary = test.getDefinition().getTestSummaryDefinition();
			int index = summary.findDefinitionIndex(PredefinedMetricDefinition.TOTAL_USERS);
			IMetricSet set = test.getMetricSetMap().getSet(summary.getSetId());
			if (set == null || index < 0)
				return -1;
			ISample sample = set.getLastSample();
			if (sample == null)
				return -1;
			Object users = sample.getMetric(index);
			return users instanceof Number ? ((Number) users).longValue() : -1;
		}
		catch (RuntimeException e)
		{
			return -1;
		}
	}

	private final LoadProfile _profile;
	private final int[][] _repeats;
	private final int[] _capacities;
	private volatile LoadtestResult _test;
	private volatile boolean _engines_attached;
}
