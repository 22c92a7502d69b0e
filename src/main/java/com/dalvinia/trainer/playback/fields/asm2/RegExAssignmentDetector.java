package com.dalvinia.trainer.playback.fields.asm2;

import com.dalvinia.net.http.extractor.RegExExtractor;
import com.dalvinia.trainer.playback.fields.FieldFacade;
import com.dalvinia.trainer.playback.fields.FieldFacades;
import com.dalvinia.trainer.playback.fields.NameValueFieldFacade;

import java.util.Collections;
import java.util.Properties;
import java.util.Set;
import java.util.regex.Pattern;

/**
 * A custom rule that finds field values as capture groups of a regular expression in responses.
 * <p>
 * Properties:
 * <ul>
 * <li>search.pattern (required): the expression</li>
 * <li>groups.count: the number of capture groups that may hold values (default 1)</li>
 * <li>groupN.name.pattern, groupN.value.pattern: the field's pair name and value must match the
 * pattern for group N to hold its value; group 0 (the whole match) is only used with one of
 * these</li>
 * <li>name-must-match: the group whose text must equal the name of the field's pair (ignoring URL
 * and HTML encoding), or be equivalent to it in the family equivalency.name.family</li>
 * <li>and those of all regular expression rules (accept.field.name, accept.field.value,
 * content_type.pattern, source-filter, custom-name, confidence)</li>
 * </ul>
 */
public class RegExAssignmentDetector extends RegExDetectorBase
{
	public static boolean isDetectorType(String detector)
	{
		return "RegExAssignmentDetector".equals(detector) || "read".equalsIgnoreCase(detector);
	}

	public RegExAssignmentDetector(Properties props, FieldAssignmentDetectorContext context)
	{
		super(props);
		String search = props.getProperty("search.pattern");
		if (search == null)
			throw new IllegalArgumentException("The parameter search.pattern is required");
		_search_pattern = Pattern.compile(search);
		int groups = Integer.parseInt(props.getProperty("groups.count", "1"));
		if (groups < 0 || groups > _search_pattern.matcher("").groupCount())
			throw new IllegalArgumentException("groups.count " + groups + " exceeds the groups of " + search);
		_field_must_match = new Pattern[groups + 1][2];
		for (int group = 0; group <= groups; group++)
		{
			_field_must_match[group][0] = optionalNamePattern(props, "group" + group + ".name.pattern");
			_field_must_match[group][1] = optionalPattern(props, "group" + group + ".value.pattern");
		}
		_name_qualifier = optionalInteger(props, "name-must-match");
		if (_name_qualifier > groups)
			throw new IllegalArgumentException("name-must-match " + _name_qualifier + " exceeds groups.count");
		_equivalency_family_name = props.getProperty("equivalency.name.family");
		_equivalency_family = context == null ? null : context.getEquivalencyContext(_equivalency_family_name);
	}

	@Override
	public Set<String> getFieldEquivalencyFamilies()
	{
		if (_equivalency_family_name == null)
			return Collections.emptySet();
		return Collections.singleton(_equivalency_family_name);
	}

	@Override
	protected void findMatches(FieldSource fieldsource, AssignmentSource source, AssignmentCollector collector)
	{
		FieldFacade field = fieldsource.getField();
		String name = FieldFacades.lookupName(field);
		if (_name_qualifier >= 0 && name == null)
			return;
		boolean[] candidates = new boolean[_field_must_match.length];
		boolean any = false;
		for (int group = 0; group < _field_must_match.length; group++)
		{
			Pattern name_pattern = _field_must_match[group][0];
			Pattern value_pattern = _field_must_match[group][1];
			boolean candidate = group != _name_qualifier
					&& (name_pattern == null || (name != null && name_pattern.matcher(name).matches()))
					&& (value_pattern == null || value_pattern.matcher(field.getStringValue()).matches());
			if (group == 0)
				candidate &= name_pattern != null || value_pattern != null;
			candidates[group] = candidate;
			any |= candidate;
		}
		if (!any)
			return;

		AssignmentConfidence confidence = getMaximumConfidence();
		MatchList matches = findAll(_search_pattern, true, source);
		if (matches == null)
			return;
		int number = 0;
		while (matches.find())
		{
			number++;
			if (_name_qualifier >= 0 && RegExExtractor.equivalentIgnoreEncoding(_equivalency_family,
					matches.group(_name_qualifier), name) == RegExExtractor.EquivalencyResult.DIFFERENT)
				continue;
			for (int group = 0; group < candidates.length; group++)
				if (candidates[group]
						&& !offer(_search_pattern, number, group, matches.group(group), field, source, collector, confidence))
					return;
		}
	}

	@Override
	protected boolean isCandidate(FieldFacade field)
	{
		return super.isCandidate(field) || NameValueFieldFacade.NAME_OF_VALUE.equals(field.getDisplayName());
	}

	private final Pattern _search_pattern;
	private final Pattern[][] _field_must_match;
	private final int _name_qualifier;
	private final String _equivalency_family_name;
	private final FieldNameEquivalencyContext.Equivalency _equivalency_family;
}
