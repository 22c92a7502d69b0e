package com.aldelix.util;

/**
 * The average of the last few samples of a value.
 */
public class RollingIntegerCalculator {
   /**
    * @param window the number of samples averaged
    */
   public RollingIntegerCalculator(final int window) {
      if (window <= 0) {
         throw new IllegalArgumentException("window " + window);
      }
      _samples = new int[window];
   }

   /**
    * Adds a sample; the oldest one drops out when the window is full.
    */
   public synchronized void addSample(final int sample) {
      _samples[_next] = sample;
      _next = (_next + 1) % _samples.length;
      if (_count < _samples.length) {
         _count++;
      }
   }

   /**
    * @return the average of the samples in the window (rounded), 0 when there is none
    */
   public synchronized int getAverage() {
      if (_count == 0) {
         return 0;
      }
      long sum = 0;
      for (int i = 0; i < _count; i++) {
         sum += _samples[i];
      }
      return (int) Math.round(sum / (double) _count);
   }

   private final int[] _samples;

   private int _next = 0;

   private int _count = 0;
}
