package com.dalvinia.trainer.playback.fields.asm2;

import com.aldelix.param.OutOfDataError;
import com.aldelix.util.TranslatableText;
import com.dalvinia.net.encoding.IVariableDecoder;
import com.dalvinia.net.http.HttpRequest;
import com.dalvinia.net.http.HttpResponse;
import com.dalvinia.net.http.HttpTransaction;
import com.dalvinia.net.http.UserState;
import com.dalvinia.net.http.extractor.BaseExtractor;
import com.dalvinia.net.http.extractor.ExtractorSourceNotFoundException;
import com.dalvinia.net.http.extractor.HttpMessageFilter;
import com.dalvinia.net.http.extractor.HttpMessageFilters;
import com.dalvinia.net.http.extractor.RegExExtractor;
import com.dalvinia.trainer.playback.datasource2.DataSource;
import com.dalvinia.trainer.playback.datasource2.DataSourceAssembler;
import com.dalvinia.trainer.playback.datasource2.Http;
import com.dalvinia.trainer.playback.fields.FieldFacade;

import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Assigns a field the text that a group of a regular expression matches in the response of a
 * source transaction. The match is picked by its number among the matches whose sticky groups
 * match the values of the sticky sources (all matches when there are none), so that the right
 * match is found again when the response changes.
 */
public class StickyRegExExtractionAssignment extends UserStateVariableAssignment
{
	/**
	 * @param source the transaction whose response holds the value
	 * @param pattern the expression
	 * @param match_index which match (from 1) among those whose sticky groups match
	 * @param group the group that holds the value
	 * @param encoding how the matched text becomes the value
	 * @param stickies for each group, the source of the value the group must match, or null
	 * @param sticky_fields for each group, the field the sticky source reads, or null; these fields
	 *        are configured first
	 * @param filter the part of the response searched
	 * @param custom_name the name of the rule that found the match, or null
	 */
	public StickyRegExExtractionAssignment(AssignmentSource source, Pattern pattern, int match_index, int group,
			EncodingMatch encoding, DataSource[] stickies, FieldFacade[] sticky_fields, HttpMessageFilter filter,
			TranslatableText custom_name)
	{
		_transaction = source.getTransaction();
		_pattern = pattern;
		_match_index = Math.max(1, match_index);
		_group = group;
		_encoding = encoding == null ? new EncodingMatch(IVariableDecoder.NULL_DECODER, false) : encoding;
		_stickies = stickies == null ? new DataSource[0] : stickies.clone();
		_sticky_fields = sticky_fields == null ? new FieldFacade[0] : sticky_fields.clone();
		_filter = filter == null ? HttpMessageFilters.CONTENT : filter;
		_custom_name = custom_name;
	}

	@Override
	protected String suggestVariableName(AssignmentContext context)
	{
		String name = super.suggestVariableName(context);
		if (_custom_name != null)
			return _custom_name.getText() + (name == null ? "" : "_" + name);
		return name;
	}

	@Override
	public void initalizeSourcePrerequisites(AssignmentContext context)
	{
		super.initalizeSourcePrerequisites(context);
		addExtractor(new StickyRegExExtractor(_pattern, getVariableName(context), _match_index, _group,
											  _encoding.getDecoder(), _stickies, _filter,
											  _custom_name == null ? null : _custom_name.getText()),
					 _transaction);
	}

	@Override
	protected boolean isOverridingParentEncoding()
	{
		return _encoding.isOverridingParentEncoding();
	}

	@Override
	public Set<FieldFacade> getDependancies()
	{
		Set<FieldFacade> dependencies = new LinkedHashSet<FieldFacade>();
		for (FieldFacade field : _sticky_fields)
			if (field != null)
				dependencies.add(field);
		return dependencies;
	}

	@Override
	public boolean equals(Object obj)
	{
		if (!super.equals(obj))
			return false;
		StickyRegExExtractionAssignment other = (StickyRegExExtractionAssignment) obj;
		return _transaction == other._transaction && _pattern.pattern().equals(other._pattern.pattern())
				&& _match_index == other._match_index && _group == other._group && _encoding.equals(other._encoding)
				&& _filter.equals(other._filter) && Arrays.equals(_sticky_fields, other._sticky_fields)
				&& describe(_stickies).equals(describe(other._stickies));
	}

