package com.dalvinia.util.modification_listeners;

/**
 * A change of a value that gives the changed value rather than changing the old one.
 */
public interface Modification<T> {
   /**
    * @param original the value to change (not changed itself)
    * @return the changed value
    */
   T modify(T original);
}
