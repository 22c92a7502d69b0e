package com.dalvinia.datamodel.metrics.loadtest;

import com.dalvinia.datamodel.metrics.CompositeMetricSetDefinition;
import com.dalvinia.datamodel.metrics.MetricSetDefinition;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The metrics of one load engine (load, memory, users, bandwidth). It may carry a copy of the
 * test summary definitions that the engine collects the test data under.
 */
public class EngineMetricSetDefinition extends CompositeMetricSetDefinition {

	public EngineMetricSetDefinition(int set_id, String engine_name) {
		super(set_id);
		setName(engine_name);
	}

	/** The engine's copy of the test summary definitions, or null if it has none. */
	public TestSummaryMetricDefinition getTestSummaryDefinition() {
		return _test_summary;
	}

	/**
	 * Gives this engine a copy of the test summary definition tree of the test. The copy keeps the
	 * set ids of the test, so the samples the engine reports land in the test's sets (and are merged
	 * there with those of the other engines).
	 */
	public void cloneSummaryDefinition(LoadtestResultDefinition testdef) {
		_test_summary = copySummary(testdef.getTestSummaryDefinition());
	}

	@Override
	public List<? extends MetricSetDefinition> getSubsets() {
		if (_test_summary == null)
			return Collections.<MetricSetDefinition>emptyList();
		List<MetricSetDefinition> subsets = new ArrayList<MetricSetDefinition>(1);
		subsets.add(_test_summary);
		return subsets;
	}

	private static TestSummaryMetricDefinition copySummary(TestSummaryMetricDefinition source) {
		TestSummaryMetricDefinition copy = new TestSummaryMetricDefinition(source.getSetId(), source);
		for (ProfileEntryMetricSetDefinition entry : source.getProfileEntryDefinitions())
			copy.getProfileEntryDefinitions().add(copyEntry(entry));
		return copy;
	}

	private static ProfileEntryMetricSetDefinition copyEntry(ProfileEntryMetricSetDefinition source) {
		ProfileEntryMetricSetDefinition copy = new ProfileEntryMetricSetDefinition(source.getSetId(), source.getProfileEntry());
		copyMetrics(source, copy);
		for (PageStepMetricSetDefinition page : source.getPageStepMetricDefinitions()) {
			PageStepMetricSetDefinition page_copy;
			if (page instanceof PageMetricSetDefinition) {
				PageMetricSetDefinition page_source = (PageMetricSetDefinition) page;
				PageMetricSetDefinition pc = new PageMetricSetDefinition(page.getSetId(), page_source.getPage());
				for (TransactionMetricSetDefinition txn : page_source.getTransactionDefinitions()) {
					TransactionMetricSetDefinition tc = new TransactionMetricSetDefinition(txn.getSetId(), txn.getTransaction());
					copyMetrics(txn, tc);
					pc.getTransactionDefinitions().add(tc);
				}
				page_copy = pc;
			} else {
				StepMetricSetDefinition step_source = (StepMetricSetDefinition) page;
				page_copy = new StepMetricSetDefinition(page.getSetId(), step_source.getStep(), step_source.getName());
			}
			copyMetrics(page, page_copy);
			copy.getPageStepMetricDefinitions().add(page_copy);
		}
		return copy;
	}

	private static void copyMetrics(MetricSetDefinition source, MetricSetDefinition copy) {
		copy.setName(source.getName());
		copy.getDefinitionList().addAll(source.getDefinitionList());
	}

	private TestSummaryMetricDefinition _test_summary = null;

	private static final long serialVersionUID = 1L;
}
