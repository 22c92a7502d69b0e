package com.aldelix.model;

import java.util.EventObject;

/**
 * A change of the children of a composite.
 */
public class CompositeEvent extends EventObject {
   private static final long serialVersionUID = 1L;

   /**
    * A child was added.
    */
   public static final int ADDED = 1;

   /**
    * A child was removed.
    */
   public static final int REMOVED = 2;

   /**
    * @param source the composite
    * @param element the child concerned
    * @param type {@link #ADDED} or {@link #REMOVED}
    */
   public CompositeEvent(final Object source, final Object element, final int type) {
      this(source, element, type, null);
   }

   /**
    * @param source the composite
    * @param element the child concerned
    * @param type {@link #ADDED} or {@link #REMOVED}
    * @param index the position of the child, or null when unknown
    */
   public CompositeEvent(final Object source, final Object element, final int type, final Integer index) {
      super(source);
      _element = element;
      _type = type;
      _index = index;
   }

   public Object getElement() {
      return _element;
   }

   public int getType() {
      return _type;
   }

   /**
    * @return the position of the child, or null when unknown
    */
   public Integer getIndex() {
      return _index;
   }

   @Override
   public String toString() {
      return "CompositeEvent[" + (_type == ADDED ? "added" : _type == REMOVED ? "removed" : Integer.toString(_type))
            + " " + _element + (_index == null ? "" : " at " + _index) + "]";
   }

   private final transient Object _element;

   private final int _type;

   private final Integer _index;
}
