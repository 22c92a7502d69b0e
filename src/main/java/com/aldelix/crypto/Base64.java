package com.aldelix.crypto;

import java.nio.charset.StandardCharsets;

/**
 * Base64 (RFC 2045 alphabet) encoding of binary data as text.
 */
public class Base64 {
   private Base64() {
   }

   /**
    * @return the data in Base64, without line breaks
    */
   public static String encode(final byte[] data) {
      return java.util.Base64.getEncoder().encodeToString(data);
   }

   /**
    * Decodes Base64 text; line breaks and other characters outside the alphabet are skipped.
    *
    * @throws IllegalArgumentException when the text is not valid Base64
    */
   public static byte[] decode(final String text) {
      return java.util.Base64.getMimeDecoder().decode(text.trim().getBytes(StandardCharsets.US_ASCII));
   }
}
