/*
 * Wraps one browser source and passes its value through unchanged, while carrying metadata of its
 * own. Its single child is exposed by getSources and swapped by copyWithSources, which keeps the
 * wrapper's metadata.
 */
package com.dalvinia.trainer.playback.datasource2;

import com.aldelix.param.OutOfDataError;

import java.nio.ByteBuffer;
import java.util.Collections;
import java.util.List;

/**
 * A value read from the browser by another source, with its own creation context (for instance
 * a source a person configured while recording).
 */
public class BrowserDataSource extends CompoundDataSource<RealBrowser>
{
	public BrowserDataSource(DataSourceInitializer init, DataSource<RealBrowser> source)
	{
		super(init);
		if (source == null)
			throw new NullPointerException("source");
		_source = source;
	}

	/**
	 * Only copyWithSources calls this constructor. It reuses the existing metadata, keeping its
	 * author and creation time, instead of creating new metadata from an initializer.
	 */
	private BrowserDataSource(DataSourceMetaData metadata, DataSource<RealBrowser> source)
	{
		super(metadata);
		_source = source;
	}

	public DataSource<RealBrowser> getSource()
	{
		return _source;
	}

	@Override
	public void assemble(DataSourceAssembler assembler, List<ByteBuffer> into) throws OutOfDataError
	{
		_source.assemble(assembler, into);
	}

	@Override
	public List<DataSource<RealBrowser>> getSources()
	{
		return Collections.singletonList(_source);
	}

	@Override
	protected CompoundDataSource<RealBrowser> copyWithSources(List<DataSource<RealBrowser>> sources)
	{
		// Index 0 holds the replaced child, matching the one-element list that getSources returns.
		return new BrowserDataSource(getMetaData(), sources.get(0));
	}

	@Override
	public String toString()
	{
		return String.valueOf(_source);
	}

	private final DataSource<RealBrowser> _source;
	private static final long serialVersionUID = 1L;
}
