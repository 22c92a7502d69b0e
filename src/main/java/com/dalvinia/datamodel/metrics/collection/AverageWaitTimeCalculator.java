package com.dalvinia.datamodel.metrics.collection;

import com.dalvinia.datamodel.metrics.ISample;
import com.dalvinia.datamodel.metrics.MetricDefinition;
import com.dalvinia.datamodel.metrics.MetricSetDefinition;
import com.dalvinia.datamodel.metrics.PredefinedMetricDefinition;

import java.util.Map;
import java.util.TreeMap;

/**
 * Tracks the users waiting for a resource (a page, transaction or testcase) to finish.
 * <p>
 * On each extraction it publishes the number of users still waiting (the busy users) and the
 * average time waited by the users that finished in the interval or are still waiting, measured up
 * to the extraction, in milliseconds.
 */
public class AverageWaitTimeCalculator {

	/** Uses RESOURCE_AVERAGE_WAIT_TIME and BUSY_USERS of the set. */
	public AverageWaitTimeCalculator(MetricSetDefinition set_def) {
		this(set_def, PredefinedMetricDefinition.RESOURCE_AVERAGE_WAIT_TIME, PredefinedMetricDefinition.BUSY_USERS);
	}

	public AverageWaitTimeCalculator(MetricSetDefinition set_def, MetricDefinition wait_time, MetricDefinition busy_users) {
		_wait_index = set_def.findDefinitionIndex(wait_time);
		_busy_index = set_def.findDefinitionIndex(busy_users);
	}

	/** Records a user starting to wait at the nanosecond time. */
	public synchronized void resourceStartedAt(long start_NT) {
		Integer count = _active.get(start_NT);
		_active.put(start_NT, count == null ? 1 : count + 1);
		_active_count++;
	}

	/** Records a user that started waiting at start_NT and finished at stop_NT. */
	public synchronized void resourceFinishedAt(long start_NT, long stop_NT) {
		Integer count = _active.get(start_NT);
		if (count != null) {
			if (count <= 1)
				_active.remove(start_NT);
			else
				_active.put(start_NT, count - 1);
			_active_count--;
		}
		_finished_wait_NT += Math.max(0, stop_NT - start_NT);
		_finished_count++;
	}

	/** Publishes the busy users and the average wait time, and starts a new interval. */
	public synchronized void extract(ISample sample) {
		long now = System.nanoTime();
		double total_wait = _finished_wait_NT;
		for (Map.Entry<Long, Integer> entry : _active.entrySet())
			total_wait += Math.max(0, now - entry.getKey()) * (double) entry.getValue();
		long waits = _finished_count + _active_count;
		sample.setOptionalMetric(_busy_index, _active_count);
		if (waits > 0)
			sample.setOptionalMetric(_wait_index, Math.round(total_wait / waits / 1000000.0));
		else
			sample.setOptionalMetric(_wait_index, 0L);
		_finished_wait_NT = 0;
		_finished_count = 0;
	}

	/** Takes over the waiting users and interval values of another calculator. */
	public synchronized void copyStateFrom(AverageWaitTimeCalculator other) {
		if (other == null)
			return;
		synchronized (other) {
			_active.clear();
			_active.putAll(other._active);
			_active_count = other._active_count;
			_finished_wait_NT = other._finished_wait_NT;
			_finished_count = other._finished_count;
		}
	}

	private final int _wait_index;
	private final int _busy_index;
	private final TreeMap<Long, Integer> _active = new TreeMap<Long, Integer>();
	private int _active_count = 0;
	private long _finished_wait_NT = 0;
	private long _finished_count = 0;
}
