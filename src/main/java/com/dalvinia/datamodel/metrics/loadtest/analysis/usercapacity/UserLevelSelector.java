package com.dalvinia.datamodel.metrics.loadtest.analysis.usercapacity;

import com.aldelix.trainer.model.LoadProfile;
import com.dalvinia.datamodel.metrics.IMetricSet;
import com.dalvinia.datamodel.metrics.ISample;
import com.dalvinia.datamodel.metrics.PredefinedMetricDefinition;
import com.dalvinia.datamodel.metrics.loadtest.LoadtestResult;
import com.dalvinia.datamodel.metrics.loadtest.TestSummaryMetricDefinition;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.TreeSet;

/**
 * The user levels an analyst chose to group the results of a test by.
 */
public class UserLevelSelector implements Serializable {

	public UserLevelSelector(List<UserLevel> levels) {
		_levels = new ArrayList<UserLevel>(levels);
		Collections.sort(_levels);
	}

	/** The configured levels that the result has samples for, in ascending order. */
	public List<UserLevel> getLevels(LoadtestResult result) {
		List<UserLevel> levels = new ArrayList<UserLevel>();
		for (UserLevel level : _levels) {
			if (result.hasSampleFor(level))
				levels.add(level);
		}
		return levels;
	}

	/** Counts the levels of the selector that the result has samples for. */
	public static int countUserLevelsAnalyzed(UserLevelSelector selector, LoadtestResult result) {
		if (selector == null)
			return 0;
		return selector.getLevels(result).size();
	}

	/**
	 * Creates levels from the numbers of users the test actually ran at: one level per number when
	 * there are at most {@value #MAX_SINGLE_LEVELS} of them, otherwise {@value #DEFAULT_RANGES}
	 * ranges of equal width between the lowest and the highest number.
	 */
	public static UserLevelSelector createDefault(LoadProfile profile, LoadtestResult result) {
		TreeSet<Integer> counts = new TreeSet<Integer>();
		TestSummaryMetricDefinition summary_def = result.getDefinition().getTestSummaryDefinition();
		IMetricSet set = result.getMetricSetMap().getSet(summary_def.getSetId());
		int users_index = summary_def.findDefinitionIndex(PredefinedMetricDefinition.TOTAL_USERS);
		if (set != null && users_index >= 0) {
			for (ISample sample : set.getSampleList()) {
				Object users = sample.getMetric(users_index);
				if (users instanceof Number && ((Number) users).intValue() > 0)
					counts.add(((Number) users).intValue());
			}
		}
		List<UserLevel> levels = new ArrayList<UserLevel>();
		if (counts.size() <= MAX_SINGLE_LEVELS) {
			for (Integer users : counts)
				levels.add(new UserLevel(users));
		} else {
			int min = counts.first();
			int max = counts.last();
			double width = (max - min + 1) / (double) DEFAULT_RANGES;
			int lower = min;
			for (int i = 1; i <= DEFAULT_RANGES; i++) {
				int upper = (i == DEFAULT_RANGES) ? max : min + (int) Math.round(width * i) - 1;
				if (upper >= lower) {
					levels.add(new UserLevel(lower, upper));
					lower = upper + 1;
				}
			}
		}
		return new UserLevelSelector(levels);
	}

	static final int MAX_SINGLE_LEVELS = 20;
	static final int DEFAULT_RANGES = 10;

	private final ArrayList<UserLevel> _levels;

	private static final long serialVersionUID = 1L;
}
