package com.aldelix.util;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;

/**
 * Name/value pairs in the order they were added. Putting a name again replaces its value in
 * place.
 */
public class NameValuePairArray implements Serializable {
   private static final long serialVersionUID = 1L;

   /**
    * Sets the value of a name: replaces it when the name is present, else adds the pair at the
    * end.
    */
   public synchronized void put(final Object name, final Object value) {
      final int index = _names.indexOf(name);
      if (index >= 0) {
         _values.set(index, value);
      } else {
         _names.add(name);
         _values.add(value);
      }
   }

   /**
    * @return the value of the name, or null
    */
   public synchronized Object getValue(final Object name) {
      final int index = _names.indexOf(name);
      return index < 0 ? null : _values.get(index);
   }

   /**
    * Removes a name and its value.
    *
    * @return the value removed, or null
    */
   public synchronized Object remove(final Object name) {
      final int index = _names.indexOf(name);
      if (index < 0) {
         return null;
      }
      _names.remove(index);
      return _values.remove(index);
   }

   /**
    * @return the names, in order
    */
   public synchronized Enumeration<Object> keys() {
      return Collections.enumeration(new ArrayList<Object>(_names));
   }

   public synchronized int size() {
      return _names.size();
   }

   private final List<Object> _names = new ArrayList<Object>();

   private final List<Object> _values = new ArrayList<Object>();
}
