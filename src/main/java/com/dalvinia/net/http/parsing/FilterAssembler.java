package com.dalvinia.net.http.parsing;

import com.aldelix.param.OutOfDataError;
import com.aldelix.util.Debug;
import com.dalvinia.net.http.HttpMessage;
import com.dalvinia.net.http.HttpRequestFactory;
import com.dalvinia.net.http.HttpTransaction;
import com.dalvinia.net.http.MessageBody;
import com.dalvinia.net.http.NetworkContext;
import com.dalvinia.net.http.UserState;
import com.dalvinia.net.http.filter.FilterDataBuffer;
import com.dalvinia.net.http.filter.FilterMap;
import com.dalvinia.net.http.filter.FilterTarget;
import com.dalvinia.util.ByteArrayBuffer;

import java.nio.ByteBuffer;

/**  This class assembles HttpMessage instances into their
     byte-level equivalents for transmission.  It resolves and
     applies the filters in its FilterMap, writing the start line,
     headers and body (segments 0, 1 and 2) to the buffer passed
     to writeBytes(), with filtered data substituted, until the
     whole message has been written.  */
public class FilterAssembler implements HttpAssembler<HttpMessage> {

  /** Reference to the message that we're going to send.  */
  private HttpMessage _message;


  /** A FilterMap telling what to do with each message. */
  private FilterMap _filter_map;


  /** Sets the message to assemble; a different message must be
      initialized again with init(). */
  @Override
  public void setMessage(HttpMessage message, HttpTransaction txn) {
    // Setting the same message again keeps the current init state and write progress.
    if(_message == message)  {  return;  }
    _message = message;
    _initialized = false;
  }


  /** Returns the HttpMessage that this Assembler maintains. */
  @Override
  public HttpMessage getMessage() { return _message; }


  /** This method supplies the filter map to be used for this
      message. */
  public void setFilterMap(FilterMap filter_map) {
    _filter_map = filter_map;
  }

  /**
   * @param user User state for filter execution
   * @param network Network context for filter execution
   */
  public void setContext(UserState user, NetworkContext network) {
    _user = user;
    _network = network;
  }

  /** Initialize the entire assembly process according to your
      filter map.  This is the first method you should call for a
      message, before calling writeBytes(). */
  @Override
  public void init() throws OutOfDataError {
    // resolveFilters() sets _total_length and fills the filter data before the write cursors are
    // reset.
    _total_length = 0;
    _request_copy.clear();
    // Compute length of each segment affecting the entire
    // message.  Run filters if necessary.
    resolveFilters();
    _message_bytes_written = 0;
    _segment_in_progress = 0;
    _segment_offset = 0;
    _filter_in_progress = false;
    _filter_index = 0;
    _filter_offset = 0;
    _complete = false;
    _initialized = true;
  }

  @Override
  public boolean isInitialized() {  return _initialized;  }



  /** write the content of the message to <i>buffer</i>.
      @return int The number of bytes written to the buffer.
  */
  @Override
  public int writeBytes(ByteBuffer buffer) {
    _bytes_written = 0;
    // Iterates over the message segments, writing the contents.
    while (_segment_in_progress <= 2) {
      // Stops as soon as the buffer fills; the segment, filter and offset fields let the next call
      // resume where this one left off.
      boolean segment_completed = writeSegment(_segment_in_progress,buffer);
      if (!segment_completed) {
        return _bytes_written;
      } else {
        _segment_in_progress++;
        if (_segment_in_progress > 2) {
          _complete = true;
        }
        // Filter indexes restart at 0 for each segment, since targets are listed per segment.
        _segment_offset = 0;
        _filter_index = 0;
      }
    }
    return _bytes_written;
  }


