package com.dalvinia.datamodel.metrics.collection;

import java.util.ArrayList;
import java.util.List;

/**
 * Collects the individual durations of one interval for the PAGE_DURATION_DETAIL metric.
 */
public class DurationDetailBuilder {

	public DurationDetailBuilder() {
	}

	/** Creates a builder holding the durations collected so far by another one. */
	public DurationDetailBuilder(DurationDetailBuilder other) {
		synchronized (other) {
			_offsets.addAll(other._offsets);
			_durations.addAll(other._durations);
		}
	}

	/**
	 * Adds one duration.
	 *
	 * @param offset_ms time it ended at, in ms since the test start
	 * @param duration_ms the duration in ms
	 */
	public synchronized void addDuration(long offset_ms, long duration_ms) {
		_offsets.add(offset_ms);
		_durations.add(duration_ms);
	}

	public synchronized int getNumberDurations() {
		return _durations.size();
	}

	/** Returns the collected durations as a metric value and starts over. */
	public synchronized DurationDetail buildMetric() {
		long[] offsets = new long[_offsets.size()];
		long[] durations = new long[_durations.size()];
		for (int i = 0; i < offsets.length; i++) {
			offsets[i] = _offsets.get(i);
			durations[i] = _durations.get(i);
		}
		_offsets.clear();
		_durations.clear();
		List<DurationDetail> single = new ArrayList<DurationDetail>(1);
		single.add(new DurationDetail(offsets, durations));
		return DurationDetail.combine(single);
	}

	private final List<Long> _offsets = new ArrayList<Long>();
	private final List<Long> _durations = new ArrayList<Long>();
}
