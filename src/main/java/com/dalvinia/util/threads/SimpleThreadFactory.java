package com.dalvinia.util.threads;

import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * A thread factory whose threads get a chosen group, daemon state and priority. Settings left
 * unset (null) keep what a new thread inherits from its creator.
 */
public class SimpleThreadFactory implements ThreadFactory {
   @Override
   public Thread newThread(final Runnable task) {
      final ThreadGroup group = _group;
      final String prefix = group != null ? group.getName() : "SimpleThreadFactory";
      final Thread thread = new Thread(group, task, prefix + "-" + _count.incrementAndGet());
      if (_daemon != null) {
         thread.setDaemon(_daemon.booleanValue());
      }
      if (_priority != null) {
         thread.setPriority(_priority.intValue());
      }
      return thread;
   }

   /**
    * @param group the group of the new threads; null for the group of the creating thread
    */
   public void setThreadGroup(final ThreadGroup group) {
      _group = group;
   }

   /**
    * @param daemon whether the new threads are daemons; null to inherit
    */
   public void setDaemon(final Boolean daemon) {
      _daemon = daemon;
   }

   /**
    * @param priority the priority of the new threads
    */
   public void setPriority(final int priority) {
      _priority = Integer.valueOf(priority);
   }

   private volatile ThreadGroup _group;

   private volatile Boolean _daemon;

   private volatile Integer _priority;

   private final AtomicInteger _count = new AtomicInteger();
}
