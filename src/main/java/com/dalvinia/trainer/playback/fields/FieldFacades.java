package com.dalvinia.trainer.playback.fields;

/**
 * Queries on field facades.
 */
public final class FieldFacades
{
	private FieldFacades()
	{
	}

	/**
	 * Returns the name field of the pair the field belongs to: for the name or value of a pair
	 * the pair's name, for a pair its own name; else null.
	 */
	public static FieldFacade lookupNameField(FieldFacade field)
	{
		if (field == null)
			return null;
		if (field instanceof NameValueFieldFacade)
			return ((NameValueFieldFacade) field).getName();
		if (field.getParent() instanceof NameValueFieldFacade)
			return ((NameValueFieldFacade) field.getParent()).getName();
		return null;
	}

	/**
	 * Returns the name of the pair the field belongs to (see {@link #lookupNameField}), or null.
	 */
	public static String lookupName(FieldFacade field)
	{
		FieldFacade name = lookupNameField(field);
		return name == null ? null : name.getStringValue();
	}
}
