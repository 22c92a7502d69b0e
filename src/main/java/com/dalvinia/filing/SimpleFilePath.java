package com.dalvinia.filing;

import java.io.File;

/**
 * A path that always resolves, without I/O.
 */
public abstract class SimpleFilePath implements IFilePath {
   private static final long serialVersionUID = 1L;

   @Override
   public abstract File getFile();

   /**
    * Two paths are equal when they resolve to the same file here.
    */
   @Override
   public boolean equals(final Object o) {
      return o instanceof SimpleFilePath && getFile().equals(((SimpleFilePath) o).getFile());
   }

   @Override
   public int hashCode() {
      return getFile().hashCode();
   }

   @Override
   public String toString() {
      return getFile().getPath();
   }
}
