package com.dalvinia.trainer.playback.fields.asm2;

import com.aldelix.util.Debug;
import com.dalvinia.filing.PreferenceFile;
import com.dalvinia.net.encoding.EntityDecoder;
import com.dalvinia.net.encoding.IVariableDecoder;
import com.dalvinia.net.http.extractor.HttpMessageFilters;
import com.dalvinia.trainer.playback.fields.FieldFacade;
import com.dalvinia.trainer.playback.fields.NameValueBinaryFieldFacade;
import com.dalvinia.trainer.playback.fields.NameValueFieldFacade;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

/**
 * A form field whose name changes from session to session (e.g. "token_4711"). The names are
 * described by regular expressions, one per line of the file DynamicFieldNames.txt ('#' starts a
 * comment). The name of a form field or query parameter that matches is taken, during playback,
 * from the input field of the same form in the nearest earlier response that holds it.
 */
public class DynamicallyNamedField implements FieldConfigurationDetector
{
	public DynamicallyNamedField(Pattern name_pattern)
	{
		_name_pattern = name_pattern;
		_search_pattern = Pattern.compile("<[^>]*\\bname\\s*=\\s*[\"'](" + name_pattern.pattern() + ")[\"']",
										  Pattern.CASE_INSENSITIVE);
	}

	/**
	 * Reads the name expressions of the file. A missing file gives none. A bad expression is
	 * skipped and logged with graceful failures, else it throws IllegalArgumentException.
	 */
	public static List<DynamicallyNamedField> parseConfiguration(PreferenceFile file, boolean graceful_failures)
		throws IOException
	{
		List<DynamicallyNamedField> fields = new ArrayList<DynamicallyNamedField>();
		URL source = file == null ? null : file.getSource();
		if (source == null)
			return fields;
		BufferedReader in = new BufferedReader(new InputStreamReader(source.openStream(), StandardCharsets.UTF_8));
		try
		{
			String line;
			while ((line = in.readLine()) != null)
			{
				line = line.trim();
				if (line.isEmpty() || line.startsWith("#"))
					continue;
				try
				{
					fields.add(new DynamicallyNamedField(Pattern.compile(line)));
				}
				catch (PatternSyntaxException pse)
				{
					if (!graceful_failures)
						throw new IllegalArgumentException("bad field name expression in " + source + ": " + line, pse);
					Debug.log.out("DynamicallyNamedField - bad field name expression in " + source + ": " + line, pse);
				}
			}
		}
		finally
		{
			in.close();
		}
		return fields;
	}

	@Override
	public AssignmentConfidence getMaximumConfidence()
	{
		return AssignmentConfidence.DEFINITE;
	}

	@Override
	public void findAssignments(FieldAssignmentHarness harness, FieldSource fieldsource, AssignmentCollector collector,
								ConfiguredTransactionIndex index)
	{
		FieldFacade field = fieldsource.getField();
		if (!NameValueFieldFacade.NAME_OF_NAME.equals(field.getDisplayName())
				|| !(field.getParent() instanceof NameValueBinaryFieldFacade))
			return;
		String name = field.getStringValue();
		if (!_name_pattern.matcher(name).matches())
			return;
		AssignmentConfidence confidence = getMaximumConfidence();
		AssignmentProspectIterator prospect = harness.createProspectIterator(fieldsource);
		while (collector.willAcceptAssignments(confidence) && prospect.previous())
		{
			String text = prospect.getResponse() == null ? null : HttpMessageFilters.CONTENT.captureText(prospect.getResponse());
			if (text == null)
				continue;
			Matcher m = _search_pattern.matcher(text);
			int number = 0;
			while (m.find())
			{
				number++;
				if (name.equals(DECODER.toDecodedForm(m.group(1)).toString()))
				{
					collector.addAssignment(new StickyRegExExtractionAssignment(prospect, _search_pattern, number, 1,
							new EncodingMatch(DECODER, false), null, null, HttpMessageFilters.CONTENT, null), confidence);
					break;
				}
			}
		}
	}

	@Override
	public String toString()
	{
		return "DynamicallyNamedField[" + _name_pattern.pattern() + "]";
	}

	private static final IVariableDecoder DECODER = EntityDecoder.suggestDecoder(IVariableDecoder.NULL_DECODER);
	private final Pattern _name_pattern;
	private final Pattern _search_pattern;
}
