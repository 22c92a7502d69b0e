/*
 * Checks that an optional group which takes no part in one match does not disturb the indexed
 * lookup of a later match.
 */
package com.dalvinia.trainer.playback.fields.asm2;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Set;
import java.util.regex.Pattern;

import org.junit.jupiter.api.Test;

import com.dalvinia.net.encoding.IVariableDecoder;

class StickyCachedMatchResultTest {

   @Test
   void anOptionalGroupThatTakesNoPartInAMatchIsLeftOutOfTheIndex() {
      // In the first match, x=1, the optional groups 2 and 3 take no part. The matcher built for
      // "2" is expected to find the second match, x=2;y=z, whose group 3 is z.
      final StickyCachedMatchResult result = new StickyCachedMatchResult(Pattern.compile("x=(\\d+)(;y=(\\w+))?"), new boolean[4],
            "x=1 x=2;y=z", Set.of(IVariableDecoder.NULL_DECODER));
      final StickyCachedMatchResult.IndexedCachedMatcher matcher = result.new IndexedCachedMatcher("2");
      assertTrue(matcher.find());
      assertEquals("z", matcher.group(3));
   }
}
