package com.aldelix.process;

import com.aldelix.util.Debug;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * A long task that runs for a planned time: it is started at a time, reports its progress to
 * listeners as {@link ProcessEvent}s, and is done when its planned duration has passed (or when
 * it is stopped). The work itself is in {@link #execute()}, which a subclass runs on a thread of
 * its choice.
 */
public abstract class Process {
   /**
    * Does the work of the process.
    */
   protected abstract void execute();

   /**
    * Marks the process as started at the given time.
    */
   public synchronized void start(final long time) {
      setStartTime(time);
      _active = true;
      _stopped = false;
   }

   /**
    * Marks the process as stopped.
    */
   public synchronized void stop() {
      _active = false;
      _stopped = true;
   }

   /**
    * @return whether the process was started and not stopped
    */
   public synchronized boolean isActive() {
      return _active;
   }

   /**
    * @return whether the process was stopped or its planned duration has passed
    */
   public synchronized boolean isDone() {
      return _stopped || (_active && _planned_duration > 0 && getDuration() >= _planned_duration);
   }

   /**
    * @return the part of the planned duration that has passed, 0 to 100
    */
   public synchronized int getPercentageDone() {
      if (_stopped) {
         return 100;
      }
      if (!_active || _planned_duration <= 0) {
         return 0;
      }
      return (int) Math.min(100L, getDuration() * 100L / _planned_duration);
   }

   /**
    * @return the time since the start in milliseconds (0 before the start)
    */
   public synchronized long getDuration() {
      return _start_time <= 0 ? 0 : Math.max(0L, System.currentTimeMillis() - _start_time);
   }

   public synchronized long getStartTime() {
      return _start_time;
   }

   public synchronized void setStartTime(final long time) {
      _start_time = time;
   }

   public synchronized void setPlannedDuration(final long duration) {
      _planned_duration = duration;
   }

   public void addProcessListener(final iProcessListener listener) {
      _listeners.add(listener);
   }

   public void removeProcessListener(final iProcessListener listener) {
      _listeners.remove(listener);
   }

   /**
    * Sends an event to the listeners.
    */
   public void notify(final ProcessEvent event) {
      for (final iProcessListener listener : _listeners) {
         try {
            listener.processEvent(event);
         } catch (final RuntimeException e) {
            Debug.log.out("Process.notify() - listener " + listener + " failed on " + event, e);
         }
      }
   }

   private final List<iProcessListener> _listeners = new CopyOnWriteArrayList<iProcessListener>();

   private long _start_time = 0;

   private long _planned_duration = 0;

   private boolean _active = false;

   private boolean _stopped = false;
}
