package com.dalvinia.util;

import java.util.Collection;

/**
 * Makes names that differ from names already in use.
 */
public class NameManager {
   private NameManager() {
   }

   /**
    * @param base the wanted name
    * @param names the names in use
    * @return the base when free, else the base followed by " (2)", " (3)"... whichever is free
    *         first
    */
   public static String synthesizeName(final String base, final Collection<String> names) {
      if (!names.contains(base)) {
         return base;
      }
      int count = 2;
      while (names.contains(base + " (" + count + ")")) {
         count++;
      }
      return base + " (" + count + ")";
   }
}
