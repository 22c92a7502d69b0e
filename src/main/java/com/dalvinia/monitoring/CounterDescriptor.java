package com.dalvinia.monitoring;

import com.dalvinia.datamodel.metrics.MetricDefinition;

import java.util.List;

/**
 * Describes how one metric is measured on the kinds of monitored systems.
 */
public interface CounterDescriptor
{
	/**
	 * @return The metric the counter measures.
	 */
	MetricDefinition getMetricDefinition();

	/**
	 * @return The type the values are best kept in.
	 */
	DataSampleType getPreferredDataSampleType();

	/**
	 * @return The Windows performance counter paths read for the metric on the monitor's host; empty if the monitor
	 *         is not a Windows monitor.
	 */
	List<String> getWindowsPaths(SystemPerformanceMonitorImp monitor) throws PerformanceMonitorException;

	/**
	 * @return The key of the metric in an HTTP monitor's report, or null if HTTP monitors do not report it.
	 */
	String getHttpKey();

	/**
	 * @return A counter reading the metric on the monitor's host, or null if the monitor cannot read it.
	 */
	DataCounter createPreferredCounterFor(SystemPerformanceMonitorImp monitor) throws PerformanceMonitorException;
}
