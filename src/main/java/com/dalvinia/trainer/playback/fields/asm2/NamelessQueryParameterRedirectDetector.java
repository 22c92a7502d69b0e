/*
 * Accepts a request field only when it is the whole query of a URL, holds no '=' and, if a path
 * pattern is set, belongs to a matching path. Only the transaction just before the field's one is
 * examined; it must be a 3xx redirect whose Location query equals the recorded query. On a match,
 * a header extraction of that query is offered at the detector's maximum confidence.
 */
package com.dalvinia.trainer.playback.fields.asm2;

import com.aldelix.util.TranslatableText;
import com.dalvinia.net.encoding.IVariableDecoder;
import com.dalvinia.net.http.HeaderID;
import com.dalvinia.net.http.HttpResponse;
import com.dalvinia.net.http.extractor.HttpMessageFilters;
import com.dalvinia.trainer.playback.fields.FieldFacade;
import com.dalvinia.trainer.playback.fields.UrlFieldFacade;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.Properties;
import java.util.regex.Pattern;

/**
 * A custom rule for requests that follow a redirect whose Location carries a query without
 * parameter names (e.g. "/welcome?Z8k2Qa"): the query of the request is taken from the Location
 * header of the redirect during playback.
 * <p>
 * Properties: accept.path.pattern (an expression the path of the request must match), custom-name,
 * confidence.
 */
public class NamelessQueryParameterRedirectDetector extends CustomDetectorBase implements FieldConfigurationDetector
{
	public static boolean isDetectorType(String detector)
	{
		// The full class name must match exactly; the short name "nqprd" matches in any case.
		return "NamelessQueryParameterRedirectDetector".equals(detector) || "nqprd".equalsIgnoreCase(detector);
	}

	public NamelessQueryParameterRedirectDetector(Properties props)
	{
		super(props);
		_path_pattern = optionalPattern(props, "accept.path.pattern");
		_custom_name = props.getProperty("custom-name") == null ? null : TranslatableText.parse(props.getProperty("custom-name"));
	}

	@Override
	public void findAssignments(FieldAssignmentHarness harness, FieldSource fieldsource, AssignmentCollector collector,
								ConfiguredTransactionIndex index)
	{
		FieldFacade field = fieldsource.getField();
		// Only the QUERY child sitting directly under a path-and-query URL facade is considered.
		if (!"QUERY".equals(field.getDisplayName()) || !(field.getParent() instanceof UrlFieldFacade.PathQueryFieldFacade))
			return;
		String query = field.getStringValue();
		// A query with '=' has named parameters, and an empty query holds nothing to extract, so
		// both are skipped.
		if (query.isEmpty() || query.indexOf('=') >= 0)
			return;
		if (_path_pattern != null)
		{
			try
			{
				URL url = fieldsource.getUrl();
				// matches() requires the whole path to match, so "/welcome" passes "/wel.*" but
				// not "wel"; a URL that cannot be built also skips the field.
				if (url == null || !_path_pattern.matcher(url.getPath()).matches())
					return;
			}
			catch (MalformedURLException e)
			{
				return;
			}
		}
		AssignmentProspectIterator prospect = harness.createProspectIterator(fieldsource);
		// previous() is called once, so only the nearest earlier transaction can be the redirect.
		if (!prospect.previous())
			return;
		HttpResponse response = prospect.getResponse();
		if (response == null || response.getStatusLine() == null)
			return;
		int status = response.getStatusLine().getStatusCode();
		if (status < 300 || status > 399)
			return;
		String location = response.getHeaders() == null ? null : response.getHeaders().getHeaderValueByID(HeaderID.LOCATION);
		if (location == null)
			return;
		int mark = location.indexOf('?');
		if (mark < 0)
			return;
		// For "/welcome?Z8k2Qa#top" this gives "Z8k2Qa".
		String found = location.substring(mark + 1);
		int fragment = found.indexOf('#');
		if (fragment >= 0)
			found = found.substring(0, fragment);
		if (!found.equals(query))
			return;
		collector.addAssignment(new StickyRegExExtractionAssignment(prospect, LOCATION_QUERY, 1, 1,
				new EncodingMatch(IVariableDecoder.NULL_DECODER, true), null, null, HttpMessageFilters.HEADERS, _custom_name),
								getMaximumConfidence());
	}

	/**
	 * Case-insensitive and per line; group 1 is the Location text after its first '?', ending at
	 * the line end or '#'.
	 */
	private static final Pattern LOCATION_QUERY = Pattern.compile("(?im)^Location:[^\\r\\n?]*\\?([^\\r\\n#]*)");
	private final Pattern _path_pattern;
	private final TranslatableText _custom_name;
}
