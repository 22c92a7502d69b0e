package com.dalvinia.util;

import java.io.Serializable;

/**
 * Facts about a stored resource (a testcase, a result...): when it was created and whether it is
 * new, i.e. not yet seen or saved by the user.
 */
public class ResourceMetadata implements Serializable {
   private static final long serialVersionUID = 1L;

   /**
    * Creates the metadata of a new resource created now.
    */
   public ResourceMetadata() {
      _creation_timestamp = System.currentTimeMillis();
      _new = true;
   }

   /**
    * @return the creation time in milliseconds since the epoch
    */
   public long getCreationTimestamp() {
      return _creation_timestamp;
   }

   public void setCreationTimestamp(final long timestamp) {
      _creation_timestamp = timestamp;
   }

   public void setNew(final boolean is_new) {
      _new = is_new;
   }

   private long _creation_timestamp;

   private boolean _new;
}
