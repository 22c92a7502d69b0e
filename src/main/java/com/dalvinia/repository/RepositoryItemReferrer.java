package com.dalvinia.repository;

/**
 * A top-level item of a repository, which may hold {@link RepositoryItemReference}s.
 */
public interface RepositoryItemReferrer
{
	RepositoryItemID getId();
}
