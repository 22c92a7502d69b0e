/*
 * Presents a message's start line as a field bound to the START_LINE part of its parent's request
 * source. Only when the parent is an HTTP message facade whose start line is a request line does
 * it add the request target as a "URI" component, bound to its own region of the line.
 */
package com.dalvinia.trainer.playback.fields;

import com.dalvinia.net.http.RequestLine;
import com.dalvinia.net.http.StartLine;

import java.util.Arrays;
import java.util.LinkedHashMap;

/**
 * The start line of a message (without its line terminator). The start line of a request has the
 * request target as its component "URI".
 */
public class StartLineFacade extends ComponentBinaryFieldFacade
{
	public StartLineFacade(FieldFacade parent, BinaryValueFieldData data)
	{
		// The same byte array serves as the raw bytes and gives the length that the START_LINE
		// binding covers.
		this(parent, data, data.getBytes());
	}

	private StartLineFacade(FieldFacade parent, BinaryValueFieldData data, byte[] bytes)
	{
		super(parent, new FieldFacadeRelativeUID("STARTLINE"), "STARTLINE", data, bytes,
			  bindPart(parent, FieldSourceBinding.Part.START_LINE, bytes.length), null, null);
	}

	@Override
	protected void addComponents(LinkedHashMap<String, FieldFacade> components)
	{
		if (!(getParent() instanceof HttpMessageFieldFacade))
			return;
		StartLine line = ((HttpMessageFieldFacade) getParent()).getMessage().getStartLine();
		if (!(line instanceof RequestLine))
			return;
		RequestLine request_line = (RequestLine) line;
		int start = request_line.getUriIndex();
		int length = request_line.getUriLength();
		byte[] bytes = peekRawBytes();
		// Skips the URI when it is empty or would run past the held bytes (e.g. start 4 and length
		// 10 over a 12-byte line), so the component never covers bytes outside the line.
		if (length <= 0 || start + length > bytes.length)
			return;
		byte[] uri = Arrays.copyOfRange(bytes, start, start + length);
		components.put("URI", new ValueFieldFacade(this, new FieldFacadeRelativeUID("URI"), "URI",
				new BinaryValueFieldData(uri, getField().getCharset()), uri, bindRegion(start, length), null, null,
				null));
	}
}
