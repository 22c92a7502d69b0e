package com.dalvinia.trainer.playback.datasource2;

import com.aldelix.net.Cookie;
import com.aldelix.net.CookieJar;
import com.aldelix.param.OutOfDataError;
import com.dalvinia.net.http.HttpConstants;
import com.dalvinia.trainer.playback.datasource.CookieSource;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * A whole Cookie header line ("Cookie: a=1; b=2" and its line end) holding the cookies of the
 * user that apply to the URL of the request, as a browser would send them. Cookies that were
 * recorded in the header but are not in the user's cookie jar are sent with their recorded value.
 * When no cookie applies, the value is empty and no header is sent.
 */
public class CookieHeaderDataSource extends CompoundDataSource<Http> implements CookieSource
{
	/**
	 * @param header_index index of the recorded Cookie header this source stands for, or -1
	 * @param url_source the URL the cookies are chosen for
	 */
	public CookieHeaderDataSource(DataSourceInitializer init, int header_index, DataSource<Http> url_source)
	{
		this(init, header_index, url_source, null);
	}

	/**
	 * @param recorded_value the recorded value of the header (the cookie pairs), or null
	 */
	public CookieHeaderDataSource(DataSourceInitializer init, int header_index, DataSource<Http> url_source, String recorded_value)
	{
		super(init);
		_header_index = header_index;
		_url_source = url_source;
		_recorded = parsePairs(recorded_value);
	}

	private CookieHeaderDataSource(DataSourceMetaData metadata, int header_index, DataSource<Http> url_source,
								   LinkedHashMap<String, String> recorded)
	{
		super(metadata);
		_header_index = header_index;
		_url_source = url_source;
		_recorded = recorded;
	}

	public int getHeaderIndex()
	{
		return _header_index;
	}

	public DataSource<Http> getUrlSource()
	{
		return _url_source;
	}

	private static LinkedHashMap<String, String> parsePairs(String value)
	{
		LinkedHashMap<String, String> pairs = new LinkedHashMap<String, String>();
		if (value == null)
			return pairs;
		for (String pair : value.split(";"))
		{
			pair = pair.trim();
			if (pair.isEmpty())
				continue;
			int eq = pair.indexOf('=');
			if (eq < 0)
				pairs.put(pair, null);
			else
				pairs.put(pair.substring(0, eq).trim(), pair.substring(eq + 1).trim());
		}
		return pairs;
	}

	@Override
	public void assemble(DataSourceAssembler assembler, List<ByteBuffer> into) throws OutOfDataError
	{
		Charset charset = HttpConstants.getDefaultHeaderCharset();
		String url = DataSourceAssembler.getValueAsString(assembler, _url_source);
		boolean secure = url.regionMatches(true, 0, HttpConstants.HTTPS_PROTOCOL, 0, HttpConstants.HTTPS_PROTOCOL.length());
		int host_start = url.indexOf("://");
		host_start = host_start < 0 ? 0 : host_start + 3;
		int path_start = url.indexOf('/', host_start);
		if (path_start < 0)
			path_start = url.length();
		String host = url.substring(host_start, path_start);
		int colon = host.lastIndexOf(':');
		if (colon >= 0 && host.indexOf(']') < colon)
			host = host.substring(0, colon);
		String path = path_start < url.length() ? url.substring(path_start) : "/";

		// Jar cookies come first and replace recorded cookies of the same name.
		Map<String, String> cookies = new LinkedHashMap<String, String>();
		CookieJar jar = assembler.getUserState() == null ? null : assembler.getUserState().getCookieJar();
		if (jar != null)
		{
			byte[] host_bytes = host.getBytes(charset);
			for (int i = 0; i < jar.getTotalCookies(); i++)
			{
				Cookie cookie = jar.getCookie(i);
				if (cookie.getName() == null || cookie.getValue() == null)
					continue;
				if (cookie.isSecure() && !secure)
					continue;
				if (!jar.isValidDomain(cookie, host_bytes))
					continue;
				if (!CookieJar.isValidPath(cookie, path))
					continue;
				cookies.put(new String(cookie.getName(), charset), new String(cookie.getValue(), charset));
			}
		}
		for (Map.Entry<String, String> recorded : _recorded.entrySet())
			if (!cookies.containsKey(recorded.getKey()))
				cookies.put(recorded.getKey(), recorded.getValue());
		if (cookies.isEmpty())
			return;

		ByteArrayOutputStream header = new ByteArrayOutputStream(64);
		StringBuilder line = new StringBuilder("Cookie: ");
		boolean first = true;
		for (Map.Entry<String, String> cookie : cookies.entrySet())
		{
			if (!first)
				line.append("; ");
			first = false;
			line.append(cookie.getKey());
			if (cookie.getValue() != null)
				line.append('=').append(cookie.getValue());
		}
		line.append("\r\n");
		byte[] bytes = line.toString().getBytes(charset);
		header.write(bytes, 0, bytes.length);
		into.add(ByteBuffer.wrap(header.toByteArray()));
	}

	/**
	 * The cookies of the jar that the header would send: those named in the recording, or every
	 * cookie when nothing was recorded.
	 */
	@Override
	public Collection<Cookie> getDependantCookies(CookieJar jar)
	{
		List<Cookie> result = new ArrayList<Cookie>();
		for (int i = 0; i < jar.getTotalCookies(); i++)
		{
			Cookie cookie = jar.getCookie(i);
			if (_recorded.isEmpty() || (cookie.getName() != null
					&& _recorded.containsKey(new String(cookie.getName(), HttpConstants.getDefaultHeaderCharset()))))
				result.add(cookie);
		}
		return result;
	}

	@Override
	public List<DataSource<Http>> getSources()
	{
		return Collections.singletonList(_url_source);
	}

	@Override
	protected CompoundDataSource<Http> copyWithSources(List<DataSource<Http>> sources)
	{
		return new CookieHeaderDataSource(getMetaData(), _header_index, sources.get(0), _recorded);
	}

	@Override
	public String toString()
	{
		return "Cookie: {cookies for " + _url_source + "}";
	}

	private final int _header_index;
	private final DataSource<Http> _url_source;
	private final LinkedHashMap<String, String> _recorded;
	private static final long serialVersionUID = 1L;
}
