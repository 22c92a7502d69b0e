package com.aldelix.trainer.controller.engines.amazon;

import com.aldelix.trainer.controller.engines.CloudMachineLaunchRecipe;

/**
 * A recipe for launching an EC2 load engine from a machine image (AMI). Saved recipes are stored in files named
 * {@value #ID}*.properties in the cloud account folder.
 */
public class AmazonAMICloudMachineLaunchRecipe extends CloudMachineLaunchRecipe
{
	private static final long serialVersionUID = 6129735010623465826L;

	/**
	 * The file name prefix of saved Amazon recipes.
	 */
	public static final String ID = "AzAmi-";

	/**
	 * Creates a recipe whose account is set by {@link #load(java.io.File)}.
	 */
	public AmazonAMICloudMachineLaunchRecipe()
	{
		super();
	}

	/**
	 * @param account_id The internal ID of the account the recipe belongs to.
	 */
	public AmazonAMICloudMachineLaunchRecipe(String account_id)
	{
		super(account_id);
	}

	@Override
	public String getImageTypeIdentifier()
	{
		return ID;
	}

	@Override
	public AmazonAMICloudMachineLaunchRecipe clone()
	{
		AmazonAMICloudMachineLaunchRecipe result = new AmazonAMICloudMachineLaunchRecipe();
		result.importProperties(this);
		return result;
	}
}
