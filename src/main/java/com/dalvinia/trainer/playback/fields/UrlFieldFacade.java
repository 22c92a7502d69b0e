/*
 * Builds a field tree for an absolute URL, encoded in the default header charset and bound to the
 * URL part of the request source. Its PATHQUERY component holds the path and query bound to the
 * URL_PATH part. That component splits at the first '?' or '#' into a PATH, whose children are the
 * decoded non-empty segments, and an optional QUERY without its '?' and fragment. Offsets given to
 * bindRegion are positions in the parent's bytes.
 */
package com.dalvinia.trainer.playback.fields;

import com.dalvinia.net.http.HttpConstants;
import com.dalvinia.trainer.playback.fields.parsers.UrlEncoding;
import com.dalvinia.trainer.playback.fields.parsers.W3FormParser;

import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;

/**
 * The absolute URL a request is sent to. Its component "PATHQUERY" holds the path ("PATH", split
 * into its segments) and the query ("QUERY", split into its parameters).
 */
public class UrlFieldFacade extends ComponentBinaryFieldFacade
{
	UrlFieldFacade(FieldFacade parent, String url)
	{
		this(parent, url.getBytes(CHARSET));
	}

	private UrlFieldFacade(FieldFacade parent, byte[] url)
	{
		super(parent, new FieldFacadeRelativeUID("URL"), "URL", new BinaryValueFieldData(url, CHARSET), url,
			  bindPart(parent, FieldSourceBinding.Part.URL, url.length), null, null);
	}

	/**
	 * Returns the path and query of a URL, as the request source of a recorded transaction holds
	 * them.
	 */
	static String getPathQuery(String url)
	{
		int host_start = url.indexOf("://");
		host_start = host_start < 0 ? 0 : host_start + 3;
		int path_start = host_start;
		while (path_start < url.length() && "/?#".indexOf(url.charAt(path_start)) < 0)
			path_start++;
		String path = url.substring(path_start);
		return path.startsWith("/") ? path : "/" + path;
	}

	@Override
	protected void addComponents(LinkedHashMap<String, FieldFacade> components)
	{
		// The path is re-derived from the URL string rather than sliced from this field's bytes,
		// so its offsets start at zero in the separate URL_PATH part.
		byte[] path = getPathQuery(getStringValue()).getBytes(CHARSET);
		components.put("PATHQUERY", new PathQueryFieldFacade(this, path));
	}

	/**
	 * The path and query of a URL.
	 */
	public static class PathQueryFieldFacade extends ComponentBinaryFieldFacade
	{
		PathQueryFieldFacade(UrlFieldFacade parent, byte[] path)
		{
			super(parent, new FieldFacadeRelativeUID("PATHQUERY"), "PATHQUERY", new BinaryValueFieldData(path, CHARSET),
				  path, bindPart(parent, FieldSourceBinding.Part.URL_PATH, path.length), null, null);
		}

		@Override
		protected void addComponents(LinkedHashMap<String, FieldFacade> components)
		{
			byte[] bytes = peekRawBytes();
			int query = 0;
			while (query < bytes.length && bytes[query] != '?' && bytes[query] != '#')
				query++;
			int fragment = query;
			while (fragment < bytes.length && bytes[fragment] != '#')
				fragment++;
			components.put("PATH", new PathFieldFacade(this, Arrays.copyOfRange(bytes, 0, query), bindRegion(0, query)));
			// A QUERY exists only when '?' precedes any '#': for "/a?x=1#f" query is 2 and
			// fragment is 6, giving "x=1" bound at offset 3 with length 3, while "/a#f?x" has no
			// QUERY.
			if (query < bytes.length && bytes[query] == '?')
				components.put("QUERY", new QueryFieldFacade(this, Arrays.copyOfRange(bytes, query + 1, fragment),
															 bindRegion(query + 1, fragment - query - 1)));
		}
	}

	/**
	 * The path of a URL; its children are its non-empty segments, decoded.
	 */
	static class PathFieldFacade extends BaseBinaryFieldFacade
	{
		PathFieldFacade(FieldFacade parent, byte[] path, FieldSourceBinding binding)
		{
			super(parent, new FieldFacadeRelativeUID("PATH"), "PATH", new BinaryValueFieldData(path, CHARSET), path,
				  binding, null, null);
		}

		/**
		 * Segments are built on the first call and cached as an unmodifiable list under the
		 * facade's lock.
		 */
		@Override
		public synchronized List<? extends FieldFacade> getChildren()
		{
			if (_segments == null)
			{
				List<FieldFacade> segments = new ArrayList<FieldFacade>();
				byte[] bytes = peekRawBytes();
				int start = 0;
				// Splits on '/' and drops empty segments, so "/a//b/" yields SEGMENT1 "a" at
				// offset 1 and SEGMENT2 "b" at offset 4; numbering counts only the segments kept.
				while (start < bytes.length)
				{
					int end = start;
					while (end < bytes.length && bytes[end] != '/')
						end++;
					if (end > start)
						segments.add(createValueChild(null, segments.size(), "SEGMENT" + (segments.size() + 1), start,
								end - start, UrlEncoding.PATH.decode(bytes, start, end - start), UrlEncoding.PATH));
					start = end + 1;
				}
				_segments = Collections.unmodifiableList(segments);
			}
			return _segments;
		}

		private List<FieldFacade> _segments;
	}

	/**
	 * The query of a URL, split into its parameters by the form parser.
	 */
	static class QueryFieldFacade extends BaseBinaryFieldFacade
	{
		QueryFieldFacade(FieldFacade parent, byte[] query, FieldSourceBinding binding)
		{
			super(parent, new FieldFacadeRelativeUID("QUERY"), "QUERY", new BinaryValueFieldData(query, CHARSET), query,
				  binding, null, null);
		}

		@Override
		public String getContentType()
		{
			return W3FormParser.CONTENT_TYPE;
		}
	}

	private static final Charset CHARSET = HttpConstants.getDefaultHeaderCharset();
}
