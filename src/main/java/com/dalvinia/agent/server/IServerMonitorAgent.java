package com.dalvinia.agent.server;

import com.dalvinia.agent.MonitorConfiguration;
import com.dalvinia.datamodel.metrics.ISample;
import com.dalvinia.monitoring.PerformanceMonitorException;
import com.dalvinia.monitoring.SampleDefinitionChangedException;
import com.dalvinia.util.Duration;

import java.io.IOException;
import java.rmi.Remote;
import java.rmi.RemoteException;
import java.util.Collection;
import java.util.UUID;

/**
 * The remote interface of a server monitoring agent. The agent collects the counters of its host; its samples are
 * delivered under the set ID of its current metric definitions, which changes whenever the configuration does.
 */
public interface IServerMonitorAgent extends Remote
{
	/**
	 * @return The current configuration, with the definitions of the metrics collected.
	 */
	MonitorConfiguration getConfiguration() throws RemoteException;

	/**
	 * Collects the configuration's counters from now on.
	 */
	void setConfiguration(MonitorConfiguration configuration) throws PerformanceMonitorException, IOException;

	/**
	 * Prepares a test: the agent will keep the test's samples, stamped with the given set ID, and a log of them.
	 *
	 * @param sample_interval How often test samples are taken.
	 * @return True if the agent keeps a log of the test that can be merged into the result afterwards.
	 */
	boolean prepareForTest(String test_name, UUID test_id, int metric_set_id, Duration sample_interval) throws IOException;

	/**
	 * Starts the prepared test after the delay (which may be negative for a test that already started).
	 *
	 * @param expected_set_id The set ID of the definitions the caller knows.
	 * @return The set ID of the definitions in effect when the test started.
	 */
	int startTestIn(int expected_set_id, Duration delay) throws RemoteException;

	/**
	 * Ends the test's samples.
	 */
	void stopTest() throws RemoteException;

	/**
	 * Waits for the next live sample.
	 *
	 * @throws SampleDefinitionChangedException If the current definitions have another set ID than expected.
	 */
	ISample waitForNextLiveSample(int expected_set_id) throws RemoteException, InterruptedException, PerformanceMonitorException;

	/**
	 * Waits for the next test sample.
	 *
	 * @return A sample (a {@link com.dalvinia.datamodel.metrics.collection.SampleIdWrapper}), an error (a
	 *         {@link com.aldelix.trainer.model.PlaybackError}), or null once the test's samples have ended.
	 */
	Object waitForNextTestSample(int expected_set_id) throws RemoteException, InterruptedException;

	/**
	 * @return The logs of past tests kept on the host.
	 */
	Collection<LogFileDescription> getAvailableLogs() throws RemoteException;
}
