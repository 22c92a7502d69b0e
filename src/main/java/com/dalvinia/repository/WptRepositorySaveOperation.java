package com.dalvinia.repository;

import com.aldelix.process.iProcessListener;
import com.aldelix.util.Debug;

import java.io.File;
import java.io.IOException;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.concurrent.CountDownLatch;

/**
 * Saves a repository to a file. The content is first written beside the target and then moved
 * over it, so a failed save leaves the previous file intact.
 */
public class WptRepositorySaveOperation
{
	/**
	 * @param listener told about the progress of the save, or null
	 * @param runtime when given, the program waits at exit until the save is complete
	 */
	public WptRepositorySaveOperation(WptRepository repository, File destination, iProcessListener listener, Runtime runtime)
	{
		if (repository == null)
			throw new NullPointerException("repository");
		if (destination == null)
			throw new NullPointerException("destination");
		_repository = repository;
		_destination = destination;
		_listener = listener;
		_runtime = runtime;
	}

	/**
	 * Saves the repository and logs the outcome.
	 */
	public void saveAndNotify() throws IOException
	{
		final CountDownLatch done = new CountDownLatch(1);
		Thread hook = null;
		if (_runtime != null)
		{
			hook = new Thread("repository save of " + _destination)
			{
				@Override
				public void run()
				{
					try
					{
						done.await();
					}
					catch (InterruptedException e)
					{
						// exit anyway
					}
				}
			};
			_runtime.addShutdownHook(hook);
		}
		try
		{
			save();
			Debug.log.out("WptRepositorySaveOperation - saved " + _destination);
		}
		catch (IOException | RuntimeException e)
		{
			Debug.log.out("WptRepositorySaveOperation - unable to save " + _destination, e);
			throw e;
		}
		finally
		{
			done.countDown();
			if (hook != null)
			{
				try
				{
					_runtime.removeShutdownHook(hook);
				}
				catch (IllegalStateException exiting)
				{
					// the program is already shutting down
				}
			}
		}
	}

	private void save() throws IOException
	{
		File folder = _destination.getAbsoluteFile().getParentFile();
		if (folder != null && !folder.exists())
			folder.mkdirs();
		File temporary = new File(folder, _destination.getName() + ".saving");
		deleteRecursively(temporary);
		_repository.saveTrainerFile(temporary, _listener);
		if (_destination.isDirectory() && !temporary.isDirectory())
			throw new IOException(_destination + " is a folder");
		if (temporary.isDirectory())
			deleteRecursively(_destination);
		try
		{
			Files.move(temporary.toPath(), _destination.toPath(), StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
		}
		catch (AtomicMoveNotSupportedException e)
		{
			Files.move(temporary.toPath(), _destination.toPath(), StandardCopyOption.REPLACE_EXISTING);
		}
	}

	private static void deleteRecursively(File file)
	{
		File[] children = file.listFiles();
		if (children != null)
			for (File child : children)
				deleteRecursively(child);
		file.delete();
	}

	private final WptRepository _repository;
	private final File _destination;
	private final iProcessListener _listener;
	private final Runtime _runtime;
}
