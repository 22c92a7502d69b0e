package com.dalvinia.monitoring;

import com.aldelix.util.Debug;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

/**
 * Keeps the latest values of a set of counters of one host, read through a {@link SystemPerformanceMonitorImp}.
 * Refreshes run on a shared daemon thread.
 */
public class SystemPerformanceMonitor implements ISystemPerformanceMonitor
{
	public SystemPerformanceMonitor(SystemPerformanceMonitorImp imp)
	{
		if(imp == null)
			throw new NullPointerException("imp");
		_imp = imp;
	}

	public SystemPerformanceMonitorImp getImplementation()
	{
		return _imp;
	}

	/**
	 * @return The counter reading the descriptor's metric, created on first use.
	 * @throws PerformanceMonitorException If the host cannot give the metric.
	 */
	public synchronized DataCounter getCounter(CounterDescriptor descriptor) throws PerformanceMonitorException
	{
		DataCounter counter = _counters.get(descriptor);
		if(counter == null)
		{
			counter = descriptor.createPreferredCounterFor(_imp);
			if(counter == null)
				throw new PerformanceMonitorException("counter not supported on " + _imp + ": " + descriptor.getMetricDefinition());
			_counters.put(descriptor, counter);
		}
		return counter;
	}

	@Override
	public synchronized void setActiveCounters(List<? extends CounterDescriptor> counters, boolean suppress_unsupported) throws PerformanceMonitorException
	{
		List<CounterDescriptor> active = new ArrayList<CounterDescriptor>(counters.size());
		for(CounterDescriptor descriptor : counters)
		{
			try
			{
				getCounter(descriptor);
				active.add(descriptor);
			}
			catch(PerformanceMonitorException ex)
			{
				if(!suppress_unsupported)
					throw ex;
				Debug.log.out("SystemPerformanceMonitor - skipping unsupported counter " + descriptor.getMetricDefinition() + " on " + _imp);
			}
		}
		_active = active;
	}

	@Override
	public Number getLastValueFromCounter(CounterDescriptor descriptor) throws PerformanceMonitorException
	{
		synchronized(this)
		{
			if(_values.containsKey(descriptor))
				return _values.get(descriptor);
		}
		return update(descriptor);
	}

	@Override
	public synchronized void requestCounterUpdateIn(long ms)
	{
		if(_update_pending)
			return;
		_update_pending = true;
		REFRESHER.schedule(this::refresh, Math.max(0, ms), TimeUnit.MILLISECONDS);
	}

	/**
	 * Reads every active counter now.
	 */
	public void refresh()
	{
		List<CounterDescriptor> active;
		synchronized(this)
		{
			_update_pending = false;
			active = new ArrayList<CounterDescriptor>(_active);
		}
		for(CounterDescriptor descriptor : active)
		{
			try
			{
				update(descriptor);
			}
			catch(PerformanceMonitorException ex)
			{
				Debug.log.out("SystemPerformanceMonitor - unable to read " + descriptor.getMetricDefinition() + " on " + _imp, ex);
			}
		}
	}

	private Number update(CounterDescriptor descriptor) throws PerformanceMonitorException
	{
		DataCounter counter = getCounter(descriptor);
		Number value;
		synchronized(counter)
		{
			value = descriptor.getPreferredDataSampleType().convert(counter.collect());
		}
		synchronized(this)
		{
			_values.put(descriptor, value);
		}
		return value;
	}

	@Override
	public synchronized ISystemPerformanceMonitor replicate() throws PerformanceMonitorException
	{
		SystemPerformanceMonitor copy = createReplica();
		copy.setActiveCounters(_active, true);
		return copy;
	}

	/**
	 * @return A new monitor of the same host; subclasses return their own type.
	 */
	protected SystemPerformanceMonitor createReplica()
	{
		return new SystemPerformanceMonitor(_imp);
	}

	/**
	 * Closes the counters of this monitor.
	 */
	public synchronized void close()
	{
		for(DataCounter counter : _counters.values())
			counter.close();
		_counters.clear();
		_values.clear();
		_active = Collections.emptyList();
	}

	private final SystemPerformanceMonitorImp _imp;
	private final Map<CounterDescriptor, DataCounter> _counters = new LinkedHashMap<CounterDescriptor, DataCounter>();
	private final Map<CounterDescriptor, Number> _values = new HashMap<CounterDescriptor, Number>();
	private List<CounterDescriptor> _active = Collections.emptyList();
	private boolean _update_pending = false;

	/**
	 * The refresh thread lives in the top thread group: made in the group of whichever thread first asks for a
	 * refresh (a test data collector), it would keep that group alive when the test stops its threads.
	 */
	private static final ScheduledExecutorService REFRESHER = Executors.newSingleThreadScheduledExecutor(r ->
	{
		ThreadGroup group = Thread.currentThread().getThreadGroup();
		while(group.getParent() != null)
			group = group.getParent();
		Thread t = new Thread(group, r, "Performance counter refresh");
		t.setDaemon(true);
		return t;
	});
}
