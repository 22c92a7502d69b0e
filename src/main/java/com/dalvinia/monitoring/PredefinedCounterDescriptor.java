package com.dalvinia.monitoring;

import com.dalvinia.datamodel.metrics.MetricDefinition;
import com.dalvinia.datamodel.metrics.PredefinedMetricDefinition;
import com.dalvinia.monitoring.windows.PredefinedWindowsCounterDescriptor;

import java.io.ObjectStreamException;
import java.io.Serializable;
import java.util.AbstractList;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * A counter descriptor of a predefined metric. Descriptors travel to monitoring agents by serialization, which
 * keeps only the metric and the sample type; on arrival each resolves to this process's canonical descriptor of
 * the same metric (the generic one where there is one), which knows how to read it on every kind of host. Two
 * predefined descriptors are equal when they describe the same metric.
 */
public class PredefinedCounterDescriptor implements CounterDescriptor, Serializable
{
	private static final long serialVersionUID = -1315548346917733219L;

	protected PredefinedCounterDescriptor(MetricDefinition metric, DataSampleType preferred_type)
	{
		_predefined_metric_type = metric;
		_preferred_type = preferred_type;
	}

	@Override
	public MetricDefinition getMetricDefinition()
	{
		return _predefined_metric_type;
	}

	@Override
	public DataSampleType getPreferredDataSampleType()
	{
		return _preferred_type;
	}

	/**
	 * Uses the canonical descriptor of the metric; none gives no paths.
	 */
	@Override
	public List<String> getWindowsPaths(SystemPerformanceMonitorImp monitor) throws PerformanceMonitorException
	{
		PredefinedCounterDescriptor canonical = getCanonicalDescriptor(_predefined_metric_type);
		if(canonical == null || canonical == this)
			return Collections.emptyList();
		return canonical.getWindowsPaths(monitor);
	}

	/**
	 * Uses the canonical descriptor of the metric.
	 */
	@Override
	public String getHttpKey()
	{
		PredefinedCounterDescriptor canonical = getCanonicalDescriptor(_predefined_metric_type);
		if(canonical == null || canonical == this)
			return null;
		return canonical.getHttpKey();
	}

	/**
	 * Uses the canonical descriptor of the metric; none gives no counter.
	 */
	@Override
	public DataCounter createPreferredCounterFor(SystemPerformanceMonitorImp monitor) throws PerformanceMonitorException
	{
		PredefinedCounterDescriptor canonical = getCanonicalDescriptor(_predefined_metric_type);
		if(canonical == null || canonical == this)
			return null;
		return canonical.createPreferredCounterFor(monitor);
	}

	/**
	 * @return The descriptor itself if it is predefined, else a predefined descriptor delegating to it.
	 */
	public static PredefinedCounterDescriptor predefine(CounterDescriptor descriptor)
	{
		if(descriptor instanceof PredefinedCounterDescriptor)
			return (PredefinedCounterDescriptor) descriptor;
		return new DelegatingDescriptor(descriptor);
	}

	/**
	 * @return The descriptor that reads the metric on every kind of host this process knows, or null.
	 */
	public static PredefinedCounterDescriptor getCanonicalDescriptor(MetricDefinition metric)
	{
		return Canonical.BY_METRIC.get(metric);
	}

	/**
	 * Replaces a received descriptor by the local canonical one of its metric.
	 */
	protected Object readResolve() throws ObjectStreamException
	{
		PredefinedCounterDescriptor canonical = getCanonicalDescriptor(_predefined_metric_type);
		return canonical != null ? canonical : this;
	}

	@Override
	public boolean equals(Object obj)
	{
		if(!(obj instanceof PredefinedCounterDescriptor))
			return false;
		MetricDefinition other = ((PredefinedCounterDescriptor) obj)._predefined_metric_type;
		return _predefined_metric_type == null ? other == null : _predefined_metric_type.equals(other);
	}

	@Override
	public int hashCode()
	{
		return _predefined_metric_type == null ? 0 : _predefined_metric_type.hashCode();
	}

	@Override
	public String toString()
	{
		return "Counter[" + _predefined_metric_type + "]";
	}

	/**
	 * The metric of the descriptor.
	 */
	protected final MetricDefinition _predefined_metric_type;
	private final DataSampleType _preferred_type;

	/**
	 * A predefined descriptor for another kind of descriptor.
	 */
	private static final class DelegatingDescriptor extends PredefinedCounterDescriptor
	{
		private static final long serialVersionUID = 8183542276958209962L;

		DelegatingDescriptor(CounterDescriptor delegate)
		{
			super(delegate.getMetricDefinition(), delegate.getPreferredDataSampleType());
			_delegate = delegate;
		}

		@Override
		public List<String> getWindowsPaths(SystemPerformanceMonitorImp monitor) throws PerformanceMonitorException
		{
			return _delegate != null ? _delegate.getWindowsPaths(monitor) : super.getWindowsPaths(monitor);
		}

		@Override
		public String getHttpKey()
		{
			return _delegate != null ? _delegate.getHttpKey() : super.getHttpKey();
		}

		@Override
		public DataCounter createPreferredCounterFor(SystemPerformanceMonitorImp monitor) throws PerformanceMonitorException
		{
			return _delegate != null ? _delegate.createPreferredCounterFor(monitor) : super.createPreferredCounterFor(monitor);
		}

		private final transient CounterDescriptor _delegate;
	}

	/**
	 * The local time, in ms since 1970, on any host.
	 */
	private static final class CurrentTimeDescriptor extends PredefinedCounterDescriptor
	{
		private static final long serialVersionUID = -6064780006637460386L;

