package com.dalvinia.trainer.playback.fields;

import com.dalvinia.trainer.playback.datasource2.Transform;
import com.dalvinia.trainer.playback.fields.parsers.Parser;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * A binary field made of named components, which are its children.
 */
public class ComponentBinaryFieldFacade extends BaseBinaryFieldFacade implements ComponentFieldFacade
{
	ComponentBinaryFieldFacade(FieldFacade parent, FieldFacadeRelativeUID uid, String display_name,
							   BinaryValueFieldData data, byte[] raw, FieldSourceBinding binding,
							   Transform required_encoding, Parser parser)
	{
		super(parent, uid, display_name, data, raw, binding, required_encoding, parser);
	}

	/**
	 * Returns the components by name, in their order in the field.
	 */
	@Override
	public synchronized Map<String, ? extends FieldFacade> getComponents()
	{
		if (_components == null)
		{
			LinkedHashMap<String, FieldFacade> components = new LinkedHashMap<String, FieldFacade>();
			addComponents(components);
			_components = Collections.unmodifiableMap(components);
		}
		return _components;
	}

	/**
	 * Adds the components of the field; none by default.
	 */
	protected void addComponents(LinkedHashMap<String, FieldFacade> components)
	{
	}

	@Override
	public List<? extends FieldFacade> getChildren()
	{
		List<FieldFacade> children = new ArrayList<FieldFacade>();
		for (FieldFacade component : getComponents().values())
			if (component != null)
				children.add(component);
		return children;
	}

	private Map<String, FieldFacade> _components;
}
