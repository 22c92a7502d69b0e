package com.aldelix.util;

import java.io.Serializable;

/**
 * A text given either as it is, or as a key of the text table when it starts with '%' (e.g.
 * "%Detector.session_id"); the key is looked up each time the text is shown.
 */
public class TranslatableText implements Serializable {
   private static final long serialVersionUID = 1L;

   private TranslatableText(final String text, final boolean key) {
      _text = text;
      _key = key;
   }

   /**
    * @param text the text, or '%' and a key of the text table
    */
   public static TranslatableText parse(final String text) {
      if (text.length() > 1 && text.charAt(0) == KEY_MARK) {
         return new TranslatableText(text.substring(1), true);
      }
      return new TranslatableText(text, false);
   }

   /**
    * @return the text to show
    */
   public String getText() {
      return _key ? TextFactory.getText(_text) : _text;
   }

   @Override
   public boolean equals(final Object o) {
      return o instanceof TranslatableText && ((TranslatableText) o)._key == _key
            && ((TranslatableText) o)._text.equals(_text);
   }

   @Override
   public int hashCode() {
      return _text.hashCode();
   }

   @Override
   public String toString() {
      return getText();
   }

   private static final char KEY_MARK = '%';

   private final String _text;

   private final boolean _key;
}