		CurrentTimeDescriptor()
		{
			super(PredefinedMetricDefinition.ELAPSED_TIME, DataSampleType.LONG_TYPE);
		}

		@Override
		public DataCounter createPreferredCounterFor(SystemPerformanceMonitorImp monitor)
		{
			return new DataCounter(monitor, this)
			{
				@Override
				public Number collect()
				{
					return Long.valueOf(System.currentTimeMillis());
				}
			};
		}

		@Override
		protected Object readResolve()
		{
			return CURRENT_TIME;
		}
	}

	/**
	 * Read-only view of a list built on first use, so that building it, which initializes the subclasses
	 * holding the descriptors, never happens while this class is being initialized.
	 */
	private static final class LazyList extends AbstractList<PredefinedCounterDescriptor>
	{
		LazyList(boolean license_independent)
		{
			_license_independent = license_independent;
		}

		private List<PredefinedCounterDescriptor> list()
		{
			return _license_independent ? Canonical.LICENSE_INDEPENDENT : Canonical.ALL;
		}

		@Override
		public PredefinedCounterDescriptor get(int index)
		{
			return list().get(index);
		}

		@Override
		public int size()
		{
			return list().size();
		}

		private final boolean _license_independent;
	}

	/**
	 * The canonical descriptors, built on first use.
	 */
	private static final class Canonical
	{
		static final List<PredefinedCounterDescriptor> ALL;
		static final List<PredefinedCounterDescriptor> LICENSE_INDEPENDENT;
		static final Map<MetricDefinition, PredefinedCounterDescriptor> BY_METRIC = new LinkedHashMap<MetricDefinition, PredefinedCounterDescriptor>();
		static
		{
			List<PredefinedCounterDescriptor> all = new ArrayList<PredefinedCounterDescriptor>();
			Collections.addAll(all,
					GenericCounterDescriptor.G_PROCESSOR_UTILIZATION,
					GenericCounterDescriptor.G_CONTEXT_SWITCHES_PERSEC,
					GenericCounterDescriptor.G_THREAD_QUEUE_LENGTH,
					GenericCounterDescriptor.G_MEMORY_UTILIZATION,
					GenericCounterDescriptor.G_IO_TIME_UTILIZED,
					GenericCounterDescriptor.G_DSK_SERVICE_TIME,
					GenericCounterDescriptor.G_DSK_QUEUE_LENGTH,
					GenericCounterDescriptor.G_DSK_READS_PERSEC,
					GenericCounterDescriptor.G_DSK_WRITES_PERSEC,
					GenericCounterDescriptor.G_NET_PACK_RX_PERSEC,
					GenericCounterDescriptor.G_NET_PACK_TX_PERSEC,
					GenericCounterDescriptor.G_NET_BYTES_RX_PERSEC,
					GenericCounterDescriptor.G_NET_BYTES_TX_PERSEC,
					GenericCounterDescriptor.G_NET_RX_ERRORS,
					GenericCounterDescriptor.G_NET_TX_ERRORS,
					GenericCounterDescriptor.G_TCP_CONNECTIONS_ESTAB,
					GenericCounterDescriptor.G_TCP_CONNECTIONS_FAILED,
					GenericCounterDescriptor.G_TCP_SEGMENTS_RETRANSMITTED,
					PredefinedWindowsCounterDescriptor.W_CACHE_MEMORY_SIZE,
					PredefinedWindowsCounterDescriptor.W_PAGE_READS_PERSEC,
					PredefinedWindowsCounterDescriptor.W_PAGE_WRITES_PERSEC);
			all.addAll(PredefinedWindowsCounterDescriptor.ASP_DOTNET_COUNTERS);
			for(PredefinedCounterDescriptor descriptor : all)
				if(!BY_METRIC.containsKey(descriptor.getMetricDefinition()))
					BY_METRIC.put(descriptor.getMetricDefinition(), descriptor);
			ALL = Collections.unmodifiableList(all);
			List<PredefinedCounterDescriptor> independent = new ArrayList<PredefinedCounterDescriptor>();
			independent.add(GenericCounterDescriptor.G_PROCESSOR_UTILIZATION);
			independent.add(GenericCounterDescriptor.G_MEMORY_UTILIZATION);
			LICENSE_INDEPENDENT = Collections.unmodifiableList(independent);
		}
	}

	/**
	 * The local time; a monitor reading it gives each sample its time.
	 */
	public static final PredefinedCounterDescriptor CURRENT_TIME = new CurrentTimeDescriptor();
	public static final PredefinedCounterDescriptor NET_BYTES_RX_PERSEC = new PredefinedCounterDescriptor(PredefinedMetricDefinition.NETWORK_BYTES_RX_PERSEC, DataSampleType.INT_TYPE);
	public static final PredefinedCounterDescriptor NET_BYTES_TX_PERSEC = new PredefinedCounterDescriptor(PredefinedMetricDefinition.NETWORK_BYTES_TX_PERSEC, DataSampleType.INT_TYPE);

	/**
	 * Every counter an advanced server monitor collects.
	 */
	public static final List<PredefinedCounterDescriptor> COUNTERS = Collections.unmodifiableList(new LazyList(false));

	/**
	 * The counters a server monitor collects without a licence for advanced monitoring.
	 */
	public static final List<PredefinedCounterDescriptor> LICENSE_INDEPENDENT_COUNTERS = Collections.unmodifiableList(new LazyList(true));
}
