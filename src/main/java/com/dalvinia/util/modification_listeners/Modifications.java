/*
 * Builds list modifications that never change their input: append copies the items once, and each
 * modify call returns a fresh list holding the original's elements followed by those items.
 */
package com.dalvinia.util.modification_listeners;

import java.util.ArrayList;
import java.util.List;

/**
 * Common modifications.
 */
public class Modifications {
   private Modifications() {
   }

   /**
    * @return a modification of a list that appends the items
    */
   public static <T> Modification<List<T>> append(final List<? extends T> items) {
      // Copying here keeps later changes to the caller's items list from altering what this
      // modification appends.
      final List<T> appended = new ArrayList<T>(items);
      return new Modification<List<T>>() {
         @Override
         public List<T> modify(final List<T> original) {
            final List<T> result = new ArrayList<T>(original.size() + appended.size());
            result.addAll(original);
            result.addAll(appended);
            return result;
         }

         @Override
         public String toString() {
            return "append " + appended;
         }
      };
   }
}
