package com.aldelix.trainer.controller.engines;

import com.aldelix.util.Debug;
import com.aldelix.util.FileAndConsoleLogger;

import java.io.File;

/**
 * The cloud account activity log. Every message goes to the diagnostic log and, once
 * {@link #initLogFolder(File)} has named a folder, also to {@value #LOG_FILE_NAME} there.
 */
public final class CloudAccounts
{
	public static final String LOG_FILE_NAME = "cloud.log";

	private CloudAccounts()
	{
	}

	/**
	 * Starts writing the cloud log into the given folder; earlier content of the file is kept.
	 */
	public static void initLogFolder(File folder)
	{
		log._file_log = new FileAndConsoleLogger(new File(folder, LOG_FILE_NAME), false);
	}

	/**
	 * The writer behind {@link CloudAccounts#log}.
	 */
	public static final class CloudLog
	{
		CloudLog()
		{
		}

		public void out(String message)
		{
			Debug.log.out(message);
			FileAndConsoleLogger file_log = _file_log;
			if(file_log != null)
				file_log.out(message);
		}

		public void out(String message, Throwable t)
		{
			Debug.log.out(message, t);
			FileAndConsoleLogger file_log = _file_log;
			if(file_log != null)
				file_log.out(message, t);
		}

		private volatile FileAndConsoleLogger _file_log;
	}

	public static final CloudLog log = new CloudLog();
}
