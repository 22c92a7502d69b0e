/*
 * Presents any object as a leaf of an iComposite tree. It reports no children. Every change to the
 * children throws, and listeners are ignored because a leaf never changes. Equality and hashing
 * use the identity of the wrapped object, not its equals.
 */
package com.aldelix.model;

import java.util.Collections;
import java.util.Enumeration;

/**
 * Shows any object as a leaf of a composite tree.
 */
public class CompositeWrapper implements iComposite {
   public CompositeWrapper(final Object wrapped) {
      _wrapped = wrapped;
   }

   /**
    * @return the object shown
    */
   public Object getWrappedObject() {
      return _wrapped;
   }

   @Override
   public int getCompositeSize() {
      return 0;
   }

   @SuppressWarnings("rawtypes")
   @Override
   public Enumeration getChildren() {
      return Collections.emptyEnumeration();
   }

   @Override
   public iComposite childAt(final int index) {
      // Callers that check bounds against getCompositeSize (0) never reach this.
      throw new IndexOutOfBoundsException("a leaf has no children");
   }

   @Override
   public int indexOf(final iComposite element) {
      return -1;
   }

   @Override
   public void add(final iComposite element) {
      throw new UnsupportedOperationException("a leaf has no children");
   }

   @Override
   public void add(final iComposite element, final int index) {
      throw new UnsupportedOperationException("a leaf has no children");
   }

   @Override
   public void remove(final iComposite element) {
      throw new UnsupportedOperationException("a leaf has no children");
   }

   @Override
   public void remove(final int index) {
      throw new UnsupportedOperationException("a leaf has no children");
   }

   @Override
   public void addCompositeListener(final iCompositeListener listener) {
      // a leaf does not change
   }

   @Override
   public void removeCompositeListener(final iCompositeListener listener) {
      // a leaf does not change
   }

   /**
    * Two wrappers are equal when they wrap the same object.
    */
   @Override
   public boolean equals(final Object o) {
      // Compares with ==, so wrappers of two equal but distinct objects are unequal. Two wrappers
      // of null are equal.
      return o instanceof CompositeWrapper && ((CompositeWrapper) o)._wrapped == _wrapped;
   }

   @Override
   public int hashCode() {
      // Matches the == test in equals. A null wrapped object hashes to 0.
      return System.identityHashCode(_wrapped);
   }

   @Override
   public String toString() {
      // Returns "null" when the wrapped object is null.
      return String.valueOf(_wrapped);
   }

   private final Object _wrapped;
}
