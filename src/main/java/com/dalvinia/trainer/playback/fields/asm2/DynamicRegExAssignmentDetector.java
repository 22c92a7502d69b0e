package com.dalvinia.trainer.playback.fields.asm2;

import com.dalvinia.trainer.playback.fields.FieldFacade;
import com.dalvinia.trainer.playback.fields.FieldFacades;

import java.util.Properties;
import java.util.regex.Pattern;

/**
 * A custom rule whose regular expression is made for each field from a template in which
 * "${name}" stands for the (quoted) name of the field's pair, e.g.
 * <code>"${name}"\s*:\s*"([^"]*)"</code> finds the value of a JSON property of the field's name.
 * <p>
 * Properties: search.template (required; it must contain ${name}), value.group (the group holding
 * the value, default 1), and those of all regular expression rules (accept.field.name,
 * accept.field.value, content_type.pattern, source-filter, custom-name, confidence).
 */
public class DynamicRegExAssignmentDetector extends RegExDetectorBase
{
	public static boolean isDetectorType(String detector)
	{
		return "DynamicRegExAssignmentDetector".equals(detector) || "dread".equalsIgnoreCase(detector);
	}

	public DynamicRegExAssignmentDetector(Properties props)
	{
		super(props);
		_template = props.getProperty("search.template");
		if (_template == null || !_template.contains(NAME_MARK))
			throw new IllegalArgumentException("The parameter search.template is required and must contain " + NAME_MARK);
		_value_group = Integer.parseInt(props.getProperty("value.group", "1"));
		if (_value_group < 0 || _value_group > Pattern.compile(_template.replace(NAME_MARK, "x")).matcher("").groupCount())
			throw new IllegalArgumentException("value.group " + _value_group + " is not a group of " + _template);
	}

	/**
	 * Returns the expression for fields of the given name.
	 */
	protected Pattern createPattern(String name)
	{
		return Pattern.compile(_template.replace(NAME_MARK, Pattern.quote(name)));
	}

	protected int getValueGroup()
	{
		return _value_group;
	}

	@Override
	protected void findMatches(FieldSource fieldsource, AssignmentSource source, AssignmentCollector collector)
	{
		FieldFacade field = fieldsource.getField();
		String name = FieldFacades.lookupName(field);
		if (name == null || name.isEmpty())
			return;
		collectMatches(createPattern(name), getValueGroup(), false, field, source, collector, getMaximumConfidence());
	}

	static final String NAME_MARK = "${name}";
	private final String _template;
	private final int _value_group;
}
