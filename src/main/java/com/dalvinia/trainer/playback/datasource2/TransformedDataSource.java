/*
 * Wraps one child source. On assembly it gathers the child's value into one buffer, encodes it
 * with the transform and adds the result to the output list. The child is its only source, so
 * replacement through getSources and copyWithSources swaps just the child and keeps the same
 * transform and metadata.
 */
package com.dalvinia.trainer.playback.datasource2;

import com.aldelix.param.OutOfDataError;
import com.dalvinia.trainer.playback.datasource2.transforms.TransformationException;

import java.nio.ByteBuffer;
import java.util.Collections;
import java.util.List;

/**
 * The value of another source, passed through a {@link Transform}.
 */
public class TransformedDataSource<T> extends CompoundDataSource<T>
{
	public TransformedDataSource(DataSourceInitializer init, Transform transform, DataSource<T> source)
	{
		super(init);
		_transform = transform;
		_source = source;
	}

	/**
	 * Used by copyWithSources so the copy keeps this source's metadata instead of creating new
	 * metadata from an initializer.
	 */
	private TransformedDataSource(DataSourceMetaData metadata, Transform transform, DataSource<T> source)
	{
		super(metadata);
		_transform = transform;
		_source = source;
	}

	/**
	 * Returns the source whose value is transformed.
	 */
	public DataSource<T> getTransformedSource()
	{
		return _source;
	}

	public Transform getTransform()
	{
		return _transform;
	}

	@Override
	public void assemble(DataSourceAssembler assembler, List<ByteBuffer> into) throws OutOfDataError
	{
		ByteBuffer value = assembleToBuffer(assembler, _source);
		try
		{
			// Only encode is used here, and the result is added as a single buffer, so a
			// successful transform adds exactly one entry to into.
			into.add(_transform.encode(value));
		}
		catch (TransformationException e)
		{
			// A failed conversion is reported as OutOfDataError, the only checked error assemble
			// declares, with the TransformationException kept as its cause.
			OutOfDataError error = new OutOfDataError("unable to transform value with " + _transform);
			error.initCause(e);
			throw error;
		}
	}

	@Override
	public List<DataSource<T>> getSources()
	{
		return Collections.singletonList(_source);
	}

	@Override
	protected CompoundDataSource<T> copyWithSources(List<DataSource<T>> sources)
	{
		return new TransformedDataSource<T>(getMetaData(), _transform, sources.get(0));
	}

	@Override
	public String toString()
	{
		return _transform + "(" + _source + ")";
	}

	private final Transform _transform;
	private final DataSource<T> _source;
	private static final long serialVersionUID = 1L;
}
