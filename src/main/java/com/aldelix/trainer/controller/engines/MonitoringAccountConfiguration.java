package com.aldelix.trainer.controller.engines;

import com.aldelix.trainer.controller.engines.amazon.AmazonRegion;
import com.aldelix.trainer.model.engines.CloudEngineConnectionMonitor;
import com.aldelix.trainer.model.engines.ICloudMachineLaunchRecipeProvider;

import java.io.File;
import java.io.IOException;
import java.util.List;

/**
 * An AWS account used only to monitor servers through CloudWatch. It runs no load engines, so it has no connection
 * and no launcher.
 */
public class MonitoringAccountConfiguration extends CloudAccountConfiguration
{
	/**
	 * The file name prefix of monitoring accounts.
	 */
	public static final String ID = "Mon-";

	public MonitoringAccountConfiguration()
	{
	}

	public MonitoringAccountConfiguration(File file) throws IOException
	{
		load(file);
	}

	@Override
	public CloudAccountConfiguration clone()
	{
		MonitoringAccountConfiguration result = new MonitoringAccountConfiguration();
		result.importProperties(this);
		result.regenerateInternalId();
		return result;
	}

	public String getAccessKeyId()
	{
		return getString("id", "");
	}

	public void setAccessKeyId(String id)
	{
		setString("id", id);
	}

	public String getSecretKey()
	{
		return getString("secret", "");
	}

	public void setSecretKey(String secret)
	{
		setString("secret", secret);
	}

	public AmazonRegion getRegion()
	{
		try
		{
			return AmazonRegion.getRegion(getString("region", AmazonRegion.AZ_REGION_US.getId()));
		}
		catch(RuntimeException e)
		{
			return AmazonRegion.AZ_REGION_US;
		}
	}

	public void setRegion(AmazonRegion region)
	{
		setString("region", region.getId());
	}

	/**
	 * Monitoring accounts run no engines, so they belong to no engine datacenter.
	 *
	 * @return null
	 */
	@Override
	public CloudDatacenter getDatacenter()
	{
		return null;
	}

	/**
	 * @return null: monitoring accounts have no engine group.
	 */
	@Override
	public CloudAccountConnection<?> createConnection()
	{
		return null;
	}

	@Override
	public void differentiate(List<CloudAccountConfiguration> other)
	{
		// Monitoring accounts are told apart by name only.
	}

	@Override
	public String getAccountTypeIdentifier()
	{
		return ID;
	}

	/**
	 * @throws UnsupportedOperationException Always: monitoring accounts launch no engines.
	 */
	@Override
	public CloudEngineLauncher createCloudEngineLauncher(ICloudMachineLaunchRecipeProvider recipe, int num_engines, CloudEngineConnectionMonitor monitor)
	{
		throw new UnsupportedOperationException("monitoring accounts cannot launch load engines");
	}
}
