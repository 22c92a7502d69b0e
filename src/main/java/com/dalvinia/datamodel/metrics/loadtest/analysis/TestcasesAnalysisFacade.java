package com.dalvinia.datamodel.metrics.loadtest.analysis;

import java.util.List;

/**
 * The analyses of all testcases (profile entries) of a test.
 */
public class TestcasesAnalysisFacade {

	public TestcasesAnalysisFacade(LoadtestAnalysisFacade test) {
		_test = test;
	}

	public List<ProfileEntryAnalysisFacade> getTestcases() {
		return _test.getProfileEntries();
	}

	public LoadtestAnalysisFacade getTestAnalysis() {
		return _test;
	}

	private final LoadtestAnalysisFacade _test;
}
