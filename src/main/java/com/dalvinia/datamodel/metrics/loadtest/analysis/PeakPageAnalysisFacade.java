package com.dalvinia.datamodel.metrics.loadtest.analysis;

import com.dalvinia.datamodel.metrics.IMetricSet;
import com.dalvinia.datamodel.metrics.ISample;
import com.dalvinia.datamodel.metrics.MetricDefinition;
import com.dalvinia.datamodel.metrics.MetricSetDefinition;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

/**
 * The pages (and browser steps) with the highest peak value of a metric, for example the slowest
 * pages by maximum duration. The peak is taken over time, or over the user levels.
 */
public class PeakPageAnalysisFacade {

	public PeakPageAnalysisFacade(LoadtestAnalysisFacade test, MetricDefinition metric, boolean by_users) {
		_test = test;
		_metric = metric;
		_by_users = by_users;
	}

	public LoadtestAnalysisFacade getTestAnalysis() {
		return _test;
	}

	public MetricDefinition getMetric() {
		return _metric;
	}

	public int getNumberPages() {
		return getPageList().size();
	}

	/** The pages with the highest peaks, highest first, at most {@link #MAX_PAGES}. */
	public List<PeakPageAnalysisItem> getPageList() {
		if (_pages == null) {
			List<PeakPageAnalysisItem> items = new ArrayList<PeakPageAnalysisItem>();
			for (ProfileEntryAnalysisFacade entry : _test.getProfileEntries()) {
				for (PageStepAnalysisFacade page : entry.getPages()) {
					MetricSetDefinition def = _by_users ? page.getUserLevelMetricSetDefinition() : page.getSetDefinition();
					IMetricSet set = _by_users ? page.getUserLevelMetricSet() : page.getMetricSet();
					Number peak = findPeak(def, set);
					if (peak != null)
						items.add(new PeakPageAnalysisItem(page, _metric, peak));
				}
			}
			items.sort(Comparator.comparingDouble((PeakPageAnalysisItem item) -> item.getPeakValue().doubleValue()).reversed());
			if (items.size() > MAX_PAGES)
				items = new ArrayList<PeakPageAnalysisItem>(items.subList(0, MAX_PAGES));
			_pages = items;
		}
		return _pages;
	}

	private Number findPeak(MetricSetDefinition def, IMetricSet set) {
		int index = def.findDefinitionIndex(_metric);
		if (index < 0 || set == null)
			return null;
		Number peak = null;
		for (ISample sample : set.getSampleList()) {
			Object value = sample.getMetric(index);
			if (value instanceof Number && (peak == null || ((Number) value).doubleValue() > peak.doubleValue()))
				peak = (Number) value;
		}
		return peak;
	}

	/** Largest number of pages listed. */
	public static final int MAX_PAGES = 5;

	private final LoadtestAnalysisFacade _test;
	private final MetricDefinition _metric;
	private final boolean _by_users;
	private List<PeakPageAnalysisItem> _pages;
}
