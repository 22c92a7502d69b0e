package com.dalvinia.repository;

/**
 * Told when items are added to or removed from a repository.
 */
public interface RepositoryListener
{
	void itemAdded(Repository repository, Object item);

	void itemRemoved(Repository repository, Object item);
}
