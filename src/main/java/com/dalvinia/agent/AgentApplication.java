package com.dalvinia.agent;

import com.aldelix.trainer.model.SystemProperties;
import com.aldelix.util.BaseLogger;
import com.aldelix.util.Debug;
import com.aldelix.util.FileAndConsoleLogger;
import com.dalvinia.blockdata.DataBlock;
import com.dalvinia.filing.IFilePath;
import com.dalvinia.filing.SerializableFile;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.rmi.RemoteException;
import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

/**
 * The agent application of this process: the program that hosts a load engine (or a server monitoring agent) and
 * that controllers reach over RMI to check it and to fetch its diagnostic log and files.
 */
public class AgentApplication implements IAgentApplication
{
	/**
	 * Restarts the program when asked to; the default exits with {@value #RESTART_EXIT_CODE}, which tells the
	 * program's launcher to start it again.
	 */
	public static class RestartHandler
	{
		public static final int RESTART_EXIT_CODE = 3;

		public void restart()
		{
			Debug.log.out("AgentApplication - restarting");
			System.exit(RESTART_EXIT_CODE);
		}
	}

	protected AgentApplication()
	{
	}

	/**
	 * @return The agent application of this process.
	 */
	public static AgentApplication getLocalInstance()
	{
		return LOCAL;
	}

	/**
	 * @return The version of the program behind the control interface.
	 */
	public static String getVersion(IAgentApplication application) throws RemoteException
	{
		return application.getVersion();
	}

	/**
	 * Reads a logger's log file.
	 *
	 * @param log         The logger.
	 * @param limit       The most bytes to return.
	 * @param keep_latest True to return the end of a longer log, false its beginning.
	 * @return The log, or null if the logger writes no file.
	 */
	public static DataBlock collectDiagnosticLog(BaseLogger log, int limit, boolean keep_latest) throws IOException
	{
		if(!(log instanceof FileAndConsoleLogger))
			return null;
		File file = ((FileAndConsoleLogger) log).getLogFile();
		if(file == null || !file.isFile())
			return null;
		try(RandomAccessFile in = new RandomAccessFile(file, "r"))
		{
			long length = in.length();
			int size = (int) Math.min(length, Math.max(0, limit));
			byte[] content = new byte[size];
			in.seek(keep_latest ? length - size : 0);
			in.readFully(content);
			return DataBlock.create(content, length);
		}
	}

	/**
	 * Replaces the handler that restarts the program.
	 */
	public void setAutoRestartHandler(RestartHandler handler)
	{
		_restart_handler = handler;
	}

	/**
	 * Marks the program as working for the requestor until {@link #releaseNonIdle(Object)}.
	 */
	public void requestNonIdle(Object requestor)
	{
		synchronized(_non_idle_requestors)
		{
			_non_idle_requestors.add(requestor);
		}
	}

	public void releaseNonIdle(Object requestor)
	{
		synchronized(_non_idle_requestors)
		{
			_non_idle_requestors.remove(requestor);
		}
	}

	@Override
	public boolean isIdle()
	{
		synchronized(_non_idle_requestors)
		{
			return _non_idle_requestors.isEmpty();
		}
	}

	@Override
	public String getVersion()
	{
		return SystemProperties.getInstance().getEngineVersion().toString();
	}

	@Override
	public DataBlock collectDiagnosticLog(int limit) throws IOException
	{
		return collectDiagnosticLog(Debug.log, limit, true);
	}

	@Override
	public boolean resetDiagnosticLog(long expected_size) throws IOException
	{
		if(!(Debug.log instanceof FileAndConsoleLogger))
			return false;
		return ((FileAndConsoleLogger) Debug.log).resetLog(expected_size);
	}

	@Override
	public SerializableFile downloadFile(IFilePath location) throws IOException
	{
		return new SerializableFile(location);
	}

	@Override
	public void deleteFiles(Collection<? extends IFilePath> locations) throws IOException
	{
		for(IFilePath location : locations)
		{
			File file = location.getFile();
			if(file.exists() && !file.delete())
				throw new IOException("unable to delete " + file);
		}
	}

	private volatile RestartHandler _restart_handler = null;
	private final Set<Object> _non_idle_requestors = new HashSet<Object>();

	private static final AgentApplication LOCAL = new AgentApplication();
}
