/*
 * Checks that encrypted credentials carry a prefix the encryptor recognises, do not show the user
 * name, and decrypt back to the same pair, and that tampered or unencrypted input is refused.
 */
package com.aldelix.util;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.security.GeneralSecurityException;
import java.util.Base64;

import org.junit.jupiter.api.Test;

class CredentialEncryptorTest {

   @Test
   void credentialsRoundTripAndTamperedDataIsRefused() throws Exception {
      // The password holds a '|' and a space, so the round trip shows that both survive.
      final String encrypted = CredentialEncryptor.encryptCredentials("user@example.com", "pa|ss word");
      assertTrue(CredentialEncryptor.isEncrypted(encrypted));
      assertFalse(encrypted.contains("user@example.com"));
      assertArrayEquals(new String[] {"user@example.com", "pa|ss word"},
            CredentialEncryptor.decryptCredentials(encrypted));

      // substring(4) drops the four-character "ENC:" prefix that the tampered string puts back.
      // Flipping the lowest bit of the last byte must make decryption fail with a
      // GeneralSecurityException.
      final byte[] data = Base64.getDecoder().decode(encrypted.substring(4));
      data[data.length - 1] ^= 1;
      final String tampered = "ENC:" + Base64.getEncoder().encodeToString(data);
      assertThrows(GeneralSecurityException.class, () -> CredentialEncryptor.decryptCredentials(tampered));
      // Text without the prefix is refused with IllegalArgumentException instead of being returned
      // as plain credentials.
      assertThrows(IllegalArgumentException.class, () -> CredentialEncryptor.decryptCredentials("user:password"));
   }
}
