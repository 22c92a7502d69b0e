package com.dalvinia.process;

import java.io.IOException;

/**
 * Ends processes of the system.
 */
public interface ProcessKiller {
   /**
    * Ends the process.
    *
    * @throws IOException when the process cannot be ended
    */
   void kill(ProcessKillerTarget target) throws IOException;
}
