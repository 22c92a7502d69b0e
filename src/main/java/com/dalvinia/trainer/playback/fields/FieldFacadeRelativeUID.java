/*
 * Wraps a required string id as a serializable key whose equality, hash and string form are those
 * of the id, so instances with the same id are interchangeable in maps and sets.
 */
package com.dalvinia.trainer.playback.fields;

import java.io.Serializable;

/**
 * Identifies a field among the children of its parent.
 */
public final class FieldFacadeRelativeUID implements Serializable
{
	public FieldFacadeRelativeUID(String id)
	{
		if (id == null)
			throw new NullPointerException("id");
		_id = id;
	}

	@Override
	public boolean equals(Object obj)
	{
		return obj instanceof FieldFacadeRelativeUID && _id.equals(((FieldFacadeRelativeUID) obj)._id);
	}

	@Override
	public int hashCode()
	{
		return _id.hashCode();
	}

	@Override
	public String toString()
	{
		return _id;
	}

	private final String _id;
	private static final long serialVersionUID = 1L;
}
