package com.dalvinia.trainer.playback.datasource2;

import com.aldelix.param.OutOfDataError;
import com.dalvinia.net.http.HeaderID;
import com.dalvinia.net.http.HeaderSet;
import com.dalvinia.net.http.HttpConstants;
import com.dalvinia.net.http.HttpRequest;
import com.dalvinia.net.http.HttpTransaction;
import com.dalvinia.net.http.MessageBody;
import com.dalvinia.net.http.RequestLine;
import com.dalvinia.trainer.playback.datasource2.url.RequestLineUrlPathSource;
import com.dalvinia.trainer.playback.datasource2.url.TransactionProtocolSource;
import com.dalvinia.trainer.playback.datasource2.url.UrlDataSource;
import com.dalvinia.trainer.playback.datasource2.url.UrlHostPortSource;

import java.nio.ByteBuffer;
import java.nio.charset.Charset;
import java.util.Arrays;
import java.util.List;

/**
 * The sources of a whole HTTP request: its URL (which decides where the request is sent), and its
 * start line, headers and body, whose values are sent one after the other.
 */
public class RequestDataSource extends CompoundDataSource<Http>
{
	public RequestDataSource(DataSourceInitializer init, DataSource<Http> url, DataSource<Http> start_line,
							 DataSource<Http> headers, DataSource<Http> body)
	{
		super(init);
		_url = url;
		_start_line = start_line;
		_headers = headers;
		_body = body;
	}

	private RequestDataSource(DataSourceMetaData metadata, DataSource<Http> url, DataSource<Http> start_line,
							  DataSource<Http> headers, DataSource<Http> body)
	{
		super(metadata);
		_url = url;
		_start_line = start_line;
		_headers = headers;
		_body = body;
	}

	/**
	 * Creates the sources of the recorded request of a transaction. The request target of the
	 * start line and the value of the Host header follow the URL source, the Content-Length header
	 * follows the body, and the Cookie header is built from the user's cookies; everything else is
	 * sent as recorded.
	 */
	public static RequestDataSource createFor(HttpTransaction txn)
	{
		DataSourceInitializer init = DataSourceInitializer.createNewContext(AutomatedDataSourceAuthor.Recorded);
		Charset charset = HttpConstants.getDefaultHeaderCharset();
		HttpRequest request = txn.getRequest();
		RequestLine line = request.getRequestLine();

		// URL: protocol from the transaction, host and path as recorded
		String full_url = request.getFullURL(txn.isSecure());
		int host_start = full_url.indexOf("://");
		host_start = host_start < 0 ? 0 : host_start + 3;
		int path_start = host_start;
		while (path_start < full_url.length() && "/?#".indexOf(full_url.charAt(path_start)) < 0)
			path_start++;
		String path = full_url.substring(path_start);
		if (!path.startsWith("/"))
			path = "/" + path;
		UrlDataSource<Http> url = new UrlDataSource<Http>(init, new TransactionProtocolSource<Http>(init),
				new ByteArrayDataSource<Http>(init, full_url.substring(host_start, path_start).getBytes(charset)),
				new ByteArrayDataSource<Http>(init, path.getBytes(charset)));

		// start line: the request target follows the URL
		byte[] line_bytes = line.peekBytes();
		RegionReplacerDataSource<Http> start_line = new RegionReplacerDataSource<Http>(init,
				new ByteArrayDataSource<Http>(init, Arrays.copyOf(line_bytes, line.getLengthWithLineTerminators())));
		if (line.getUriLength() > 0)
			start_line = start_line.replaceRegion(line.getUriIndex(), line.getUriIndex() + line.getUriLength(),
					new RequestLineUrlPathSource<Http>(init, url, line.isProxified()),
					DataSourceReplacementConflictHandler.REPLACE_ALL);

		// body as recorded
		MessageBody body = request.getBody();
		byte[] body_bytes = new byte[0];
		if (body != null && body.peekBytes() != null && body.getLength() > 0)
			body_bytes = Arrays.copyOf(body.peekBytes(), body.getLength());
		DataSource<Http> body_source = new ByteArrayDataSource<Http>(init, body_bytes);

		// headers: Host follows the URL, Content-Length the body, Cookie comes from the cookie jar
		HeaderSet headers = request.getHeaders();
		DataSource<Http> header_source;
		if (headers == null)
			header_source = new ByteArrayDataSource<Http>(init, CRLF);
		else
		{
			byte[] header_bytes = Arrays.copyOf(headers.peekBytes(), headers.getLength());
			RegionReplacerDataSource<Http> header_regions = new RegionReplacerDataSource<Http>(init,
					new ByteArrayDataSource<Http>(init, header_bytes));
			int host = headers.findHeaderByID(HeaderID.HOST);
			if (host >= 0)
				header_regions = header_regions.replaceRegion(headers.getHeaderValueStart(host),
						headers.getHeaderValueStart(host) + headers.getHeaderValueLength(host),
						new UrlHostPortSource<Http>(init, url), DataSourceReplacementConflictHandler.REPLACE_ALL);
			int length = headers.findHeaderByID(HeaderID.CONTENT_LENGTH);
			if (length >= 0)
				header_regions = header_regions.replaceRegion(headers.getHeaderValueStart(length),
						headers.getHeaderValueStart(length) + headers.getHeaderValueLength(length),
						new ContentLengthDataSource(init, body_source), DataSourceReplacementConflictHandler.REPLACE_ALL);
			int cookie = headers.findHeaderByID(HeaderID.COOKIE);
			if (cookie >= 0)
			{
				int start = findLineStart(header_bytes, headers.getHeaderValueStart(cookie));
				int end = findLineEnd(header_bytes, headers.getHeaderValueStart(cookie) + headers.getHeaderValueLength(cookie));
				header_regions = header_regions.replaceRegion(start, end,
						new CookieHeaderDataSource(init, cookie, url, headers.getHeaderValue(cookie)),
						DataSourceReplacementConflictHandler.REPLACE_ALL);
				// further Cookie headers are merged into the first one
				while ((cookie = headers.findHeaderByID(HeaderID.COOKIE, cookie)) >= 0)
				{
					start = findLineStart(header_bytes, headers.getHeaderValueStart(cookie));
					end = findLineEnd(header_bytes, headers.getHeaderValueStart(cookie) + headers.getHeaderValueLength(cookie));
					header_regions = header_regions.replaceRegion(start, end, new ByteArrayDataSource<Http>(init, new byte[0]),
							DataSourceReplacementConflictHandler.REPLACE_ALL);
				}
			}
			header_source = header_regions;
		}

		return new RequestDataSource(init, url, start_line, header_source, body_source);
	}

