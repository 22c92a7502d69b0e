package com.dalvinia.trainer.playback.fields;

import com.dalvinia.net.http.HeaderSet;
import com.dalvinia.net.http.HttpConstants;
import com.dalvinia.net.http.HttpMessage;
import com.dalvinia.net.http.MessageBody;
import com.dalvinia.net.http.StartLine;

/**
 * The recorded parts of an HTTP message: start line, headers and body.
 */
public class HttpMessageFieldData implements FieldData
{
	public HttpMessageFieldData(HttpMessage message)
	{
		if (message == null)
			throw new NullPointerException("message");
		_message = message;
	}

	/**
	 * Returns the start line without its line terminator.
	 */
	public BinaryValueFieldData getStartLine()
	{
		StartLine line = _message.getStartLine();
		if (line == null || line.peekBytes() == null)
			return new BinaryValueFieldData(new byte[0], HttpConstants.getDefaultHeaderCharset());
		return new BinaryValueFieldData(line.peekBytes(), 0, line.getLength(), HttpConstants.getDefaultHeaderCharset());
	}

	public HeaderSet getHeaders()
	{
		return _message.getHeaders();
	}

	/**
	 * Returns the body as sent, or null if the message has none.
	 */
	public BinaryValueFieldData getBody()
	{
		MessageBody body = _message.getBody();
		if (body == null || body.peekBytes() == null || body.getLength() <= 0)
			return null;
		return new BinaryValueFieldData(body.peekBytes(), 0, body.getLength(), _message.getTextCharset());
	}

	@Override
	public String toString()
	{
		return _message.toString();
	}

	private final HttpMessage _message;
}
