package com.dalvinia.trainer.playback.fields;

import com.dalvinia.net.http.HeaderID;
import com.dalvinia.net.http.HeaderSet;
import com.dalvinia.net.http.HeaderSetMap;
import com.dalvinia.net.http.HttpConstants;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * The headers of a message. Each header is a name/value pair whose recorded region is the whole
 * header line (with its line terminator), so that a header can be removed by giving it an empty
 * source. The children follow the order of the headers in the header set.
 */
public class HeaderSetFacade extends BaseBinaryFieldFacade
{
	public HeaderSetFacade(FieldFacade parent, HeaderSet headers)
	{
		this(parent, headers, headerBytes(headers));
	}

	private HeaderSetFacade(FieldFacade parent, HeaderSet headers, byte[] bytes)
	{
		super(parent, new FieldFacadeRelativeUID("HEADERS"), "HEADERS",
			  new BinaryValueFieldData(bytes, HttpConstants.getDefaultHeaderCharset()), bytes,
			  bindPart(parent, FieldSourceBinding.Part.HEADERS, bytes.length), null, null);
		_headers = headers;
	}

	private static byte[] headerBytes(HeaderSet headers)
	{
		if (headers == null || headers.peekBytes() == null)
			return new byte[0];
		return Arrays.copyOf(headers.peekBytes(), headers.getLength());
	}

	/**
	 * Returns one name/value pair for each header, in the order of the header set.
	 */
	@Override
	public synchronized List<NameValueFieldFacade> getChildren()
	{
		if (_children == null)
		{
			List<NameValueFieldFacade> children = new ArrayList<NameValueFieldFacade>();
			HeaderSetMap map = (_headers == null || _headers.peekBytes() == null) ? null : _headers.getMap();
			if (map != null)
			{
				byte[] bytes = peekRawBytes();
				for (int i = 0; i < map.getNumberHeaders(); i++)
					children.add(createHeader(bytes, map, i));
			}
			_children = Collections.unmodifiableList(children);
		}
		return _children;
	}

	private NameValueFieldFacade createHeader(byte[] bytes, HeaderSetMap map, int index)
	{
		int name_start = map.getHeaderNameIndex(index);
		int name_length = map.getHeaderNameLength(index);
		int value_start = map.getHeaderValueIndex(index);
		int value_length = map.getHeaderValueLength(index);
		int line_start = Math.min(map.getHeaderStartIndex(index), name_start);
		int line_end = value_start + value_length;
		while (line_end < bytes.length && bytes[line_end] != '\n')
			line_end++;
		line_end = Math.min(line_end + 1, bytes.length);

		byte[] line = Arrays.copyOfRange(bytes, line_start, line_end);
		byte[] name = Arrays.copyOfRange(bytes, name_start, name_start + name_length);
		byte[] value = Arrays.copyOfRange(bytes, value_start, value_start + value_length);
		return new NameValueFieldFacade(this, new FieldFacadeRelativeUID("header(" + index + ")"),
				new String(name, HttpConstants.getDefaultHeaderCharset()),
				new BinaryValueFieldData(line, HttpConstants.getDefaultHeaderCharset()), line,
				bindRegion(line_start, line_end - line_start), null,
				name, name_start - line_start, name_length, value, value_start - line_start, value_length, null);
	}

	/**
	 * Returns the headers with the given id, in order.
	 */
	public List<NameValueFieldFacade> getHeadersById(HeaderID id)
	{
		List<NameValueFieldFacade> result = new ArrayList<NameValueFieldFacade>();
		List<NameValueFieldFacade> children = getChildren();
		for (int i = 0; i < children.size(); i++)
			if (_headers.getHeaderType(i) == id)
				result.add(children.get(i));
		return result;
	}

	private final HeaderSet _headers;
	private List<NameValueFieldFacade> _children;
}
