package com.dalvinia.cloud.abstraction;

import java.io.File;
import java.util.List;

/**
 * The S3 calls the code makes, independent of any AWS SDK. An implementation is bound to one set of credentials and
 * one region. Failures are reported as unchecked exceptions.
 */
public interface S3Operations
{
	/**
	 * Stores the file's content under the key, replacing any object there.
	 */
	void putObject(String bucket, String key, File file);

	/**
	 * @return True if an object is stored under the key.
	 */
	boolean doesObjectExist(String bucket, String key);

	/**
	 * @param prefix Only keys starting with it are listed; null or "" lists all.
	 * @return The keys stored in the bucket, sorted.
	 */
	List<String> listObjects(String bucket, String prefix);
}
