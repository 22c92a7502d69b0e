/*
 * Turns a 302, 303 or 307 response into a follow-up request by rewriting the data sources of the
 * request just sent. reissueRequest maps the status to whether the body is dropped. sendRedirect
 * reads and URL-encodes the Location header, runs the transaction's CookieExtractor
 * post-processors on the response, resolves the target URL and builds a replacement context. That
 * context swaps the URL source and, when dropping the body, the body source. It also adds a cookie
 * header bound to the new URL if the request had none, and rewrites the start line's method to GET
 * when a non-GET/HEAD request is downgraded.
 */
package com.dalvinia.net.http.io;

import com.aldelix.param.OutOfDataError;
import com.aldelix.util.ByteArrayUtils;
import com.aldelix.util.ByteBufferUtils;
import com.dalvinia.net.http.HeaderID;
import com.dalvinia.net.http.HeaderSet;
import com.dalvinia.net.http.HttpConstants;
import com.dalvinia.net.http.HttpRequestMethod;
import com.dalvinia.net.http.HttpResponse;
import com.dalvinia.net.http.HttpTransaction;
import com.dalvinia.net.http.HttpUrl;
import com.dalvinia.net.http.extractor.CookieExtractor;
import com.dalvinia.net.http.processor.TransactionProcessor;
import com.dalvinia.net.http.processor.TransactionProcessorList;
import com.dalvinia.trainer.playback.datasource.FixedValueSource;
import com.dalvinia.trainer.playback.datasource2.AutomatedDataSourceAuthor;
import com.dalvinia.trainer.playback.datasource2.ByteArrayDataSource;
import com.dalvinia.trainer.playback.datasource2.CompoundDataSource;
import com.dalvinia.trainer.playback.datasource2.ConcatenatingDataSource;
import com.dalvinia.trainer.playback.datasource2.ConstantDataSource;
import com.dalvinia.trainer.playback.datasource2.CookieHeaderDataSource;
import com.dalvinia.trainer.playback.datasource2.DataSource;
import com.dalvinia.trainer.playback.datasource2.DataSourceAssembler;
import com.dalvinia.trainer.playback.datasource2.DataSourceInitializer;
import com.dalvinia.trainer.playback.datasource2.DataSourceReplacementConflictHandler;
import com.dalvinia.trainer.playback.datasource2.DataSourceReplacementContext;
import com.dalvinia.trainer.playback.datasource2.Http;
import com.dalvinia.trainer.playback.datasource2.HttpAssemblerAdapter;
import com.dalvinia.trainer.playback.datasource2.RegionReplacerDataSource;
import com.dalvinia.trainer.playback.datasource2.RequestDataSource;
import com.dalvinia.trainer.playback.datasource2.url.RequestLineUrlPathSource;
import com.dalvinia.util.StringUtils;

import java.net.MalformedURLException;
import java.net.URL;
import java.nio.ByteBuffer;

