package com.aldelix.trainer.model.engines;

/**
 * Estimates how many load engines a test needs.
 */
public interface EngineCountAdvisor
{
	/**
	 * @param max_users The most users the test runs at once.
	 * @return The number of engines recommended; 0 for no users.
	 */
	int estimateEnginesRequired(long max_users);
}
