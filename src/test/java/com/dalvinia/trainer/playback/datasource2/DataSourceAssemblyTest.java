/*
 * Builds data sources by hand and turns them into strings with DataSourceAssembler. One test
 * checks the order of two replacements made at the same offset. The other checks which request
 * paths receive a cookie stored in the user's cookie jar.
 */
package com.dalvinia.trainer.playback.datasource2;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

import com.dalvinia.net.http.UserState;

class DataSourceAssemblyTest {

   private final DataSourceInitializer init = DataSourceInitializer.createAutomaticContext();

   private ByteArrayDataSource<Http> bytes(String text) {
      return new ByteArrayDataSource<Http>(init, text.getBytes());
   }

   @Test
   void anInsertionStaysBeforeARegionReplacedLaterAtTheSameOffset() throws Exception {
      RegionReplacerDataSource<Http> source = new RegionReplacerDataSource<Http>(init, bytes("0123456789"));
      // A region from 5 to 5 has zero length, so this inserts "I" before offset 5. The next call
      // replaces "56789", from 5 to 10, with "R", which gives "01234" + "I" + "R".
      source = source.replaceRegion(5, 5, bytes("I"), DataSourceReplacementConflictHandler.REPLACE_ALL);
      source = source.replaceRegion(5, 10, bytes("R"), DataSourceReplacementConflictHandler.REPLACE_ALL);
      assertEquals("01234IR", DataSourceAssembler.getValueAsString(new DataSourceAssembler((UserState) null), source));
   }

   @Test
   void aJarCookieGoesOnlyToItsPathAndThePathsBelowIt() throws Exception {
      final UserState state = new UserState();
      state.getCookieJar().setCookie("a=1; Path=/app", "h.example", "/app/x", System.currentTimeMillis());
      // The cookie has Path=/app. "/application" shares the text prefix but not the path segment,
      // so it gets only b=2, while the query in "/app?q=1" does not stop the match.
      for (String path : new String[] {"/application", "/app", "/app/x", "/app?q=1"}) {
         final CookieHeaderDataSource header = new CookieHeaderDataSource(init, 0, bytes("http://h.example" + path), "b=2");
         assertEquals(path.equals("/application") ? "Cookie: b=2" : "Cookie: a=1; b=2",
               DataSourceAssembler.getValueAsString(new DataSourceAssembler(state), header).trim(), path);
      }
   }
}
