/*
 * Builds a value by letting each child append its parts in list order, so the result is the
 * children's values back to back. The child list is copied at construction and exposed read-only.
 * copyWithSources builds a new instance with the same metadata over the replaced children.
 */
package com.dalvinia.trainer.playback.datasource2;

import com.aldelix.param.OutOfDataError;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * A value made of the values of its sources, one after the other.
 */
public class ConcatenatingDataSource<T> extends CompoundDataSource<T>
{
	@SafeVarargs
	public ConcatenatingDataSource(DataSourceInitializer init, DataSource<T>... sources)
	{
		this(init, Arrays.asList(sources));
	}

	@SuppressWarnings({ "unchecked", "rawtypes" })
	public ConcatenatingDataSource(DataSourceInitializer init, List<? extends DataSource> sources)
	{
		super(init);
		// The raw cast accepts lists of any DataSource subtype. The copy keeps later changes to
		// the caller's list out of this source.
		_sources = new ArrayList<DataSource<T>>((List) sources);
	}

	private ConcatenatingDataSource(DataSourceMetaData metadata, List<DataSource<T>> sources)
	{
		super(metadata);
		_sources = new ArrayList<DataSource<T>>(sources);
	}

	@Override
	public void assemble(DataSourceAssembler assembler, List<ByteBuffer> into) throws OutOfDataError
	{
		// Null entries are skipped and contribute no bytes.
		for (DataSource<T> source : _sources)
			if (source != null)
				source.assemble(assembler, into);
	}

	@Override
	public List<DataSource<T>> getSources()
	{
		return Collections.unmodifiableList(_sources);
	}

	@Override
	protected CompoundDataSource<T> copyWithSources(List<DataSource<T>> sources)
	{
		return new ConcatenatingDataSource<T>(getMetaData(), sources);
	}

	@Override
	public String toString()
	{
		StringBuilder builder = new StringBuilder();
		for (DataSource<T> source : _sources)
			builder.append(source);
		return builder.toString();
	}

	private final List<DataSource<T>> _sources;
	private static final long serialVersionUID = 1L;
}
