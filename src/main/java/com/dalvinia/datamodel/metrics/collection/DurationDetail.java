package com.dalvinia.datamodel.metrics.collection;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The individual durations measured in one interval: for each one the time it finished at (ms
 * since the test start) and how long it took (ms). Ordered by offset.
 */
public class DurationDetail implements Serializable {

	public DurationDetail(long[] offsets, long[] durations) {
		if (offsets.length != durations.length)
			throw new IllegalArgumentException("offsets and durations differ in length");
		_offsets = offsets;
		_durations = durations;
	}

	public int getNumberDurations() {
		return _durations.length;
	}

	/** Time the duration ended at, in ms since the test start. */
	public long getOffset(int index) {
		return _offsets[index];
	}

	/** The duration in ms. */
	public long getDuration(int index) {
		return _durations[index];
	}

	/** Returns a copy of the durations. */
	public long[] getDurations() {
		return _durations.clone();
	}

	/** Joins several details into one, ordered by offset. */
	public static DurationDetail combine(List<DurationDetail> details) {
		List<long[]> pairs = new ArrayList<long[]>();
		for (DurationDetail detail : details) {
			for (int i = 0; i < detail.getNumberDurations(); i++)
				pairs.add(new long[] { detail.getOffset(i), detail.getDuration(i) });
		}
		pairs.sort((a, b) -> Long.compare(a[0], b[0]));
		long[] offsets = new long[pairs.size()];
		long[] durations = new long[pairs.size()];
		for (int i = 0; i < offsets.length; i++) {
			offsets[i] = pairs.get(i)[0];
			durations[i] = pairs.get(i)[1];
		}
		return new DurationDetail(offsets, durations);
	}

	@Override
	public String toString() {
		return Arrays.toString(_durations);
	}

	private final long[] _offsets;
	private final long[] _durations;

	private static final long serialVersionUID = 1L;
}
