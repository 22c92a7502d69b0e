package com.dalvinia.repository;

/**
 * Keeps the list of the repositories that are open in this program.
 */
public class RepositoryManager
{
	private RepositoryManager()
	{
	}

	public static synchronized RepositoryManager getInstance()
	{
		if (INSTANCE == null)
			INSTANCE = new RepositoryManager();
		return INSTANCE;
	}

	/**
	 * Returns the open repositories; adding to and removing from the list opens and closes them
	 * for the rest of the program.
	 */
	public RepositoryList getRepositoryList()
	{
		return _repositories;
	}

	private final RepositoryList _repositories = new RepositoryList();
	private static RepositoryManager INSTANCE;
}
