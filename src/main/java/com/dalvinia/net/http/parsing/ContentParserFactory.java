/*
 * Picks a ContentParser for an HTTP message from its Content-Encoding header, and pools reset
 * parsers in one bounded queue per pooled class for reuse. configureParserFor attaches a parser to
 * a BodyParser through prepareParserFor, which polls the matching queue before constructing a new
 * parser. recycle resets a parser and offers it back to the queue whose class matches exactly. A
 * leading "x-" is stripped case-insensitively before the value is compared with the gzip, deflate
 * and brotli constants, and any other value falls back to the plain saving parser. A shared
 * factory of capacity 15 is held behind a weak reference, so it is rebuilt after being garbage
 * collected.
 */
package com.dalvinia.net.http.parsing;

import com.aldelix.util.ByteArrayUtils;
import com.dalvinia.net.http.HeaderID;
import com.dalvinia.net.http.HeaderSet;
import com.dalvinia.net.http.HttpConstants;
import com.dalvinia.net.http.HttpMessage;

import java.lang.ref.Reference;
import java.lang.ref.WeakReference;
import java.util.concurrent.ArrayBlockingQueue;

/** Creates ContentParser instances suited to a message's Content-Encoding
    and keeps recycled ones for reuse. */
public class ContentParserFactory {

  /**
   * Holds one queue per entry of QUEUE_CLASSES, indexed by the *_PARSER constants; the array is
   * created without a type argument because generic arrays cannot be instantiated.
   */
  private final ArrayBlockingQueue<ContentParser>[] _available_parsers
           = new ArrayBlockingQueue[QUEUE_CLASSES.length];


  public ContentParserFactory(int queue_capacity) {
    for(int q=_available_parsers.length - 1; q >= 0; --q) {
      // These are non-fair queues, and each holds at most queue_capacity idle parsers.
      _available_parsers[q] = new ArrayBlockingQueue<ContentParser>(queue_capacity,false);
    }
  }


  /** Configures and attaches a suitable ContentParser to <i>bp</i>
      according to the Content-Encoding in <i>msg</i>, unless
      <i>bp</i> is null or already has a ContentParser. */
  public void configureParserFor(BodyParser bp,
                                 HttpMessage msg,
                                 boolean save_content,
                                 boolean decode) {
    if(bp == null)  {  return;  }
    if(bp.getContentParser() != null)  {  return;  }
    // Discarding forces decoding: save_content=false with decode=false becomes decode=true, so
    // prepareParserFor takes the discarding branch and the chunk-buffer sharing below is skipped.
    decode = decode | !save_content; // if don't save content decode it
    ContentParser cp = prepareParserFor(msg,save_content,decode);
    bp.setContentParser(cp);

    // When content is kept undecoded, the chunked body parser writes its chunk data straight into
    // the content parser's own buffer.
    if (!decode && (bp instanceof BodyParserChunked))
    {
      ((BodyParserChunked)bp).setChunkBuffer(cp.peekContentBuffer());
    }
  }



  /** Returns a ContentParser instance of the type <i>parser_type</i>
      from the recycle stash, or null if none are available. */
  private ContentParser fetchParser(int parser_type) {
    // poll returns null on an empty queue instead of blocking, and the callers then construct a
    // new parser.
    return _available_parsers[parser_type].poll();
  }


  /** Returns a ContentParser suited to the Content-Encoding of
      <i>msg</i>, reusing a recycled one when available. */
  ContentParser prepareParserFor(HttpMessage msg,
                                 boolean save_content,
                                 boolean decode) {
    ContentParser parser = null;
    if(!save_content) {
      parser = fetchParser(DISCARDING_PARSER);
      if(parser == null) {
        parser = new ContentDiscardingParser();
      }
    } else { // !discard

      // ce stays -1 when decode is false, so encoded content is saved as raw bytes by the saving
      // parser.
      int ce = -1;
      HeaderSet headers = msg.getHeaders();
      if (decode)
      {
        ce = headers.findHeaderByID(HeaderID.CONTENT_ENCODING);
      }

      if (ce >= 0)
      {
        int start = headers.getHeaderValueStart(ce);
        int length = headers.getHeaderValueLength(ce);
        byte[] header_data = headers.peekBytes();

        // For "x-gzip", start advances by 2 and length shrinks by 2, which leaves "gzip" to
        // compare.
        if (ByteArrayUtils.startsWithIgnoreCase(header_data,start,XPREFIX))
        {
          start += XPREFIX.length;
          length -= XPREFIX.length;
        }

        if (ByteArrayUtils.equalsSubarray(header_data,start,length,HttpConstants.ENCODING_CONTENT_GZIP_BYTES))
        {
          parser = fetchParser(GZIP_PARSER);
          if (parser == null)  {  parser = new GZipContentParser();  }
        }
        else if (ByteArrayUtils.equalsSubarray(header_data,start,length,HttpConstants.ENCODING_CONTENT_DEFLATE_BYTES))
        {
          parser = fetchParser(DEFLATE_PARSER);
          if (parser == null)  {  parser = new ZlibContentParser();  }
        }
        else if (ByteArrayUtils.equalsSubarray(header_data,start,length,HttpConstants.ENCODING_CONTENT_BROTLI_BYTES))
        {
          parser = fetchParser(BROTLI_PARSER);
          if (parser == null)  {  parser = new BrotliContentParser();  }
        }
      }


      // If ContentParser not found, assume uncompressed content
      if(parser == null) {
        parser = fetchParser(SAVING_PARSER);
        if(parser == null) {
          parser = new ContentSavingParser();
        }
      }
    }

    return parser;
  }


