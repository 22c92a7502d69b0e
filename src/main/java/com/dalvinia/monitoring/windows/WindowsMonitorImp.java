package com.dalvinia.monitoring.windows;

import com.dalvinia.monitoring.SystemPerformanceMonitorImp;

/**
 * Reads the performance counters of a Windows host through the Performance Data Helper (PDH) API, in the native
 * Win32API library that the Windows system support loads.
 */
public class WindowsMonitorImp extends SystemPerformanceMonitorImp
{
	/**
	 * @param host The monitored host; null for this machine.
	 */
	public WindowsMonitorImp(String host)
	{
		_host = host;
		_nls_rule = new NlsLookupRule(this);
	}

	@Override
	public String getHostName()
	{
		return _host;
	}

	/**
	 * @return The host name as PDH paths name it, or null for this machine.
	 */
	public String getPdhHostName()
	{
		return _host;
	}

	/**
	 * @return The translation of English object and counter names for this host.
	 */
	public NlsLookupRule getNlsNamingRule()
	{
		return _nls_rule;
	}

	/**
	 * @return True if this machine is the monitored host.
	 */
	public boolean isLocal()
	{
		return _host == null;
	}

	/**
	 * @return The host's name for an English object or counter name, or null if it has none.
	 */
	native String lookupLocalizedName(String english_name);

	/**
	 * @return The paths matching a path with wildcards (PdhExpandWildCardPath).
	 */
	static native String[] expandWildcardPath(String wildcard_path) throws PdhException;

	/**
	 * @return The handle of a new query (PdhOpenQuery).
	 */
	static native long openQuery() throws PdhException;

	static native void closeQuery(long query);

	/**
	 * @return The handle of the counter added to the query (PdhAddCounter).
	 */
	static native long addCounter(long query, String path) throws PdhException;

	/**
	 * Reads the query's counters (PdhCollectQueryData).
	 */
	static native void collectQueryData(long query) throws PdhException;

	/**
	 * @return The counter's value as a double (PdhGetFormattedCounterValue with PDH_FMT_DOUBLE and the flags).
	 */
	static native double getFormattedValue(long counter, int format_flags) throws PdhException;

	private final String _host;
	private final NlsLookupRule _nls_rule;
}
