package com.aldelix.trainer.server;

import com.aldelix.util.Debug;

/**
 * Reports how much of the host's physical memory is in use. Uses the Java runtime's operating
 * system bean when it offers the figures, else the host system.
 */
public class OsMemoryEstimator
{
	protected OsMemoryEstimator()
	{
	}

	public static synchronized OsMemoryEstimator getInstance()
	{
		if (INSTANCE == null)
		{
			try
			{
				INSTANCE = new OsBeanMemoryEstimator();
			}
			catch (ClassNotFoundException | NoSuchMethodException e)
			{
				Debug.log.out("OsMemoryEstimator - the runtime offers no memory figures, using the host system", e);
				INSTANCE = new OsMemoryEstimator();
			}
		}
		return INSTANCE;
	}

	/**
	 * Returns the share of physical memory in use (0-100).
	 */
	public int getHostMemoryUsage() throws Exception
	{
		return SystemFactory.getInstance().getSystem().getHostMemoryUsage();
	}

	private static OsMemoryEstimator INSTANCE;
}
