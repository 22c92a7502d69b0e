/*
 * Provides the shared plumbing for sources: metadata built from the initializer, an empty child
 * list, and replacement handed wholly to the context. Leaf subclasses only implement assemble.
 * assembleToBuffer lets a source measure or read another source's value as one buffer.
 */
package com.dalvinia.trainer.playback.datasource2;

import com.aldelix.param.OutOfDataError;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Common part of data sources: the metadata, no child sources, and replacement through the
 * context.
 */
public abstract class BaseDataSource<T> implements DataSource<T>
{
	protected BaseDataSource(DataSourceInitializer init)
	{
		// A null initializer leaves the metadata null, and DataSourceAnalyzer then reports no
		// author.
		this(init == null ? null : init.createMetaData());
	}

	protected BaseDataSource(DataSourceMetaData metadata)
	{
		_metadata = metadata;
	}

	@Override
	public DataSourceMetaData getMetaData()
	{
		return _metadata;
	}

	@Override
	public List<DataSource<T>> getSources()
	{
		return Collections.emptyList();
	}

	@Override
	public DataSource<T> replaceReferences(DataSourceReplacementContext<T> context)
	{
		return context.replace(this);
	}

	/**
	 * Assembles the value of a source into one buffer (positioned at 0).
	 */
	protected static ByteBuffer assembleToBuffer(DataSourceAssembler assembler, DataSource<?> source) throws OutOfDataError
	{
		List<ByteBuffer> parts = new ArrayList<ByteBuffer>(4);
		source.assemble(assembler, parts);
		// A single part is duplicated, not copied, so the caller can move position and limit
		// freely. Otherwise the parts are copied into a new buffer; for example, parts of 3 and 5
		// remaining bytes give one 8-byte buffer, flipped to position 0.
		if (parts.size() == 1)
			return parts.get(0).duplicate();
		int size = 0;
		for (ByteBuffer part : parts)
			size += part.remaining();
		ByteBuffer result = ByteBuffer.allocate(size);
		for (ByteBuffer part : parts)
			result.put(part.duplicate());
		result.flip();
		return result;
	}

	private final DataSourceMetaData _metadata;
	private static final long serialVersionUID = 1L;
}
