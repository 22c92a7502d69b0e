package com.dalvinia.trainer.playback.fields.asm2;

import com.dalvinia.net.http.extractor.HttpMessageFilters;
import com.dalvinia.trainer.playback.fields.BaseBinaryFieldFacade;
import com.dalvinia.trainer.playback.fields.FieldFacade;
import com.dalvinia.trainer.playback.fields.NameValueFieldFacade;
import com.dalvinia.trainer.playback.fields.UrlFieldFacade;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.regex.Pattern;

/**
 * Finds values of URL query parameters that an earlier response handed out in a link or another
 * URL, e.g. the session id of "/cart?sid=8f2a" found in a page as
 * <code>href="/cart?sid=8f2a"</code>. Values shorter than four characters are left as recorded.
 */
public class QueryFieldValueDetector extends RegExDetectorBase
{
	public QueryFieldValueDetector()
	{
		super("QueryFieldValueDetector", AssignmentConfidence.PARTIAL, HttpMessageFilters.CONTENT);
	}

	@Override
	protected boolean isCandidate(FieldFacade field)
	{
		if (!NameValueFieldFacade.NAME_OF_VALUE.equals(field.getDisplayName()))
			return false;
		FieldFacade pair = field.getParent();
		if (!(pair instanceof NameValueFieldFacade) || pair.getParent() == null)
			return false;
		FieldFacade query = pair.getParent();
		return "QUERY".equals(query.getDisplayName()) && query.getParent() instanceof UrlFieldFacade.PathQueryFieldFacade
				&& field.getStringValue().length() >= MIN_VALUE_LENGTH;
	}

	@Override
	protected void findMatches(FieldSource fieldsource, AssignmentSource source, AssignmentCollector collector)
	{
		if (TextContentConfigurationUtils.doesContentTypeMatch("image/.*", source))
			return;
		FieldFacade name = ((NameValueFieldFacade) fieldsource.getField().getParent()).getName();
		if (!(name instanceof BaseBinaryFieldFacade))
			return;
		ByteBuffer raw = ((BaseBinaryFieldFacade) name).getRawValue();
		byte[] bytes = new byte[raw.remaining()];
		raw.get(bytes);
		if (bytes.length == 0)
			return;
		Pattern pattern = Pattern.compile("(?:[?&;]|&amp;)" + Pattern.quote(new String(bytes, StandardCharsets.ISO_8859_1))
										  + "=([^&#\"'<>\\s]*)");
		collectMatches(pattern, 1, false, fieldsource.getField(), source, collector, getMaximumConfidence());
	}

	/**
	 * Shorter values (e.g. "x=1") are too likely to be constants that merely recur in links.
	 */
	private static final int MIN_VALUE_LENGTH = 4;
}
