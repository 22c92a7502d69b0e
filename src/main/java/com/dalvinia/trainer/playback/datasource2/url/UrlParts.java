package com.dalvinia.trainer.playback.datasource2.url;

/**
 * Splits an absolute URL text into host with port, and path with query.
 */
final class UrlParts
{
	UrlParts(String url)
	{
		int scheme_end = url.indexOf("://");
		int host_start = scheme_end < 0 ? 0 : scheme_end + 3;
		int path_start = url.length();
		for (int i = host_start; i < url.length(); i++)
		{
			char c = url.charAt(i);
			if (c == '/' || c == '?' || c == '#')
			{
				path_start = i;
				break;
			}
		}
		_host_port = url.substring(host_start, path_start);
		String path = url.substring(path_start);
		if (path.startsWith("#"))
			path = "";
		if (!path.startsWith("/"))
			path = "/" + path;
		_path = path;
	}

	final String _host_port;
	final String _path;
}
