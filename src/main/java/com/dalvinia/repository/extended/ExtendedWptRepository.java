package com.dalvinia.repository.extended;

import com.aldelix.io.FileInputProgressListener;
import com.aldelix.process.iProcessListener;
import com.dalvinia.repository.WptRepository;

import java.io.File;
import java.io.IOException;

/**
 * A repository kept as a folder. Its catalog is the file {@link #CATALOG_FILE_NAME} inside the
 * folder, and the lock file sits next to the folder as with a plain repository.
 */
public class ExtendedWptRepository extends WptRepository
{
	public ExtendedWptRepository(File location)
	{
		super(location);
	}

	/**
	 * A location that is an existing folder holds an extended repository.
	 */
	public static boolean isExtendedRepository(File location)
	{
		return location != null && location.isDirectory();
	}

	/**
	 * Returns the repository being opened on this thread, or null.
	 */
	public static WptRepository getRepositoryBeingOpened()
	{
		return DESERIALIZATION_IN_PROGRESS.get();
	}

	@Override
	public void open(File file, FileInputProgressListener listener) throws IOException, ClassNotFoundException
	{
		setSource(file);
		_trainer_file = new com.aldelix.trainer.model.TrainerFile();
		DESERIALIZATION_IN_PROGRESS.set(this);
		try
		{
			_trainer_file.restoreFromDisk(new File(file, CATALOG_FILE_NAME), listener);
		}
		finally
		{
			DESERIALIZATION_IN_PROGRESS.remove();
		}
		lock();
	}

	@Override
	protected void saveTrainerFile(File destination, iProcessListener listener) throws IOException
	{
		if (!destination.isDirectory() && !destination.mkdirs())
			throw new IOException("unable to create repository folder " + destination);
		super.saveTrainerFile(new File(destination, CATALOG_FILE_NAME), listener);
	}

	public static final String CATALOG_FILE_NAME = "repository" + DEFAULT_FILE_EXTENSION;
}
