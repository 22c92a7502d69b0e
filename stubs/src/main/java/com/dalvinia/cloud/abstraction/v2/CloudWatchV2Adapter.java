/*
 * Stand-in for the CloudWatch adapter of the maker's private SDK bundle com.dalvinia.awssdkv2, which
 * AwsServiceFactory loads by name. Instead of calling Amazon CloudWatch it lists the metrics that EC2 reports for the
 * account's instances in the EC2 stand-in (Ec2V2Adapter) of the same access key and region.
 */
package com.dalvinia.cloud.abstraction.v2;

import com.dalvinia.cloud.abstraction.CloudWatchOperations;
import com.dalvinia.cloud.abstraction.Ec2Operations;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class CloudWatchV2Adapter implements CloudWatchOperations
{
	/**
	 * The metrics EC2 reports for every instance.
	 */
	static final String[] EC2_METRICS = {"CPUUtilization", "NetworkIn", "NetworkOut"};

	/**
	 * Uses the credentials of the environment or of the system properties, as {@link Ec2V2Adapter#Ec2V2Adapter(String)}.
	 */
	public CloudWatchV2Adapter(String region)
	{
		_ec2 = new Ec2V2Adapter(region);
	}

	public CloudWatchV2Adapter(String access_key, String secret_key, String region)
	{
		_ec2 = new Ec2V2Adapter(access_key, secret_key, region);
	}

	@Override
	public List<Metric> listMetrics(String namespace)
	{
		List<Metric> result = new ArrayList<Metric>();
		List<Ec2Operations.Ec2Instance> instances = _ec2.describeInstances(null);
		if(!"AWS/EC2".equals(namespace))
			return result;
		for(Ec2Operations.Ec2Instance instance : instances)
			if(instance.getState() != Ec2Operations.Ec2Instance.InstanceState.TERMINATED)
				for(String name : EC2_METRICS)
					result.add(new Metric(namespace, name, Collections.singletonMap("InstanceId", instance.getInstanceId())));
		return result;
	}

	private final Ec2V2Adapter _ec2;
}
