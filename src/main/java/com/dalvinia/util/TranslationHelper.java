package com.dalvinia.util;

import java.io.File;
import java.util.Locale;

/**
 * Finds the translated version of a file.
 */
public class TranslationHelper {
   private TranslationHelper() {
   }

   /**
    * Looks for the file in a sub folder named after the default locale ("de_CH", then "de"), and
    * falls back to the file in the folder itself.
    *
    * @param folder the folder of the file
    * @param filename the name (or relative path) of the file
    * @return the file to use
    */
   public static File getLocaleSpecificFile(final String folder, final String filename) {
      final Locale locale = Locale.getDefault();
      final String language = locale.getLanguage();
      final String country = locale.getCountry();
      if (!language.isEmpty()) {
         if (!country.isEmpty()) {
            final File specific = new File(new File(folder, language + "_" + country), filename);
            if (specific.isFile()) {
               return specific;
            }
         }
         final File by_language = new File(new File(folder, language), filename);
         if (by_language.isFile()) {
            return by_language;
         }
      }
      return new File(folder, filename);
   }
}
