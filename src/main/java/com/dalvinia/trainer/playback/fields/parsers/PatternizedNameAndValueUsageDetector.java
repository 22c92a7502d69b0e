package com.dalvinia.trainer.playback.fields.parsers;

import com.dalvinia.trainer.playback.fields.BaseBinaryFieldFacade;
import com.dalvinia.trainer.playback.fields.FieldFacade;

import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A custom parser that splits values into name/value pairs found by a regular expression (e.g.
 * "a:1|b:2" with the expression "(\w+):(\w+)"), so that the parts can be assigned by name.
 * <p>
 * Properties:
 * <ul>
 * <li>field.pattern (required): the expression, matched against the (decoded) value</li>
 * <li>name.group: the group whose text is the name (default 1)</li>
 * <li>value.group: the group whose text is the value (default 2)</li>
 * <li>accept.field.name: an expression the name of the value's pair must match (any case)</li>
 * </ul>
 */
public class PatternizedNameAndValueUsageDetector implements PatternizedParser
{
	public static boolean isParserType(String type)
	{
		return "PatternizedNameAndValueUsageDetector".equals(type) || "pnvud".equalsIgnoreCase(type);
	}

	public PatternizedNameAndValueUsageDetector(Properties props)
	{
		String pattern = props.getProperty("field.pattern");
		if (pattern == null)
			throw new IllegalArgumentException("The parameter field.pattern is required");
		_pattern = Pattern.compile(pattern);
		int groups = _pattern.matcher("").groupCount();
		_name_group = Integer.parseInt(props.getProperty("name.group", "1"));
		_value_group = Integer.parseInt(props.getProperty("value.group", "2"));
		if (_name_group < 1 || _name_group > groups || _value_group < 1 || _value_group > groups)
			throw new IllegalArgumentException("name.group and value.group must be groups of " + pattern);
		String name = props.getProperty("accept.field.name");
		_name_pattern = name == null ? null : Pattern.compile(name, Pattern.CASE_INSENSITIVE);
		_name = props.getProperty("detector.name");
	}

	@Override
	public Pattern getFieldPattern()
	{
		return _pattern;
	}

	@Override
	public boolean canParse(BaseBinaryFieldFacade field)
	{
		return PatternizedAnonymousUsageDetector.acceptsField(field, _name_pattern)
				&& _pattern.matcher(PatternizedAnonymousUsageDetector.rawText(field)).find();
	}

	@Override
	public List<? extends FieldFacade> parse(BaseBinaryFieldFacade field)
	{
		List<FieldFacade> pairs = new ArrayList<FieldFacade>();
		PatternizedAnonymousUsageDetector.DecodedText text = new PatternizedAnonymousUsageDetector.DecodedText(field);
		Matcher m = _pattern.matcher(text._text);
		while (m.find())
		{
			if (m.start(_name_group) < 0 || m.start(_value_group) < 0)
				continue;
			int start = text.rawOffset(Math.min(m.start(_name_group), m.start(_value_group)));
			int end = text.rawOffset(Math.max(m.end(_name_group), m.end(_value_group)));
			int name_start = text.rawOffset(m.start(_name_group));
			int name_length = text.rawOffset(m.end(_name_group)) - name_start;
			int value_start = text.rawOffset(m.start(_value_group));
			int value_length = text.rawOffset(m.end(_value_group)) - value_start;
			pairs.add(field.createNameValueChild(this, pairs.size(), start, end - start,
					text.decoded(m.start(_name_group), m.end(_name_group)), name_start, name_length,
					text.decoded(m.start(_value_group), m.end(_value_group)), value_start, value_length,
					field.getRequiredEncoding()));
		}
		return pairs;
	}

	@Override
	public String toString()
	{
		return (_name == null ? "PatternizedNameAndValueUsageDetector" : _name) + "(" + _pattern.pattern() + ")";
	}

	private final Pattern _pattern;
	private final int _name_group;
	private final int _value_group;
	private final Pattern _name_pattern;
	private final String _name;
}
