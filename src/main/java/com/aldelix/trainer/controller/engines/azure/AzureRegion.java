package com.aldelix.trainer.controller.engines.azure;

import com.aldelix.trainer.controller.engines.CloudDatacenter;

/**
 * The Azure regions an account can launch engines into. The ID is Azure's region name, e.g. "eastus".
 */
public enum AzureRegion implements CloudDatacenter
{
	EAST_US("eastus", "East US"),
	EAST_US_2("eastus2", "East US 2"),
	CENTRAL_US("centralus", "Central US"),
	WEST_US("westus", "West US"),
	WEST_US_2("westus2", "West US 2"),
	CANADA_CENTRAL("canadacentral", "Canada Central"),
	NORTH_EUROPE("northeurope", "North Europe"),
	WEST_EUROPE("westeurope", "West Europe"),
	UK_SOUTH("uksouth", "UK South"),
	SOUTHEAST_ASIA("southeastasia", "Southeast Asia"),
	JAPAN_EAST("japaneast", "Japan East"),
	AUSTRALIA_EAST("australiaeast", "Australia East");

	AzureRegion(String id, String display_name)
	{
		_id = id;
		_display_name = display_name;
	}

	public String getId()
	{
		return _id;
	}

	public String getDisplayName()
	{
		return _display_name;
	}

	/**
	 * @param id An Azure region name; the case is ignored.
	 * @return The region.
	 * @throws IllegalArgumentException If no region has the name.
	 */
	public static AzureRegion fromId(String id)
	{
		for(AzureRegion region : values())
			if(region._id.equalsIgnoreCase(id))
				return region;
		throw new IllegalArgumentException("unknown Azure region: " + id);
	}

	@Override
	public String toString()
	{
		return _display_name;
	}

	private final String _id;
	private final String _display_name;
}
