package com.aldelix.trainer.model.engines;

import com.aldelix.trainer.controller.engines.CloudMachineLaunchRecipe;
import com.aldelix.trainer.controller.engines.amazon.AmazonConnection;
import com.dalvinia.trainer.model.TestcaseType;

import java.util.Set;

/**
 * Chooses the launch recipe for new engines.
 */
public interface ICloudMachineLaunchRecipeProvider
{
	/**
	 * @param connection The connection of the account the engines are launched in.
	 * @return The recipe to launch with.
	 * @throws Exception If no recipe can be chosen.
	 */
	CloudMachineLaunchRecipe getCloudMachineLaunchRecipe(AmazonConnection connection) throws Exception;

	/**
	 * @return The testcase types the launched engines are meant to run; empty if any will do.
	 */
	Set<TestcaseType> getExpectedTestcaseTypes();
}
