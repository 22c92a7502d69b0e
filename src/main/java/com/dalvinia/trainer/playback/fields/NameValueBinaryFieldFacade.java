package com.dalvinia.trainer.playback.fields;

import com.dalvinia.trainer.playback.datasource2.Transform;
import com.dalvinia.trainer.playback.fields.parsers.Parser;

/**
 * A name/value pair that a parser split out of a longer value, such as a form field of a body or
 * a parameter of a URL query.
 */
public class NameValueBinaryFieldFacade extends NameValueFieldFacade
{
	NameValueBinaryFieldFacade(FieldFacade parent, FieldFacadeRelativeUID uid, String display_name,
							   BinaryValueFieldData data, byte[] raw, FieldSourceBinding binding, Parser parser,
							   byte[] name, int name_offset, int name_length,
							   byte[] value, int value_offset, int value_length, Transform encoding)
	{
		super(parent, uid, display_name, data, raw, binding, parser, name, name_offset, name_length, value,
			  value_offset, value_length, encoding);
	}

	@Override
	public BaseBinaryFieldFacade getValue()
	{
		return (BaseBinaryFieldFacade) super.getValue();
	}
}
