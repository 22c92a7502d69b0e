package com.dalvinia.commandline;

import com.dalvinia.cloud.AwsServiceFactory;
import com.dalvinia.cloud.abstraction.AwsCredentials;
import com.dalvinia.cloud.abstraction.S3Operations;

import java.io.File;
import java.io.FileNotFoundException;

/**
 * Uploads one file to an S3 bucket under a given key.
 */
public class S3FileUploaderV2
{
	/**
	 * Region used for the default S3 operations.
	 */
	public static final String DEFAULT_REGION = "us-east-1";

	public S3FileUploaderV2(AwsCredentials credentials, String bucket, String key, File file)
	{
		_credentials = credentials;
		_bucket = bucket;
		_key = key;
		_file = file;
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
			_s3ops = AwsServiceFactory.createS3Operations(_credentials.getAccessKey(), _credentials.getSecretKey(), DEFAULT_REGION);
		return _s3ops;
	}

	/**
	 * Uploads the file.
	 *
	 * @throws FileNotFoundException If the file does not exist.
	 */
	public void upload() throws FileNotFoundException
	{
		if(!_file.isFile())
			throw new FileNotFoundException(_file.getPath());
		getS3Operations().putObject(_bucket, _key, _file);
	}

	public String getBucket()
	{
		return _bucket;
	}

	public String getKey()
	{
		return _key;
	}

	public File getFile()
	{
		return _file;
	}

	private final AwsCredentials _credentials;
	private final String _bucket;
	private final String _key;
	private final File _file;
	private S3Operations _s3ops;
}
