package com.dalvinia.util;

import java.util.Iterator;

/**
 * Helpers for collections.
 */
public class CollectionUtils {
   private CollectionUtils() {
   }

   /**
    * @return the first item in iteration order, or null when there is none
    */
   public static <T> T first(final Iterable<? extends T> items) {
      if (items == null) {
         return null;
      }
      final Iterator<? extends T> iterator = items.iterator();
      return iterator.hasNext() ? iterator.next() : null;
   }
}
