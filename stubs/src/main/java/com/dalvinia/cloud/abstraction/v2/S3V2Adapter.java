/*
 * Stand-in for the S3 adapter of the maker's private SDK bundle com.dalvinia.awssdkv2, which AwsServiceFactory loads
 * by name. Instead of calling Amazon S3 it stores each object as a file under the preferences folder:
 * cloud-stand-ins/s3/BUCKET/KEY. A bucket is created by its first object.
 */
package com.dalvinia.cloud.abstraction.v2;

import com.dalvinia.cloud.abstraction.S3Operations;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.stream.Stream;

public class S3V2Adapter implements S3Operations
{
	/**
	 * Uses the credentials of the environment or of the system properties, as {@link Ec2V2Adapter#Ec2V2Adapter(String)}.
	 */
	public S3V2Adapter(String region)
	{
		this(Ec2V2Adapter.defaultCredential("AWS_ACCESS_KEY_ID", "aws.accessKeyId"), Ec2V2Adapter.defaultCredential("AWS_SECRET_ACCESS_KEY", "aws.secretKey"), region);
	}

	public S3V2Adapter(String access_key, String secret_key, String region)
	{
		_access_key = access_key;
		_secret_key = secret_key;
	}

	@Override
	public void putObject(String bucket, String key, File file)
	{
		Path target = getObjectPath(bucket, key);
		try
		{
			Files.createDirectories(target.getParent());
			Files.copy(file.toPath(), target, StandardCopyOption.REPLACE_EXISTING);
		}
		catch(IOException e)
		{
			throw new UncheckedIOException("unable to store s3://" + bucket + "/" + key, e);
		}
	}

	@Override
	public boolean doesObjectExist(String bucket, String key)
	{
		return Files.isRegularFile(getObjectPath(bucket, key));
	}

	@Override
	public List<String> listObjects(String bucket, String prefix)
	{
		return listKeys(getBucketPath(bucket), prefix);
	}

	/**
	 * @return The keys of the objects stored in the bucket folder that start with the prefix, sorted.
	 */
	static List<String> listKeys(Path root, String prefix)
	{
		List<String> keys = new ArrayList<String>();
		if(!Files.isDirectory(root))
			return keys;
		try(Stream<Path> files = Files.walk(root))
		{
			files.filter(Files::isRegularFile).forEach(path -> keys.add(root.relativize(path).toString().replace(File.separatorChar, '/')));
		}
		catch(IOException e)
		{
			throw new UncheckedIOException("unable to list " + root, e);
		}
		if(prefix != null && !prefix.isEmpty())
			keys.removeIf(key -> !key.startsWith(prefix));
		Collections.sort(keys);
		return keys;
	}

	private Path getBucketPath(String bucket)
	{
		if(_access_key == null || _access_key.isEmpty() || _secret_key == null || _secret_key.isEmpty())
			throw new IllegalStateException("InvalidAccessKeyId: The AWS Access Key Id you provided does not exist in our records.");
		if(bucket == null || !bucket.matches("[a-z0-9][a-z0-9.-]{1,61}[a-z0-9]"))
			throw new IllegalArgumentException("InvalidBucketName: The specified bucket is not valid: " + bucket);
		return new File(StandInState.getFolder(), "s3/" + bucket).toPath();
	}

	private Path getObjectPath(String bucket, String key)
	{
		Path root = getBucketPath(bucket);
		Path path = root.resolve(key).normalize();
		if(key == null || key.isEmpty() || !path.startsWith(root) || path.equals(root))
			throw new IllegalArgumentException("InvalidArgument: The key is not valid: " + key);
		return path;
	}

	private final String _access_key;
	private final String _secret_key;
}
