/*
 * Keeps one mock account's engines in an insertion-ordered synchronized set and simulates their
 * life cycle in-process. Termination only marks engines as shutting down and tells the listener.
 * The polls that follow advance a STOPPING engine to TERMINATED and drop an engine once its power
 * state reads DEALLOCATED. Every loop runs over a copy of the set, so engines can be removed while
 * it iterates.
 */
package com.aldelix.trainer.controller.engines.mock_provider;

import com.aldelix.trainer.controller.engines.CloudAccountConfiguration;
import com.aldelix.trainer.controller.engines.CloudAccounts;
import com.aldelix.trainer.controller.engines.CloudEngineConfiguration;
import com.aldelix.trainer.controller.engines.CloudEngineGroup;
import com.aldelix.trainer.controller.engines.CloudEngineStateChangeListener;
import com.aldelix.trainer.controller.engines.EngineConfigurationManager;
import com.dalvinia.cloud.abstraction.PowerState;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * The engines of one mock account. A poll publishes each engine's simulated state, the way a poll of a real
 * provider reports the cloud's state, and moves shutting-down engines on to terminated.
 */
class MockEngineGroup implements CloudEngineGroup<MockCloudEngineConfiguration>
{
	MockEngineGroup(CloudAccountConfiguration account)
	{
		_account = account;
	}

	@Override
	public Collection<MockCloudEngineConfiguration> getEngines()
	{
		// A live read-only view of the set. Callers iterating it must hold the set's lock.
		return Collections.unmodifiableCollection(_engines);
	}

	@Override
	public void updateEngineStates(CloudEngineStateChangeListener listener)
	{
		for(MockCloudEngineConfiguration engine : snapshot())
		{
			// Refreshes the engine's known state from its simulated remote state and tells whether
			// it changed.
			boolean changed = engine.updateKnownState();
			PowerState state = engine.getPowerState();
			// Removal and the state advance happen before notification, so a DEALLOCATED engine is
			// already out of the group when the listener hears of it.
			if(state == PowerState.DEALLOCATED)
				_engines.remove(engine);
			else if(state == PowerState.STOPPING)
				// The simulated machine finishes its shutdown by the next poll.
				engine.setRemoteState(MockEngineState.TERMINATED);
			// Example: an engine told to shut down reads STOPPING on the next poll and is
			// reported, with its remote state set to TERMINATED. A later poll then reports that
			// state.
			if(changed)
			{
				CloudAccounts.log.out("engine " + engine.getEngineName() + " changed state to " + state);
				listener.engineConfigurationStateChanged(engine);
			}
		}
	}

	@Override
	public void terminateAllEngines(CloudEngineStateChangeListener listener)
	{
		for(MockCloudEngineConfiguration engine : snapshot())
		{
			// Only marks the engine. The engine stays in the set until polling moves it on.
			engine.noticeShutdownInitiated();
			listener.engineConfigurationStateChanged(engine);
		}
	}

	/**
	 * Mock engines live only as long as this process, so there are never any left to discover.
	 */
	@Override
	public void discoverActiveEngines(EngineConfigurationManager ecm)
	{
	}

	@Override
	public void addEngine(CloudEngineConfiguration engine)
	{
		// Throws ClassCastException for a non-mock engine. Adding the same engine twice leaves one
		// entry, because this is a set.
		MockCloudEngineConfiguration mock = (MockCloudEngineConfiguration) engine;
		if(!_account.equals(mock.getAccount()))
			throw new IllegalArgumentException("engine under wrong account");
		_engines.add(mock);
	}

	@Override
	public CloudAccountConfiguration getAccount()
	{
		return _account;
	}

	@Override
	public void scheduleTermination(CloudEngineConfiguration engine)
	{
		MockCloudEngineConfiguration mock = (MockCloudEngineConfiguration) engine;
		if(!_account.equals(mock.getAccount()))
			throw new IllegalArgumentException("engine associated to different account");
		// Unlike the Azure group, nothing is scheduled: the mark and the notification happen on
		// the caller's thread.
		mock.noticeShutdownInitiated();
		EngineConfigurationManager.INSTANCE.getCloudEngineManager().getEngineEventDispatcher().engineConfigurationStateChanged(mock);
	}

	private List<MockCloudEngineConfiguration> snapshot()
	{
		// Copied under the lock, because iterating a synchronized set needs its lock while other
		// threads may add or remove engines.
		synchronized(_engines)
		{
			return new ArrayList<MockCloudEngineConfiguration>(_engines);
		}
	}

	private final CloudAccountConfiguration _account;
	private final Set<MockCloudEngineConfiguration> _engines = Collections.synchronizedSet(new LinkedHashSet<MockCloudEngineConfiguration>());
}
