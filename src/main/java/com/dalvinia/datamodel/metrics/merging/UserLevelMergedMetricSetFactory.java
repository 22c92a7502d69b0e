package com.dalvinia.datamodel.metrics.merging;

import com.dalvinia.datamodel.analysis.LoadtestAnalysisFilter;
import com.dalvinia.datamodel.metrics.IMetricSet;
import com.dalvinia.datamodel.metrics.ISample;
import com.dalvinia.datamodel.metrics.MetricDefinition;
import com.dalvinia.datamodel.metrics.MetricSet;
import com.dalvinia.datamodel.metrics.MetricSetDefinition;
import com.dalvinia.datamodel.metrics.PredefinedMetricDefinition;
import com.dalvinia.datamodel.metrics.Sample;
import com.dalvinia.datamodel.metrics.loadtest.LoadtestResult;
import com.dalvinia.datamodel.metrics.loadtest.TestSummaryMetricDefinition;
import com.dalvinia.datamodel.metrics.loadtest.analysis.usercapacity.UserLevel;

import java.util.ArrayList;
import java.util.List;

/**
 * Regroups the samples of a metric set by user level: all samples taken while the number of users
 * was within a level are merged (with each metric's serial merger) into one sample for that level.
 */
public class UserLevelMergedMetricSetFactory {

	public UserLevelMergedMetricSetFactory(List<UserLevel> levels) {
		_levels = new ArrayList<UserLevel>(levels);
	}

	/**
	 * Builds the merged set.
	 *
	 * @param def the layout of the samples of set; USER_LEVEL is added to it when missing, and the
	 *        merged samples are laid out by it
	 * @param set the samples over time
	 * @param result the test, whose summary gives the number of users at each time and whose
	 *        analysis filter selects the samples used
	 * @return one sample per user level that has samples, in level order
	 */
	public IMetricSet createMergedMetricSet(MetricSetDefinition def, IMetricSet set, LoadtestResult result) {
		if (!def.hasMetric(PredefinedMetricDefinition.USER_LEVEL))
			def.addDefinition(PredefinedMetricDefinition.USER_LEVEL);
		MetricSet merged = new MetricSet(def);
		if (set == null)
			return merged;

		UsersAtTime users_at_time = new UsersAtTime(result);
		LoadtestAnalysisFilter filter = result.getAnalysisFilter();
		int time_index = def.findDefinitionIndex(PredefinedMetricDefinition.ELAPSED_TIME);
		int level_index = def.findDefinitionIndex(PredefinedMetricDefinition.USER_LEVEL);

		List<List<ISample>> grouped = new ArrayList<List<ISample>>();
		for (int i = 0; i < _levels.size(); i++)
			grouped.add(new ArrayList<ISample>());

		for (ISample sample : set.getSampleList()) {
			if (!filter.accept(def, sample))
				continue;
			Object time = sample.getMetric(time_index);
			if (!(time instanceof Number))
				continue;
			int users = users_at_time.getUsers(((Number) time).longValue());
			for (int i = 0; i < _levels.size(); i++) {
				if (_levels.get(i).contains(users)) {
					grouped.get(i).add(sample);
					break;
				}
			}
		}

		for (int i = 0; i < _levels.size(); i++) {
			List<ISample> samples = grouped.get(i);
			if (samples.isEmpty())
				continue;
			ISample level_sample = new Sample(def.getNumberDefinitions());
			for (int m = 0; m < def.getNumberDefinitions(); m++) {
				if (m == level_index)
					continue;
				MetricDefinition metric = def.getDefinition(m);
				MetricMerger merger = metric.getSerialMerger();
				Object value;
				if (merger != null) {
					value = merger.merge(metric, def, samples);
				} else {
					value = null;
					for (int s = samples.size() - 1; s >= 0 && value == null; s--)
						value = samples.get(s).getMetric(m);
				}
				level_sample.setMetric(m, value);
			}
			level_sample.setMetric(level_index, _levels.get(i));
			merged.addSample(level_sample);
		}
		return merged;
	}

	/** Looks up the number of users at an elapsed time in the test summary. */
	static class UsersAtTime {
		UsersAtTime(LoadtestResult result) {
			TestSummaryMetricDefinition summary_def = result.getDefinition().getTestSummaryDefinition();
			IMetricSet summary = result.getMetricSetMap().getSet(summary_def.getSetId());
			int time_index = summary_def.findDefinitionIndex(PredefinedMetricDefinition.ELAPSED_TIME);
			int users_index = summary_def.findDefinitionIndex(PredefinedMetricDefinition.TOTAL_USERS);
			List<ISample> samples = summary == null ? new ArrayList<ISample>() : summary.getSampleList();
			_times = new long[samples.size()];
			_users = new int[samples.size()];
			int n = 0;
			for (ISample sample : samples) {
				Object time = sample.getMetric(time_index);
				Object users = sample.getMetric(users_index);
				if (!(time instanceof Number) || !(users instanceof Number))
					continue;
				_times[n] = ((Number) time).longValue();
				_users[n] = ((Number) users).intValue();
				n++;
			}
			_count = n;
		}

		/** The users of the summary sample closest in time; 0 without samples. */
		int getUsers(long time) {
			if (_count == 0)
				return 0;
			// the summary samples are in time order, so the closest one is found by bisection
			int low = 0;
			int high = _count - 1;
			while (low < high) {
				int mid = (low + high) >>> 1;
				if (_times[mid] < time)
					low = mid + 1;
				else
					high = mid;
			}
			int best = low;
			if (low > 0 && Math.abs(_times[low - 1] - time) <= Math.abs(_times[low] - time))
				best = low - 1;
			return _users[best];
		}

		private final long[] _times;
		private final int[] _users;
		private final int _count;
	}

	private final List<UserLevel> _levels;
}
