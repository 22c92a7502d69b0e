package com.dalvinia.datamodel.metrics;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

/**
 * The metric sets of a result, looked up by set id. The map is flat: nested definitions get their
 * own entries.
 */
public class MetricSetMap implements Serializable {

	public MetricSetMap() {
	}

	/**
	 * Creates an empty set for the definition and, for a composite, for every nested definition.
	 * Sets that already exist are kept with their samples.
	 */
	public synchronized void prepareSets(MetricSetDefinition def) {
		if (def == null)
			return;
		if (!_sets.containsKey(def.getSetId()))
			_sets.put(def.getSetId(), new MetricSet(def));
		if (def instanceof CompositeMetricSetDefinition) {
			for (MetricSetDefinition sub : ((CompositeMetricSetDefinition) def).getSubsets())
				prepareSets(sub);
		}
	}

	/** Removes the sets of the definition and of all nested definitions. */
	public synchronized void removeSets(MetricSetDefinition def) {
		if (def == null)
			return;
		Set<Integer> ids = new TreeSet<Integer>();
		def.addSetIds(ids);
		for (Integer id : ids)
			_sets.remove(id);
	}

	/** Returns the set with the id, or null if no set was prepared for it. */
	public synchronized IMetricSet getSet(int set_id) {
		return _sets.get(set_id);
	}

	public synchronized List<Integer> getSetIds() {
		return new ArrayList<Integer>(_sets.keySet());
	}

	/** Adds the sample to the set with the id; a set that was not prepared is created bare. */
	public void addSample(int set_id, ISample sample) {
		addSample(set_id, sample, null);
	}

	/**
	 * Adds a sample delivered by a source (for example one load engine). Samples of several
	 * sources for the same set are merged in parallel.
	 */
	public void addSample(int set_id, ISample sample, Object source) {
		IMetricSet set;
		synchronized (this) {
			set = _sets.get(set_id);
			if (set == null) {
				set = new MetricSet(null);
				_sets.put(set_id, set);
			}
		}
		if (set instanceof MetricSet)
			((MetricSet) set).addSample(sample, source);
		else
			set.addSample(sample);
	}

	private final Map<Integer, IMetricSet> _sets = new LinkedHashMap<Integer, IMetricSet>();

	private static final long serialVersionUID = 1L;
}
