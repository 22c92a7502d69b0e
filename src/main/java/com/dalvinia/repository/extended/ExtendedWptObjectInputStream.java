package com.dalvinia.repository.extended;

import com.dalvinia.repository.Repository;

import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;

/**
 * The object stream a repository is read with. Items read from it can find the repository they
 * are loaded into.
 */
public class ExtendedWptObjectInputStream extends ObjectInputStream
{
	/**
	 * Reads for the repository being opened on this thread, if any.
	 */
	public ExtendedWptObjectInputStream(InputStream in) throws IOException
	{
		this(in, ExtendedWptRepository.getRepositoryBeingOpened());
	}

	public ExtendedWptObjectInputStream(InputStream in, Repository repository) throws IOException
	{
		super(in);
		_repository = repository;
	}

	/**
	 * Returns the repository the objects are loaded into, or null.
	 */
	public Repository getRepository()
	{
		return _repository;
	}

	private final Repository _repository;
}
