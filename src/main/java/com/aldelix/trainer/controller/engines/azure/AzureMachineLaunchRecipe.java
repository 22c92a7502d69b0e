package com.aldelix.trainer.controller.engines.azure;

import com.aldelix.trainer.controller.engines.CloudMachineLaunchRecipe;

/**
 * A recipe for launching an Azure load engine VM: the VM size and the marketplace image, plus the name, testcase
 * type and user data every recipe has.
 */
public class AzureMachineLaunchRecipe extends CloudMachineLaunchRecipe
{
	private static final long serialVersionUID = -3398431127702786315L;

	/**
	 * The file name prefix of Azure recipes.
	 */
	public static final String ID = "AzureVm-";

	public AzureMachineLaunchRecipe()
	{
		super();
	}

	@Override
	public String getImageTypeIdentifier()
	{
		return ID;
	}

	@Override
	public AzureMachineLaunchRecipe clone()
	{
		AzureMachineLaunchRecipe result = new AzureMachineLaunchRecipe();
		result.importProperties(this);
		return result;
	}

	/**
	 * @return The VM size, e.g. "Standard_D2s_v3".
	 */
	public String getVmSize()
	{
		return getString("vm-size");
	}

	public void setVmSize(String size)
	{
		setString("vm-size", size);
	}

	public String getImagePublisher()
	{
		return getString("image-publisher");
	}

	public void setImagePublisher(String publisher)
	{
		setString("image-publisher", publisher);
	}

	public String getImageOffer()
	{
		return getString("image-offer");
	}

	public void setImageOffer(String offer)
	{
		setString("image-offer", offer);
	}

	public String getImageSku()
	{
		return getString("image-sku");
	}

	public void setImageSku(String sku)
	{
		setString("image-sku", sku);
	}

	public String getImageVersion()
	{
		return getString("image-version");
	}

	public void setImageVersion(String version)
	{
		setString("image-version", version);
	}
}
