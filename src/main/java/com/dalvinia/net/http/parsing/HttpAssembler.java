package com.dalvinia.net.http.parsing;

import com.aldelix.param.OutOfDataError;
import com.dalvinia.net.http.HttpTransaction;

import java.nio.ByteBuffer;

/**
 * Turns a message into the bytes written on a connection, a buffer at a time. An assembler may
 * write several messages for one transaction (e.g. when a request is reissued) and keeps them so
 * that they can be captured afterwards.
 *
 * @param <T> the type of message assembled
 */
public interface HttpAssembler<T>
{
    /**
     * Sets the message to assemble next, and the transaction it belongs to (may be null).
     */
    void setMessage(T message, HttpTransaction txn);

    T getMessage();

    /**
     * Prepares the assembly of the message; must be called before {@link #writeBytes}.
     */
    void init() throws OutOfDataError;

    boolean isInitialized();

    /**
     * Writes as many bytes of the message as fit into buffer and returns how many were written.
     */
    int writeBytes(ByteBuffer buffer);

    /**
     * Tests whether the whole message has been written.
     */
    boolean isComplete();

    /**
     * Returns the total size of the message, or -1 if it is not known yet.
     */
    int getTotalBytes();

    /**
     * Returns the number of bytes of the message written so far.
     */
    int getBytesWritten();

    /**
     * Returns the number of messages written (or held) for the current transaction.
     */
    int countHeldMessages();

    /**
     * Returns the message with the given index as it was written, or null.
     */
    T captureWrittenMessage(int index);

    /**
     * Returns the index of the first (base) message of the transaction, or -1.
     */
    int captureIndexOfBaseMessage();
}
