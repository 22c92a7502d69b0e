package com.dalvinia.trainer.playback.datasource2;

import java.util.List;

/**
 * A source whose value is built from other sources. During a replacement the child sources are
 * replaced first, and a copy is made with the replaced children.
 */
public abstract class CompoundDataSource<T> extends BaseDataSource<T>
{
	protected CompoundDataSource(DataSourceInitializer init)
	{
		super(init);
	}

	protected CompoundDataSource(DataSourceMetaData metadata)
	{
		super(metadata);
	}

	/**
	 * Returns the child sources, in the order {@link #copyWithSources(List)} takes them.
	 */
	@Override
	public abstract List<DataSource<T>> getSources();

	/**
	 * Creates a copy of this source, with the same metadata, over the given child sources.
	 */
	protected abstract CompoundDataSource<T> copyWithSources(List<DataSource<T>> sources);

	private static final long serialVersionUID = 1L;
}
