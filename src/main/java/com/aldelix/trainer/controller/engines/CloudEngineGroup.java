package com.aldelix.trainer.controller.engines;

import java.util.Collection;

/**
 * Tracks the engines of one cloud account: polls their state, finds running ones and terminates them.
 *
 * @param <T> The kind of engine the group holds.
 */
public interface CloudEngineGroup<T extends CloudEngineConfiguration>
{
	/**
	 * @return A live read-only view of the registered engines.
	 */
	Collection<T> getEngines();

	/**
	 * Asks the cloud for the current state of every registered engine and reports each change to the listener.
	 */
	void updateEngineStates(CloudEngineStateChangeListener listener) throws Exception;

	/**
	 * Terminates every registered engine and reports each to the listener.
	 */
	void terminateAllEngines(CloudEngineStateChangeListener listener) throws Exception;

	/**
	 * Finds the account's running engines and adds a configuration for each to the manager.
	 */
	void discoverActiveEngines(EngineConfigurationManager ecm) throws Exception;

	/**
	 * Registers an engine of this account.
	 *
	 * @throws IllegalArgumentException If the engine belongs to another account.
	 */
	void addEngine(CloudEngineConfiguration engine);

	CloudAccountConfiguration getAccount();

	/**
	 * Queues the engine for termination; requests may be batched.
	 */
	void scheduleTermination(CloudEngineConfiguration engine);
}
