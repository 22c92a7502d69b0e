/*
 * Simulates a cloud engine's lifecycle without a provider, using two layers of state.
 * setRemoteState and noticeShutdownInitiated write a pending remote state. updateKnownState then
 * copies it into the known state and reports the matching power state to the superclass. Every
 * state getter reads only the known state, so changes show up after a poll. Connections fail until
 * setAllowConnect(true); the local playback engine is created lazily and dropped when shutdown is
 * noticed.
 */
package com.aldelix.trainer.controller.engines.mock_provider;

import com.aldelix.trainer.controller.engines.CloudAccountConfiguration;
import com.aldelix.trainer.controller.engines.CloudEngineConfiguration;
import com.aldelix.trainer.server.LocalPlaybackEngine;
import com.aldelix.trainer.server.iPlaybackEngine;
import com.dalvinia.agent.AgentApplication;
import com.dalvinia.agent.IAgentApplication;
import com.dalvinia.cloud.abstraction.PowerState;
import com.dalvinia.cloud.abstraction.ProvisioningState;
import com.dalvinia.trainer.model.TestcaseType;

import java.rmi.NotBoundException;
import java.rmi.RemoteException;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

class MockCloudEngineConfiguration extends CloudEngineConfiguration {

	private iPlaybackEngine _engine;

	/**
	 * incrementAndGet on the shared static counter numbers instances from 1, so the first host is
	 * mock-engine-1.
	 */
	private final int _id = ID_COUNT.incrementAndGet();
	private final CloudAccountConfiguration _account;
	/**
	 * Changes only in updateKnownState; the getters below read it, not the remote state.
	 */
	private final AtomicReference<MockEngineState> _known_state = new AtomicReference<>(MockEngineState.PENDING);
	/**
	 * Takes effect only when updateKnownState copies it into the known state.
	 */
	private volatile MockEngineState _remote_state = MockEngineState.PENDING;

	private volatile boolean _allow_connect = false;
	private volatile boolean _shutdown_initiated = false;

	private static final AtomicInteger ID_COUNT = new AtomicInteger();


	protected MockCloudEngineConfiguration(TestcaseType type, CloudAccountConfiguration account) {
		super(type);
		_account = account;
	}

	@Override
	protected String getHost() {
		return "mock-engine-" + _id;
	}

	@Override
	protected ProvisioningState getProvisioningState() {
		// TERMINATED reports DELETING, like SHUTTING_DOWN, and SPLAT reports FAILED.
		MockEngineState state = _known_state.get();
		switch (state) {
			case PENDING:
				return ProvisioningState.CREATING;
			case RUNNING:
				return ProvisioningState.SUCCEEDED;
			case SHUTTING_DOWN:
				return ProvisioningState.DELETING;
			case TERMINATED:
				return ProvisioningState.DELETING;
			case SPLAT:
				return ProvisioningState.FAILED;
			default:
				throw new IllegalStateException("Unmapped mock engine state: " + state);

		}
	}

	@Override
	protected PowerState getPowerState() {
		return toPowerState(_known_state.get());
	}

	/**
	 * Shared by getPowerState and updateKnownState. SPLAT maps to STOPPED and TERMINATED to
	 * DEALLOCATED.
	 */
	private static PowerState toPowerState (MockEngineState state) {
		switch (state) {
			case PENDING:
				return PowerState.STARTING;
			case RUNNING:
				return PowerState.RUNNING;
			case SHUTTING_DOWN:
				return PowerState.STOPPING;
			case TERMINATED:
				return PowerState.DEALLOCATED;
			case SPLAT:
				return PowerState.STOPPED;
			default:
				throw new IllegalStateException("Unmapped mock engine state: " + state);
		}
	}
	
	@Override
	public String getTooltip() {
		return "Mock Cloud Engine #" + _id;
	}

	@Override
	public boolean isRunning() {
		if (_known_state.get() == MockEngineState.RUNNING) {
			return true;
		}
		return false;
	}

	@Override
	public boolean isFinishedRunning() {
		// SHUTTING_DOWN already counts as finished, as soon as a poll has copied it in.
		switch (_known_state.get()) {
			case SHUTTING_DOWN:
			case TERMINATED:
			case SPLAT:
				return true;
			default:
				return false;
		}
	}

	@Override
	protected void initiateShutdown() {
		super.initiateShutdown();
	}

	void noticeShutdownInitiated() {
		// Connections are blocked and the engine dropped first, so later connectToEngine calls
		// throw. The shutting-down state becomes visible only after the next updateKnownState,
		// while hasTerminationInitiated is true at once.
		_allow_connect = false;
		_engine = null;
		setRemoteState(MockEngineState.SHUTTING_DOWN);
		_shutdown_initiated = true;
	}

	@Override
	public CloudAccountConfiguration getAccount() {
		return _account;
	}

	@Override
	public String getEngineName() {
		return getHost();
	}

	@Override
	protected iPlaybackEngine connectToEngine() throws RemoteException, NotBoundException {
		if (_allow_connect == false) {
			throw new RemoteException("not ready yet");
		}
		if (_engine == null) {
			// Created once, then reused until noticeShutdownInitiated clears it.
			_engine = LocalPlaybackEngine.createMockInstance();
		}
		return _engine;
	}

	@Override
	public IAgentApplication getApplicationControl() throws RemoteException, NotBoundException {
		return AgentApplication.getLocalInstance();
	}

	@Override
	public boolean hasTerminationInitiated() {
		return _shutdown_initiated;
	}

	boolean updateKnownState() {
		MockEngineState newstate = _remote_state;

		// The power state is reported on every poll, even when nothing changed.
		this.powerStateObserved(toPowerState(newstate));

		// Returns true only on a change. For example, remote RUNNING over known PENDING gives
		// true, and a second call gives false.
		MockEngineState oldstate = _known_state.getAndSet(newstate);
		if (oldstate != newstate) {
			return true;
		}
		return false;
	}

	void setRemoteState (MockEngineState state) {
		_remote_state = state;
	}

	void setAllowConnect(boolean connect) {
		_allow_connect = connect;
	}
}
