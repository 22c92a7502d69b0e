package com.aldelix.util;

import java.util.Vector;

/**
 * A vector of objects, kept for the stored form of older files and for listener lists.
 */
public class FastVector extends Vector<Object> {
   private static final long serialVersionUID = 1L;

   public FastVector() {
      super();
   }
}
