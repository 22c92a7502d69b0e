package com.dalvinia.agent.server;

import com.dalvinia.filing.IFilePath;

import java.io.Serializable;
import java.util.UUID;

/**
 * A log of a test that a server monitoring agent keeps on its host.
 */
public class LogFileDescription implements Serializable
{
	private static final long serialVersionUID = 2908236826815339566L;

	public LogFileDescription(UUID test_id, IFilePath location)
	{
		_test_id = test_id;
		_location = location;
	}

	/**
	 * @return Where the log is on the agent's host.
	 */
	public IFilePath getRemoteFileLocation()
	{
		return _location;
	}

	@Override
	public String toString()
	{
		return "Log of test " + _test_id + " at " + _location;
	}

	/**
	 * The test the log belongs to.
	 */
	public final UUID _test_id;
	private final IFilePath _location;
}
