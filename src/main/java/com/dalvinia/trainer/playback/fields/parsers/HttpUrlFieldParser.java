package com.dalvinia.trainer.playback.fields.parsers;

import com.aldelix.param.OutOfDataError;
import com.dalvinia.trainer.playback.datasource2.DataSource;
import com.dalvinia.trainer.playback.datasource2.DataSourceAssembler;
import com.dalvinia.trainer.playback.datasource2.url.UrlDataSource;

/**
 * Reads parts of an absolute URL produced by a data source.
 */
public final class HttpUrlFieldParser
{
	/**
	 * The parts of a URL.
	 */
	public enum UrlField
	{
		/** The protocol with its separator, e.g. "https://". */
		Protocol,
		/** The host, with the port when the URL names one. */
		HostPort
	}

	private HttpUrlFieldParser()
	{
	}

	/**
	 * Returns the text of a part of the URL that the source produces. When the source is a
	 * {@link UrlDataSource} only the source of the part is assembled.
	 *
	 * @throws OutOfDataError if the source cannot produce its value
	 */
	public static String getValueAsString(DataSource url_source, UrlField field, DataSourceAssembler assembler)
		throws OutOfDataError
	{
		if (url_source instanceof UrlDataSource)
		{
			UrlDataSource<?> url = (UrlDataSource<?>) url_source;
			DataSource<?> part = field == UrlField.Protocol ? url.getProtocolSource() : url.getHostPortSource();
			return DataSourceAssembler.getValueAsString(assembler, part);
		}
		String url = DataSourceAssembler.getValueAsString(assembler, url_source);
		int scheme_end = url.indexOf("://");
		int host_start = scheme_end < 0 ? 0 : scheme_end + 3;
		if (field == UrlField.Protocol)
			return url.substring(0, host_start);
		int host_end = url.length();
		for (int i = host_start; i < url.length(); i++)
		{
			char c = url.charAt(i);
			if (c == '/' || c == '?' || c == '#')
			{
				host_end = i;
				break;
			}
		}
		return url.substring(host_start, host_end);
	}
}
