package com.dalvinia.repository.storage;

import java.io.IOException;

/**
 * Thrown when a repository file is already opened (locked) by this or another program.
 */
public class RepositoryLockedException extends IOException
{
	public RepositoryLockedException()
	{
		super("The repository is in use by another program");
	}

	public RepositoryLockedException(Throwable cause)
	{
		super("The repository is already open", cause);
	}

	private static final long serialVersionUID = 1L;
}
