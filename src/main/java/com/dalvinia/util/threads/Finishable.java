package com.dalvinia.util.threads;

import java.util.concurrent.TimeUnit;

/**
 * Work that can be brought to its end, waiting a limited time for it.
 */
public interface Finishable {
   /**
    * Finishes the work, waiting at most the given time.
    *
    * @return whether the work finished within the time
    * @throws InterruptedException when the waiting thread is interrupted
    */
   boolean finish(long time, TimeUnit unit) throws InterruptedException;
}
