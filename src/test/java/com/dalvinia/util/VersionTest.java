/*
 * Checks Version comparison, parsing, cutting and padding.
 */
package com.dalvinia.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class VersionTest {

   @Test
   void comparesComponentWiseWithMissingComponentsAsZero() {
      // Missing components count as zero, so "1.2" equals "1.2.0" and is lower than "1.2.1".
      // Numbers compare as numbers, so 10 is above 9, and text components such as beta and alpha
      // still order.
      assertEquals(new Version("1.2"), new Version("1.2.0"));
      assertTrue(new Version("1.2").compareTo(new Version("1.2.1")) < 0);
      assertTrue(new Version("1.10").compareTo(new Version("1.9")) > 0);
      assertTrue(new Version("7.0.beta").compareTo(new Version("7.0.alpha")) > 0);
   }

   @Test
   void parsesAndCutsVersions() {
      assertEquals("2.3", Version.fromFixedPrecisionInteger(23456).toString());
      // take pads with zeros up to the count and cuts off everything beyond it.
      assertEquals("1.2.0", new Version("1.2").take(3).toString());
      assertEquals("1", new Version("1.2.3").take(1).toString());
      assertFalse(new Version("6.1.beta").isAllNumeric());
      // The empty component between the two dots is dropped, which leaves two components.
      assertEquals(2, new Version("1..2").getComponents().size());
   }
}
