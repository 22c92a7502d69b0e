package com.dalvinia.trainer.playback.fields;

import java.util.Map;

/**
 * A field made of named components.
 */
public interface ComponentFieldFacade extends FieldFacade
{
	/**
	 * Returns the components by name, in their order in the field; a component that is absent
	 * may map to null.
	 */
	Map<String, ? extends FieldFacade> getComponents();
}
