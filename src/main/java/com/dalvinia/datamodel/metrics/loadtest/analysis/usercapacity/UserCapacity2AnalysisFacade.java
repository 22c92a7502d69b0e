/*
 * Lazily works out, from a load test analysis facade, a count per user level of goals met, missed
 * and not evaluated, plus the list of analysed items behind those counts. The first call to
 * getMetricSet or getAnalyzedItems runs analyze. It evaluates the test summary, then each page or
 * step of each profile entry and each transaction of a page, keeping one Boolean per method and
 * level. It then tallies TRUE, FALSE and null outcomes per level into samples laid out by
 * getSetDefinition. getUserCapacity walks those samples in order and stops at the first level with
 * a missed goal. Results are cached in fields and are not recomputed by any method here.
 */
package com.dalvinia.datamodel.metrics.loadtest.analysis.usercapacity;

import com.aldelix.util.TextFactory;
import com.dalvinia.datamodel.goals.DurationGoal;
import com.dalvinia.datamodel.goals.FailureRateGoal;
import com.dalvinia.datamodel.metrics.CustomMetricDefinition;
import com.dalvinia.datamodel.metrics.IMetricSet;
import com.dalvinia.datamodel.metrics.ISample;
import com.dalvinia.datamodel.metrics.MetricDefinition;
import com.dalvinia.datamodel.metrics.MetricRenderer;
import com.dalvinia.datamodel.metrics.MetricSet;
import com.dalvinia.datamodel.metrics.MetricSetDefinition;
import com.dalvinia.datamodel.metrics.PredefinedMetricDefinition;
import com.dalvinia.datamodel.metrics.Sample;
import com.dalvinia.datamodel.metrics.loadtest.analysis.LoadtestAnalysisFacade;
import com.dalvinia.datamodel.metrics.loadtest.analysis.PageAnalysisFacade;
import com.dalvinia.datamodel.metrics.loadtest.analysis.PageStepAnalysisFacade;
import com.dalvinia.datamodel.metrics.loadtest.analysis.ProfileEntryAnalysisFacade;
import com.dalvinia.datamodel.metrics.loadtest.analysis.TransactionAnalysisFacade;
import com.dalvinia.datamodel.metrics.merging.SummationMerger;
import com.dalvinia.datamodel.metrics.storage.IntegerMetricStorage;

import java.awt.Color;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * User capacity analysis: at each user level, how many performance goals were met, missed or could
 * not be evaluated, over the test summary, every page (or step) and every transaction. The user
 * capacity is the highest level up to which no goal was missed.
 */
public class UserCapacity2AnalysisFacade {

	public UserCapacity2AnalysisFacade(LoadtestAnalysisFacade test) {
		_test = test;
	}

	public static MetricDefinition getGoalsPassedDefinition() {
		return GOALS_PASSED;
	}

	public static MetricDefinition getGoalsFailedDefinition() {
		return GOALS_FAILED;
	}

	public static MetricDefinition getGoalsNotEvaluatedDefinition() {
		return GOALS_NOT_EVALUATED;
	}

	public LoadtestAnalysisFacade getTestAnalysis() {
		return _test;
	}

	/** USER_LEVEL and the three goal counts. */
	public MetricSetDefinition getSetDefinition() {
		// The definition is built once and cached. Its order (USER_LEVEL, passed, failed, not
		// evaluated) must match the fixed indices 0 to 3 that analyze writes to.
		if (_set_def == null) {
			MetricSetDefinition def = new MetricSetDefinition(0);
			def.setName(TextFactory.getText("User_Capacity"));
			def.addDefinition(PredefinedMetricDefinition.USER_LEVEL);
			def.addDefinition(GOALS_PASSED);
			def.addDefinition(GOALS_FAILED);
			def.addDefinition(GOALS_NOT_EVALUATED);
			_set_def = def;
		}
		return _set_def;
	}

	/** One sample per user level analysed, in level order. */
	public IMetricSet getMetricSet() {
		// The same analyze call fills both _set and _items, so calling either getter first also
		// fills the other.
		if (_set == null)
			analyze();
		return _set;
	}

	/** Everything that was checked against goals, with its outcome at each user level. */
	public List<AnalyzedItem> getAnalyzedItems() {
		if (_items == null)
			analyze();
		return _items;
	}

	/** The user levels analysed, in ascending order. */
	public List<UserLevel> getUserLevels() {
		return _test.getAnalysisUserLevels();
	}

