package com.dalvinia.datamodel.metrics.loadtest.analysis;

import com.dalvinia.datamodel.goals.DurationGoal;
import com.dalvinia.datamodel.metrics.IMetricSet;
import com.dalvinia.datamodel.metrics.loadtest.PageMetricSetDefinition;
import com.dalvinia.datamodel.metrics.loadtest.PageStepMetricSetDefinition;
import com.dalvinia.datamodel.metrics.loadtest.StepMetricSetDefinition;
import com.dalvinia.datamodel.metrics.loadtest.analysis.usercapacity.PerformanceAnalyzer;
import com.dalvinia.realbrowsers.model.testcase.ITestcase;

import java.util.List;

/**
 * Analysis of one page of an HTTP testcase, or one step of a browser testcase.
 */
public class PageStepAnalysisFacade extends LoadtestPartAnalysisFacade {

	public PageStepAnalysisFacade(PageStepMetricSetDefinition def, IMetricSet set, ProfileEntryAnalysisFacade entry) {
		super(def, set);
		_page_def = def;
		_entry = entry;
	}

	@Override
	public LoadtestAnalysisFacade getTestAnalysis() {
		return _entry.getTestAnalysis();
	}

	public ITestcase getTestcase() {
		return _entry.getTestcase();
	}

	/** The object the page's goals are kept for: the web page, or the browser step. */
	public Object getPerformanceGoalTarget() {
		if (_page_def instanceof PageMetricSetDefinition)
			return ((PageMetricSetDefinition) _page_def).getPage();
		if (_page_def instanceof StepMetricSetDefinition)
			return ((StepMetricSetDefinition) _page_def).getStep();
		return null;
	}

	/** The duration goal of the page (or step). */
	public DurationGoal getDurationGoal() {
		return getTestcase().getDurationGoal(getPerformanceGoalTarget());
	}

	/** The analysis methods the page is checked with. */
	public List<PerformanceAnalyzer> getAnalysisMethods() {
		return getTestAnalysis().getPageAnalysisMethods(getDurationGoal());
	}

	private final PageStepMetricSetDefinition _page_def;
	private final ProfileEntryAnalysisFacade _entry;
}
