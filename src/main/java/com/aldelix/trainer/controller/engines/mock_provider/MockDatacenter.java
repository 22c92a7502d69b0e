package com.aldelix.trainer.controller.engines.mock_provider;

import com.aldelix.trainer.controller.engines.CloudDatacenter;

/**
 * The one place mock cloud engines run: this process.
 */
public enum MockDatacenter implements CloudDatacenter
{
	LOCAL;

	@Override
	public String toString()
	{
		return "Mock cloud (in process)";
	}
}