  /**
   * Applies the same encoding match as prepareParserFor but always reads the header, with no
   * decode flag, and returns a class rather than an instance.
   */
  public static Class<? extends ContentSavingParser> getContentParserType(HttpMessage message)
  {
    HeaderSet headers = message.getHeaders();
    int ce = headers.findHeaderByID(HeaderID.CONTENT_ENCODING);

    if (ce >= 0)
    {
      int start = headers.getHeaderValueStart(ce);
      int length = headers.getHeaderValueLength(ce);
      byte[] header_data = headers.peekBytes();

      if (ByteArrayUtils.startsWithIgnoreCase(header_data,start,XPREFIX))
      {
        start += XPREFIX.length;
        length -= XPREFIX.length;
      }

      if (ByteArrayUtils.equalsSubarray(header_data,start,length,HttpConstants.ENCODING_CONTENT_GZIP_BYTES))
      {
        // Only gzip, deflate and brotli are mapped here; every other value yields ContentSavingParser.
        return GZipContentParser.class;
      }
      else if (ByteArrayUtils.equalsSubarray(header_data,start,length,HttpConstants.ENCODING_CONTENT_DEFLATE_BYTES))
      {
        return ZlibContentParser.class;
      }
      else if (ByteArrayUtils.equalsSubarray(header_data,start,length,HttpConstants.ENCODING_CONTENT_BROTLI_BYTES))
      {
        return BrotliContentParser.class;
      }
    }

    return ContentSavingParser.class;
  }


  /** Resets <i>cp</i> and stashes it for use by another transaction.
      It is dropped if its type isn't pooled or the recycle stash
      for its type is already full.  */
  public void recycle(ContentParser cp) {
    if(cp == null)  {  return;  }

    // The class comparison is exact, so a subclass of a pooled type is not found in the loop and
    // is never reset or pooled.
    Class<? extends ContentParser> parser_class = cp.getClass();
    for(int q=0; q < QUEUE_CLASSES.length; ++q) {
      if(QUEUE_CLASSES[q] == parser_class) {
        cp.reset();
        // offer returns false without blocking when the queue is full, and the parser is then left
        // for the garbage collector.
        _available_parsers[q].offer(cp);
        break;
      }
    }
  }


  /**
   * The order of this array must match the *_PARSER indices below, because both index
   * _available_parsers.
   */
  private static final Class[] QUEUE_CLASSES
                = new Class[] { ContentDiscardingParser.class,
                                ContentSavingParser    .class,
                                ZlibContentParser      .class,
                                GZipContentParser      .class,
                                BrotliContentParser    .class };
  private static final int DISCARDING_PARSER = 0;
  private static final int SAVING_PARSER     = 1;
  private static final int DEFLATE_PARSER    = 2;
  private static final int GZIP_PARSER       = 3;
  private static final int BROTLI_PARSER     = 4;

  private static final byte[] XPREFIX = "x-".getBytes();


  /**
   * The method is synchronized so that concurrent first callers obtain the same factory.
   */
  static synchronized ContentParserFactory getFactory() {
    ContentParserFactory factory = null;
    // get() returns null once the factory has been collected; a fresh factory then starts with
    // empty queues.
    if(GLOBAL_FACTORY != null) {  factory = GLOBAL_FACTORY.get();  }
    if(factory == null) {
      factory = new ContentParserFactory(15);
      GLOBAL_FACTORY = new WeakReference<ContentParserFactory>(factory);
    }
    return factory;
  }


  public static void createParserFor(BodyParser bp, HttpMessage msg,
                                     boolean save_content, boolean decode)
  {
    getFactory().configureParserFor(bp,msg,save_content,decode);
  }


  private static Reference<ContentParserFactory> GLOBAL_FACTORY = null;

}
