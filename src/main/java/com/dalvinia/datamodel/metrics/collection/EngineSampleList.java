package com.dalvinia.datamodel.metrics.collection;

import com.dalvinia.datamodel.metrics.MetricSetMap;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The samples taken by one source (a load engine, or a replay) at one point in time, one per metric
 * set.
 */
public class EngineSampleList implements Serializable {

	/**
	 * @param source identifies who took the samples; samples of different sources for the same set
	 *        are merged when they are added to a metric set map
	 * @param time elapsed time of the samples in ms since the test start
	 */
	public EngineSampleList(String source, long time) {
		_source = source;
		_time = time;
	}

	/** Creates the end-of-samples marker. */
	static EngineSampleList createEndMarker() {
		EngineSampleList marker = new EngineSampleList(null, -1);
		marker._end_marker = true;
		return marker;
	}

	/** Adds a sample; a sample without a source is marked as taken by the source of this list. */
	public void add(SampleIdWrapper sample) {
		if (sample.getSource() == null)
			sample.setSource(_source);
		_samples.add(sample);
	}

	public List<SampleIdWrapper> getSamples() {
		return Collections.unmodifiableList(_samples);
	}

	public int size() {
		return _samples.size();
	}

	public String getSource() {
		return _source;
	}

	public long getTime() {
		return _time;
	}

	/** Whether this is the marker that ends a sample stream. */
	public boolean isEndMarker() {
		return _end_marker;
	}

	/** Adds each sample to the set of its id in the map. */
	public void addSamplesToMetricSets(MetricSetMap map) {
		for (SampleIdWrapper wrapper : _samples)
			map.addSample(wrapper.getSetId(), wrapper.getSample(), wrapper.getSource());
	}

	@Override
	public boolean equals(Object obj) {
		if (obj == this)
			return true;
		// every end marker equals every other one, also after serialization
		return _end_marker && obj instanceof EngineSampleList && ((EngineSampleList) obj)._end_marker;
	}

	@Override
	public int hashCode() {
		return _end_marker ? 1 : System.identityHashCode(this);
	}

	@Override
	public String toString() {
		return _end_marker ? "end of samples" : (_samples.size() + " samples at " + _time + " ms from " + _source);
	}

	private final String _source;
	private final long _time;
	private boolean _end_marker = false;
	private final ArrayList<SampleIdWrapper> _samples = new ArrayList<SampleIdWrapper>();

	private static final long serialVersionUID = 1L;
}
