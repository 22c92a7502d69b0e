/*
 * Answers whether an S3 object exists by asking S3 with the account's access key and secret key,
 * not by requesting the URL. The URL is built once in the constructor and is only handed out by
 * getUrl. Each check makes a fresh S3 client for the bucket's region, and any runtime failure
 * becomes UNKNOWN rather than ABSENT.
 */
package com.aldelix.trainer.controller.engines.amazon;

import com.aldelix.util.Debug;
import com.dalvinia.cloud.AwsServiceFactory;
import com.dalvinia.cloud.abstraction.S3Operations;

import java.net.MalformedURLException;
import java.net.URL;

/**
 * Checks for an object in an S3 bucket using an account's credentials. The URL is the object's virtual-hosted
 * address in the bucket's region.
 */
public class S3UrlChecker implements IUrlChecker
{
	public S3UrlChecker(AmazonConfiguration account, String bucket, AmazonRegion region, String key)
	{
		_account = account;
		_bucket = bucket;
		_region = region;
		_key = key;
		try
		{
			_url = new URL("https", bucket + ".s3." + region.getAWSRegionIdentifier() + ".amazonaws.com", "/" + key);
		}
		catch(MalformedURLException e)
		{
			// Rewrapped as an unchecked exception so a bad bucket or key fails at construction.
			throw new IllegalArgumentException("bad bucket or key: " + bucket + "/" + key, e);
		}
	}

	@Override
	public CheckResult check()
	{
		try
		{
			// The client's region is the one in the URL, so the lookup and the download address
			// point at the same place.
			S3Operations s3 = AwsServiceFactory.createS3Operations(_account.getAccessKeyId(), _account.getSecretKey(),
					_region.getAWSRegionIdentifier());
			return s3.doesObjectExist(_bucket, _key) ? CheckResult.PRESENT : CheckResult.ABSENT;
		}
		catch(RuntimeException e)
		{
			Debug.log.out("S3UrlChecker - unable to check " + _bucket + "/" + _key, e);
			// A failed lookup is never reported as a definite absence, so a caching wrapper will
			// try again.
			return CheckResult.UNKNOWN;
		}
	}

	@Override
	public URL getUrl()
	{
		return _url;
	}

	private final AmazonConfiguration _account;
	private final String _bucket;
	private final AmazonRegion _region;
	private final String _key;
	private final URL _url;
}
