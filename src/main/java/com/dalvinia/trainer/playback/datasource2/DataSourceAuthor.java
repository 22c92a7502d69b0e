package com.dalvinia.trainer.playback.datasource2;

import java.io.Serializable;

/**
 * The creator of a data source: a person or an automated part of the program.
 */
public interface DataSourceAuthor extends Serializable
{
	/**
	 * Returns a name of the author for display.
	 */
	String getAuthorName();
}
