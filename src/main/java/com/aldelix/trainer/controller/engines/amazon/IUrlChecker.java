package com.aldelix.trainer.controller.engines.amazon;

import java.net.URL;

/**
 * Checks whether something can be downloaded from a URL.
 */
public interface IUrlChecker
{
	/**
	 * The outcome of a check.
	 */
	enum CheckResult
	{
		/** The resource is there. */
		PRESENT,
		/** The resource is known not to be there. */
		ABSENT,
		/** The check could not be made, e.g. the host did not answer. */
		UNKNOWN
	}

	CheckResult check();

	/**
	 * @return The URL checked; the one to download from.
	 */
	URL getUrl();
}
