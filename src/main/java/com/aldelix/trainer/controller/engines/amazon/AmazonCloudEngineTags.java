package com.aldelix.trainer.controller.engines.amazon;

import com.aldelix.trainer.controller.engines.CloudAccounts;
import com.dalvinia.cloud.abstraction.Ec2Operations;
import com.dalvinia.trainer.model.TestcaseType;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

/**
 * Tags newly launched engine instances so that a later discovery can rebuild their launch recipe: the recipe's
 * name, its testcase type and whether its image is public.
 */
final class AmazonCloudEngineTags
{
	static final String TAG_NAME = "Name";
	static final String TAG_TESTCASE_TYPE = "wpi:testcase-type";
	static final String TAG_PUBLIC = "Public";

	private AmazonCloudEngineTags()
	{
	}

	/**
	 * Tags the instances. A failure is logged and does not stop the launch.
	 */
	static void setTags(Ec2Operations ec2Ops, Set<String> instance_ids, AmazonAMICloudMachineLaunchRecipe recipe, AmazonConfiguration account)
	{
		if(instance_ids.isEmpty())
			return;
		Map<String, String> tags = new LinkedHashMap<String, String>();
		if(recipe.getName() != null)
			tags.put(TAG_NAME, recipe.getName());
		TestcaseType type = recipe.getTestcaseType();
		if(type != null)
			tags.put(TAG_TESTCASE_TYPE, type.getId());
		tags.put(TAG_PUBLIC, Boolean.toString(recipe.getPublic()));
		try
		{
			ec2Ops.createTags(instance_ids, tags);
		}
		catch(RuntimeException e)
		{
			CloudAccounts.log.out("unable to tag instances " + instance_ids, e);
		}
	}
}
