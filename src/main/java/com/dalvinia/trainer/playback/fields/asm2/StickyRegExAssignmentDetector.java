/*
 * Finds where a field's value was taken from an HTTP response: a regular expression runs over the
 * text a source filter captures from the response, and a capture group that agrees with the
 * field's value is proposed as its origin. The constructor reads the pattern from Properties,
 * either directly or assembled from a template metapattern, along with per-group name/value
 * constraints and sticky flags. findAssignments first rules out groups whose constraints fail for
 * the field, then reuses one cached match result per transaction. It skips matches where a sticky
 * group is absent or, for the name/value qualifier groups, disagrees with the field's pair, and
 * records the sticky groups as data sources. Each remaining non-sticky group whose text passes the
 * encoding check becomes an assignment, with a bearer-token variant when the field is the value of
 * an Authorization header.
 */
package com.dalvinia.trainer.playback.fields.asm2;

import com.aldelix.util.TranslatableText;
import com.dalvinia.filing.PreferenceFolder;
import com.dalvinia.net.encoding.IVariableDecoder;
import com.dalvinia.net.http.HttpTransaction;
import com.dalvinia.net.http.extractor.HttpMessageFilter;
import com.dalvinia.net.http.extractor.HttpMessageFilters;
import com.dalvinia.net.http.extractor.RegExExtractor;
import com.dalvinia.trainer.playback.datasource.FixedValueSource;
import com.dalvinia.trainer.playback.datasource2.AutomatedDataSourceAuthor;
import com.dalvinia.trainer.playback.datasource2.DataSource;
import com.dalvinia.trainer.playback.datasource2.DataSourceInitializer;
import com.dalvinia.trainer.playback.fields.FieldFacade;
import com.dalvinia.trainer.playback.fields.NameValueFieldFacade;
import com.dalvinia.util.CollectionUtils;

import java.io.IOException;
import java.util.BitSet;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.regex.Pattern;

/**
 * 	Like RegExAssignmentDetector, this class finds regular expression matches in response
 * 	text whose capture groups match the assigned value. In addition, capture groups can be
 * 	marked "sticky": those groups are not correlated themselves, but must participate in
 * 	the match and are remembered as fixed values for the extraction.
 * 	
 *  Parameters are:
 *  	search.pattern
 *  		The regular expression to match. Alternatively, search.metapattern together with
 *  		metapattern.template assembles the pattern from a template in the dfc_templates folder.
 *  	custom-name
 *  		Supply a name for this assignment detector to show up in various downstream locations.
 *  	groups.count
 *  		The number of capture groups (default 1).
 *  	groupN.name.pattern, groupN.value.pattern (where N is 0 for the whole match, or the number of
 *  		a capture group). Require that the field name or value match the pattern for group N to be
 *  		correlated. Group 0 is only correlated if one of these is given.
 *  	groupN.sticky
 *  		"true" makes group N a sticky group.
 *  	name-must-match, value-must-match
 *  		The capture group that must match the name or value of the field's name/value pair.
 *  		These groups are sticky.
 *  	equivalency.name.family, content_type.pattern, source-filter
 */
