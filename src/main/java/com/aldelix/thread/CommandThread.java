package com.aldelix.thread;

import com.aldelix.util.Debug;

import java.util.LinkedList;

/**
 * A thread that runs the commands sent to it, one after the other, in the order they were sent.
 * It keeps running between commands; {@link #abort()} drops the waiting commands and interrupts
 * the one running.
 */
public class CommandThread extends Thread {
   public CommandThread() {
      super("CommandThread");
      setDaemon(true);
   }

   /**
    * Queues a command.
    */
   public void sendCommand(final Runnable command) {
      synchronized (_queue) {
         _queue.addLast(command);
         _queue.notifyAll();
      }
   }

   /**
    * Drops the queued commands and interrupts the running one (unless the running command is the
    * caller, which ends on its own).
    */
   public void abort() {
      synchronized (_queue) {
         _queue.clear();
         if (_running != null && Thread.currentThread() != this) {
            interrupt();
         }
      }
   }

   @Override
   public void run() {
      while (true) {
         final Runnable command;
         synchronized (_queue) {
            while (_queue.isEmpty()) {
               try {
                  _queue.wait();
               } catch (final InterruptedException e) {
                  // an interrupt while idle has nothing to stop
               }
            }
            command = _queue.removeFirst();
            _running = command;
         }
         try {
            command.run();
         } catch (final RuntimeException e) {
            Debug.log.out("CommandThread - command " + command + " failed", e);
         } finally {
            synchronized (_queue) {
               _running = null;
               // an interrupt meant for the finished command must not hit the next one
               Thread.interrupted();
            }
         }
      }
   }

   private final LinkedList<Runnable> _queue = new LinkedList<Runnable>();

   private Runnable _running;
}
