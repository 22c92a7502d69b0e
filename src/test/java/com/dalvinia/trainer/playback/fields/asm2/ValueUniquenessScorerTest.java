/*
 * Checks which values ValueUniquenessScorer accepts and how their score changes with length and
 * recurrence count.
 */
package com.dalvinia.trainer.playback.fields.asm2;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class ValueUniquenessScorerTest {

   private final ValueUniquenessScorer scorer = new ValueUniquenessScorer();

   @Test
   void onlyLongHighEntropyValuesQualify() {
      // In order: 16 characters all distinct qualify, 15 distinct do not, 16 characters made of 2
      // letters do not, 16 made of 5 do not, and 18 made of 6 do.
      assertTrue(scorer.qualifies("abcdefghijklmnop"));
      assertFalse(scorer.qualifies("abcdefghijklmno"));
      assertFalse(scorer.qualifies("abababababababab"));
      assertFalse(scorer.qualifies("abcdeabcdeabcdea"));
      assertTrue(scorer.qualifies("abcdefabcdefabcdef"));
   }

   @Test
   void scoreGrowsWithLengthAndFallsWithRecurrence() {
      // For the same 16-character value, a count of 1 scores 64, a count of 2 halves that to 32,
      // and a count of 0 scores as a count of 1. An empty value scores 0.
      assertEquals(64d, scorer.score("abcdefghijklmnop", 1), 1e-9);
      assertEquals(32d, scorer.score("abcdefghijklmnop", 2), 1e-9);
      assertEquals(64d, scorer.score("abcdefghijklmnop", 0), 1e-9);
      assertEquals(0d, scorer.score("", 1));
   }
}
