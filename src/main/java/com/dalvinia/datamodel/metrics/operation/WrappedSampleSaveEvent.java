package com.dalvinia.datamodel.metrics.operation;

import com.dalvinia.datamodel.metrics.MetricSetMap;
import com.dalvinia.datamodel.metrics.collection.SampleIdWrapper;

/**
 * Adds a sample to the set of its id in a metric set map (merged with the samples of other
 * sources, see {@link MetricSetMap#addSample(int, com.dalvinia.datamodel.metrics.ISample, Object)}).
 */
public class WrappedSampleSaveEvent extends MetricSaveEvent {

	public WrappedSampleSaveEvent(SaveSchedulingPriority priority, SampleIdWrapper sample, MetricSetMap target) {
		super(priority);
		_sample = sample;
		_target = target;
	}

	@Override
	protected void save() {
		_target.addSample(_sample.getSetId(), _sample.getSample(), _sample.getSource());
	}

	private final SampleIdWrapper _sample;
	private final MetricSetMap _target;
}