  /** Write the contents of a message segment, substituting filtered data.
      Returns true if the end of the segment was reached. */
  private boolean writeSegment(int segment, ByteBuffer buffer) {
    byte[] data = getMessageSegmentData(segment);
    // A missing body counts as a completed segment; this check also keeps
    // getMessageSegmentLength(2) from being called without a body.
    if(data == null) {  return true;  }

    do {
      // Continue a filter that was previously started but not finished
      if (_filter_in_progress) {
        // Filter output replaces _length original bytes at the target's _offset.
        byte[] filter_data = _filter_data_buffer.getData(segment, _filter_index);

        int bytes_to_write = filter_data.length - _filter_offset;
        int bytes_written = writeToBuffer(filter_data, _filter_offset, bytes_to_write, buffer);
        _filter_offset += bytes_written;
        if (bytes_written < bytes_to_write) {
          return false;
        }
        // Didn't return so filter has been completely written
        _filter_in_progress = false;
        // Move past the filtered bytes
        _segment_offset += findFilter(segment,_filter_index)._length;
        _filter_index += 1;
      }
      // Find the next filter to process.
      // These are maintained in order of occurrence.
      FilterTarget next_filter = findFilter(segment, _filter_index);
      int bytes_to_write;
      if (next_filter == null) {
        bytes_to_write = getMessageSegmentLength(segment) - _segment_offset;
      } else {
        // Relies on targets sorted by offset and not overlapping; otherwise this count is
        // negative.
        bytes_to_write = next_filter._offset - _segment_offset;
      }
      int bytes_written = writeToBuffer(data,_segment_offset,bytes_to_write,buffer);
      _segment_offset += bytes_written;
      if (bytes_written < bytes_to_write) {
        return false;
      }
      // Wrote all the data, now start the filter and do it again if necessary.
      if (next_filter != null) {
        _filter_in_progress = true;
        _filter_offset = 0;
      }
    } while ((_segment_offset != getMessageSegmentLength(segment)) || _filter_in_progress);
    return true;
  }


  /** Obtains the data for specified segment of the referenced HttpMessage instance. */
  private byte[] getMessageSegmentData(int segment)  {
    switch(segment)  {
    case 0: {
      return _message.getStartLine().peekBytes();
    }
    case 1: {
      return _message.getHeaders().peekBytes();
    }
    case 2: {
      MessageBody body = _message.getBody();
      if (body == null)
      {
        return null;
      }

      return body.peekBytes();
    }
    default: {
      Debug.log.out("FilterAssembler.getMessageSegmentData() - Illegal segment argument: " + segment);
      return null;
    }
    }
  }


  /** Obtains the length of a specified segment of the referenced HttpMessage instance. */
  private int getMessageSegmentLength(int segment)  {
    switch(segment)  {
    case 0: {
      return _message.getStartLine().getLengthWithLineTerminators();
    }
    case 1: {
      return _message.getHeaders().getLength();
    }
    case 2: {
      return _message.getBody().getLength();
    }
    default: {
      Debug.log.out("FilterAssembler.getMessageSegmentData() - Illegal segment argument: " + segment);
      return 0;
    }
    }
  }


  /** Returns the filter target at <i>index</i> in the segment, or null if there is none.
      These are maintained in order of occurrence. */
  private FilterTarget findFilter(int segment, int index) {
    FilterTarget[] targets = _filter_map.getFilterTargets(segment);
    if(targets == null) {  return null;  }
    // An index equal to or past the array length means no more targets.
    if(index+1 > targets.length) {  return null;  }
    return targets[index];
  }


  /** Writes the data into the specified buffer. Returns the number of bytes written, which is limited by buffer capacity. */
  private int writeToBuffer(byte[] data,int offset, int length, ByteBuffer buffer)   {
    // Zero-length writes return early, so nothing is recorded for them.
    if (length == 0) {
      return 0;
    }
    int bytes_to_write = length;
    if (buffer.remaining() < bytes_to_write)  {
      bytes_to_write = buffer.remaining();
    }
    buffer.put(data, offset, bytes_to_write);
    // Count the bytes written in this writeBytes() call.
    _bytes_written += bytes_to_write;
    // Add the data to the stored request
    _request_copy.addBytes(data,offset,bytes_to_write);
    _message_bytes_written += bytes_to_write;
    return bytes_to_write;
  }

