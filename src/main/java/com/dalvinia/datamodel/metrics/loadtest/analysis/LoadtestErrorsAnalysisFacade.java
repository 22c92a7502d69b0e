package com.dalvinia.datamodel.metrics.loadtest.analysis;

import com.aldelix.util.Error;
import com.dalvinia.report.failures.ErrorModel;

import java.util.List;

/**
 * Overview of the errors of a test: how many there were, how many were warnings only, and the
 * grouped error models.
 */
public class LoadtestErrorsAnalysisFacade {

	public LoadtestErrorsAnalysisFacade(LoadtestAnalysisFacade test) {
		_test = test;
	}

	public LoadtestAnalysisFacade getTestAnalysis() {
		return _test;
	}

	/** All errors recorded, warnings included. */
	public int getNumberErrors() {
		return _test.getResult().getErrors().size();
	}

	/** Errors recorded that are warnings only. */
	public int getNumberWarnings() {
		int warnings = 0;
		for (Error error : _test.getResult().getErrors()) {
			if (error.isWarningOnly())
				warnings++;
		}
		return warnings;
	}

	/** The errors grouped into models, as the report lists them. */
	public List<ErrorModel> getErrorModels() {
		return _test.getErrors();
	}

	private final LoadtestAnalysisFacade _test;
}
