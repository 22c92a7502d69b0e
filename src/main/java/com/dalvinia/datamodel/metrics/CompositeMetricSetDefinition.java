/*
 * A metric set definition that nests other set definitions, returned in order by the subclass's
 * getSubsets(). Lookups by set id, parent search, removal and gathering of metric definitions all
 * walk the tree depth-first. Each checks a subset itself before descending into it when that
 * subset is also composite, and only then moves to the next sibling. The first match wins.
 */
package com.dalvinia.datamodel.metrics;

import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * Extended metrics structure.  Contains other MetricSetDefinitions.
 * Used in cases where one set of metrics resides within another.
 */

public abstract class CompositeMetricSetDefinition extends MetricSetDefinition {
	static final long serialVersionUID = 7313670851009132300L;
	
	public CompositeMetricSetDefinition(int set_id) {
		super(set_id);
	}

	public CompositeMetricSetDefinition(int set_id, MetricSetDefinition def) {
		super(set_id, def);
	}

	public abstract List<? extends MetricSetDefinition> getSubsets();
		
	/** Lookup a MetricSetDefinition by set_id */
	public MetricSetDefinition findDefinition(int set_id) {
		// Checks this node first, so asking a composite for its own id returns it without scanning
		// subsets.
		if (this.getSetId() == set_id)
			return this;
		for (MetricSetDefinition set_def : this.getSubsets()) {
			if (set_def.getSetId() == set_id)
				return set_def;
			// Descends into a nested composite before trying later siblings, so a deep match in an
			// early subset beats a shallow one in a later subset.
			if (set_def instanceof CompositeMetricSetDefinition) {
				MetricSetDefinition found = ((CompositeMetricSetDefinition) set_def).findDefinition(set_id);
				if (found != null)
					return found;
			}
		}
		return null;
	}

    /** Lookup a MetricSetDefinition's parent */
    public CompositeMetricSetDefinition findDefinitionParent(MetricSetDefinition target_def) {
        // The root has no parent inside this tree, so searching for this definition's own id gives
        // null.
        if (this.getSetId() == target_def.getSetId())
            return null;
        for (MetricSetDefinition set_def : this.getSubsets()) {
            // Returns the composite whose direct subset list holds the target, which may be this
            // node or a nested one found by recursion.
            if (set_def.getSetId() == target_def.getSetId())
                return this;
            if (set_def instanceof CompositeMetricSetDefinition) {
                CompositeMetricSetDefinition found = ((CompositeMetricSetDefinition) set_def).findDefinitionParent(target_def);
                if (found != null)
                    return found;
            }
        }
        return null;
    }

	public Set<MetricDefinition> discoverAvailableDefinitions() {
		// LinkedHashSet keeps first-insertion order and drops duplicates, so a definition shared
		// by several subsets appears once, at its first position.
		Set<MetricDefinition> defs = new LinkedHashSet<MetricDefinition>(163);
		addAvailableDefinitions(defs);
		return defs;
	}

	/* add MetricDefinitions from this CompositeMetricSetDefinition to the specified Set */
	public void addAvailableDefinitions(Set<MetricDefinition> defs) {
		// This node's own definitions go in before any subset's, so they lead the resulting order.
		defs.addAll(this.getDefinitionList());
		for (MetricSetDefinition msd : this.getSubsets()) {
			if (msd instanceof CompositeMetricSetDefinition)
				((CompositeMetricSetDefinition) msd).addAvailableDefinitions(defs);
			else 
				defs.addAll(msd.getDefinitionList());
		}
	}
	
	/** Returns the index of the specified subset definition within the full set of subset definition */
	public int getDefinitionIndex(MetricSetDefinition target_def) {
		// Only direct subsets are scanned, with no recursion; the position counts from 0 and -1
		// means not a direct child.
		int index = 0;
		for (MetricSetDefinition set_def : this.getSubsets()) {
			if (set_def.getSetId() == target_def.getSetId()) {
				return index;
			}				
			++index;
		}
		return -1;
	}

	/** Adds the full set of definition setIds to the specified set */
	protected void addSetIds(Set<Integer> setids) {
		super.addSetIds(setids);
		// Dynamic dispatch makes a nested composite add its own subsets' ids in turn, collecting
		// every id in the tree.
		for (MetricSetDefinition msd : getSubsets())
			msd.addSetIds(setids);
	}
	
	public boolean removeSetDefinition(MetricSetDefinition msd) {
		// Removal goes through the list iterator, so the list from getSubsets() must support
		// Iterator.remove. Matching here uses equals rather than set id, unlike the lookups above.
		Iterator<? extends MetricSetDefinition> it = getSubsets().iterator();
		while (it.hasNext()) {
			MetricSetDefinition subset = it.next();
			if (msd.equals(subset)) {
				it.remove();
				return true;
			}
			// Only the first match is removed, whether it is a direct subset or a nested one, and
			// the search stops there.
			if ((subset instanceof CompositeMetricSetDefinition) && ((CompositeMetricSetDefinition) subset).removeSetDefinition(msd))
				return true;
		}
		return false;
	}

    public boolean equals(Object o) {
        return super.equals(o);
    }

    public int hashCode() {
        return super.hashCode();
    }
}