  /** Runs the filters affecting this message in priority order, storing their
   *  output and adjusting the total length of the message accordingly.
   */
  private void resolveFilters() throws OutOfDataError {
    // total length of the message
    _total_length = _message.getLength();
    // Segments: 0 = start line, 1 = headers, 2 = body.
    resolveTargets(0, 10);
    // Runs every segment at priority 10, then 50, then segment 0 at 70 and segment 1 at 90; a
    // filter at a later priority can see data stored by earlier ones.
    resolveTargets(1, 10);
    resolveTargets(2, 10);
    resolveTargets(0, 50);
    resolveTargets(1, 50);
    resolveTargets(2, 50);
    resolveTargets(0, 70);
    resolveTargets(1, 90);
  }


  private void resolveTargets(int segment, int priority) throws OutOfDataError
  {
    FilterTarget[] targets = _filter_map.getFilterTargets(segment);
    if(targets == null) {  return;  }

    for(int i=0; i < targets.length; i++) {

      // Both segment and priority must match; targets at any other priority are never resolved
      // here.
      if((targets[i]._filter.getMessageSegment() == segment) &&
         (targets[i]._filter.getPriority() == priority)               ) {

        byte[] filter_data = targets[i]._filter.resolveFilter(_message, _user, _network, _filter_map,
                                                              _filter_data_buffer, targets[i]);
        // Stored under the target's array index, the same index findFilter() uses while writing.
        _filter_data_buffer.setData(segment, i, filter_data);
        // Example: a 4-byte target replaced by 10 bytes of filter output grows the total by 6.
        _total_length -= targets[i]._length;  // Adjust length
        _total_length += filter_data.length;  // New length after filtering.
      }
    }
  }


  /** Returns the length of the full, filtered message including all segments from
      the most recent call to init(). */
  @Override
  public int getTotalBytes() {  return _total_length;  }


  /** Returns the number of message bytes written since init(). */
  @Override
  public int getBytesWritten() {  return _message_bytes_written;  }


  /** Returns true when the entire message has been sent */
  @Override
  public boolean isComplete()  {  return _complete;  }


  @Override
  public int countHeldMessages() {
    // At most one message is held, and none until bytes have been written since init().
    return (_request_copy.getDataLength() == 0) ? 0 : 1;
  }


  /** Returns the byte-level version of the written message in
   *  parsed HttpRequest form.  */
  @Override
  public HttpMessage captureWrittenMessage(int index) {
    if(_request_copy.getDataLength() == 0) {  return null;  }
    // Only index 0 exists, since a single message is held.
    if(index != 0)  {  return null;  }
    try {  return HttpRequestFactory.createFromRawBytes(_request_copy);  }
    catch(ParsingException pe) {
      Debug.log.out("FilterAssembler.captureWrittenMessage() - unable to reparse written request",pe);
      return null;
    }
  }

  /**
   * Gives -1 when nothing has been written.
   */
  @Override
  public int captureIndexOfBaseMessage() {  return countHeldMessages() - 1;  }


  /** Used during all filter operations to track incremental filtering processes. */
  private FilterDataBuffer _filter_data_buffer = new FilterDataBuffer();

  /** User state for filter execution */
  private UserState _user;

  /** Network context for filter execution */
  private NetworkContext _network;

  /** The total length of the full message including filter modifications. */
  private int _total_length;

  /** Bytes of the message written since init(). */
  private int _message_bytes_written;

  /** Bytes written in the current writeBytes() call; may span message segments. */
  private int _bytes_written;


  /** Indicates the full message has been written. */
  private boolean _complete = false;

  /** The index of the message segment in progress. */
  private int _segment_in_progress;

  /** The offset of the writing process in the segment. */
  private int _segment_offset;

  /** True while a filter's data is being written. */
  private boolean _filter_in_progress;

  /** The index of the filter in progress */
  private int _filter_index;

  /** The offset for the filtered data in writing process. */
  private int _filter_offset;


  private boolean _initialized = false;


  /** The message bytes as actually written. */
  private ByteArrayBuffer _request_copy = new ByteArrayBuffer(2048);

}
