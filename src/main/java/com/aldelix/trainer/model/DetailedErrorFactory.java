package com.aldelix.trainer.model;

import com.aldelix.util.TextFactory;
import com.dalvinia.util.DetailedError;

/**
 * Creates the messages the controller reports about its work.
 */
public final class DetailedErrorFactory
{
	private DetailedErrorFactory()
	{
	}

	/**
	 * Engines are being launched in a cloud region.
	 */
	public static DetailedError createCloudLaunchingMessage(int count, String region)
	{
		return create("cloud_launching", count, region);
	}

	/**
	 * The cloud accepted the launch of the engines.
	 */
	public static DetailedError createCloudLaunchedMessage(int count, String region)
	{
		return create("cloud_launched", count, region);
	}

	/**
	 * The launched engines are ready.
	 */
	public static DetailedError createDoneLaunchingMessage(int count, String region)
	{
		return create("done_launching", count, region);
	}

	private static DetailedError create(String key, int count, String region)
	{
		Object[] args = new Object[] { Integer.valueOf(count), region };
		String prefix = "DetailedErrorFactory." + key;
		return new DetailedError(TextFactory.getText(prefix + ".title", args),
								 TextFactory.getText(prefix + ".description", args), null, null);
	}
}
