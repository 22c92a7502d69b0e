package com.dalvinia.trainer.playback.datasource2;

import java.io.Serializable;

/**
 * Describes the origin of a data source: who created it and who created the source it was
 * derived from.
 */
public class DataSourceMetaData implements Serializable
{
	public DataSourceMetaData(DataSourceAuthor author, DataSourceAuthor initial_author, String tag)
	{
		_author = author;
		_initial_author = initial_author == null ? author : initial_author;
		_tag = tag;
		_created = System.currentTimeMillis();
	}

	/**
	 * Returns the author of this source.
	 */
	public DataSourceAuthor getAuthor()
	{
		return _author;
	}

	/**
	 * Returns the author of the first source in the line this source was derived from.
	 */
	public DataSourceAuthor getInitialAuthor()
	{
		return _initial_author;
	}

	/**
	 * Returns a description of the legacy object the source was upgraded from, or null.
	 */
	public String getTag()
	{
		return _tag;
	}

	public long getCreationTime()
	{
		return _created;
	}

	@Override
	public String toString()
	{
		return "author=" + _author + ", initial author=" + _initial_author;
	}

	private final DataSourceAuthor _author;
	private final DataSourceAuthor _initial_author;
	private final String _tag;
	private final long _created;
	private static final long serialVersionUID = 1L;
}
