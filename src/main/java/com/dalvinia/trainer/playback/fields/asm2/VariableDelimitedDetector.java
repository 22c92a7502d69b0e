package com.dalvinia.trainer.playback.fields.asm2;

import java.util.Properties;
import java.util.regex.Pattern;

/**
 * A custom rule that finds values between a prefix and a suffix given as regular expressions,
 * e.g. prefix <code>name="sid"\s+value="</code> and suffix <code>"</code>.
 * <p>
 * Properties: prefix.pattern and suffix.pattern (required), plus those of the regular expression
 * rules (accept.field.name, accept.field.value, content_type.pattern, source-filter, custom-name,
 * confidence).
 */
public class VariableDelimitedDetector extends DelimitedDetectorBase
{
	public static boolean isDetectorType(String detector)
	{
		return "VariableDelimitedDetector".equals(detector) || "vdd".equalsIgnoreCase(detector);
	}

	public VariableDelimitedDetector(Properties props)
	{
		super(props);
		String prefix = props.getProperty("prefix.pattern");
		String suffix = props.getProperty("suffix.pattern");
		if (prefix == null || prefix.isEmpty() || suffix == null || suffix.isEmpty())
			throw new IllegalArgumentException("The parameters prefix.pattern and suffix.pattern are required");
		_pattern = Pattern.compile("(?:" + prefix + ")(.*?)(?:" + suffix + ")", Pattern.DOTALL);
		_group = Pattern.compile(prefix).matcher("").groupCount() + 1;
	}

	@Override
	protected int getValueGroup()
	{
		return _group;
	}

	@Override
	protected Pattern getDelimitedPattern()
	{
		return _pattern;
	}

	private final Pattern _pattern;
	private final int _group;
}
