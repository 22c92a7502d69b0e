package com.aldelix.trainer.controller.engines.mock_provider;

import com.aldelix.trainer.controller.engines.CloudAccountConfiguration;
import com.aldelix.trainer.controller.engines.CloudAccountConnection;
import com.aldelix.trainer.controller.engines.CloudDatacenter;
import com.aldelix.trainer.controller.engines.CloudEngineLauncher;
import com.aldelix.trainer.model.engines.CloudEngineConnectionMonitor;
import com.aldelix.trainer.model.engines.ICloudMachineLaunchRecipeProvider;

import java.io.File;
import java.io.IOException;
import java.util.List;

/**
 * An account of the simulated cloud provider, whose engines run inside this process. It is stored like other
 * accounts, in a file named {@value #ID}*.properties.
 */
public class MockCloudAccountConfiguration extends CloudAccountConfiguration
{
	/**
	 * The file name prefix of mock accounts.
	 */
	public static final String ID = "Mock-";

	public MockCloudAccountConfiguration()
	{
		setName("Mock Cloud Account");
	}

	public MockCloudAccountConfiguration(File file) throws IOException
	{
		load(file);
	}

	@Override
	public CloudAccountConfiguration clone()
	{
		MockCloudAccountConfiguration result = new MockCloudAccountConfiguration();
		result.importProperties(this);
		result.regenerateInternalId();
		return result;
	}

	@Override
	public CloudDatacenter getDatacenter()
	{
		return MockDatacenter.LOCAL;
	}

	@Override
	public CloudAccountConnection<?> createConnection()
	{
		return new MockCloudAccountConnection(this);
	}

	@Override
	public void differentiate(List<CloudAccountConfiguration> other)
	{
		// Mock accounts all use the same datacenter; there is nothing to move.
	}

	@Override
	public String getAccountTypeIdentifier()
	{
		return ID;
	}

	@Override
	public CloudEngineLauncher createCloudEngineLauncher(ICloudMachineLaunchRecipeProvider recipe, int num_engines, CloudEngineConnectionMonitor monitor)
	{
		return new MockCloudEngineLauncher(this, recipe, num_engines, monitor);
	}
}