	/**
	 * The highest user level up to which (inclusive) no goal was missed, or null when a goal was
	 * missed at the lowest level already or nothing was analysed.
	 */
	public UserLevel getUserCapacity() {
		IMetricSet set = getMetricSet();
		MetricSetDefinition def = getSetDefinition();
		int level_index = def.findDefinitionIndex(PredefinedMetricDefinition.USER_LEVEL);
		int failed_index = def.findDefinitionIndex(GOALS_FAILED);
		UserLevel capacity = null;
		// Samples are visited in level order, and the capacity is the last level seen before the
		// first sample whose failed count is above zero. Example: failed counts 0, 0, 1, 0 at
		// levels 10, 20, 30, 40 give 20, because the loop stops at 30 and never reaches 40. A
		// missing or non-numeric failed count is treated as no failure.
		for (ISample sample : set.getSampleList()) {
			Object failed = sample.getMetric(failed_index);
			if (failed instanceof Number && ((Number) failed).intValue() > 0)
				break;
			capacity = (UserLevel) sample.getMetric(level_index);
		}
		return capacity;
	}

	/** The user capacity for display; "n/a" when there is none. */
	public String getUserCapacityString() {
		UserLevel capacity = getUserCapacity();
		if (capacity == null)
			return TextFactory.getText("n/a");
		return capacity.toString();
	}

	/**
	 * Fixes the item order: the test first, then for each profile entry each page followed by that
	 * page's transactions. Every item gets one outcome array per entry of levels, so the index l
	 * below addresses the same user level in every item.
	 */
	private void analyze() {
		List<UserLevel> levels = getUserLevels();
		List<AnalyzedItem> items = new ArrayList<AnalyzedItem>();
		// The test-wide failure rate goal applies to the summary and to every page, and is the
		// fallback for transactions that have no goal of their own.
		FailureRateGoal test_failure_goal = PerformanceAnalysisMetricSetFactory.getFailureRateGoal(_test.getResult());

		// The summary is evaluated without a duration goal. Analyzers such as
		// SimpleDurationGoalAnalyzer return null without one, and the tally below counts null as
		// not evaluated.
		items.add(evaluate(_test.getName(), AnalyzedItem.Kind.TEST, levels, _test.getSummaryAnalysisMethods(),
				_test.getUserLevelMetricSetDefinition(), _test.getUserLevelMetricSet(), null, test_failure_goal));

		for (ProfileEntryAnalysisFacade entry : _test.getProfileEntries()) {
			for (PageStepAnalysisFacade page : entry.getPages()) {
				DurationGoal page_goal = page.getDurationGoal();
				items.add(evaluate(page.getName(), AnalyzedItem.Kind.PAGE, levels, page.getAnalysisMethods(),
						page.getUserLevelMetricSetDefinition(), page.getUserLevelMetricSet(), page_goal, test_failure_goal));
				// Only PageAnalysisFacade instances have transactions; other page steps add just
				// their own item.
				if (!(page instanceof PageAnalysisFacade))
					continue;
				for (TransactionAnalysisFacade txn : ((PageAnalysisFacade) page).getTransactions()) {
					// A transaction's own failure rate goal takes precedence, and the test goal is
					// used only when it has none.
					FailureRateGoal txn_failure_goal = txn.getTransaction().getFailureRateGoal();
					if (txn_failure_goal == null)
						txn_failure_goal = test_failure_goal;
					items.add(evaluate(txn.getName(), AnalyzedItem.Kind.TRANSACTION, levels, txn.getAnalysisMethods(),
							txn.getUserLevelMetricSetDefinition(), txn.getUserLevelMetricSet(), txn.getDurationGoal(), txn_failure_goal));
				}
			}
		}

		MetricSetDefinition def = getSetDefinition();
		MetricSet set = new MetricSet(def);
		for (int l = 0; l < levels.size(); l++) {
			int passed = 0;
			int failed = 0;
			int not_evaluated = 0;
			// Each outcome of each item at level l is counted once, so passed plus failed plus not
			// evaluated equals the total number of methods across all items. Example: two items
			// with outcomes TRUE, null, FALSE and TRUE, TRUE give 3 passed, 1 failed and 1 not
			// evaluated.
			for (AnalyzedItem item : items) {
				for (Boolean outcome : item.getOutcomes(l)) {
					if (Boolean.TRUE.equals(outcome))
						passed++;
					else if (Boolean.FALSE.equals(outcome))
						failed++;
					else
						not_evaluated++;
				}
			}
			// Indices 0 to 3 follow the order in which getSetDefinition adds the definitions.
			ISample sample = new Sample(def.getNumberDefinitions());
			sample.setMetric(0, levels.get(l));
			sample.setMetric(1, passed);
			sample.setMetric(2, failed);
			sample.setMetric(3, not_evaluated);
			set.addSample(sample);
		}
		// Both fields are assigned only after all evaluation has finished, so an exception part
		// way through leaves them null and the next getter call runs analyze again.
		_items = items;
		_set = set;
	}

