package com.aldelix.model;

/**
 * Told when children are added to or removed from a composite.
 */
public interface iCompositeListener {
   void compositeEventOccurred(CompositeEvent event);
}
