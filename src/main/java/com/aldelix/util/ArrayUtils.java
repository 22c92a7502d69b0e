package com.aldelix.util;

import java.lang.reflect.Array;
import java.util.Collection;
import java.util.Iterator;

/**
 * Helpers for arrays.
 */
public class ArrayUtils {
   private ArrayUtils() {
   }

   /**
    * @param array an array (not changed)
    * @param item the item to append
    * @return a new array of the same component type with the item at the end
    */
   @SuppressWarnings("unchecked")
   public static <T> T[] addTo(final T[] array, final T item) {
      final T[] result = (T[]) Array.newInstance(array.getClass().getComponentType(), array.length + 1);
      System.arraycopy(array, 0, result, 0, array.length);
      result[array.length] = item;
      return result;
   }

   /**
    * @param array an array (not changed)
    * @param item the item to remove (compared with equals)
    * @return a new array of the same component type without the item, or the array itself when
    *         it does not hold the item
    */
   @SuppressWarnings("unchecked")
   public static <T> T[] removeFrom(final T[] array, final T item) {
      int count = 0;
      for (final T element : array) {
         if (element == item || (element != null && element.equals(item))) {
            count++;
         }
      }
      if (count == 0) {
         return array;
      }
      final T[] result = (T[]) Array.newInstance(array.getClass().getComponentType(), array.length - count);
      int index = 0;
      for (final T element : array) {
         if (!(element == item || (element != null && element.equals(item)))) {
            result[index++] = element;
         }
      }
      return result;
   }

   /**
    * @param values whole numbers
    * @return the numbers in iteration order
    */
   public static int[] toArray(final Collection<Integer> values) {
      return toIntArray(values);
   }

   /**
    * @param values whole numbers
    * @return the numbers in iteration order
    */
   public static int[] toIntArray(final Collection<Integer> values) {
      final int[] result = new int[values.size()];
      final Iterator<Integer> iterator = values.iterator();
      for (int i = 0; i < result.length; i++) {
         result[i] = iterator.next().intValue();
      }
      return result;
   }

   /**
    * Adds each value of the array to the collection.
    */
   public static void addAllToCollection(final int[] values, final Collection<Integer> collection) {
      for (final int value : values) {
         collection.add(Integer.valueOf(value));
      }
   }

   /**
    * Adds each element of the array to the collection.
    */
   public static <T> void addAllToCollection(final T[] values, final Collection<? super T> collection) {
      for (final T value : values) {
         collection.add(value);
      }
   }
}
