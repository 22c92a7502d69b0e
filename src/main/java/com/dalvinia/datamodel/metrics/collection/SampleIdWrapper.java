package com.dalvinia.datamodel.metrics.collection;

import com.dalvinia.datamodel.metrics.ISample;

import java.io.Serializable;

/**
 * A sample together with the id of the metric set it belongs to.
 */
public class SampleIdWrapper implements Serializable {

	public SampleIdWrapper(ISample sample, int set_id) {
		_sample = sample;
		_set_id = set_id;
	}

	public ISample getSample() {
		return _sample;
	}

	public int getSetId() {
		return _set_id;
	}

	/**
	 * Identifies who took the sample (for example one load engine's accumulator), or null.
	 * Samples of several sources for the same set are merged when they are stored.
	 */
	public String getSource() {
		return _source;
	}

	public void setSource(String source) {
		_source = source;
	}

	@Override
	public String toString() {
		return "set " + _set_id + ": " + _sample;
	}

	private final ISample _sample;
	private final int _set_id;
	private String _source;

	private static final long serialVersionUID = 1L;
}