	private static int findLineStart(byte[] data, int position)
	{
		while (position > 0 && data[position - 1] != '\n')
			position--;
		return position;
	}

	private static int findLineEnd(byte[] data, int position)
	{
		while (position < data.length && data[position] != '\n')
			position++;
		return Math.min(position + 1, data.length);
	}

	/**
	 * Returns the absolute URL the request is sent to.
	 */
	public DataSource<Http> getUrlSource()
	{
		return _url;
	}

	public DataSource<Http> getStartLineSource()
	{
		return _start_line;
	}

	public DataSource<Http> getHeaderSource()
	{
		return _headers;
	}

	public DataSource<Http> getBodySource()
	{
		return _body;
	}

	@Override
	public void assemble(DataSourceAssembler assembler, List<ByteBuffer> into) throws OutOfDataError
	{
		_start_line.assemble(assembler, into);
		_headers.assemble(assembler, into);
		if (_body != null)
			_body.assemble(assembler, into);
	}

	/**
	 * The URL comes first, then start line, headers and body.
	 */
	@Override
	public List<DataSource<Http>> getSources()
	{
		return Arrays.asList(_url, _start_line, _headers, _body);
	}

	@Override
	protected CompoundDataSource<Http> copyWithSources(List<DataSource<Http>> sources)
	{
		return new RequestDataSource(getMetaData(), sources.get(0), sources.get(1), sources.get(2), sources.get(3));
	}

	@Override
	public String toString()
	{
		return "request to " + _url;
	}

	private static final byte[] CRLF = { '\r', '\n' };
	private final DataSource<Http> _url;
	private final DataSource<Http> _start_line;
	private final DataSource<Http> _headers;
	private final DataSource<Http> _body;
	private static final long serialVersionUID = 1L;
}
