/*
 * Stand-in for the Ses adapter of the maker's private SDK bundle com.dalvinia.awssdkv2, which AwsServiceFactory
 * loads by name. The code calls none of its operations, so it only keeps the account and region it was made for.
 */
package com.dalvinia.cloud.abstraction.v2;

import com.dalvinia.cloud.abstraction.SesOperations;

public class SesV2Adapter implements SesOperations
{
	public SesV2Adapter(String access_key, String secret_key, String region)
	{
		_access_key = access_key;
		_region = region;
	}

	@Override
	public String toString()
	{
		return "Ses[" + _access_key + ", " + _region + "]";
	}

	private final String _access_key;
	private final String _region;
}
