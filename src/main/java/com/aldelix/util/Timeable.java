package com.aldelix.util;

/**
 * Something that takes place over a span of time.
 */
public interface Timeable {
   long getStartTime();

   void setStartTime(long time);

   long getStopTime();

   void setStopTime(long time);

   /**
    * @return the length of the span in milliseconds
    */
   long getDuration();
}
