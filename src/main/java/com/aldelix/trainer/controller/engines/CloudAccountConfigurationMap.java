package com.aldelix.trainer.controller.engines;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The configured cloud accounts grouped by the datacenter they use, in the order they were read.
 */
public class CloudAccountConfigurationMap
{
	/**
	 * Reads the saved accounts.
	 */
	public static CloudAccountConfigurationMap loadConfiguredAccounts()
	{
		return new CloudAccountConfigurationMap(CloudAccountConfiguration.readConfigurations());
	}

	public CloudAccountConfigurationMap(List<? extends CloudAccountConfiguration> accounts)
	{
		for(CloudAccountConfiguration account : accounts)
		{
			CloudDatacenter datacenter = account.getDatacenter();
			// Accounts that run no engines have no datacenter and cannot be chosen for launches.
			if(datacenter == null)
				continue;
			List<CloudAccountConfiguration> list = _accounts.get(datacenter);
			if(list == null)
			{
				list = new ArrayList<CloudAccountConfiguration>();
				_accounts.put(datacenter, list);
			}
			list.add(account);
		}
	}

	/**
	 * @return The first account using the datacenter, or null if there is none.
	 */
	public CloudAccountConfiguration getFirstConfiguration(CloudDatacenter datacenter)
	{
		List<CloudAccountConfiguration> list = _accounts.get(datacenter);
		if(list == null || list.isEmpty())
			return null;
		return list.get(0);
	}

	private final Map<CloudDatacenter, List<CloudAccountConfiguration>> _accounts = new LinkedHashMap<CloudDatacenter, List<CloudAccountConfiguration>>();
}
