package com.dalvinia.datamodel.metrics.collection;

import com.aldelix.trainer.controller.engines.TestConfigurationDescription;
import com.dalvinia.monitoring.SystemPerformanceMonitor;

import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

/**
 * Collects the live (display) metrics of a running test next to the recorded test metrics.
 * <p>
 * For each metric set that live data is requested for, an accumulator of the same kind is attached
 * as child to the test's accumulator. It then receives every update but keeps its own sample
 * intervals, so live sampling does not disturb the recorded samples.
 */
public class LiveMetricsAccumulator implements EngineSampleSource {

	/**
	 * @param test_accumulator the accumulator of the test data
	 * @param test_description the description of the running test
	 * @param monitor the local performance monitor for the live bandwidth figures, or null
	 */
	public LiveMetricsAccumulator(VUMetricsAccumulator test_accumulator, TestConfigurationDescription test_description, SystemPerformanceMonitor monitor) {
		_test_accumulator = test_accumulator;
		_test_description = test_description;
		_monitor = monitor;
	}

	/** The description of the test the live data belongs to. */
	public TestConfigurationDescription getTestDescription() {
		return _test_description;
	}

	/**
	 * Selects the metric sets live data is collected for. Sets no longer selected stop collecting.
	 *
	 * @return the number of sets live data is now collected for
	 */
	public synchronized int setMetricIDs(Collection<Integer> set_ids) {
		Set<Integer> wanted = new HashSet<Integer>();
		if (set_ids != null)
			wanted.addAll(set_ids);
		// detach the children no longer wanted
		for (Integer id : new HashSet<Integer>(_live.keySet())) {
			if (!wanted.contains(id)) {
				MetricAccumulator parent = _test_accumulator.getAccumulator(id);
				if (parent != null)
					parent.setChild(null);
				_live.remove(id);
			}
		}
		// attach the new ones
		for (Integer id : wanted) {
			if (_live.containsKey(id))
				continue;
			MetricAccumulator parent = _test_accumulator.getAccumulator(id);
			if (parent == null)
				continue;
			MetricAccumulator child = createLike(parent);
			if (child == null)
				continue;
			child.setTestStartTime(_test_accumulator.getStartTime());
			parent.setChild(child);
			_live.put(id, child);
		}
		return _live.size();
	}

	@Override
	public synchronized EngineSampleList extractSamples(long time) {
		EngineSampleList samples = new EngineSampleList(_source_id, time);
		for (MetricAccumulator accumulator : _live.values())
			samples.add(accumulator.extractSample(time));
		return samples;
	}

	private MetricAccumulator createLike(MetricAccumulator parent) {
		if (parent instanceof TestSummaryMetricAccumulator) {
			TestSummaryMetricAccumulator summary = new TestSummaryMetricAccumulator(((TestSummaryMetricAccumulator) parent).getConfiguration(), null);
			summary.setPerformanceMonitor(_monitor);
			return summary;
		}
		if (parent instanceof ProfileEntryMetricAccumulator)
			return new ProfileEntryMetricAccumulator(((ProfileEntryMetricAccumulator) parent).getSetDefinition());
		if (parent instanceof PageMetricAccumulator)
			return new PageMetricAccumulator(((PageMetricAccumulator) parent).getSetDefinition());
		if (parent instanceof TransactionMetricAccumulator)
			return new TransactionMetricAccumulator(((TransactionMetricAccumulator) parent).getSetDefinition());
		if (parent instanceof EngineMetricAccumulator) {
			EngineMetricAccumulator engine = (EngineMetricAccumulator) parent;
			return new EngineMetricAccumulator(engine.getSetDefinition(), engine.getEngine());
		}
		return null;
	}

	private final VUMetricsAccumulator _test_accumulator;
	private final TestConfigurationDescription _test_description;
	private final SystemPerformanceMonitor _monitor;
	private final Map<Integer, MetricAccumulator> _live = new LinkedHashMap<Integer, MetricAccumulator>();
	private final String _source_id = UUID.randomUUID().toString();
}
