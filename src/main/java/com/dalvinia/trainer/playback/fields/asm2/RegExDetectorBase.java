package com.dalvinia.trainer.playback.fields.asm2;

import com.aldelix.util.TranslatableText;
import com.dalvinia.net.encoding.IVariableDecoder;
import com.dalvinia.net.http.HttpTransaction;
import com.dalvinia.net.http.extractor.HttpMessageFilter;
import com.dalvinia.net.http.extractor.HttpMessageFilters;
import com.dalvinia.trainer.playback.fields.FieldFacade;
import com.dalvinia.trainer.playback.fields.FieldFacades;
import com.dalvinia.trainer.playback.fields.FieldType;
import com.dalvinia.trainer.playback.fields.HeaderSetFacade;
import com.dalvinia.trainer.playback.fields.NameValueFieldFacade;
import com.dalvinia.util.CollectionUtils;

import java.util.Collection;
import java.util.Collections;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Common part of the detectors that find the value of a field as a group of a regular expression
 * in the response of a source. The assignment extracts the same group of the same match during
 * playback. The value of an Authorization header carrying a bearer token matches by its token.
 * <p>
 * Properties shared by the rules: accept.field.name and accept.field.value (expressions the
 * name, any case, and value of the field must match), content_type.pattern (the source response's
 * content type must match), source-filter (content, headers or message; default content),
 * custom-name (the name of the rule in extractor descriptions) and confidence.
 */
abstract class RegExDetectorBase extends EncodableDetectorBase implements FieldAssignmentDetector
{
	protected RegExDetectorBase(Properties props)
	{
		super(props);
		_content_type_must_match = props.getProperty("content_type.pattern");
		_source_filter = props.getProperty("source-filter") == null ? HttpMessageFilters.CONTENT
				: HttpMessageFilters.findFilter(props.getProperty("source-filter"));
		_custom_name = props.getProperty("custom-name") == null ? null
				: TranslatableText.parse(props.getProperty("custom-name"));
		_field_name_match = optionalNamePattern(props, "accept.field.name");
		_field_value_match = optionalPattern(props, "accept.field.value");
	}

	protected RegExDetectorBase(String name, AssignmentConfidence confidence, HttpMessageFilter filter)
	{
		super(name, confidence);
		_content_type_must_match = null;
		_source_filter = filter;
		_custom_name = null;
		_field_name_match = null;
		_field_value_match = null;
	}

	@Override
	public Set<String> getFieldEquivalencyFamilies()
	{
		return Collections.emptySet();
	}

	@Override
	public void findAssignments(FieldSource fieldsource, AssignmentSource source, AssignmentCollector collector)
	{
		if (source.getResponse() == null)
			return;
		if (_content_type_must_match != null
				&& !TextContentConfigurationUtils.doesContentTypeMatch(_content_type_must_match, source))
			return;
		FieldFacade field = fieldsource.getField();
		if (field.getStringValue() == null || !isCandidate(field))
			return;
		if (_field_name_match != null)
		{
			String name = FieldFacades.lookupName(field);
			if (name == null || !_field_name_match.matcher(name).matches())
				return;
		}
		if (_field_value_match != null && !_field_value_match.matcher(field.getStringValue()).matches())
			return;
		findMatches(fieldsource, source, collector);
	}

	/**
	 * Tests whether the rule looks for the value of the field at all; by default for values (the
	 * value half of a pair, or values split out of longer ones).
	 */
	protected boolean isCandidate(FieldFacade field)
	{
		return field.isType(FieldType.Value);
	}

	/**
	 * Offers an assignment for each group of a match of the source's text that holds the field's
	 * value.
	 */
	protected abstract void findMatches(FieldSource fieldsource, AssignmentSource source, AssignmentCollector collector);

	/**
	 * Offers an assignment for each match of the pattern in the source's text whose group holds
	 * the field's value, until the collector takes no more assignments of the confidence. The
	 * matches of patterns used for every field are scanned once per transaction.
	 *
	 * @param cached true if the pattern is the same for every field
	 */
	protected void collectMatches(Pattern pattern, int group, boolean cached, FieldFacade field, AssignmentSource source,
								  AssignmentCollector collector, AssignmentConfidence confidence)
	{
		MatchList matches = findAll(pattern, cached, source);
		if (matches == null)
			return;
		int number = 0;
		while (matches.find())
		{
			number++;
			if (!offer(pattern, number, group, matches.group(group), field, source, collector, confidence))
				return;
		}
	}