	private static String describe(DataSource[] sources)
	{
		StringBuilder builder = new StringBuilder();
		for (DataSource source : sources)
			builder.append(source == null ? "-" : source.getClass().getName() + ':' + source).append('\u0000');
		return builder.toString();
	}

	@Override
	public int hashCode()
	{
		return System.identityHashCode(_transaction) ^ _pattern.pattern().hashCode() ^ (_match_index * 31 + _group);
	}

	@Override
	public String toString()
	{
		return getClass().getSimpleName() + "['" + _pattern.pattern() + "' group " + _group + " match " + _match_index
			+ " of " + _transaction.getRequest().getRequestLine() + "]";
	}

	/**
	 * Extracts the group of the chosen match into the variable. Sticky sources are assembled when
	 * the extractor runs; a match qualifies when each sticky group equals (ignoring URL and HTML
	 * encoding) the value of its source.
	 */
	static class StickyRegExExtractor extends BaseExtractor
	{
		StickyRegExExtractor(Pattern pattern, String variable_name, int match_index, int group, IVariableDecoder decoder,
							 DataSource[] stickies, HttpMessageFilter filter, String rule_name)
		{
			_pattern = pattern;
			_variable_name = variable_name;
			_match_index = match_index;
			_group = group;
			_decoder = decoder;
			_stickies = stickies;
			_filter = filter;
			_rule_name = rule_name;
		}

		@Override
		public String getVariableName()
		{
			return _variable_name;
		}

		@Override
		public boolean requiresContent()
		{
			return _filter != HttpMessageFilters.HEADERS;
		}

		@SuppressWarnings("unchecked")
		@Override
		public Set<DataSource<Http>> getDependencies()
		{
			Set<DataSource<Http>> dependencies = new LinkedHashSet<DataSource<Http>>();
			for (DataSource source : _stickies)
				if (source != null)
					dependencies.add(source);
			return dependencies.isEmpty() ? null : dependencies;
		}

		@Override
		public void extractData(HttpRequest request, HttpResponse response, UserState user, DataSourceAssembler assembler)
			throws ExtractorSourceNotFoundException, OutOfDataError
		{
			String text = response == null ? null : _filter.captureText(response);
			if (text == null)
				throw new ExtractorSourceNotFoundException("Response has no text to search");
			String[] sticky_values = new String[_stickies.length];
			for (int i = 0; i < _stickies.length; i++)
				if (_stickies[i] != null)
					sticky_values[i] = DataSourceAssembler.getValueAsString(assembler, _stickies[i]);

			Matcher m = _pattern.matcher(text);
			int found = 0;
			matches:
			while (m.find())
			{
				for (int i = 0; i < sticky_values.length && i <= m.groupCount(); i++)
					if (sticky_values[i] != null && !RegExExtractor.equalsIgnoreEncoding(m.group(i), sticky_values[i]))
						continue matches;
				if (++found < _match_index)
					continue;
				String value = m.group(_group);
				if (value == null)
					value = "";
				user.setVariable(_variable_name,
								 _decoder.toDecodedForm(value).toString().getBytes(response.getTextCharset()));
				return;
			}
			throw new ExtractorSourceNotFoundException("No match " + _match_index + " for " + _pattern.pattern());
		}

		@Override
		public Object[] getMatchComponents()
		{
			return new Object[] { _pattern.pattern() };
		}

		@Override
		public String toString()
		{
			return (_rule_name == null ? "" : _rule_name + ": ") + "extract '" + _pattern.pattern() + "' group " + _group
				+ " of match " + _match_index + " into user variable '" + _variable_name + "'" + getSuperString();
		}

		private final Pattern _pattern;
		private final String _variable_name;
		private final int _match_index;
		private final int _group;
		private final IVariableDecoder _decoder;
		private final DataSource[] _stickies;
		private final HttpMessageFilter _filter;
		private final String _rule_name;
		private static final long serialVersionUID = 1L;
	}

	private final HttpTransaction _transaction;
	private final Pattern _pattern;
	private final int _match_index;
	private final int _group;
	private final EncodingMatch _encoding;
	private final DataSource[] _stickies;
	private final FieldFacade[] _sticky_fields;
	private final HttpMessageFilter _filter;
	private final TranslatableText _custom_name;
}
