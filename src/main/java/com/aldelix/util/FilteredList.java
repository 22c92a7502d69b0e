package com.aldelix.util;

import java.util.AbstractList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;
import java.util.function.Predicate;

/**
 * A view of a list that shows only the elements a filter accepts. Positions are positions among
 * the shown elements; changes go through to the underlying list.
 */
public class FilteredList<T> extends AbstractList<T> {
   /**
    * @param list the underlying list
    * @param filter accepts the elements shown
    */
   public FilteredList(final List<T> list, final Predicate<? super T> filter) {
      _list = list;
      _filter = filter;
   }

   @Override
   public T get(final int index) {
      return _list.get(toListIndex(index));
   }

   @Override
   public T set(final int index, final T element) {
      return _list.set(toListIndex(index), element);
   }

   /**
    * Inserts before the shown element at the position, or at the end of the underlying list when
    * the position is the size of this view.
    */
   @Override
   public void add(final int index, final T element) {
      if (index == size()) {
         _list.add(element);
      } else {
         _list.add(toListIndex(index), element);
      }
      modCount++;
   }

   @Override
   public T remove(final int index) {
      modCount++;
      return _list.remove(toListIndex(index));
   }

   @Override
   public int size() {
      int count = 0;
      for (final T element : _list) {
         if (_filter.test(element)) {
            count++;
         }
      }
      return count;
   }

   /**
    * @return the shown elements in order
    */
   public Enumeration<T> elements() {
      return Collections.enumeration(new java.util.ArrayList<T>(this));
   }

   /**
    * @return the position in the underlying list of the shown element at the position
    */
   public int toListIndex(final int index) {
      if (index >= 0) {
         int shown = -1;
         for (int i = 0; i < _list.size(); i++) {
            if (_filter.test(_list.get(i)) && ++shown == index) {
               return i;
            }
         }
      }
      throw new IndexOutOfBoundsException("index " + index + " of " + size() + " shown elements");
   }

   private final List<T> _list;

   private final Predicate<? super T> _filter;
}
