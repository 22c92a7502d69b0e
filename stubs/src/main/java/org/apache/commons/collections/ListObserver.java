/*
 * Stand-in for org.apache.commons.collections.ListObserver, an observer interface of a modified
 * commons-collections build that is not in any published commons-collections release. It is told
 * of changes to an observed list (here com.dalvinia.repository.RepositoryList). The lists are raw,
 * as in that library.
 */
package org.apache.commons.collections;

import java.util.Collection;
import java.util.List;

@SuppressWarnings("rawtypes")
public interface ListObserver {

    /** num_added elements were inserted at start_index. */
    void elementsAdded(List list, int start_index, int num_added);

    /** The element at index was replaced. */
    void elementReplaced(List list, int index);

    /** The element was removed from index. */
    void elementRemoved(List list, Object element, int index);

    /** All elements were removed. */
    void elementsRemoved(List list);

    /** The objects were removed. */
    void elementsRemoved(List list, Collection objects);

    /** Everything but the objects was removed. */
    void elementsRetained(List list, Collection objects);

    /** A change was refused, e.g. because the list would grow beyond max_size. */
    void error(List list, String message, int max_size);
}
