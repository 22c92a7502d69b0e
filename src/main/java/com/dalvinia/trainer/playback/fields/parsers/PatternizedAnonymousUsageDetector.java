package com.dalvinia.trainer.playback.fields.parsers;

import com.dalvinia.trainer.playback.fields.BaseBinaryFieldFacade;
import com.dalvinia.trainer.playback.fields.FieldFacade;
import com.dalvinia.trainer.playback.fields.FieldFacades;
import com.dalvinia.trainer.playback.fields.FieldType;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A custom parser that exposes the parts of values matched by a regular expression as values of
 * their own, so that they can be assigned separately.
 * <p>
 * Properties:
 * <ul>
 * <li>field.pattern (required): the expression, matched against the (decoded) value</li>
 * <li>value.group: the group whose text is a part (default 1)</li>
 * <li>accept.field.name: an expression the name of the value's pair must match (any case)</li>
 * </ul>
 */
public class PatternizedAnonymousUsageDetector implements PatternizedParser
{
	public static boolean isParserType(String type)
	{
		return "PatternizedAnonymousUsageDetector".equals(type) || "paud".equalsIgnoreCase(type);
	}

	public PatternizedAnonymousUsageDetector(Properties props)
	{
		String pattern = props.getProperty("field.pattern");
		if (pattern == null)
			throw new IllegalArgumentException("The parameter field.pattern is required");
		_pattern = Pattern.compile(pattern);
		_value_group = Integer.parseInt(props.getProperty("value.group", "1"));
		if (_value_group < 0 || _value_group > _pattern.matcher("").groupCount())
			throw new IllegalArgumentException("value.group " + _value_group + " is not a group of " + pattern);
		String name = props.getProperty("accept.field.name");
		_name_pattern = name == null ? null : Pattern.compile(name, Pattern.CASE_INSENSITIVE);
		_name = props.getProperty("detector.name");
	}

	@Override
	public Pattern getFieldPattern()
	{
		return _pattern;
	}

	/**
	 * Splits values (not names, not whole messages) whose pair name is accepted and whose text
	 * the expression matches.
	 */
	@Override
	public boolean canParse(BaseBinaryFieldFacade field)
	{
		return acceptsField(field, _name_pattern) && _pattern.matcher(rawText(field)).find();
	}

	@Override
	public List<? extends FieldFacade> parse(BaseBinaryFieldFacade field)
	{
		List<FieldFacade> parts = new ArrayList<FieldFacade>();
		DecodedText text = new DecodedText(field);
		Matcher m = _pattern.matcher(text._text);
		while (m.find())
		{
			if (m.start(_value_group) < 0)
				continue;
			int start = text.rawOffset(m.start(_value_group));
			int length = text.rawOffset(m.end(_value_group)) - start;
			parts.add(field.createValueChild(this, parts.size(), "part" + (parts.size() + 1), start, length,
											 text.decoded(m.start(_value_group), m.end(_value_group)),
											 field.getRequiredEncoding()));
		}
		return parts;
	}

	/**
	 * Tests whether a splitter may split the field: a value whose pair name (if a name pattern is
	 * given) matches.
	 */
	static boolean acceptsField(BaseBinaryFieldFacade field, Pattern name_pattern)
	{
		if (!field.isType(FieldType.Value))
			return false;
		if (name_pattern == null)
			return true;
		String name = FieldFacades.lookupName(field);
		return name != null && name_pattern.matcher(name).matches();
	}

	/**
	 * Returns the decoded value of the field as text with one character per byte.
	 */
	static String rawText(BaseBinaryFieldFacade field)
	{
		return new DecodedText(field)._text;
	}

	/**
	 * The decoded value of a field as text with one character per byte, with the offsets in the
	 * recorded bytes that the characters were decoded from.
	 */
	static final class DecodedText
	{
		DecodedText(BaseBinaryFieldFacade field)
		{
			_field = field;
			_bytes = field.getField().getBytes();
			_text = new String(_bytes, StandardCharsets.ISO_8859_1);
		}

		/**
		 * Returns the offset in the recorded bytes of a position in the text.
		 */
		int rawOffset(int position)
		{
			return _field.getRawOffset(position);
		}

		byte[] decoded(int start, int end)
		{
			return java.util.Arrays.copyOfRange(_bytes, start, end);
		}

		final String _text;
		private final BaseBinaryFieldFacade _field;
		private final byte[] _bytes;
	}

	@Override
	public String toString()
	{
		return (_name == null ? "PatternizedAnonymousUsageDetector" : _name) + "(" + _pattern.pattern() + ")";
	}

	private final Pattern _pattern;
	private final int _value_group;
	private final Pattern _name_pattern;
	private final String _name;
}
