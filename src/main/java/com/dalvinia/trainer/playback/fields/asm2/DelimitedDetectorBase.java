package com.dalvinia.trainer.playback.fields.asm2;

import com.dalvinia.trainer.playback.fields.BaseBinaryFieldFacade;
import com.dalvinia.trainer.playback.fields.ComponentFieldFacade;
import com.dalvinia.trainer.playback.fields.FieldFacade;
import com.dalvinia.trainer.playback.fields.HeaderSetFacade;
import com.dalvinia.trainer.playback.fields.parsers.MultipartParser;
import com.dalvinia.trainer.playback.fields.parsers.StringParser;
import com.dalvinia.trainer.playback.fields.parsers.W3FormParser;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Common part of the rules that find values between a prefix and a suffix. As an assignment
 * detector the rule finds a field's value between the delimiters in a source response; as a
 * parser it exposes the text between the delimiters inside a request value (e.g. a JSON body) as
 * a value of its own, so that it can be assigned.
 */
abstract class DelimitedDetectorBase extends RegExDetectorBase implements StringParser
{
	protected DelimitedDetectorBase(Properties props)
	{
		super(props);
	}

	/**
	 * Returns the expression whose group 1 is the text between the delimiters.
	 */
	protected abstract Pattern getDelimitedPattern();

	/**
	 * Returns the group of the expression that holds the text between the delimiters.
	 */
	protected int getValueGroup()
	{
		return 1;
	}

	@Override
	protected void findMatches(FieldSource fieldsource, AssignmentSource source, AssignmentCollector collector)
	{
		collectMatches(getDelimitedPattern(), getValueGroup(), true, fieldsource.getField(), source, collector, getMaximumConfidence());
	}

	/**
	 * Splits request values (not structured ones such as forms, header sets or URLs) that hold
	 * the delimiters.
	 */
	@Override
	public boolean canParse(BaseBinaryFieldFacade field)
	{
		if (field instanceof ComponentFieldFacade || field instanceof HeaderSetFacade)
			return false;
		String type = field.getContentType();
		if (type != null)
		{
			type = type.trim().toLowerCase(Locale.ENGLISH);
			if (type.startsWith(W3FormParser.CONTENT_TYPE) || type.startsWith(MultipartParser.CONTENT_TYPE))
				return false;
		}
		return getDelimitedPattern().matcher(rawText(field)).find();
	}

	@Override
	public List<? extends FieldFacade> parse(BaseBinaryFieldFacade field)
	{
		List<FieldFacade> parts = new ArrayList<FieldFacade>();
		Matcher m = getDelimitedPattern().matcher(rawText(field));
		int group = getValueGroup();
		while (m.find())
		{
			if (m.start(group) < 0)
				continue;
			int start = field.getRawOffset(m.start(group));
			int length = field.getRawOffset(m.end(group)) - start;
			parts.add(field.createValueChild(this, parts.size(), (getName() == null ? "part" : getName()) + (parts.size() + 1),
											 start, length, null, field.getRequiredEncoding()));
		}
		return parts;
	}

	/**
	 * Returns the decoded value of the field as text with one character per byte.
	 */
	private static String rawText(BaseBinaryFieldFacade field)
	{
		return new String(field.getField().getBytes(), StandardCharsets.ISO_8859_1);
	}
}
