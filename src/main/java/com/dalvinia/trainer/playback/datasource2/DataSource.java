package com.dalvinia.trainer.playback.datasource2;

import com.aldelix.param.OutOfDataError;

import java.io.Serializable;
import java.nio.ByteBuffer;
import java.util.List;

/**
 * A source of a value that is computed when a message is assembled during playback. Sources form
 * trees: a compound source builds its value from the values of its child sources.
 *
 * @param <T> marks the kind of playback the source belongs to, e.g. {@link Http} or
 *            {@link RealBrowser}
 */
public interface DataSource<T> extends Serializable
{
	/**
	 * Returns the description of who created this source.
	 */
	DataSourceMetaData getMetaData();

	/**
	 * Appends the value of this source to <code>into</code>. Each buffer holds a part of the value
	 * between its position and limit; the buffers must not be changed by the caller.
	 *
	 * @throws OutOfDataError if the value cannot be produced (e.g. a missing variable)
	 */
	void assemble(DataSourceAssembler assembler, List<ByteBuffer> into) throws OutOfDataError;

	/**
	 * Returns the sources this source is built from; empty for a source that has none.
	 */
	List<DataSource<T>> getSources();

	/**
	 * Returns this source with its references replaced as the context directs. The source itself
	 * is never changed: a source with replacements is a new object.
	 */
	DataSource<T> replaceReferences(DataSourceReplacementContext<T> context);
}
