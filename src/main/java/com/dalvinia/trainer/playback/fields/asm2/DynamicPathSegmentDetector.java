package com.dalvinia.trainer.playback.fields.asm2;

import com.dalvinia.trainer.playback.fields.FieldFacade;

import java.util.Properties;
import java.util.regex.Pattern;

/**
 * A custom rule that finds URL path segments of a given form in links of earlier responses; the
 * segment is found after the same segment that precedes it in the request (or after a "/" for
 * the first segment).
 * <p>
 * Properties: segment.pattern (required; the segment must match it), plus those of all regular
 * expression rules (accept.field.value, content_type.pattern, source-filter, custom-name,
 * confidence).
 */
public class DynamicPathSegmentDetector extends RegExDetectorBase
{
	public static boolean isDetectorType(String detector)
	{
		return "DynamicPathSegmentDetector".equals(detector) || "dpsd".equalsIgnoreCase(detector);
	}

	public DynamicPathSegmentDetector(Properties props)
	{
		super(props);
		String segment = props.getProperty("segment.pattern");
		if (segment == null)
			throw new IllegalArgumentException("The parameter segment.pattern is required");
		_segment_pattern = Pattern.compile(segment);
	}

	@Override
	protected boolean isCandidate(FieldFacade field)
	{
		return PathSegmentVariableDetector.isPathSegment(field)
				&& _segment_pattern.matcher(field.getStringValue()).matches();
	}

	@Override
	protected void findMatches(FieldSource fieldsource, AssignmentSource source, AssignmentCollector collector)
	{
		String previous = PathSegmentVariableDetector.getPreviousSegment(fieldsource.getField());
		String prefix = previous == null ? "/" : "/" + previous + "/";
		Pattern pattern = Pattern.compile(Pattern.quote(prefix) + "(" + _segment_pattern.pattern() + ")(?=[/?#\"'\\s<>&]|$)");
		collectMatches(pattern, 1, false, fieldsource.getField(), source, collector, getMaximumConfidence());
	}

	private final Pattern _segment_pattern;
}
