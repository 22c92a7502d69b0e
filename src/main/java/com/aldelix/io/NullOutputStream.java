package com.aldelix.io;

import java.io.OutputStream;

/**
 * An output stream that drops everything written to it.
 */
public class NullOutputStream extends OutputStream {
   @Override
   public void write(final int b) {
      // dropped
   }

   @Override
   public void write(final byte[] b, final int off, final int len) {
      // dropped
   }
}
