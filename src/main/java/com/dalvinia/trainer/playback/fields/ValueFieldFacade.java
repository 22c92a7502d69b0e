package com.dalvinia.trainer.playback.fields;

import com.dalvinia.trainer.playback.datasource2.Transform;
import com.dalvinia.trainer.playback.fields.parsers.Parser;

/**
 * A binary field without components of its own: the name or value of a pair, a value split out
 * of a longer value, a segment of a URL path...
 */
public class ValueFieldFacade extends BaseBinaryFieldFacade
{
	ValueFieldFacade(FieldFacade parent, FieldFacadeRelativeUID uid, String display_name,
					 BinaryValueFieldData data, byte[] raw, FieldSourceBinding binding,
					 Transform required_encoding, Parser parser, FieldType type)
	{
		super(parent, uid, display_name, data, raw, binding, required_encoding, parser);
		_type = type;
	}

	@Override
	public boolean isType(FieldType type)
	{
		return _type != null && _type == type;
	}

	private final FieldType _type;
}
