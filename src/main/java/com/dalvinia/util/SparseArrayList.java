package com.dalvinia.util;

import java.util.ArrayList;

/**
 * A list that may be set at any position: setting beyond the end first fills the gap with null.
 */
public class SparseArrayList<T> extends ArrayList<T> {
   private static final long serialVersionUID = 1L;

   @Override
   public T set(final int index, final T element) {
      while (size() <= index) {
         add(null);
      }
      return super.set(index, element);
   }
}