public class StickyRegExAssignmentDetector extends EncodableDetectorBase implements
		FieldAssignmentDetector {
	
	/**
	 * True only for the value half of a name/value pair whose name is "Authorization" in any case,
	 * and whose trimmed value starts with "bearer " either directly or after an "authorization:"
	 * prefix. For example, "Authorization: Bearer abc" lowercases to "authorization: bearer abc";
	 * cutting the 14-character prefix and trimming leaves "bearer abc", which qualifies.
	 */
	private static boolean isBearerTokenAuthorizationHeader(FieldFacade field, String value) {
		if (value == null || value.trim().isEmpty()) {
			return false;
		}
		// Name halves of a pair and fields outside pairs are excluded here.
		if (!NameValueFieldFacade.NAME_OF_VALUE.equals(field.getDisplayName())) {
			return false;
		}
		FieldFacade parent = field.getParent();
		if (!(parent instanceof NameValueFieldFacade)) {
			return false;
		}
		NameValueFieldFacade nameValueParent = (NameValueFieldFacade) parent;
		FieldFacade nameField = nameValueParent.getName();
		if (nameField == null) {
			return false;
		}
		String headerName = nameField.getStringValue();
		if (!"Authorization".equalsIgnoreCase(headerName)) {
			return false;
		}
		String normalizedValue = value.trim().toLowerCase();
		if (normalizedValue.startsWith("bearer ")) {
			return true;
		}
		if (normalizedValue.startsWith("authorization:")) {
			String headerContent = normalizedValue.substring(14).trim();
			if (headerContent.startsWith("bearer ")) {
				return true;
			}
		}
		return false;
	}
	
	/**
	 * Accepts the exact class name (case-sensitive) or the alias "sread" in any case.
	 */
	public static boolean isDetectorType(String detector) {
		if (!"StickyRegExAssignmentDetector".equals(detector)
				&& ! ("sread".equalsIgnoreCase(detector))) {
			return false;
		}
		return true;
	}
	
	
	public StickyRegExAssignmentDetector(Properties props, FieldAssignmentDetectorContext context) {
		super(props);
		// A usable metapattern takes precedence; search.pattern is read only when assembly
		// returned null.
		MetaPattern meta_pattern = assembleMetapattern(props);
		String search = null;
		if (meta_pattern != null) {
			search = meta_pattern._pattern;
		}
		if (search == null) {
			search = props.getProperty("search.pattern");
		}
		if (search == null) {
			throw new IllegalArgumentException("The parameter search.pattern is required");
		}
		_search_pattern  = Pattern.compile(search);
		// The pattern actually compiled, including one assembled from a metapattern, is written
		// back into the caller's Properties.
		props.setProperty("search.pattern.test", search);
		if (props.getProperty("custom-name") != null) {
			_custom_name = TranslatableText.parse(props
				.getProperty("custom-name"));
		}
		else {
			_custom_name = null;
		}
		
		// groups.count wins over the metapattern's counted groups, and with neither one group is
		// assumed. Arrays are sized groups+1 because index 0 stands for the whole match.
		String groupcount = props.getProperty("groups.count");
		int groups = 1;
		if (groupcount != null) {
			groups = Integer.parseInt(groupcount);
		}
		else if (meta_pattern != null) {
			groups = meta_pattern._capture_groups;
		}
		_content_type_must_match = props.getProperty("content_type.pattern");
		_field_must_match = new Pattern[groups+1][2];
		_sticky_capture_groups = new boolean[groups+1];
		for (int group=0; group<=groups; group++) {
			_field_must_match[group][0] = optionalPattern(props,
				"group"+group+".name.pattern");
			_field_must_match[group][1] = optionalPattern(props,
				"group"+group+".value.pattern");
			String stickyValue = props.getProperty("group"+group+".sticky");
			_sticky_capture_groups[group] = "true".equalsIgnoreCase(stickyValue);
			// A group is sticky if either its property or the metapattern template marks it.
			_sticky_capture_groups[group] |= meta_pattern != null && meta_pattern._sticky_capture_groups[group];
		}
		// A negative result is treated as "not configured" by every qualifier check in this class.
		_name_qualifier = optionalInteger(props, "name-must-match");
		_value_qualifier = optionalInteger(props, "value-must-match");
		// Qualifier groups are forced sticky, so they are compared against the field's pair rather
		// than offered as the value's origin.
		if (_name_qualifier >= 0) {
			_sticky_capture_groups[_name_qualifier] |= true;
		}
		if (_value_qualifier >= 0) {
			_sticky_capture_groups[_value_qualifier] |= true;
		}
		_equivalency_family_name = props.getProperty(
			"equivalency.name.family");
		_equivalency_family = context.getEquivalencyContext(_equivalency_family_name);
		// Without a source-filter property, response content is searched.
		if (props.getProperty("source-filter") == null) {
			_source_filter = HttpMessageFilters.CONTENT;
		}
		else {
			_source_filter = HttpMessageFilters.findFilter(props.getProperty("source-filter"));
		}
		_decodings = new HashSet<IVariableDecoder>(_decoders);
	}
	
	/**
	 * Holds the assembled regex, its total capture-group count and sticky flags indexed by group
	 * number, where index 0 is the whole match.
	 */
	private static class MetaPattern {
		private String _pattern;
		private int _capture_groups;
		private boolean[] _sticky_capture_groups;
		
		@Override
		public String toString() {
			// For example, flags false,true,true render as "011" after the pattern and group
			// count.
			String result = _pattern;
			result += " -- " + _capture_groups + " capture groups: ";
			for (int i=0; i<_sticky_capture_groups.length; i++) {
				result += (_sticky_capture_groups[i] ? '1' : '0');
			}
			return result;
		}
	}
	
	/**
	 * Each character of search.metapattern is one element looked up in the template. With
	 * metapattern "ab", capture.a=1, capture.b=2 and a sticky.b entry, the count is 3, a gets
	 * group 1, b gets groups 2 and 3, and the flags become [false,false,true,true]. Returns null
	 * when either property is absent or the template can't be read, so the constructor falls back
	 * to search.pattern.
	 */
	private static MetaPattern assembleMetapattern(Properties props) {
		String metapattern = props.getProperty("search.metapattern");
		String template_location = props.getProperty("metapattern.template");
		if (metapattern == null || template_location == null) {
			return null;
		}
		Properties template = new Properties();
		try {
			loadAndClose(template, new PreferenceFolder(TEMPLATES_FOLDER)
				.getPreferenceFile(template_location).openSource());
		}
		catch (IOException e) {
			return null;
		}
		MetaPattern result = new MetaPattern();
		result._pattern = "";
		result._capture_groups = 0;
		// The first pass only counts groups so the flag array can be sized before the second pass
		// marks it.
		for (int i=0; i<metapattern.length(); i++) {
			String element = metapattern.substring(i, i+1);
			String captures = template.getProperty("capture."+element);
			if (captures != null) {
				int capture_count = Integer.parseInt(captures);
				result._capture_groups += capture_count;
			}
		}
		result._sticky_capture_groups = new boolean[result._capture_groups+1];
		int capture_group = 1;
		// Second pass: each element with a capture count advances the group number by that count,
		// and "sticky.<c>" marks that element's groups.
		for (int i=0; i<metapattern.length(); i++) {
			String element = metapattern.substring(i, i+1);
			String captures = template.getProperty("capture."+element);
			if (captures != null) {
				int capture_count = Integer.parseInt(captures);
				// Any value of sticky.<c> marks the element's groups, not only "true", since only
				// presence is checked.
				String sticky_value = template.getProperty("sticky."+element);
				for (int g = 0; sticky_value != null && g < capture_count; g++) {
					result._sticky_capture_groups[capture_group + g] = true;
				}
				capture_group += capture_count;
			}
			
		}
		for (int i=0; i<metapattern.length(); i++) {
			String element = metapattern.substring(i, i+1);
			// An element with no template entry is copied into the pattern literally.
			String template_value = template.getProperty(element);
			if (template_value == null) {
				template_value = element;
			}
			result._pattern += template_value;
		}
		return result;
	}
	
	/**
	 * try-with-resources closes the stream even when load throws.
	 */
	private static void loadAndClose(Properties props, java.io.InputStream in) throws IOException {
		try (java.io.InputStream source = in) {
			props.load(source);
		}
	}
	
	private static final String TEMPLATES_FOLDER = "dfc_templates";
	
	private final Pattern _search_pattern;
	private final String _content_type_must_match;
	
	
	private final String _equivalency_family_name;
	private final FieldNameEquivalencyContext.Equivalency _equivalency_family;
	private final int _name_qualifier;
	private final int _value_qualifier;
	/**
	 * Per group, [0] is the name pattern and [1] the value pattern; either is null when not
	 * configured.
	 */
	private final Pattern[][] _field_must_match;
	private final boolean[] _sticky_capture_groups;
	private final HttpMessageFilter _source_filter;
	private final TranslatableText _custom_name;
	

	
	/**
	 * A null qualifier never disqualifies; otherwise the whole value must match, since matches()
	 * is used rather than find().
	 */
	private static boolean disqualify(Pattern qualifier, String value) {
		if (qualifier != null && isDisqualified(qualifier, value)) {
			return true;
		}
		return false;
	}

	private static boolean isDisqualified(Pattern qualifier, String value) {
		return !qualifier.matcher(value).matches();
	}
	
	/**
	 * For the value half of a pair the pair's name string is tested. When a pattern is set, the
	 * name half of a pair and a pair field itself are always rejected. Any other field is tested
	 * by its display name.
	 */
	private static boolean disqualifyByName(Pattern qualifier, FieldFacade field) {
		if (qualifier == null) {
			return false;
		}
		String name = field.getDisplayName();
		FieldFacade parent = field.getParent();
		if (parent instanceof NameValueFieldFacade) {
			if (!NameValueFieldFacade.NAME_OF_VALUE.equals(name)) {
				return true;
			}
			name = ((NameValueFieldFacade) parent).getName().getStringValue();
		}
		else if (field instanceof NameValueFieldFacade) {
			return true;
		}
		return isDisqualified(qualifier, name);
	}
	

	
	
	private static class FieldQualifierData {
		FieldFacade _name;
		FieldFacade _value;
		String _name_string;
		String _value_string;
	}
	
	/**
	 * Collects the name and value of the field's name/value pair needed by the
	 * 'name must match' and 'value must match' rules. Returns null if a required
	 * part is missing or the field itself is one of the qualifying parts.
	 */
	private FieldQualifierData getQualifierData(FieldFacade field) {
		FieldQualifierData qualifier_data = new FieldQualifierData();
		if (field.getParent() instanceof NameValueFieldFacade) {
			if (_name_qualifier >= 0 || _value_qualifier >= 0) {
				qualifier_data._name = ((NameValueFieldFacade) field.getParent()).getName();
				qualifier_data._value = ((NameValueFieldFacade) field.getParent()).getValue();
				// If either half is missing, both are cleared, so a required qualifier fails the
				// checks below.
				if (qualifier_data._name == null || qualifier_data._value == null) {
					qualifier_data._name = null;
					qualifier_data._value = null;
				}
				else {
					qualifier_data._name_string = qualifier_data._name.getStringValue();
					qualifier_data._value_string = qualifier_data._value.getStringValue();
				}
				// Halves that no qualifier needs are dropped, while their strings are kept.
				if (_name_qualifier < 0) {
					qualifier_data._name = null;
				}
				if (_value_qualifier < 0) {
					qualifier_data._value = null;
				}
			}
		}
		// A required qualifier with no pair to draw from rejects the field; with no qualifiers
		// configured an empty, non-null result is returned.
		if (_name_qualifier >= 0 && qualifier_data._name == null) {
			return null;
		}
		if (_value_qualifier >= 0 && qualifier_data._value == null) {
			return null;
		}
		// A field that is itself the qualifying part is rejected, so it is never compared against
		// its own sticky group.
		if ((_name_qualifier >= 0 && field.equals(qualifier_data._name))
			|| (_value_qualifier >= 0 && field.equals(qualifier_data._value))) {
			return null;
		}
		return qualifier_data;
	}
	
	
	@Override
	public void findAssignments(
			FieldSource fieldsource,
			AssignmentSource source,
			AssignmentCollector collector) {
		// The content-type check runs first and skips all other work on mismatch.
		if (_content_type_must_match != null
			&& !TextContentConfigurationUtils.doesContentTypeMatch(_content_type_must_match, source)) {
			return;
		}
		FieldFacade field = fieldsource.getField();
		String value = field.getStringValue();
		
		FieldQualifierData qualifier_data = getQualifierData(field);
		if (qualifier_data == null) {
			return;
		}
		
		//Before doing the expensive step of cached matching, ensure that answer could possibly still make sense:
		BitSet testgroups = new BitSet(_field_must_match.length);
		// A group stays a candidate only if its name and value constraints pass; group 0 also
		// needs at least one constraint. With one group and no constraints, group 0 is dropped and
		// the set is {1}.
		for (int group=0; group<_field_must_match.length; group++) {
			Pattern[] group_match_constraints = _field_must_match[group];
			boolean disqualified = disqualifyByName(group_match_constraints[0], 
					field) || disqualify(group_match_constraints[1], value);
			if (group ==0 ) {
				disqualified |= (group_match_constraints[0] == null
					&& group_match_constraints[1] == null);
			}
			testgroups.set(group,!disqualified);
		}
		// When every group is ruled out, the response text is never scanned.
		if (testgroups.isEmpty()) {
			return;
		}
		
		HttpTransaction txn = source.getTransaction();
		if (_source_filter.captureText(txn.getResponse()) == null) {
			return;
		}
		StickyCachedMatchResult cached_matches = null;
		synchronized (_cached_matches) {
			cached_matches = _cached_matches.get(txn);
			if (cached_matches == null) {
				cached_matches = new StickyCachedMatchResult(_search_pattern,
					_sticky_capture_groups, _source_filter.captureText(txn.getResponse()),
					null);
				
				
				_cached_matches.put(txn, cached_matches);
			}
		}
		
		StickyCachedMatchResult.CachedMatcher matcher = cached_matches.new CachedMatcher();
		matches:
		while (matcher.find()) {
			// Both arrays are indexed by group number; slots for non-sticky groups stay null.
			DataSource[] stickies = new DataSource[_sticky_capture_groups.length];
			FieldFacade[] sticky_fields = new FieldFacade[_sticky_capture_groups.length];
			for (int i=0; i<_sticky_capture_groups.length; i++) {
				if (!_sticky_capture_groups[i]) {
					continue;
				}
				if (matcher.group(i) == null) {
					// a sticky group that did not participate rules out this match
					continue matches;
				}
				
				// The captured name is compared with the pair's name using the equivalency family,
				// ignoring encoding. DIFFERENT rejects the match, EQUIVALENT stores the captured
				// text as a fixed value, and EQUAL links the name field's current source. Any
				// other result leaves the slot null.
				if (i == _name_qualifier && field.getParent() instanceof NameValueFieldFacade) {
					RegExExtractor.EquivalencyResult name_equivalency_result = RegExExtractor.equivalentIgnoreEncoding(
						_equivalency_family, matcher.group(_name_qualifier), qualifier_data._name_string);
					if (name_equivalency_result == RegExExtractor.EquivalencyResult.DIFFERENT) {
						continue matches;
					}
					else if (name_equivalency_result == RegExExtractor.EquivalencyResult.EQUIVALENT) {
						stickies[_name_qualifier] = new FixedValueSource<>(
							DataSourceInitializer.createAutomaticContext(),
							matcher.group(_name_qualifier),
							source.getResponse().getSpecifiedTextCharsetName());
					}
					else if (name_equivalency_result == RegExExtractor.EquivalencyResult.EQUAL) {
						stickies[_name_qualifier] = qualifier_data._name.getCurrentSource(
							false);
					}
				}
				else if (i == _value_qualifier && field.getParent() instanceof NameValueFieldFacade) {
					// The captured value must equal the pair's value ignoring encoding; when it
					// does, the value field's current source is linked, but only for a group above
					// 0, so a whole-match value qualifier leaves its slot null.
					boolean value_equivalency_result = RegExExtractor.equalsIgnoreEncoding(
						matcher.group(_value_qualifier), qualifier_data._value_string);
					if (!value_equivalency_result) {
						continue matches;
					}
					else if (_value_qualifier > 0 && value_equivalency_result) {
						stickies[_value_qualifier] = qualifier_data._value.getCurrentSource(
							false);
					}
				}
					
				else {			
					// Other sticky groups become fixed values of the captured text, using the
					// response's declared charset name.
					stickies[i] = new FixedValueSource<>(
						DataSourceInitializer.createNewContext(AutomatedDataSourceAuthor.ASM),
						matcher.group(i), source.getResponse().getSpecifiedTextCharsetName());
				}
			}
			int group = -1;
			// Walks the candidate groups in ascending order; sticky groups are skipped because
			// they are constraints, not origins.
			while ((group = testgroups.nextSetBit(group+1)) >= 0) {
				if (group <_sticky_capture_groups.length && _sticky_capture_groups[group]) {
					continue;
				}
				String found = matcher.group(group);
				if (found == null) {
					continue;
				}
				// Empty options mean the captured text doesn't correspond to the field's value;
				// otherwise the first option is used.
				Collection<EncodingMatch> encoding_options = getMatchOptions(found, field, source);
				if (encoding_options.isEmpty()) {
					continue;
				}
				AssignmentConfidence maxconf = getMaximumConfidence();
				Assignment assignment;
				// The decision is made on the field's full value, not on the captured text.
				if (isBearerTokenAuthorizationHeader(field, value)) {
					assignment = new BearerTokenExtractionAssignment(source,
							_search_pattern, matcher.getIndex(), group,
							CollectionUtils.first(encoding_options), stickies, sticky_fields,  _source_filter, _custom_name);
				} else {
					assignment = new StickyRegExExtractionAssignment(source,
							_search_pattern, matcher.getIndex(), group,
							CollectionUtils.first(encoding_options), stickies, sticky_fields,  _source_filter, _custom_name);
				}
				collector.addAssignment(assignment, maxconf);
				// Stops as soon as the collector will take no more assignments at this confidence.
				if (!collector.willAcceptAssignments(maxconf)) {
					return;
				}
			}	
		}
	}
	
	
	@Override
	public Set<String> getFieldEquivalencyFamilies() {
		if (_equivalency_family_name == null) {
			return Collections.emptySet();
		}
		return Collections.singleton(_equivalency_family_name);
	}
	
	/**
	 * A plain HashMap, so every access goes through the synchronized block in findAssignments.
	 */
	private final Map<HttpTransaction,StickyCachedMatchResult> _cached_matches
		= new HashMap<HttpTransaction,StickyCachedMatchResult>();
	private final Set<IVariableDecoder> _decodings;


	/**
	 * 	Override to handle Bearer Token authorization headers.
	 */
	@Override
	protected Collection<EncodingMatch> getMatchOptions(CharSequence captured,
			FieldFacade field, AssignmentSource assignmentsrc) {
		// For a bearer header, an optional "authorization:" prefix (14 characters) and then the
		// 7-character "bearer " are cut, and the rest must equal the captured text exactly.
		// "Authorization: Bearer abc" yields "abc", giving one option with the null decoder; any
		// other capture yields no options, and the base decodings are not tried.
		String fieldValue = field.getStringValue();
		if (isBearerTokenAuthorizationHeader(field, fieldValue)) {
			String normalizedValue = fieldValue.trim();
			if (normalizedValue.toLowerCase().startsWith("authorization:")) {
				normalizedValue = normalizedValue.substring(14).trim();
			}
			// Case needn't be checked here: the earlier test already confirmed a "bearer " prefix
			// in any case.
			normalizedValue = normalizedValue.substring(7).trim(); // Remove "bearer " prefix
			if (normalizedValue.equals(captured.toString())) {
				return Collections.singletonList(new EncodingMatch(IVariableDecoder.NULL_DECODER, false));
			} else {
				return Collections.emptyList();
			}
		}
		return super.getMatchOptions(captured, field, assignmentsrc);
	}
}
