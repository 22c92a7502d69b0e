package com.dalvinia.trainer.playback.fields;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * A field made of named components whose children are its (present) components.
 */
public abstract class BaseComponentFieldFacade extends BaseFieldFacade implements ComponentFieldFacade
{
	protected BaseComponentFieldFacade(FieldFacade parent, FieldFacadeRelativeUID uid, String display_name)
	{
		super(parent, uid, display_name);
	}

	@Override
	public Collection<? extends FieldFacade> getChildren()
	{
		List<FieldFacade> children = new ArrayList<FieldFacade>();
		for (FieldFacade component : getComponents().values())
			if (component != null)
				children.add(component);
		return children;
	}
}
