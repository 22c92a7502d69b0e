package com.dalvinia.trainer.playback.fields.asm2;

import com.dalvinia.net.http.extractor.HttpMessageFilters;
import com.dalvinia.trainer.playback.fields.BaseBinaryFieldFacade;
import com.dalvinia.trainer.playback.fields.FieldFacade;
import com.dalvinia.trainer.playback.fields.FieldType;
import com.dalvinia.trainer.playback.fields.UrlFieldFacade;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.regex.Pattern;

/**
 * Finds segments of a URL path that an earlier response handed out in a link, e.g. the order
 * number of "/orders/80412/items" found in a page as "/orders/80412". Only segments holding a
 * digit are taken for variables, and the segment must follow the same segment in the response as
 * in the request.
 */
public class PathSegmentVariableDetector extends RegExDetectorBase
{
	public PathSegmentVariableDetector()
	{
		super("PathSegmentVariableDetector", AssignmentConfidence.LOOKSLIKE, HttpMessageFilters.CONTENT);
	}

	@Override
	protected boolean isCandidate(FieldFacade field)
	{
		if (!isPathSegment(field))
			return false;
		String value = field.getStringValue();
		for (int i = 0; i < value.length(); i++)
			if (Character.isDigit(value.charAt(i)))
				return true;
		return false;
	}

	@Override
	protected void findMatches(FieldSource fieldsource, AssignmentSource source, AssignmentCollector collector)
	{
		if (TextContentConfigurationUtils.doesContentTypeMatch("image/.*", source))
			return;
		String previous = getPreviousSegment(fieldsource.getField());
		if (previous == null)
			return;
		collectMatches(Pattern.compile(Pattern.quote("/" + previous + "/") + SEGMENT), 1, false, fieldsource.getField(),
					   source, collector, getMaximumConfidence());
	}

	/**
	 * Tests whether the field is a segment of the path of a request's URL.
	 */
	static boolean isPathSegment(FieldFacade field)
	{
		FieldFacade path = field.getParent();
		return field.isType(FieldType.Value) && path != null && "PATH".equals(path.getDisplayName())
				&& path.getParent() instanceof UrlFieldFacade.PathQueryFieldFacade;
	}

	/**
	 * Returns the segment before the given one as it was sent, or null for the first segment.
	 */
	static String getPreviousSegment(FieldFacade segment)
	{
		List<? extends FieldFacade> segments = (List<? extends FieldFacade>) segment.getParent().getChildren();
		int index = segments.indexOf(segment);
		if (index <= 0)
			return null;
		ByteBuffer raw = ((BaseBinaryFieldFacade) segments.get(index - 1)).getRawValue();
		byte[] bytes = new byte[raw.remaining()];
		raw.get(bytes);
		return new String(bytes, StandardCharsets.ISO_8859_1);
	}

	/**
	 * A path segment as found in a link.
	 */
	static final String SEGMENT = "([^/?#\"'\\s<>&]+)";
}
