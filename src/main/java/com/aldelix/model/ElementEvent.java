package com.aldelix.model;

import java.util.EventObject;

/**
 * A change of an element, or of one of its parts.
 */
public class ElementEvent extends EventObject {
   private static final long serialVersionUID = 1L;

   /**
    * The kind of event of a plain change.
    */
   public static final int CHANGED = 0;

   /**
    * The element itself changed.
    */
   public ElementEvent(final Object source) {
      this(source, CHANGED, null);
   }

   /**
    * @param source the element
    * @param type the kind of change ({@link #CHANGED} for a plain change)
    * @param part the part that changed, or null
    */
   public ElementEvent(final Object source, final int type, final Object part) {
      super(source);
      _type = type;
      _part = part;
   }

   public int getType() {
      return _type;
   }

   /**
    * @return the part that changed, or null when the element itself changed
    */
   public Object getElement() {
      return _part;
   }

   private final int _type;

   private final transient Object _part;
}
