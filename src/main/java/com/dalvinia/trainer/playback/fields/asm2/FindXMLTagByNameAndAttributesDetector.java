package com.dalvinia.trainer.playback.fields.asm2;

import com.dalvinia.trainer.playback.fields.CustomFieldConfigurationRule;
import com.dalvinia.trainer.playback.fields.FieldFacade;
import com.dalvinia.trainer.playback.fields.FieldFacades;

import java.util.Properties;
import java.util.regex.Pattern;

/**
 * A custom rule that finds field values in XML (or HTML) elements: the element is named by the
 * rule or, without a name, by the name of the field's pair, and may have to carry given
 * attributes. One rule makes two detectors: one takes the value from the text content of the
 * element, the other from one of its attributes.
 * <p>
 * Properties: tag.name (the element name; default the field's name), attributes (required
 * attributes as name=value pairs separated by commas), value.attribute (the attribute holding the
 * value; default "value"), and those of all regular expression rules.
 */
public class FindXMLTagByNameAndAttributesDetector extends DynamicRegExAssignmentDetector
{
	public static boolean isDetectorType(String detector)
	{
		return "FindXMLTagByNameAndAttributesDetector".equals(detector) || "fxtd".equalsIgnoreCase(detector);
	}

	/**
	 * @param element_text true for the detector that takes the element's text, false for the one
	 *        that takes the value attribute
	 */
	public static CustomFieldConfigurationRule makeDetector(boolean element_text, Properties props,
															 FieldAssignmentDetectorContext context)
	{
		Properties own = new Properties();
		for (String key : props.stringPropertyNames())
			own.setProperty(key, props.getProperty(key));
		own.setProperty("search.template", DynamicRegExAssignmentDetector.NAME_MARK);
		own.setProperty("value.group", "0");
		return new FindXMLTagByNameAndAttributesDetector(element_text, own);
	}

	private FindXMLTagByNameAndAttributesDetector(boolean element_text, Properties props)
	{
		super(props);
		_element_text = element_text;
		_tag_name = props.getProperty("tag.name");
		_value_attribute = props.getProperty("value.attribute", "value");
		StringBuilder attributes = new StringBuilder();
		if (getList(props, "attributes") != null)
			for (String attribute : getList(props, "attributes"))
			{
				int equals = attribute.indexOf('=');
				if (equals <= 0)
					throw new IllegalArgumentException("attribute without value: " + attribute);
				attributes.append("(?=[^>]*\\s").append(Pattern.quote(attribute.substring(0, equals)))
						  .append("\\s*=\\s*[\"']").append(Pattern.quote(attribute.substring(equals + 1))).append("[\"'])");
			}
		_attributes = attributes.toString();
	}

	@Override
	protected Pattern createPattern(String name)
	{
		String tag = Pattern.quote(_tag_name != null ? _tag_name : name);
		String start = "<(?:[\\w.-]+:)?" + tag + "(?=[\\s/>])" + _attributes;
		if (_element_text)
			return Pattern.compile(start + "[^>]*(?<!/)>([^<]*)</(?:[\\w.-]+:)?" + tag + "\\s*>");
		return Pattern.compile(start + "[^>]*\\s" + Pattern.quote(_value_attribute) + "\\s*=\\s*[\"']([^\"']*)[\"']");
	}

	@Override
	protected void findMatches(FieldSource fieldsource, AssignmentSource source, AssignmentCollector collector)
	{
		FieldFacade field = fieldsource.getField();
		String name = _tag_name != null ? _tag_name : FieldFacades.lookupName(field);
		if (name == null || name.isEmpty())
			return;
		collectMatches(createPattern(name), 1, _tag_name != null, field, source, collector, getMaximumConfidence());
	}

	private final boolean _element_text;
	private final String _tag_name;
	private final String _value_attribute;
	private final String _attributes;
}
