package com.dalvinia.net.http.naming;

import com.dalvinia.net.http.HeaderID;
import com.dalvinia.net.http.HttpResponse;
import com.dalvinia.net.http.HttpTransaction;
import com.dalvinia.net.http.HttpUrl;
import com.dalvinia.net.http.MimeTypeMap;

/** This class generates a sample title for an HTTP request based
    on the path in the request URL.  It is used as a fall-back
    for naming request nodes when there is no other meaningful
    label with which to name the node.  */
public class RequestTitleGenerator implements HttpTitleExtractor {

  /**
   * Builds the absolute URL from the request and the transaction's secure flag, so the title comes
   * from the same URL form whether or not the connection is secure.
   */
  @Override
  public String extractTitle(HttpTransaction txn,
                             boolean is_webpage)    {
    String full_url = txn.getRequest().getFullURL(txn.isSecure());
    HttpUrl u = new HttpUrl(full_url);
    return getTitle(u, txn.getResponse(), is_webpage);
  }


  /** Returns the last segment of the argument URL (the portion
      after the final slash), or the hostname from the URL
      enclosed in parentheses if the path portion of the URL
      contains no files.  */
  public static String getTitle(HttpUrl u, HttpResponse response,
                                boolean is_webpage) {
    // A null segment means the path names no file, so the host in parentheses stands in as the
    // title.
    String title = u.getLastPathSegment();
    if(title == null) {
      return "(" + u.getHost() + ")";
    }
    // strip parameters
    int sep = title.lastIndexOf(';');
    // A ';' at index 0 is kept, so stripping never leaves an empty title; "a.jsp;jsessionid=1"
    // becomes "a.jsp".
    if(sep > 0) {  title = title.substring(0,sep);  }
    // A dotted segment is taken to name a file and wins over the page and MIME-category fallbacks.
    if(title.indexOf('.') >= 0)  {  return title;  }
    // if it's a webpage, return that
    if(is_webpage)  {  return HttpTransaction.PAGE_TITLE;  }
    // else must be object; if response is available
    // return <mime-category>
    if(response != null) {
      String mimeCat = response.getHeaders().getHeaderValueByID(HeaderID.CONTENT_TYPE);
      String mime = MimeTypeMap.getMimeTypeFromContentTypeHeader(mimeCat);
      mimeCat = MimeTypeMap.getMimeCategory(mime);
      // An unknown MIME category falls back to the host form used for an empty path.
      if(mimeCat == null) {
        title = "(" + u.getHost() + ")";
      } else {
        title = "<" + mimeCat + ">";
      }
    }
    // Reached with the bare segment only when there is no response to classify.
    return title;
  }

}
