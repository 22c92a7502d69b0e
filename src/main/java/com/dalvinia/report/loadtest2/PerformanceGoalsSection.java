/*
 * Fills the template model of the performance goals page: after the values shared by every load
 * test section, it adds the goal summary, its passed, failed and not-evaluated counts, the lists
 * of failed pages and failed transactions, and the goal metric set together with its definition.
 */
package com.dalvinia.report.loadtest2;

import com.dalvinia.datamodel.metrics.loadtest.analysis.LoadtestAnalysisFacade;
import com.dalvinia.datamodel.metrics.loadtest.analysis.goals.PerformanceGoalSummary;
import com.dalvinia.report.builder.RootSection;

import java.util.Map;

/**
 * The outcome of the performance goal analysis: the counts, and the pages and transactions that
 * missed a goal.
 */
public class PerformanceGoalsSection extends LoadtestReportSection {

	public PerformanceGoalsSection(RootSection root, LoadtestAnalysisFacade analysis) {
		// The id "PerformanceGoals" also selects the template loadtest2/PerformanceGoals.ftl
		// through the parent constructor.
		super(root, analysis, "PerformanceGoals");
	}

	@Override
	protected void buildModel(Map<String, Object> model) {
		super.buildModel(model);
		PerformanceGoalSummary summary = getAnalysis().getPerformanceGoalSummary();
		model.put("summary", summary);
		model.put("goals_passed", summary.getNumberGoalsPassed());
		model.put("goals_failed", summary.getNumberGoalsFailed());
		model.put("goals_not_evaluated", summary.getNumberGoalsNotEvaluated());
		model.put("failed_pages", summary.getFailedPages());
		model.put("failed_transactions", summary.getFailedTransactions());
		model.put("goal_metrics_definition", getAnalysis().getPerformanceGoalMetricSetDefinition());
		model.put("goal_metrics", getAnalysis().getPerformanceGoalMetricSet());
	}
}
