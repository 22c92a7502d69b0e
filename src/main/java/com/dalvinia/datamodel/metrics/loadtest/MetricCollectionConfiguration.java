package com.dalvinia.datamodel.metrics.loadtest;

import com.aldelix.net.WebPage;
import com.aldelix.trainer.model.LoadProfileEntry;
import com.aldelix.trainer.model.SystemProperties;
import com.dalvinia.net.http.HttpTransaction;

import java.io.Serializable;

/**
 * Selects which metrics a load test collects.
 */
public class MetricCollectionConfiguration implements Cloneable, Serializable {

	/** Collects every metric: standard deviations, detailed page durations and transactions. */
	public MetricCollectionConfiguration() {
	}

	/** Creates a configuration from the collection settings in the system properties. */
	public static MetricCollectionConfiguration createDefaultCollectionConfiguration() {
		SystemProperties props = SystemProperties.getInstance();
		MetricCollectionConfiguration config = new MetricCollectionConfiguration();
		config.setStandardDeviationMetricsEnabled(props.isStandardDeviationCollectionEnabled());
		config.setDetailedPageDurationsEnabled(props.isDetailedPageDurationCollectionEnabled());
		config.setTransactionMetricsEnabled(props.isTransactionMetricCollectionEnabled());
		return config;
	}

	/** Whether only the bandwidth-related metrics are collected (bandwidth test). */
	public boolean isBandwidthMetricsOnly() {
		return _bandwidth_metrics_only;
	}

	public void setBandwidthMetricsOnly(boolean bandwidth_only) {
		_bandwidth_metrics_only = bandwidth_only;
	}

	public boolean isStandardDeviationMetricsEnabled() {
		return _standard_deviation_enabled;
	}

	public void setStandardDeviationMetricsEnabled(boolean enabled) {
		_standard_deviation_enabled = enabled;
	}

	public boolean isDetailedPageDurationsEnabled() {
		return _detailed_page_durations_enabled;
	}

	public void setDetailedPageDurationsEnabled(boolean enabled) {
		_detailed_page_durations_enabled = enabled;
	}

	public boolean isTransactionMetricsEnabled() {
		return _transaction_metrics_enabled;
	}

	public void setTransactionMetricsEnabled(boolean enabled) {
		_transaction_metrics_enabled = enabled;
	}

	/** Whether metrics are collected for the transaction of the page in the profile entry. */
	public boolean isTransactionMetricsEnabled(LoadProfileEntry entry, WebPage page, HttpTransaction txn) {
		return _transaction_metrics_enabled;
	}

	@Override
	public Object clone() {
		try {
			return super.clone();
		} catch (CloneNotSupportedException e) {
			throw new InternalError(e);
		}
	}

	private boolean _bandwidth_metrics_only = false;
	private boolean _standard_deviation_enabled = true;
	private boolean _detailed_page_durations_enabled = true;
	private boolean _transaction_metrics_enabled = true;

	private static final long serialVersionUID = 1L;
}
