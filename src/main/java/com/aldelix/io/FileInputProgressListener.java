package com.aldelix.io;

/**
 * Told of the progress of reading (or sending) a file.
 */
public interface FileInputProgressListener {
   /**
    * @param bytes_read the bytes of this step
    * @param total_bytes_read the bytes so far
    * @param total_bytes the size of the whole file
    */
   void bytesRead(int bytes_read, int total_bytes_read, long total_bytes);
}
