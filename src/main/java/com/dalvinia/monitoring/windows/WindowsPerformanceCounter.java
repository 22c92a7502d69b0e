/*
 * Samples one Windows PDH counter path through a query of its own: the constructor opens the query
 * and adds the path, collect refreshes the query and converts the formatted value to the
 * descriptor's preferred sample type, and close releases the query once, after which collect
 * fails.
 */
package com.dalvinia.monitoring.windows;

import com.dalvinia.monitoring.CounterDescriptor;
import com.dalvinia.monitoring.DataCounter;

/**
 * Reads one Windows performance counter path through its own PDH query.
 */
public class WindowsPerformanceCounter extends DataCounter
{
	public WindowsPerformanceCounter(WindowsMonitorImp monitor, CounterDescriptor descriptor, String path) throws PdhException
	{
		super(monitor, descriptor);
		_path = path;
		_query = WindowsMonitorImp.openQuery();
		try
		{
			_counter = WindowsMonitorImp.addCounter(_query, path);
		}
		catch(PdhException e)
		{
			// Closing the query here keeps the handle from leaking when the path cannot be added,
			// since no object is built that could close it later.
			WindowsMonitorImp.closeQuery(_query);
			throw e;
		}
	}

	/**
	 * Sets extra PDH format flags (PDH_FMT_*) used when the value is read.
	 */
	public void setPdhFormatFlags(int flags)
	{
		_format_flags = flags;
	}

	@Override
	public synchronized Number collect() throws PdhException
	{
		if(_closed)
			throw new PdhException(0, "counter closed: " + _path);
		WindowsMonitorImp.collectQueryData(_query);
		return getDescriptor().getPreferredDataSampleType().convert(WindowsMonitorImp.getFormattedValue(_counter, _format_flags));
	}

	@Override
	public synchronized void close()
	{
		if(_closed)
			return;
		_closed = true;
		WindowsMonitorImp.closeQuery(_query);
	}

	public String getPath()
	{
		return _path;
	}

	private final String _path;
	private final long _query;
	private final long _counter;
	private int _format_flags = 0;
	private boolean _closed = false;
}
