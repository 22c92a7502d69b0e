/*
 * Implements the playback engine interface with fixed answers and no connection behind it: setters
 * and commands do nothing, capacity queries report zero, and queries for samples, test
 * descriptions, logs and idle settings return null at once. Each file transfer throws IOException.
 * The status is always STOPPING and the name is a fixed text. The class holds no fields, so calls
 * need no order and cannot affect one another.
 */
package com.aldelix.trainer.controller.engines;

import com.aldelix.trainer.server.iPlaybackEngine;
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
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

/**
 * Stands in for an engine that failed during a test, so the test goes on with the other engines: it takes no users,
 * delivers no samples and ignores every command. File transfers fail.
 */
final class DeadEngine implements iPlaybackEngine
{
	@Override
	public String getName()
	{
		return "dead engine";
	}

	@Override
	public void setName(String name)
	{
	}

	@Override
	public EngineStatus getStatus()
	{
		// Fixed status, since there is no state that could change it.
		return EngineStatus.STOPPING;
	}

	@Override
	public void start()
	{
	}

	@Override
	public void stop()
	{
	}

	@Override
	public boolean stopTest(String test_name)
	{
		return false;
	}

	@Override
	public void setTestConfiguration(PreparedObjectSerializer<EngineConfigurationData> config)
	{
	}

	@Override
	public int[] addUsers(int[] num_users, long over_milliseconds)
	{
		// Returns a zeroed array as long as the request, so every slot reports no users added; for
		// example, a request of {5, 3} yields {0, 0}.
		return new int[num_users.length];
	}

	@Override
	public int getRemainingCapacity()
	{
		return 0;
	}

	@Override
	public int getRealBrowserRemainingCapacity()
	{
		return 0;
	}

	@Override
	public void setMaximumCapacity(int users)
	{
	}

	@Override
	public void applyUserContextPlayMode(PlayMode play_mode)
	{
	}

	@Override
	public void applyUserContextPlayMode(int play_mode)
	{
	}

	@Override
	public int setLiveDataConfiguration(Collection<Integer> set_ids, int sample_period)
	{
		return 0;
	}

	@Override
	public void sendFile(byte[] bytes, String file_name) throws IOException
	{
		// Each transfer method throws the same IOException, so a transfer to this engine ends in
		// an error rather than appearing to succeed.
		throw new IOException("engine is dead");
	}

	@Override
	public void sendFile(SerializableFile content) throws IOException
	{
		throw new IOException("engine is dead");
	}

	@Override
	public SerializableFile downloadFile(IFilePath path) throws IOException
	{
		throw new IOException("engine is dead");
	}

	@Override
	public Collection<FileMetaInfo> filterOutAvailableFiles(Collection<FileMetaInfo> files)
	{
		return Collections.emptyList();
	}

	@Override
	public void initializeUploadManager(UploadFileManager manager)
	{
	}

	@Override
	public Object receiveCommand(Object[] params)
	{
		return null;
	}

	@Override
	public List<BrowserSpecification> getSupportedBrowsers()
	{
		return Collections.emptyList();
	}

	@Override
	public List<EngineSampleList> waitForNextTestSamples()
	{
		// Returns null at once instead of waiting, so a caller asking for samples gets nothing and
		// does not block; the live sample wait below does the same.
		return null;
	}

	@Override
	public EngineSampleList waitForNextLiveSamples(UUID expected_test_id)
	{
		return null;
	}

	@Override
	public TestConfigurationDescription getActiveTestDescription()
	{
		return null;
	}

	@Override
	public DataBlock collectDiagnosticLog(int limit)
	{
		return null;
	}

	@Override
	public boolean resetDiagnosticLog(long expected_size)
	{
		// There is no log here, so a reset reports false whatever size is expected.
		return false;
	}

	@Override
	public void setIdleTermination(boolean enabled, Duration duration)
	{
	}

	@Override
	public Duration getIdleTerminationDuration()
	{
		return null;
	}

	@Override
	public boolean isIdleTerminationEnabled()
	{
		return false;
	}
}
