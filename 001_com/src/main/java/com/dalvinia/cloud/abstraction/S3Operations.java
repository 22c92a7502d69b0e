package com.dalvinia.cloud.abstraction;

import java.io.File;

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
}
