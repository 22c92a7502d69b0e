package com.dalvinia.trainer.playback.datasource2;

import com.aldelix.param.OutOfDataError;
import com.aldelix.util.BufferUtils;
import com.aldelix.util.Debug;
import com.dalvinia.net.http.HeaderSet;
import com.dalvinia.net.http.HttpRequest;
import com.dalvinia.net.http.HttpTransaction;
import com.dalvinia.net.http.MessageBody;
import com.dalvinia.net.http.RequestLine;
import com.dalvinia.net.http.parsing.HttpAssembler;
import com.dalvinia.util.Utils;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

/**
 * Adapter that allows the {@link DataSourceAssembler} to be used with the older {@link HttpAssembler}
 * interface.
 */
public class HttpAssemblerAdapter implements HttpAssembler<HttpRequest> {

    /**
     * The assembler is used by init and captureWrittenMessage to turn data sources into bytes.
     */
    public HttpAssemblerAdapter(DataSourceAssembler assembler) {
        _assembler = assembler;
    }

    /**
     * Pushes a source onto the list of held requests. The last pushed source
     * is the next request to be assembled.
     *
     * @param source the source to push.
     */
    public void pushSource(RequestDataSource source) {
        // Sources form a stack: the last one pushed is what init assembles next.
        if (source == null) throw new NullPointerException("source");
        _sources.add(source);
    }

    /**
     * Retrieves the next request to be assembled.
     * @return the next request.
     */
    public RequestDataSource getNextRequest() {
        // Throws IndexOutOfBoundsException when no source is held.
        return _sources.get(_sources.size() - 1);
    }

    /**
     * Retrieves the base request.
     * @return the base request.
     */
    public RequestDataSource getBaseRequest() {
        // After setMessage without a transaction the index is -1, so this call throws
        // IndexOutOfBoundsException.
        return _sources.get(_base_request_index);
    }

    /**
     * Substitutes the source as the next request.
     *
     * @param source the new source.
     */
    public void substituteNextRequest(RequestDataSource source) {
        if (source == null) throw new NullPointerException("source");
        // Replaces the top of the stack in place, so the base index still points at the same slot.
        _sources.set(_sources.size() - 1, source);
    }

    /**
     * Associates a message and optional transaction to the assembler and resets
     * the assembly state.
     * @param message the message to assemble.
     * @param txn the associated transaction.
     */
    public void startMessage(HttpRequest message, HttpTransaction txn) {
        _message = message;
        // -1 marks the counters as not initialized until init measures the buffers. _sources is
        // not cleared here, so earlier pushes remain.
        _total_bytes = -1;
        _bytes_written = -1;
        _buffers = null;
        _assembler.setTransaction(txn);
        if ( txn != null ) startBaseRequest(txn.getRequestDataSource());
    }

    /**
     * Associates a message and optional transaction to the assembler. If the assembler is
     * already(re)assembling this message do nothing
     * @param message the message to assemble.
     * @param txn the associated transaction.
     */
    @Override
    public void setMessage(HttpRequest message, HttpTransaction txn) {
        // Compared by identity. Re-setting the same message keeps the held sources and the write
        // progress, so a partly written message can resume.
        if ( _message == message ) return;
        _sources.clear();
        _base_request_index = -1;
        startMessage(message, txn);
    }

    /**
     * Pushes a source and marks it as the base request.
     *
     * @param source the source to push.
     */
    public void startBaseRequest(RequestDataSource source) {
        if (source == null) throw new NullPointerException("source");
        // The index is taken before the add, so it names the source just pushed. With two sources
        // held, the base lands at index 2.
        _base_request_index = _sources.size();
        _sources.add(source);
    }

    /**
     * Retrieves the message associated with this assembler.
     * @return the message or null if not assembling a message.
     */
    @Override
    public HttpRequest getMessage() { return _message; }

    /**
     * Initializes the assembly buffer(s) for the next request.
     * @throws com.aldelix.param.OutOfDataError if there is no data to initialize the assembly.
     */
    @Override
    public void init() throws OutOfDataError {
        if (_sources.isEmpty()) throw new IllegalStateException("no request source supplied");
        // Always assembles the top of the stack, not the base request.
        _buffers = DataSourceAssembler.getValue(_assembler, getNextRequest());
        _bytes_written = 0;
        _total_bytes = BufferUtils.measureRemainingSize(_buffers);
    }

