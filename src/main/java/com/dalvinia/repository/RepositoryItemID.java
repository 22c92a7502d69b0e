package com.dalvinia.repository;

import java.io.Serializable;

/**
 * Identifies an item of a repository, across saving and loading. Ids are compared with equals.
 */
public interface RepositoryItemID extends Serializable
{
}
