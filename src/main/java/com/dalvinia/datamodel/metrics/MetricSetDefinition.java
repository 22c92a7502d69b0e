package com.dalvinia.datamodel.metrics;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

/**
 * Describes the columns of a metric set: an ordered list of metric definitions, identified by a
 * set id. The position of a definition in the list is its column index in every sample.
 */
public class MetricSetDefinition implements Serializable {

	public MetricSetDefinition(int set_id) {
		_set_id = set_id;
	}

	/**
	 * Creates a definition with the given set id that holds the same metrics, in the same order,
	 * and the same name as the given definition.
	 */
	public MetricSetDefinition(int set_id, MetricSetDefinition def) {
		_set_id = set_id;
		if (def != null) {
			_definitions.addAll(def.getDefinitionList());
			_name = def.getName();
		}
	}

	public int getSetId() {
		return _set_id;
	}

	public String getName() {
		return _name;
	}

	public void setName(String name) {
		_name = name;
	}

	/** Returns the live list of metric definitions of this set. */
	public List<MetricDefinition> getDefinitionList() {
		return _definitions;
	}

	public int getNumberDefinitions() {
		return _definitions.size();
	}

	public MetricDefinition getDefinition(int index) {
		return _definitions.get(index);
	}

	/** Appends a metric; a metric that is already present is not added twice. */
	public void addDefinition(MetricDefinition def) {
		if (!_definitions.contains(def))
			_definitions.add(def);
	}

	/** Returns the column index of the metric, or -1 if this set does not contain it. */
	public int findDefinitionIndex(MetricDefinition def) {
		if (def == null)
			return -1;
		return _definitions.indexOf(def);
	}

	public boolean hasMetric(MetricDefinition def) {
		return findDefinitionIndex(def) >= 0;
	}

	/** Adds the set id of this definition (and, in composites, of all nested ones) to the set. */
	protected void addSetIds(Set<Integer> setids) {
		setids.add(_set_id);
	}

	@Override
	public String toString() {
		return _name != null ? _name : ("set " + _set_id);
	}

	private final int _set_id;
	private String _name;
	private final ArrayList<MetricDefinition> _definitions = new ArrayList<MetricDefinition>();

	private static final long serialVersionUID = 1L;
}
