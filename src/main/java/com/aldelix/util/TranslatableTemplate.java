package com.aldelix.util;

/**
 * A description template: a text (or '%' and a text table key) with placeholders in braces that
 * name the parts of a step, e.g. "Click {element}".
 */
public class TranslatableTemplate {
   private TranslatableTemplate() {
   }

   /**
    * @return the title of the template: its text with each placeholder shown by its name
    */
   public static String getTitleString(final String template) {
      if (template == null) {
         return "";
      }
      final String text = TranslatableText.parse(template).getText();
      final StringBuilder builder = new StringBuilder(text.length());
      for (int i = 0; i < text.length(); i++) {
         final char c = text.charAt(i);
         if (c != '{' && c != '}') {
            builder.append(c);
         }
      }
      return builder.toString();
   }
}
