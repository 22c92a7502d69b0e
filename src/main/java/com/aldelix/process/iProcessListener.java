package com.aldelix.process;

/**
 * Told of the progress of a process.
 */
public interface iProcessListener {
   void processEvent(ProcessEvent event);
}
