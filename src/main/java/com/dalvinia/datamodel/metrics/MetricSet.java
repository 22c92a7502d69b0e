package com.dalvinia.datamodel.metrics;

import com.dalvinia.datamodel.metrics.merging.MetricMerger;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The samples collected for one metric set definition.
 * <p>
 * Samples delivered by several sources for the same set (for example the test summary reported by
 * several load engines) are merged: the n-th sample of each source is combined into the n-th sample
 * of the set with the parallel mergers of the definition.
 */
public class MetricSet implements IMetricSet {

	public MetricSet(MetricSetDefinition def) {
		_definition = def;
	}

	public MetricSetDefinition getDefinition() {
		return _definition;
	}

	@Override
	public synchronized List<ISample> getSampleList() {
		return Collections.unmodifiableList(new ArrayList<ISample>(_samples));
	}

	@Override
	public synchronized int getNumberSamples() {
		return _samples.size();
	}

	@Override
	public synchronized ISample getSample(int index) {
		if (index < 0 || index >= _samples.size())
			return null;
		return _samples.get(index);
	}

	@Override
	public synchronized ISample getLastSample() {
		if (_samples.isEmpty())
			return null;
		return _samples.get(_samples.size() - 1);
	}

	@Override
	public void addSample(ISample sample) {
		synchronized (this) {
			normalize(sample);
			appendSample(sample);
		}
		fireSampleAdded(sample);
	}

	/**
	 * Adds a sample delivered by the given source. The first sample of each source goes to index 0,
	 * the second to index 1, and so on; a sample whose index already holds a sample from another
	 * source is merged into it with the parallel mergers of the definition.
	 */
	public void addSample(ISample sample, Object source) {
		if (source == null) {
			addSample(sample);
			return;
		}
		ISample added = null;
		synchronized (this) {
			normalize(sample);
			if (_source_counts == null)
				_source_counts = new HashMap<Object, Integer>();
			Integer count = _source_counts.get(source);
			int sequence = count == null ? 0 : count.intValue();
			_source_counts.put(source, sequence + 1);
			int index = sequence - _dropped;
			if (index >= 0 && index < _samples.size() && _definition != null) {
				mergeInto(_samples.get(index), sample);
			} else if (index >= _samples.size() || _definition == null) {
				appendSample(sample);
				added = sample;
			}
		}
		if (added != null)
			fireSampleAdded(added);
	}

	/**
	 * Limits the number of samples kept; older samples are dropped first. A negative limit keeps
	 * every sample, a limit of 0 keeps none.
	 */
	public synchronized void setSampleLimit(int limit) {
		_sample_limit = limit;
		trim();
	}

	/** Removes every sample. */
	public synchronized void clear() {
		_dropped += _samples.size();
		_samples.clear();
	}

	@Override
	public void addMetricSetListener(MetricSetListener listener) {
		getListeners().add(listener);
	}

	@Override
	public void removeMetricSetListener(MetricSetListener listener) {
		getListeners().remove(listener);
	}

	private void appendSample(ISample sample) {
		_samples.add(sample);
		trim();
	}

	private void trim() {
		if (_sample_limit < 0)
			return;
		while (_samples.size() > _sample_limit) {
			_samples.remove(0);
			_dropped++;
		}
	}

	/** Converts the values of the sample to the storage types of the definition. */
	private void normalize(ISample sample) {
		if (_definition == null || sample == null)
			return;
		int n = Math.min(sample.getNumberMetrics(), _definition.getNumberDefinitions());
		for (int i = 0; i < n; i++) {
			Object value = sample.getMetric(i);
			if (value == null)
				continue;
			MetricStorage storage = _definition.getDefinition(i).getStorage();
			if (storage != null)
				sample.setMetric(i, storage.store(value));
		}
	}

	/** Merges the values of the added sample into the existing one, column by column. */
	private void mergeInto(ISample existing, ISample addition) {
		List<ISample> both = new ArrayList<ISample>(2);
		both.add(existing);
		both.add(addition);
		int n = Math.min(existing.getNumberMetrics(), _definition.getNumberDefinitions());
		Object[] merged = new Object[n];
		for (int i = 0; i < n; i++) {
			MetricDefinition def = _definition.getDefinition(i);
			MetricMerger merger = def.getParallelMerger();
			if (merger == null)
				merged[i] = existing.getMetric(i) != null ? existing.getMetric(i) : addition.getMetric(i);
			else
				merged[i] = merger.merge(def, _definition, both);
		}
		for (int i = 0; i < n; i++) {
			Object value = merged[i];
			if (value != null && _definition.getDefinition(i).getStorage() != null)
				value = _definition.getDefinition(i).getStorage().store(value);
			existing.setMetric(i, value);
		}
	}

	private void fireSampleAdded(ISample sample) {
		for (MetricSetListener listener : getListeners())
			listener.sampleAdded(this, sample);
	}

	private synchronized List<MetricSetListener> getListeners() {
		if (_listeners == null)
			_listeners = new CopyOnWriteArrayList<MetricSetListener>();
		return _listeners;
	}

	private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
		in.defaultReadObject();
		if (_samples == null)
			_samples = new ArrayList<ISample>();
	}

	private final MetricSetDefinition _definition;
	private ArrayList<ISample> _samples = new ArrayList<ISample>();
	private int _sample_limit = -1;
	private int _dropped = 0;
	private transient Map<Object, Integer> _source_counts;
	private transient List<MetricSetListener> _listeners;

	private static final long serialVersionUID = 1L;
}
