package com.aldelix.io.filefilters;

import java.io.File;
import java.io.FilenameFilter;

/**
 * Accepts the files whose name ends with a suffix (case does not matter).
 */
public class SuffixFilter implements FilenameFilter {
   public SuffixFilter(final String suffix) {
      _suffix = suffix;
   }

   @Override
   public boolean accept(final File dir, final String name) {
      return name.regionMatches(true, name.length() - _suffix.length(), _suffix, 0, _suffix.length());
   }

   private final String _suffix;
}