public class RedirectInterceptor
    extends TransactionInterceptor
{
  public RedirectInterceptor(HttpAssemblerAdapter assembler)
  {
    super(assembler);
  }

  @Override
  protected RequestDataSource reissueRequest(RequestDataSource baserequest, HttpResponse response)
      throws OutOfDataError, TransactionInterceptException
  {
    // Any other status yields null, so no follow-up request is built; 302 and 303 both drop the
    // body.
    switch (response.getStatusLine().getStatusCode())
    {
      case 302: // Found/moved temporarily
        return sendRedirect(baserequest, true, response);
      case 303: // See other - send a GET request instead
        return sendRedirect(baserequest, true, response);
      case 307:
        // keep the current method and body
        return sendRedirect(baserequest, false, response);
      default:
        return null;
    }
  }

  /**
   * True only for one of the three statuses reissueRequest handles, and only when a Location
   * header is present, which is the case where sendRedirect finds a location.
   */
  public static boolean canHandleAsDynamicRedirect(HttpResponse response)
  {
    switch (response.getStatusLine().getStatusCode())
    {
      case 302:
      case 303:
      case 307:
        if (response.getHeaders().findHeaderByID(HeaderID.LOCATION) >= 0)
          return true;
        else
          return false;
      default:
        return false;
    }
  }

  @Override
  protected RequestDataSource getRequestToModify()
  {
    return _assembler.getNextRequest();
  }

  /**
   * Returns null without a Location header; otherwise it wraps the header value bytes in a
   * read-only view and passes them through the whole-URL encoder.
   */
  public static ByteBuffer getSanitizedLocation(HeaderSet headers)
  {
    int location = headers.findHeaderByID(HeaderID.LOCATION);
    if (location < 0)
      return null;
    ByteBuffer buffer = ByteBuffer.wrap(headers.peekBytes(), headers.getHeaderValueStart(location),
        headers.getHeaderValueLength(location)).asReadOnlyBuffer();
    return HttpUrl.WHOLE_URL_ENCODER.transform(buffer);
  }

  private RequestDataSource sendRedirect(RequestDataSource base, boolean removebody,
                                         HttpResponse response)
      throws OutOfDataError, TransactionInterceptException
  {
    HeaderSet headers = response.getHeaders();
    ByteBuffer relativelocation_bytes = getSanitizedLocation(headers);
    if (relativelocation_bytes == null)
      return null;
    // The location is decoded with the default header charset to test the scheme and resolve
    // relative forms; an absolute URL keeps the encoded bytes.
    String relativelocation = HttpConstants.getDefaultHeaderCharset()
        .decode(relativelocation_bytes.asReadOnlyBuffer()).toString();

    // Cookie extraction for the redirect response runs here, before the follow-up request's
    // sources are built.
    runExtractors(response);

    DataSource headersource = base.getHeaderSource();
    DataSource startlinesource = base.getStartLineSource();

    DataSourceInitializer dsinit = DataSourceInitializer
        .createNewContext(AutomatedDataSourceAuthor.Redirector);
    final ConstantDataSource newurlsource;
    // Case-insensitive scheme check: a Location without an http or https prefix is resolved
    // against the base request's URL. For a base path /app/page, next resolves to /app/next and
    // /login to /login on the same host.
    if ( !StringUtils.startsWithIgnoreCase(relativelocation, HttpConstants.HTTP_PROTOCOL)
        && !StringUtils.startsWithIgnoreCase(relativelocation, HttpConstants.HTTPS_PROTOCOL))
    {
      try
      {
        String sourceurl = DataSourceAssembler.getValueAsString(getDataSourceAssembler(), base.getUrlSource());
        URL contexturl = new URL(sourceurl);
        URL targeturl = new URL(contexturl,relativelocation);
        newurlsource = new FixedValueSource<String>(dsinit,targeturl.toExternalForm());
      }
      catch (MalformedURLException mue)
      {
        // A base URL or location that java.net.URL cannot parse aborts the redirect as a
        // TransactionInterceptException.
        throw new TransactionInterceptException(mue);
      }
    }
    else
    {
      byte[] url = ByteBufferUtils.toByteArray(relativelocation_bytes);
      newurlsource = new ByteArrayDataSource<Http>(dsinit,url);
    }
      
    // The method comes from the transaction's request, not from base.
    HttpRequestMethod method = _assembler.getAssembler().getTransaction().getRequest()
        .getRequestLine().getMethod();
    // Only 302 and 303 set removebody, and GET or HEAD stay as they are, so makeget is true for a
    // POST answered with 303.
    final boolean makeget = removebody && method != HttpRequestMethod.GET
        && method != HttpRequestMethod.HEAD;
    
    DataSourceReplacementContext<Http> replacer = new DataSourceReplacementContext<Http>(new DataSourceReplacementContext.PostChildReplacementFilter<Http>()
    {
      // Cleared by map when any CookieHeaderDataSource is seen; finishReplacement for the header
      // source relies on its children having been mapped first.
      private boolean _needs_cookie_header = true;
        
      @Override
      public DataSource map(DataSource orig, DataSourceReplacementContext context)
      {
        if (orig instanceof CookieHeaderDataSource)
          _needs_cookie_header = false;
        return orig;
      }

      @Override
      public DataSource finishReplacement(CompoundDataSource orig, DataSource childrenreplaced,
                                          DataSourceReplacementContext context)
      {
        if (orig == headersource && _needs_cookie_header)
        {
            return new ConcatenatingDataSource<Http>(dsinit, new CookieHeaderDataSource(dsinit,-1,newurlsource), childrenreplaced);
        }
        // Downgrade to GET: finds the URL path entry among the start line's regions and replaces
        // the leading region ending just before its offset, where the method token sits, with
        // GET_METHOD. Without such an entry the line is left unchanged.
        if (orig == startlinesource && makeget && childrenreplaced instanceof RegionReplacerDataSource)
        {
          RegionReplacerDataSource<Http> childregions = (RegionReplacerDataSource)childrenreplaced;
          for (RegionReplacerDataSource.Replacement replacement : childregions.getReplacements())
          {
            if (replacement.getDataSource() instanceof RequestLineUrlPathSource)
              return childregions.replaceRegion(0, replacement.getOffset() - 1,GET_METHOD,context);
          }
        }
        return childrenreplaced;
      }
    },DataSourceReplacementConflictHandler.REPLACE_COMPLETELY_OVERLAPPED,null);
    
    // The URL source is always replaced; the body becomes empty only when removebody is set, so a
    // 307 keeps it.
    replacer.substitueReplacement(base.getUrlSource(), newurlsource);
    if (removebody)
      replacer.substitueReplacement(base.getBodySource(), NO_BODY);
    
    // Applying the context to base produces the request to send next.
    return (RequestDataSource)base.replaceReferences(replacer);
  }

  /**
   * Runs only the current transaction's CookieExtractor post-processors, in list order, against
   * the redirect response, writing into the backing user state.
   */
  private void runExtractors(HttpResponse response) throws OutOfDataError
  {
    DataSourceAssembler dsassembler = _assembler.getAssembler();
    HttpTransaction txn = dsassembler.getTransaction();
    TransactionProcessorList processors = txn.getPostProcessors();
    int size = processors.size();

    for (int i = 0; i < size; i++)
    {
      TransactionProcessor processor = processors.getProcessor(i);
      if (processor instanceof CookieExtractor)
        ((CookieExtractor)processor).extractData(txn.getRequest(), response, dsassembler.getContextualUserState().dubiousGetBackingUserState(), dsassembler);
    }
  }

  @Override
  public void reset()
  {
  }

  private final boolean _browser_retains_method_on_10_redirect = false;

  final static ConstantDataSource NO_BODY;
  final static ConstantDataSource NO_BODY_LENGTH;
  final static ConstantDataSource GET_METHOD;
  
  /**
   * The constant sources share one initializer created with the Authenticator author; NO_BODY is
   * the empty data substituted for the body, and GET_METHOD is the token placed into the start
   * line.
   */
  static
  {
    DataSourceInitializer dynamicsources = DataSourceInitializer.createNewContext(AutomatedDataSourceAuthor.Authenticator);
    NO_BODY = new ByteArrayDataSource<Http>(dynamicsources,ByteArrayUtils.EMPTY_DATA);
    NO_BODY_LENGTH = new ByteArrayDataSource<Http>(dynamicsources,new byte[] { '0' });
    GET_METHOD = new ByteArrayDataSource<Http>(dynamicsources,HttpRequestMethod.GET.getBytes());
  }
}
