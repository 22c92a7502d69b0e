package com.aldelix.util;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Reads values out of a property list file (macOS XML plist) with regular expressions.
 */
public class RegexPlistParser {
   private RegexPlistParser() {
   }

   /**
    * @param plist_path the path of the plist (e.g. an application bundle's Info.plist)
    * @return the version of the bundle: CFBundleShortVersionString, else CFBundleVersion
    * @throws IOException when the file cannot be read or names no version
    */
   public static String getVersion(final String plist_path) throws IOException {
      final String text = new String(Files.readAllBytes(new File(plist_path).toPath()), StandardCharsets.UTF_8);
      String version = getStringValue(text, "CFBundleShortVersionString");
      if (version == null) {
         version = getStringValue(text, "CFBundleVersion");
      }
      if (version == null) {
         throw new IOException("no version in " + plist_path);
      }
      return version;
   }

   /**
    * @return the string value of a key of the plist text, or null
    */
   public static String getStringValue(final String plist, final String key) {
      final Matcher matcher = Pattern.compile("<key>\\s*" + Pattern.quote(key) + "\\s*</key>\\s*<string>([^<]*)</string>")
            .matcher(plist);
      return matcher.find() ? matcher.group(1).trim() : null;
   }
}