    /**
     * Reports whether init() has been called for the current message.
     * @return true if the assembler has been initialized.
     */
    @Override
    public boolean isInitialized() {
        return ( _buffers != null );
    }

    /**
     * Converts the message to raw bytes. Writes the bytes to the supplied
     * buffer.
     *
     * @param to the buffer to write to
     * @return the number of bytes written else 0 if no progress was made.
     */
    @Override
    public int writeBytes(ByteBuffer to) {
        int bytes_written = 0;
        // Requires init, because _buffers is null before it. Drained buffers have nothing
        // remaining and add 0, so each call continues where the last one stopped.
        for (ByteBuffer source : _buffers) {
            if (source.remaining() <= to.remaining()) {
                bytes_written += source.remaining();
                to.put(source);
            } else {
                // fill the target buffer and exit loop
                int source_limit = source.limit();
                // The limit is shrunk so put copies exactly what fits, then restored so the rest
                // is written next call. With 100 bytes remaining and 30 free, 30 are written and
                // 70 remain.
                source.limit(to.remaining() + source.position());
                bytes_written += source.remaining();
                to.put(source);
                source.limit(source_limit);
                break;      // exit loop since target is full
            }
        } // end for

        _bytes_written += bytes_written;
        return bytes_written;
    }

    /**
     * @return the total number of bytes to be written for this message, or -1
     * if the assembler has not been initialized for the current message.
     */
    @Override
    public int getTotalBytes() {
        return _total_bytes;
    }

    /**
     * @return the total number of bytes already written by this assembler
     * for the current message.
     */
    @Override
    public int getBytesWritten() {
        return _bytes_written;
    }

    /**
     * @return true if the assembler is initialized and all bytes of the
     * current message have been written.
     */
    @Override
    public boolean isComplete() {
        // Both counters are -1 before init, so the isInitialized check keeps an uninitialized
        // assembler from reporting complete.
        return (isInitialized() && _bytes_written == _total_bytes);
    }

    /**
     * Returns the index of the base message being assembled
     *
     * @return the captured index, or {@code -1} if none was marked for the current message.
     */
    @Override
    public int captureIndexOfBaseMessage() { return _base_request_index; }

    public void setAssembler(DataSourceAssembler assembler) {
        _assembler = assembler;
    }

    public DataSourceAssembler getAssembler() { return _assembler; }

    /**
     * Counts the number of components in the chain of messages
     * @return the count of messages
     */
    @Override
    public int countHeldMessages() { return _sources.size(); }

    /**
     * Captures the message as it was when it was written to the client.
     *
     * @param message the index of the held message to capture.
     *
     * @return a message that represents the composition of the message as it was when
     *         it was written out, or null if the index is out of range or the message
     *         could not be assembled.
     */
    @Override
    public HttpRequest captureWrittenMessage(int index) {

        // Indexes outside the held sources return null before get can throw.
        if ( !Utils.checkBoundries( 0, index, _sources.size() - 1) ) return null;

        try{
            final RequestDataSource source = _sources.get(index);
            return new HttpRequest(
                    new RequestLine(DataSourceAssembler.getValueAsByteArray(_assembler,
                            source.getStartLineSource())),
                    new HeaderSet(DataSourceAssembler.getValueAsByteArray( _assembler,
                            source.getHeaderSource())),
                    new MessageBody(DataSourceAssembler.getValueAsByteArray( _assembler,
                            source.getBodySource()))
                    );
        }catch(OutOfDataError oode){

            // An assembly failure is logged and gives the same null as an out-of-range index.
            Debug.log.out("HttpAssemblerAdapter.captureWrittenMessage() - unable to create " +
                    "message due to incomplete assembly", oode);

        }
        return null;
    }

    /**
     * Ordered stack of request sources; the last element is the next request, and
     * _base_request_index points into this list.
     */
    private final List<RequestDataSource> _sources = new ArrayList<RequestDataSource>(8);
    private DataSourceAssembler _assembler;
    private HttpRequest _message;
    private ByteBuffer[] _buffers = null;

    private int _base_request_index = 0;
    private int _total_bytes  = -1;
    private int _bytes_written = -1;
}
