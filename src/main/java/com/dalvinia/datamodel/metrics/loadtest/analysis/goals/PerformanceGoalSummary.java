package com.dalvinia.datamodel.metrics.loadtest.analysis.goals;

import com.dalvinia.datamodel.metrics.loadtest.analysis.LoadtestAnalysisFacade;
import com.dalvinia.datamodel.metrics.loadtest.analysis.usercapacity.UserCapacity2AnalysisFacade;
import com.dalvinia.datamodel.metrics.loadtest.analysis.usercapacity.UserCapacity2AnalysisFacade.AnalyzedItem;

import java.util.ArrayList;
import java.util.List;

/**
 * Summary of the performance goal analysis of a test: the overall goal counts and the pages and
 * transactions that missed a goal.
 */
public class PerformanceGoalSummary {

	public PerformanceGoalSummary(LoadtestAnalysisFacade test) {
		_test = test;
	}

	public LoadtestAnalysisFacade getTestAnalysis() {
		return _test;
	}

	/** Number of goal checks met, over all user levels. */
	public int getNumberGoalsPassed() {
		return count(Boolean.TRUE);
	}

	/** Number of goal checks missed, over all user levels. */
	public int getNumberGoalsFailed() {
		return count(Boolean.FALSE);
	}

	/** Number of goal checks that could not be evaluated, over all user levels. */
	public int getNumberGoalsNotEvaluated() {
		return count(null);
	}

	/** Names of the pages (and steps) that missed a goal at some user level. */
	public List<String> getFailedPages() {
		return failed(AnalyzedItem.Kind.PAGE);
	}

	/** Names of the transactions that missed a goal at some user level. */
	public List<String> getFailedTransactions() {
		return failed(AnalyzedItem.Kind.TRANSACTION);
	}

	private List<String> failed(AnalyzedItem.Kind kind) {
		List<String> names = new ArrayList<String>();
		for (AnalyzedItem item : getCapacity().getAnalyzedItems()) {
			if (item.getKind() == kind && item.hasFailed())
				names.add(item.getName());
		}
		return names;
	}

	private int count(Boolean wanted) {
		int count = 0;
		UserCapacity2AnalysisFacade capacity = getCapacity();
		int levels = capacity.getUserLevels().size();
		for (AnalyzedItem item : capacity.getAnalyzedItems()) {
			for (int l = 0; l < levels; l++) {
				for (Boolean outcome : item.getOutcomes(l)) {
					if (wanted == null ? outcome == null : wanted.equals(outcome))
						count++;
				}
			}
		}
		return count;
	}

	private UserCapacity2AnalysisFacade getCapacity() {
		return _test.getUserCapacity();
	}

	private final LoadtestAnalysisFacade _test;
}
