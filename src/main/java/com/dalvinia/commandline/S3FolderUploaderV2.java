package com.dalvinia.commandline;

import com.dalvinia.cloud.AwsServiceFactory;
import com.dalvinia.cloud.abstraction.AwsCredentials;
import com.dalvinia.cloud.abstraction.S3Operations;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Uploads every file of a folder, recursively, to an S3 bucket. Each file's key is the prefix followed by its path
 * relative to the folder, with '/' as separator.
 */
public class S3FolderUploaderV2
{
	public S3FolderUploaderV2(AwsCredentials credentials, String bucket, String prefix, File folder)
	{
		_credentials = credentials;
		_bucket = bucket;
		_prefix = prefix == null ? "" : prefix;
		_folder = folder;
	}

	/**
	 * Replaces the S3 operations used for the upload.
	 */
	public void setS3Operations(S3Operations s3ops)
	{
		_s3ops = s3ops;
	}

	/**
	 * @return The S3 operations used; created from the credentials on first use unless set.
	 */
	public synchronized S3Operations getS3Operations()
	{
		if(_s3ops == null)
			_s3ops = AwsServiceFactory.createS3Operations(_credentials.getAccessKey(), _credentials.getSecretKey(), S3FileUploaderV2.DEFAULT_REGION);
		return _s3ops;
	}

	/**
	 * Uploads the folder's files.
	 *
	 * @return The keys written, in upload order.
	 * @throws FileNotFoundException If the folder does not exist.
	 */
	public List<String> upload() throws FileNotFoundException
	{
		if(!_folder.isDirectory())
			throw new FileNotFoundException(_folder.getPath());
		S3Operations s3ops = getS3Operations();
		List<String> keys = new ArrayList<String>();
		String base = _prefix;
		if(base.length() > 0 && !base.endsWith("/"))
			base = base + "/";
		uploadFolder(s3ops, _folder, base, keys);
		return keys;
	}

	private void uploadFolder(S3Operations s3ops, File folder, String key_prefix, List<String> keys)
	{
		File[] children = folder.listFiles();
		if(children == null)
			return;
		Arrays.sort(children);
		for(File child : children)
		{
			if(child.isDirectory())
				uploadFolder(s3ops, child, key_prefix + child.getName() + "/", keys);
			else if(child.isFile())
			{
				String key = key_prefix + child.getName();
				s3ops.putObject(_bucket, key, child);
				keys.add(key);
			}
		}
	}

	public String getBucket()
	{
		return _bucket;
	}

	public File getFolder()
	{
		return _folder;
	}

	private final AwsCredentials _credentials;
	private final String _bucket;
	private final String _prefix;
	private final File _folder;
	private S3Operations _s3ops;
}
