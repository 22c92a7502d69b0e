/*
 * Stores an Amazon EC2 account's settings (access key, secret, region, key pair name, and optional
 * VPC and subnet) as named string properties through the inherited setString/getString store. It
 * hands those settings to the launcher and the connection that it creates. The region is kept as
 * its id string and turned back into an AmazonRegion on each read. Clones get a fresh internal id,
 * and differentiate spreads Amazon accounts over distinct regions.
 */
package com.aldelix.trainer.controller.engines.amazon;

import com.aldelix.trainer.controller.engines.CloudAccountConfiguration;
import com.aldelix.trainer.controller.engines.CloudAccountConnection;
import com.aldelix.trainer.controller.engines.CloudDatacenter;
import com.aldelix.trainer.controller.engines.CloudEngineLauncher;
import com.aldelix.trainer.model.engines.CloudEngineConnectionMonitor;
import com.aldelix.trainer.model.engines.ICloudMachineLaunchRecipeProvider;
import com.aldelix.util.Debug;
import com.aldelix.util.TextFactory;
import com.dalvinia.util.CollectionUtils;

import java.io.File;
import java.io.IOException;
import java.util.EnumSet;
import java.util.List;
import java.util.Set;

public class AmazonConfiguration extends CloudAccountConfiguration
{
	public static final String ID = "Az-";
	public static final String WP_SECURITY_GROUP_NAME = "WPLoadEngine";
	public static final String WP_OWNER = "000000000000";

	@Override
	public CloudAccountConfiguration clone()
	{
		// The no-arg constructor sets the default name first; importProperties then copies this
		// account's properties onto the clone, and regenerateInternalId gives it its own id, which
		// feeds hashCode.
		AmazonConfiguration result = new AmazonConfiguration();
		result.importProperties(this);
		result.regenerateInternalId();
		return result;
	}

	@Override
	public String getDisplayName()
	{ return getName() + " [" + getRegion().getName() + " / " + getSecurityKey() + "]"; }

	@Override
	/** Moves this account to a region that no other Amazon account uses,
	 * if its current region is taken and a free one is available.*/
	public void differentiate(List<CloudAccountConfiguration> others)
	{
		// Starts from every region and removes those held by other Amazon accounts. This account's
		// own region is never removed for its own sake, so it is kept whenever no other account
		// shares it. For example, with others in regions A and B and this account in A, both A and
		// B are removed, A is no longer in the set, and the account moves to a remaining region.
		Set<AmazonRegion> available_regions = EnumSet.allOf(AmazonRegion.class);
		for (CloudAccountConfiguration other : others)
			if (other instanceof AmazonConfiguration)
				if (other != this)
					available_regions.remove(((AmazonConfiguration)other).getRegion());
		// If every region is taken the set is empty and the region is left unchanged.
		if ((available_regions.size() > 0) && (!available_regions.contains(this.getRegion())))
			this.setRegion(CollectionUtils.first(available_regions));
	}

	public AmazonConfiguration(File file) throws IOException
	{ load(file); }

	public AmazonConfiguration()
	{ setName(TextFactory.getText("CloudAccounts.amazon.default_account_name")); }

	public AmazonConfiguration(String access_key_id, String secret_key, AmazonRegion region)
	{
		setAccessKeyId(access_key_id);
		setSecretKey(secret_key);
		setRegion(region);
	}

	@Override
	public String getAccountTypeIdentifier()
	{ return ID; }

	public void setAccessKeyId(String id)
	{ setString("id", id); }

	public String getAccessKeyId()
	{
		String accessKey = getString("id", "");
		Debug.log.out("AmazonConfiguration.getAccessKeyId() returning: " + accessKey);
		return accessKey;
	}

	public void setSecretKey(String secret_key)
	{ setString("secret", secret_key); }

	public String getSecretKey()
	{
		String secret = getString("secret", "");
		Debug.log.out("AmazonConfiguration.getSecretKey() returning: " + (secret.isEmpty() ? "EMPTY" : "***"));
		return secret;
	}

	public void setRegion(AmazonRegion region)
	{ setString("region", region.getId()); }

	public AmazonRegion getRegion()
	{
		// A stored id that cannot be resolved, or any other failure here, falls back to
		// AZ_REGION_US instead of throwing; an unset region is read as the id "us".
		try { return AmazonRegion.getRegion(getString("region", "us")); }
		catch (Exception e) { return AmazonRegion.AZ_REGION_US; }
	}

	@Override
	public CloudDatacenter getDatacenter()
	{ return getRegion(); }

	public void setSecurityKey(String key_name)
	{ setString("security_key", key_name); }

	/**
	 * Null when no key pair name is set; the launcher refuses both to launch and to validate with
	 * a null or blank value.
	 */
	public String getSecurityKey()
	{ return getString("security_key", null); }

	public void setVpcId(String vpc_id)
	{ setString("vpc_id", vpc_id); }

	/**
	 * Returns null when unset; engines are then launched into the region's default VPC.
	 */
	public String getVpcId()
	{ return getString("vpc_id", null); }

	public void setSubnetId(String subnet_id)
	{ setString("subnet_id", subnet_id); }

	/**
	 * Returns null when unset; EC2 then picks a subnet of the VPC.
	 */
	public String getSubnetId()
	{ return getString("subnet_id", null); }

	@Override
	public CloudEngineLauncher createCloudEngineLauncher(ICloudMachineLaunchRecipeProvider provider,
		int num_engines, CloudEngineConnectionMonitor connection_monitor)
	{ return new AmazonCloudEngineLauncher(this, provider, num_engines, connection_monitor); }

	@Override
	public CloudAccountConnection<AmazonCloudEngineConfiguration> createConnection()
	{ return new AmazonConnection(this); }

	/**
	 * Mixes the class, the internal id and the region id by XOR. The region is read through
	 * getRegion, so an unreadable stored id hashes as the US region.
	 */
	@Override
	public int hashCode()
	{ return getClass().hashCode() ^ getInternalId().hashCode() ^ getRegion().getId().hashCode(); }
}