	/**
	 * Returns the matches of the pattern in the source's text, or null if the source has no text.
	 *
	 * @param cached true if the pattern is the same for every field, so the matches are kept
	 */
	protected MatchList findAll(Pattern pattern, boolean cached, AssignmentSource source)
	{
		String text = _source_filter.captureText(source.getResponse());
		if (text == null)
			return null;
		return cached ? getCachedMatches(pattern, source.getTransaction(), text) : new MatchList(pattern.matcher(text));
	}

	/**
	 * Offers the assignment of the group of a match if the text found holds the field's value.
	 *
	 * @param number the number of the match (from 1)
	 * @return false when the collector takes no more assignments of the confidence
	 */
	protected boolean offer(Pattern pattern, int number, int group, String found, FieldFacade field, AssignmentSource source,
							AssignmentCollector collector, AssignmentConfidence confidence)
	{
		if (found == null)
			return true;
		Collection<EncodingMatch> options = getMatchOptions(found, field, source);
		if (options.isEmpty())
			return true;
		Assignment assignment;
		if (isBearerTokenValue(field))
			assignment = new BearerTokenExtractionAssignment(source, pattern, number, group, CollectionUtils.first(options),
															 null, null, _source_filter, _custom_name);
		else
			assignment = new StickyRegExExtractionAssignment(source, pattern, number, group, CollectionUtils.first(options),
															 null, null, _source_filter, _custom_name);
		collector.addAssignment(assignment, confidence);
		return collector.willAcceptAssignments(confidence);
	}

	/**
	 * The value of an Authorization header with a bearer token matches by the token alone.
	 */
	@Override
	protected Collection<EncodingMatch> getMatchOptions(CharSequence captured, FieldFacade field, AssignmentSource source)
	{
		if (isBearerTokenValue(field))
		{
			String token = field.getStringValue().trim();
			if (token.regionMatches(true, 0, "authorization:", 0, 14))
				token = token.substring(14).trim();
			token = token.substring(7).trim();
			if (token.equals(captured.toString()))
				return Collections.singletonList(new EncodingMatch(IVariableDecoder.NULL_DECODER, false));
			return Collections.emptyList();
		}
		return super.getMatchOptions(captured, field, source);
	}

	/**
	 * Tests whether the field is the value of an Authorization header holding a bearer token.
	 */
	static boolean isBearerTokenValue(FieldFacade field)
	{
		if (!NameValueFieldFacade.NAME_OF_VALUE.equals(field.getDisplayName()))
			return false;
		if (!(field.getParent() instanceof NameValueFieldFacade) || !(field.getParent().getParent() instanceof HeaderSetFacade))
			return false;
		if (!"Authorization".equalsIgnoreCase(FieldFacades.lookupName(field)))
			return false;
		String value = field.getStringValue();
		if (value == null)
			return false;
		value = value.trim().toLowerCase();
		if (value.startsWith("authorization:"))
			value = value.substring(14).trim();
		return value.startsWith("bearer ");
	}

	private MatchList getCachedMatches(Pattern pattern, HttpTransaction txn, String text)
	{
		synchronized (_cache)
		{
			CachedMatchResult result = _cache.get(txn);
			if (result == null)
			{
				result = new CachedMatchResult(pattern, text);
				_cache.put(txn, result);
			}
			return new MatchList(result.new CachedMatcher());
		}
	}

	/**
	 * The matches of a pattern, found now or earlier.
	 */
	static final class MatchList
	{
		MatchList(Matcher matcher)
		{
			_matcher = matcher;
			_cached = null;
		}

		MatchList(CachedMatchResult.CachedMatcher cached)
		{
			_matcher = null;
			_cached = cached;
		}

		boolean find()
		{
			return _matcher != null ? _matcher.find() : _cached.find();
		}

		String group(int group)
		{
			if (_matcher != null)
				return group <= _matcher.groupCount() ? _matcher.group(group) : null;
			try
			{
				return _cached.group(group);
			}
			catch (IndexOutOfBoundsException e)
			{
				return null;
			}
		}

		private final Matcher _matcher;
		private final CachedMatchResult.CachedMatcher _cached;
	}

	protected final String _content_type_must_match;
	protected final HttpMessageFilter _source_filter;
	protected final TranslatableText _custom_name;
	private final Pattern _field_name_match;
	private final Pattern _field_value_match;
	private final Map<HttpTransaction, CachedMatchResult> _cache = new WeakHashMap<HttpTransaction, CachedMatchResult>();
}
