package com.dalvinia.util;

import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

/**
 * A set of classes, for asking whether an object is an instance of any of them.
 */
public class ClassSet<T> {
   /**
    * Adds a class.
    */
   public void add(final Class<? extends T> type) {
      _classes.add(type);
   }

   /**
    * @return whether the object is an instance of one of the classes (or of a subclass)
    */
   public boolean isInstanceOfAny(final Object object) {
      for (final Class<? extends T> type : _classes) {
         if (type.isInstance(object)) {
            return true;
         }
      }
      return false;
   }

   private final Set<Class<? extends T>> _classes = new CopyOnWriteArraySet<Class<? extends T>>();
}
