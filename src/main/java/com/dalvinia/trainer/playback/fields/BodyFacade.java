package com.dalvinia.trainer.playback.fields;

import com.dalvinia.net.http.HeaderID;
import com.dalvinia.net.http.HeaderSet;

/**
 * The body of a message as sent. Its children are found by the parser for its content type (e.g.
 * the form fields of a form body).
 */
public class BodyFacade extends BaseBinaryFieldFacade
{
	public BodyFacade(FieldFacade parent, String label, BinaryValueFieldData data, HeaderSet headers)
	{
		this(parent, label, data, data.getBytes(), headers);
	}

	private BodyFacade(FieldFacade parent, String label, BinaryValueFieldData data, byte[] bytes, HeaderSet headers)
	{
		super(parent, new FieldFacadeRelativeUID("BODY"), label, data, bytes,
			  bindPart(parent, FieldSourceBinding.Part.BODY, bytes.length), null, null);
		_content_type = headers == null ? null : headers.getHeaderValueByID(HeaderID.CONTENT_TYPE);
	}

	/**
	 * Returns the value of the Content-Type header of the message, or null.
	 */
	@Override
	public String getContentType()
	{
		return _content_type;
	}

	private final String _content_type;
}