	/**
	 * Builds one outcome array per entry of levels, in the same order, from the item's sample
	 * whose USER_LEVEL equals that level. When the set is null or has no sample for a level, every
	 * outcome for that level stays null (not evaluated). Each array's length always equals the
	 * number of methods.
	 */
	private static AnalyzedItem evaluate(String name, AnalyzedItem.Kind kind, List<UserLevel> levels,
			List<PerformanceAnalyzer> methods, MetricSetDefinition def, IMetricSet set,
			DurationGoal duration_goal, FailureRateGoal failure_goal) {
		int level_index = def.findDefinitionIndex(PredefinedMetricDefinition.USER_LEVEL);
		List<Boolean[]> outcomes = new ArrayList<Boolean[]>();
		for (UserLevel level : levels) {
			Boolean[] level_outcomes = new Boolean[methods.size()];
			ISample level_sample = null;
			if (set != null) {
				for (ISample sample : set.getSampleList()) {
					// Matching uses UserLevel.equals, which compares both bounds, so a range 10-19
					// does not match a sample stored with level 10.
					if (level.equals(sample.getMetric(level_index))) {
						level_sample = sample;
						break;
					}
				}
			}
			for (int m = 0; m < methods.size(); m++) {
				if (level_sample != null)
					level_outcomes[m] = methods.get(m).analyze(def, level_sample, duration_goal, failure_goal);
			}
			outcomes.add(level_outcomes);
		}
		return new AnalyzedItem(name, kind, methods, outcomes);
	}

	/**
	 * One test, page or transaction checked against its goals.
	 */
	public static class AnalyzedItem {
		public enum Kind { TEST, PAGE, TRANSACTION }

		AnalyzedItem(String name, Kind kind, List<PerformanceAnalyzer> methods, List<Boolean[]> outcomes) {
			_name = name;
			_kind = kind;
			_methods = methods;
			_outcomes = outcomes;
		}

		public String getName() {
			return _name;
		}

		public Kind getKind() {
			return _kind;
		}

		/**
		 * The view is read-only, but it wraps the list passed to the constructor rather than a
		 * copy.
		 */
		public List<PerformanceAnalyzer> getMethods() {
			return Collections.unmodifiableList(_methods);
		}

		/** The outcome of each method at the user level with the index. */
		public Boolean[] getOutcomes(int level_index) {
			// The index is a position in the facade's level list, not a number of users. An index
			// outside the levels evaluated makes the list lookup throw.
			return _outcomes.get(level_index);
		}

		/** Whether any method missed its goal at any level. */
		public boolean hasFailed() {
			// Null outcomes are ignored, so an item that could never be evaluated does not count
			// as failed.
			for (Boolean[] level : _outcomes) {
				for (Boolean outcome : level) {
					if (Boolean.FALSE.equals(outcome))
						return true;
				}
			}
			return false;
		}

		private final String _name;
		private final Kind _kind;
		private final List<PerformanceAnalyzer> _methods;
		private final List<Boolean[]> _outcomes;
	}

	/**
	 * Counts are stored as integers and merged by summation, so combining samples adds their goal
	 * tallies. The same translated text is passed for both name arguments.
	 */
	private static CustomMetricDefinition createCountDefinition(String id, String key, Color color) {
		return new CustomMetricDefinition(id, TextFactory.getText(key), TextFactory.getText(key), MetricRenderer.DEFAULT,
				IntegerMetricStorage.INSTANCE, true, color, SummationMerger.INSTANCE, SummationMerger.INSTANCE);
	}

	private static final CustomMetricDefinition GOALS_PASSED = createCountDefinition("goals_passed", "Goals_Passed", Color.GREEN.darker().darker());
	private static final CustomMetricDefinition GOALS_FAILED = createCountDefinition("goals_failed", "Goals_Failed", Color.RED);
	private static final CustomMetricDefinition GOALS_NOT_EVALUATED = createCountDefinition("goals_not_evaluated", "Goals_Not_Evaluated", Color.BLUE);

	private final LoadtestAnalysisFacade _test;
	private MetricSetDefinition _set_def;
	private IMetricSet _set;
	private List<AnalyzedItem> _items;
}
