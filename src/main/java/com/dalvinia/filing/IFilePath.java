package com.dalvinia.filing;

import java.io.File;
import java.io.IOException;
import java.io.Serializable;

/**
 * A path to a file that can be sent to another machine and resolved there: {@link #getFile()}
 * gives the file on the machine where it is called.
 */
public interface IFilePath extends Serializable {
   /**
    * @return the file this path stands for on this machine
    * @throws IOException when the path cannot be resolved here
    */
   File getFile() throws IOException;
}
