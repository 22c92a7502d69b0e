package com.dalvinia.trainer.playback.fields;

import com.dalvinia.trainer.playback.datasource2.Transform;
import com.dalvinia.trainer.playback.fields.parsers.Parser;

import java.util.Arrays;
import java.util.LinkedHashMap;

/**
 * A field made of a name and a value, such as a header or a form field. Its display name is the
 * name; its components are the name ({@link #NAME_OF_NAME}) and, when there is one, the value
 * ({@link #NAME_OF_VALUE}).
 */
public class NameValueFieldFacade extends ComponentBinaryFieldFacade
{
	/** Display name of the value half of a pair. */
	public static final String NAME_OF_VALUE = "__value__";
	/** Display name of the name half of a pair. */
	public static final String NAME_OF_NAME = "__name__";

	/**
	 * Offsets of name and value are positions in the recorded bytes of the pair.
	 *
	 * @param name the decoded name
	 * @param value the decoded value, or null if the pair has no value
	 * @param encoding the encoding required of the name and value, or null
	 */
	NameValueFieldFacade(FieldFacade parent, FieldFacadeRelativeUID uid, String display_name,
						 BinaryValueFieldData data, byte[] raw, FieldSourceBinding binding, Parser parser,
						 byte[] name, int name_offset, int name_length,
						 byte[] value, int value_offset, int value_length, Transform encoding)
	{
		super(parent, uid, display_name, data, raw, binding, null, parser);
		_name_bytes = name;
		_name_offset = name_offset;
		_name_length = name_length;
		_value_bytes = value;
		_value_offset = value_offset;
		_value_length = value_length;
		_encoding = encoding;
	}

	@Override
	protected void addComponents(LinkedHashMap<String, FieldFacade> components)
	{
		components.put(NAME_OF_NAME, createPart(NAME_OF_NAME, _name_bytes, _name_offset, _name_length, null));
		if (_value_bytes != null)
			components.put(NAME_OF_VALUE, createPart(NAME_OF_VALUE, _value_bytes, _value_offset, _value_length,
													 FieldType.Value));
	}

	private ValueFieldFacade createPart(String name, byte[] decoded, int offset, int length, FieldType type)
	{
		byte[] raw = Arrays.copyOfRange(peekRawBytes(), offset, offset + length);
		return new ValueFieldFacade(this, new FieldFacadeRelativeUID(name), name,
				new BinaryValueFieldData(decoded, getField().getCharset()), raw, bindRegion(offset, length),
				_encoding, getOriginatingParser(), type);
	}

	/**
	 * Returns the name half of the pair.
	 */
	public FieldFacade getName()
	{
		return getComponents().get(NAME_OF_NAME);
	}

	/**
	 * Returns the value half of the pair, or null if the pair has no value.
	 */
	public FieldFacade getValue()
	{
		return getComponents().get(NAME_OF_VALUE);
	}

	@Override
	public boolean isType(FieldType type)
	{
		return type == FieldType.NameValuePair;
	}

	private final byte[] _name_bytes;
	private final int _name_offset;
	private final int _name_length;
	private final byte[] _value_bytes;
	private final int _value_offset;
	private final int _value_length;
	private final Transform _encoding;
}
