package com.dalvinia.monitoring.windows;

import com.dalvinia.datamodel.metrics.PredefinedMetricDefinition;
import com.dalvinia.monitoring.DataCounter;
import com.dalvinia.monitoring.DataSampleType;
import com.dalvinia.monitoring.PredefinedCounterDescriptor;
import com.dalvinia.monitoring.SystemPerformanceMonitorImp;

import java.lang.management.ManagementFactory;

/**
 * The processor use of this machine as the Java runtime measures it, for systems whose PDH processor counter is
 * unreliable. Only this machine can be measured this way.
 */
public class LocalProcessorUtilizationDescriptor extends PredefinedCounterDescriptor
{
	private static final long serialVersionUID = -5306669393606911744L;

	public LocalProcessorUtilizationDescriptor()
	{
		super(PredefinedMetricDefinition.CPU_PCT, DataSampleType.INT_TYPE);
	}

	/**
	 * @return A counter for a monitor of this machine; null for other monitors.
	 */
	@Override
	public DataCounter createPreferredCounterFor(SystemPerformanceMonitorImp monitor)
	{
		if(!(monitor instanceof WindowsMonitorImp) || !((WindowsMonitorImp) monitor).isLocal())
			return null;
		if(!(ManagementFactory.getOperatingSystemMXBean() instanceof com.sun.management.OperatingSystemMXBean))
			return null;
		final com.sun.management.OperatingSystemMXBean os = (com.sun.management.OperatingSystemMXBean) ManagementFactory.getOperatingSystemMXBean();
		return new DataCounter(monitor, this)
		{
			@Override
			public Number collect()
			{
				double load = os.getCpuLoad();
				// Negative while the runtime has no measurement yet.
				if(load < 0)
					return null;
				return getPreferredDataSampleType().convert(load * 100.0);
			}
		};
	}
}
