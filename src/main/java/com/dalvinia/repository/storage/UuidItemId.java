/*
 * Identifies repository items by a UUID. Two ids are equal when their UUIDs are equal, and the
 * hash and text form come from the UUID.
 */
package com.dalvinia.repository.storage;

import com.dalvinia.repository.RepositoryItemID;

import java.util.UUID;

/**
 * An item id made of a UUID.
 */
public class UuidItemId implements RepositoryItemID
{
	/**
	 * Creates a new, random id.
	 */
	public UuidItemId()
	{
		this(UUID.randomUUID());
	}

	public UuidItemId(UUID uuid)
	{
		// A null UUID is refused here, so equals, hashCode and toString never meet null.
		if (uuid == null)
			throw new NullPointerException("uuid");
		_uuid = uuid;
	}

	@Override
	public boolean equals(Object o)
	{
		return o instanceof UuidItemId && _uuid.equals(((UuidItemId) o)._uuid);
	}

	@Override
	public int hashCode()
	{
		return _uuid.hashCode();
	}

	@Override
	public String toString()
	{
		return _uuid.toString();
	}

	private final UUID _uuid;
	private static final long serialVersionUID = 1L;
}
