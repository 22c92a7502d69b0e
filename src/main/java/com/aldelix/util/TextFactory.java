package com.aldelix.util;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.text.MessageFormat;
import java.util.Properties;

/**
 * The table of user-visible texts. The texts are read once from the classpath resource
 * <code>com/aldelix/util/texts.properties</code> (key=text). A text with arguments uses the
 * {@link MessageFormat} placeholders <code>{0}</code>, <code>{1}</code>... A key missing from the
 * table yields the key itself (followed by its arguments), so that the message stays readable.
 */
public class TextFactory {
   /**
    * Classpath location of the text table.
    */
   public static final String RESOURCE = "com/aldelix/util/texts.properties";

   private TextFactory() {
   }

   /**
    * @param key the key of the text
    * @return the text, or the key when the table lacks it
    */
   public static String getText(final String key) {
      final String text = getTexts().getProperty(key);
      return text == null ? key : text;
   }

   /**
    * @param key the key of the text
    * @param args the values put in the placeholders of the text
    * @return the formatted text, or the key and the arguments when the table lacks it
    */
   public static String getText(final String key, final Object... args) {
      final String text = getTexts().getProperty(key);
      if (text == null) {
         if (args == null || args.length == 0) {
            return key;
         }
         final StringBuilder builder = new StringBuilder(key);
         for (final Object arg : args) {
            builder.append(' ').append(arg);
         }
         return builder.toString();
      }
      if (args == null || args.length == 0) {
         return text;
      }
      return new MessageFormat(text).format(args);
   }

   /**
    * @param key the key of the text
    * @return whether the table has a text for the key
    */
   public static boolean isTextExists(final String key) {
      return getTexts().getProperty(key) != null;
   }

   private static synchronized Properties getTexts() {
      if (_texts == null) {
         final Properties texts = new Properties();
         try (InputStream in = TextFactory.class.getClassLoader().getResourceAsStream(RESOURCE)) {
            if (in != null) {
               texts.load(new InputStreamReader(in, StandardCharsets.UTF_8));
            }
         } catch (final IOException e) {
            System.err.println("Unable to read text table " + RESOURCE + ": " + e);
         }
         _texts = texts;
      }
      return _texts;
   }

   private static Properties _texts;
}
