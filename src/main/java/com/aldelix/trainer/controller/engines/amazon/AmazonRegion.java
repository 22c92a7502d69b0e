package com.aldelix.trainer.controller.engines.amazon;

import com.aldelix.trainer.controller.engines.CloudDatacenter;

/**
 * The Amazon EC2 regions an account can use. Each has the short ID stored in account files, a display name and
 * the AWS region identifier.
 */
public enum AmazonRegion implements CloudDatacenter
{
	AZ_REGION_US("us", "US East (N. Virginia)", "us-east-1"),
	AZ_REGION_US_EAST_2("us-east-2", "US East (Ohio)", "us-east-2"),
	AZ_REGION_US_WEST("us-west", "US West (N. California)", "us-west-1"),
	AZ_REGION_US_WEST_2("us-west-2", "US West (Oregon)", "us-west-2"),
	AZ_REGION_CA_CENTRAL("ca-central", "Canada (Central)", "ca-central-1"),
	AZ_REGION_EU("eu", "EU (Ireland)", "eu-west-1"),
	AZ_REGION_EU_WEST_2("eu-west-2", "EU (London)", "eu-west-2"),
	AZ_REGION_EU_CENTRAL("eu-central", "EU (Frankfurt)", "eu-central-1"),
	AZ_REGION_AP_SOUTHEAST("ap-southeast", "Asia Pacific (Singapore)", "ap-southeast-1"),
	AZ_REGION_AP_SOUTHEAST_2("ap-southeast-2", "Asia Pacific (Sydney)", "ap-southeast-2"),
	AZ_REGION_AP_NORTHEAST("ap-northeast", "Asia Pacific (Tokyo)", "ap-northeast-1"),
	AZ_REGION_AP_SOUTH("ap-south", "Asia Pacific (Mumbai)", "ap-south-1"),
	AZ_REGION_SA_EAST("sa-east", "South America (Sao Paulo)", "sa-east-1");

	AmazonRegion(String id, String name, String aws_region)
	{
		_id = id;
		_name = name;
		_aws_region = aws_region;
	}

	/**
	 * @return The short ID stored in account files, e.g. "us".
	 */
	public String getId()
	{
		return _id;
	}

	/**
	 * @return The name shown to users.
	 */
	public String getName()
	{
		return _name;
	}

	/**
	 * @return The AWS region identifier, e.g. "us-east-1".
	 */
	public String getAWSRegionIdentifier()
	{
		return _aws_region;
	}

	/**
	 * @param id A short ID or an AWS region identifier.
	 * @return The region.
	 * @throws IllegalArgumentException If no region has the ID.
	 */
	public static AmazonRegion getRegion(String id)
	{
		for(AmazonRegion region : values())
			if(region._id.equals(id) || region._aws_region.equals(id))
				return region;
		throw new IllegalArgumentException("unknown Amazon region: " + id);
	}

	@Override
	public String toString()
	{
		return _name;
	}

	private final String _id;
	private final String _name;
	private final String _aws_region;
}
