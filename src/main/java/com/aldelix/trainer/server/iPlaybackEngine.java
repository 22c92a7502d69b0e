package com.aldelix.trainer.server;

import com.aldelix.trainer.controller.engines.EngineConfigurationData;
import com.aldelix.trainer.controller.engines.EngineStatus;
import com.aldelix.trainer.controller.engines.TestConfigurationDescription;
import com.dalvinia.blockdata.DataBlock;
import com.dalvinia.datamodel.metrics.collection.EngineSampleList;
import com.dalvinia.filing.FileMetaInfo;
import com.dalvinia.filing.IFilePath;
import com.dalvinia.filing.PreparedObjectSerializer;
import com.dalvinia.filing.SerializableFile;
import com.dalvinia.filing.UploadFileManager;
import com.dalvinia.net.http.PlayMode;
import com.dalvinia.realbrowsers.model.browsers.BrowserSpecification;
import com.dalvinia.util.Duration;

import java.io.IOException;
import java.rmi.Remote;
import java.rmi.RemoteException;
import java.util.Collection;
import java.util.List;
import java.util.UUID;

/**
 * A playback engine: runs the virtual users of load tests and delivers their samples. The
 * controller reaches engines over RMI; the local engine is called directly.
 */
public interface iPlaybackEngine extends Remote
{
	String getName() throws RemoteException;

	void setName(String name) throws RemoteException;

	EngineStatus getStatus() throws RemoteException;

	/**
	 * Starts the test that was configured with {@link #setTestConfiguration(PreparedObjectSerializer)}.
	 */
	void start() throws RemoteException;

	/**
	 * Stops the running test.
	 */
	void stop() throws RemoteException;

	/**
	 * Stops the named test if it is running.
	 *
	 * @return true if it was running
	 */
	boolean stopTest(String test_name) throws RemoteException;

	/**
	 * Supplies the configuration of the next test (or of an idle engine).
	 */
	void setTestConfiguration(PreparedObjectSerializer<EngineConfigurationData> config) throws RemoteException;

	/**
	 * Adds users for each profile entry (by entry index), their start spread over the given time.
	 *
	 * @return the number of users added for each entry
	 */
	int[] addUsers(int[] num_users, long over_milliseconds) throws RemoteException;

	/**
	 * Returns how many more users the engine can take.
	 */
	int getRemainingCapacity() throws RemoteException;

	int getRealBrowserRemainingCapacity() throws RemoteException;

	/**
	 * Caps the number of users of the engine.
	 */
	void setMaximumCapacity(int users) throws RemoteException;

	void applyUserContextPlayMode(PlayMode play_mode) throws RemoteException;

	/**
	 * The older form of {@link #applyUserContextPlayMode(PlayMode)}, for older engines.
	 */
	void applyUserContextPlayMode(int play_mode) throws RemoteException;

	/**
	 * Selects the metric sets sampled for live display, and the sample period (ms).
	 */
	int setLiveDataConfiguration(Collection<Integer> set_ids, int sample_period) throws RemoteException;

	/**
	 * Writes the bytes to the named file on the engine.
	 */
	void sendFile(byte[] bytes, String file_name) throws RemoteException, IOException;

	void sendFile(SerializableFile content) throws RemoteException, IOException;

	SerializableFile downloadFile(IFilePath path) throws RemoteException, IOException;

	/**
	 * Returns the files of the collection that the engine does not have yet.
	 */
	Collection<FileMetaInfo> filterOutAvailableFiles(Collection<FileMetaInfo> files) throws RemoteException;

	void initializeUploadManager(UploadFileManager manager) throws RemoteException, IOException;

	/**
	 * Carries out a command: the first parameter names it, the others are its arguments.
	 */
	Object receiveCommand(Object[] params) throws RemoteException;

	List<BrowserSpecification> getSupportedBrowsers() throws RemoteException;

	/**
	 * Waits for the next samples of the running test; returns null when the test has no more.
	 */
	List<EngineSampleList> waitForNextTestSamples() throws RemoteException, InterruptedException;

	/**
	 * Waits for the next live samples.
	 */
	EngineSampleList waitForNextLiveSamples(UUID expected_test_id) throws RemoteException, InterruptedException;

	TestConfigurationDescription getActiveTestDescription() throws RemoteException;

	DataBlock collectDiagnosticLog(int limit) throws RemoteException, IOException;

	boolean resetDiagnosticLog(long expected_size) throws RemoteException, IOException;

	void setIdleTermination(boolean enabled, Duration duration) throws RemoteException;

	Duration getIdleTerminationDuration() throws RemoteException;

	boolean isIdleTerminationEnabled() throws RemoteException;
}
