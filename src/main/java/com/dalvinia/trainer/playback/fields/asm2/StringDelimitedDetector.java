package com.dalvinia.trainer.playback.fields.asm2;

import java.util.Properties;
import java.util.regex.Pattern;

/**
 * A custom rule that finds values between a fixed prefix and suffix, e.g. prefix
 * <code>"token":"</code> and suffix <code>"</code> for a token in a JSON response.
 * <p>
 * Properties: prefix and suffix (required, taken literally), plus those of the regular expression
 * rules (accept.field.name, accept.field.value, content_type.pattern, source-filter, custom-name,
 * confidence).
 */
public class StringDelimitedDetector extends DelimitedDetectorBase
{
	public static boolean isDetectorType(String detector)
	{
		return "StringDelimitedDetector".equals(detector) || "sdd".equalsIgnoreCase(detector);
	}

	public StringDelimitedDetector(Properties props)
	{
		super(props);
		String prefix = props.getProperty("prefix");
		String suffix = props.getProperty("suffix");
		if (prefix == null || prefix.isEmpty() || suffix == null || suffix.isEmpty())
			throw new IllegalArgumentException("The parameters prefix and suffix are required");
		_pattern = Pattern.compile(Pattern.quote(prefix) + "(.*?)" + Pattern.quote(suffix), Pattern.DOTALL);
	}

	@Override
	protected Pattern getDelimitedPattern()
	{
		return _pattern;
	}

	private final Pattern _pattern;
}
