package com.dalvinia.trainer.playback;

/**
 * A URL that a virtual user finished, as the playback records it, for tests that feed metrics.
 */
public final class FinishedUrl {

   private FinishedUrl() {
   }

   /** A complete hit that started at start_NT, had its first byte 20 ms later and ended at stop_NT. */
   public static UrlState create(long start_NT, long stop_NT, long bytes) {
      final UrlState url = new UrlState(0);
      url.start(null, null, start_NT);
      url.firstByte(start_NT + 20000000L);
      url.finish(stop_NT, bytes, true);
      return url;
   }
}
