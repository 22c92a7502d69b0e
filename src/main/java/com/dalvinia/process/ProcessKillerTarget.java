package com.dalvinia.process;

/**
 * A process to end, by its id.
 */
public class ProcessKillerTarget {
   /**
    * @param process_id the id of the process
    * @param forced whether the process is ended at once rather than asked to close
    */
   public ProcessKillerTarget(final int process_id, final boolean forced) {
      _process_id = process_id;
      _forced = forced;
   }

   public int getProcessId() {
      return _process_id;
   }

   public boolean isForced() {
      return _forced;
   }

   @Override
   public String toString() {
      return "process " + _process_id + (_forced ? " (forced)" : "");
   }

   private final int _process_id;

   private final boolean _forced;
}
