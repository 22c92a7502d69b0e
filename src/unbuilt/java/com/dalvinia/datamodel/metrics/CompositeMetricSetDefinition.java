package com.dalvinia.datamodel.metrics;

import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * This is a tree of set definitions whose children come from getSubsets. Lookups match nodes by
 * set id and walk depth-first in list order.
 */
public abstract class CompositeMetricSetDefinition extends MetricSetDefinition
{
    public CompositeMetricSetDefinition(int set_id)
    {
        super(set_id);
    }

    public CompositeMetricSetDefinition(int set_id, MetricSetDefinition def)
    {
        super(set_id, def);
    }
    
    /**
     * Finds the definition with the given set id. If this is the one
     * it returns it. Otherwise, it searches all of its subsets that
     * are composite definitions
     * 
     * @param set_id the set id to find
     * @return the found metric set definition or null if not found
     */
    public MetricSetDefinition findDefinition(int set_id)
    {
        // This set is checked first, then each direct subset. The search descends into a composite
        // subset before moving to its next sibling, so the first match in that order wins.
        if (getSetId() == set_id)
            return this;
        
        for (MetricSetDefinition set_def : getSubsets())
        {
            if (set_def.getSetId() == set_id)
                return set_def;
            
            if (set_def instanceof CompositeMetricSetDefinition)
            {
                MetricSetDefinition found = ((CompositeMetricSetDefinition) set_def).findDefinition(set_id);
                
                if (found != null)
                    return found;
            }
        }
        
        return null;
    }
    
    /**
     * Finds the composite definition that directly contains a subset with the
     * target's set id.
     * 
     * @param target_def the definition whose parent is wanted
     * @return the parent, or null if this is the target or no parent was found
     */
    public CompositeMetricSetDefinition findDefinitionParent(MetricSetDefinition target_def)
    {
        // The target is matched by set id only, so any definition with the same id finds the same
        // parent. The root has no parent and yields null.
        if (getSetId() == target_def.getSetId())
            return null;
        
        for (MetricSetDefinition set_def : getSubsets())
        {
            if (set_def.getSetId() == target_def.getSetId())
                return this;
            
            if (set_def instanceof CompositeMetricSetDefinition)
            {
                MetricSetDefinition found = ((CompositeMetricSetDefinition) set_def).findDefinitionParent(target_def);
                
                if (found != null)
                    return (CompositeMetricSetDefinition) found;
            }
        }
        
        return null;
    }
    
    /**
     * Gathers the entire collection of definitions contained in this metric set defintion.
     * 
     * Warning: this can be slow
     * 
     * @return the set of all definitions contained within this
     */
    public Set<MetricDefinition> discoverAvailableDefinitions()
    {
        // LinkedHashSet keeps first-insertion order and drops duplicates. A definition shared by
        // several subsets therefore appears once, at its first position.
        Set<MetricDefinition> defs = new LinkedHashSet<>(156);
        
        addAvailableDefinitions(defs);
        
        return defs;
    }
    
    public void addAvailableDefinitions(Set<MetricDefinition> defs)
    {
        // This set's own definitions are added before those of any subset, so they lead the
        // iteration order.
        defs.addAll(getDefinitionList());
        
        for (MetricSetDefinition msd : getSubsets())
        {
            if (msd instanceof CompositeMetricSetDefinition)
                ((CompositeMetricSetDefinition) msd).addAvailableDefinitions(defs);
            else
                defs.addAll(msd.getDefinitionList());
        }
    }
    
    /**
     * Returns an index into the list of sub-sets for the given target definition. This
     * index can be used to create a specific-instance, dynamic set definition of the
     * subset with the given id.
     * 
     * @param target_def the subset definition to locate
     * @return the index of the subset, or -1 if not found
     */
    public int getDefinitionIndex(MetricSetDefinition target_def)
    {
        // Only direct subsets are searched, and they are matched by set id. The result is the
        // position in the getSubsets list, so it changes if that list is reordered.
        int index = 0;
        
        for (MetricSetDefinition set_def : getSubsets())
        {
            if (set_def.getSetId() == target_def.getSetId())
                return index;

            index++;
        }

        return -1;
    }

    @Override
    protected void addSetIds(Set<Integer> setids)
    {
        // Recurses through the subsets, so the result holds the ids of this whole subtree.
        super.addSetIds(setids);
        
        for (MetricSetDefinition msd : getSubsets())
            msd.addSetIds(setids);
    }
    
    public boolean removeSetDefinition(MetricSetDefinition msd)
    {
        // Removal matches by equals, not by set id as the lookups do. Only the first match in
        // depth-first order is removed. The getSubsets list must support Iterator.remove.
        Iterator<? extends MetricSetDefinition> it = getSubsets().iterator();
        
        while(it.hasNext())
        {
            MetricSetDefinition subset = it.next();
            
            if (msd.equals(subset))
            {
                it.remove();
                
                return true;
            }
            else if (subset instanceof CompositeMetricSetDefinition)
                if (((CompositeMetricSetDefinition) subset).removeSetDefinition(msd))
                    return true;
        }
    
        return false;
    }
    
    @Override
    public boolean equals(Object o)
    {
        return super.equals(o);
    }

    @Override
    public int hashCode()
    {
        return super.hashCode();
    }
    
    public abstract List<? extends MetricSetDefinition> getSubsets();
    
    static final long serialVersionUID = 7313670851009132300L;
}
