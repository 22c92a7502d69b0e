package com.dalvinia.util.threads;

/**
 * An object that the user interface and worker threads change under a common lock.
 */
public interface UILockableObject {
   /**
    * @return the lock to hold while changing the object
    */
   Object getModificationLock();

   /**
    * Names the one thread expected to change the object; changes from other threads are reported.
    *
    * @param workerThread the thread, or null to stop checking
    */
   void monitorThreadAccess(Thread workerThread);
}
