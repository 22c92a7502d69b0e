/*
 * Stand-in for the CloudWatch monitor service of the maker's private WpiCore bundle, which registers it in
 * CloudWatchMonitorServiceHolder at start-up. It resolves the saved AWS account by its name and talks to the
 * CloudWatch and EC2 adapters that AwsServiceFactory creates (here the stand-ins of com.dalvinia.cloud.abstraction.v2).
 * It does not poll: the CloudWatch server monitors collect no samples.
 */
package com.dalvinia.servers.aws;

import com.aldelix.trainer.controller.engines.CloudAccountConfiguration;
import com.aldelix.trainer.controller.engines.MonitoringAccountConfiguration;
import com.aldelix.trainer.controller.engines.amazon.AmazonConfiguration;
import com.aldelix.trainer.controller.engines.amazon.AmazonRegion;
import com.aldelix.util.Debug;
import com.dalvinia.cloud.AwsServiceFactory;
import com.dalvinia.cloud.abstraction.CloudWatchOperations;
import com.dalvinia.cloud.abstraction.Ec2Operations;
import com.dalvinia.servers.CloudWatchMonitorService;
import com.dalvinia.servers.CloudWatchMonitorServiceHolder;

import java.util.ArrayList;
import java.util.List;
import java.util.NoSuchElementException;

public class CloudWatchMonitorServiceImpl implements CloudWatchMonitorService
{
	/**
	 * Registers a new service in the holder, as the bundle does when it starts.
	 */
	public static void register()
	{
		CloudWatchMonitorServiceHolder.set(new CloudWatchMonitorServiceImpl());
	}

	@Override
	public void ensureInitialized(String accountName) throws Exception
	{
		String[] account = findAccount(accountName);
		CloudWatchOperations cloudwatch = AwsServiceFactory.createCloudWatchOperations(account[0], account[1], account[2]);
		int metrics = cloudwatch.listMetrics("AWS/EC2").size();
		Debug.log.out("CloudWatchMonitorServiceImpl - account " + accountName + " has " + metrics + " EC2 metrics in " + account[2]);
	}

	/**
	 * Nothing polls, so there is nothing to stop.
	 */
	@Override
	public void shutdownIfNoEnabledConfigs()
	{
	}

	@Override
	public List<InstanceDescriptor> discoverInstancesForAccount(String accountName) throws Exception
	{
		String[] account = findAccount(accountName);
		List<InstanceDescriptor> result = new ArrayList<InstanceDescriptor>();
		for(Ec2Operations.Ec2Instance instance : AwsServiceFactory.createEc2Operations(account[0], account[1], account[2]).describeInstances(null))
		{
			if(instance.getState() == Ec2Operations.Ec2Instance.InstanceState.TERMINATED)
				continue;
			String name = instance.getTags().get("Name");
			result.add(new InstanceDescriptor(instance.getInstanceId(), name == null ? instance.getInstanceId() : name, account[2],
					instance.getInstanceType(), instance.getState().name(), instance.getTags()));
		}
		return result;
	}

	@Override
	public String describeCredentialsIdentity(String accountName) throws Exception
	{
		String[] account = findAccount(accountName);
		return "access key " + account[0] + " in " + account[2];
	}

	/**
	 * @return The access key, secret key and AWS region of the saved Amazon or monitoring account with the name.
	 */
	private static String[] findAccount(String name) throws NoSuchElementException
	{
		for(CloudAccountConfiguration account : CloudAccountConfiguration.readConfigurations())
		{
			if(!name.equals(account.getName()))
				continue;
			if(account instanceof AmazonConfiguration)
			{
				AmazonConfiguration amazon = (AmazonConfiguration)account;
				return new String[] {amazon.getAccessKeyId(), amazon.getSecretKey(), amazon.getRegion().getAWSRegionIdentifier()};
			}
			if(account instanceof MonitoringAccountConfiguration)
			{
				MonitoringAccountConfiguration monitoring = (MonitoringAccountConfiguration)account;
				AmazonRegion region = monitoring.getRegion();
				return new String[] {monitoring.getAccessKeyId(), monitoring.getSecretKey(), region.getAWSRegionIdentifier()};
			}
		}
		throw new NoSuchElementException("No AWS account named " + name);
	}
}
