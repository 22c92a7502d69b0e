package com.dalvinia.trainer.playback.fields;

import com.dalvinia.filing.PreferenceFile;

import java.net.URL;
import java.util.Locale;
import java.util.Properties;

/**
 * Rules shared by the field detectors.
 */
public final class FieldConfigurationRules
{
	private FieldConfigurationRules()
	{
	}

	/**
	 * Tests whether two URLs name the same resource: same host and port and the same path; the
	 * query is not compared. For example "http://h/a/b?x=1" and "http://h:80/a/b" are the same
	 * file.
	 */
	public static boolean sameFile(URL a, URL b)
	{
		if (!sameBasis(a, b))
			return false;
		return normalizePath(a.getPath()).equals(normalizePath(b.getPath()));
	}

	/**
	 * Tests whether two URLs belong to the same site: the same host (any case) and port.
	 */
	public static boolean sameBasis(URL a, URL b)
	{
		if (a == null || b == null)
			return false;
		if (!a.getHost().toLowerCase(Locale.ENGLISH).equals(b.getHost().toLowerCase(Locale.ENGLISH)))
			return false;
		return effectivePort(a) == effectivePort(b);
	}

	private static int effectivePort(URL url)
	{
		return url.getPort() < 0 ? url.getDefaultPort() : url.getPort();
	}

	private static String normalizePath(String path)
	{
		return (path == null || path.isEmpty()) ? "/" : path;
	}

	/**
	 * Returns the defaults under the properties read from a detector or parser file.
	 */
	public static Properties createDefaultDetectorProperties(PreferenceFile file)
	{
		return new Properties(CustomConfigurationRules.createDefaultRuleProperties(file));
	}
}
