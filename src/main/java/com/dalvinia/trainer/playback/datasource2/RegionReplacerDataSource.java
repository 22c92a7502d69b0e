package com.dalvinia.trainer.playback.datasource2;

import com.aldelix.param.OutOfDataError;

import java.io.Serializable;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * A value taken from a base source, with regions of it replaced by the values of other sources.
 * Regions are given as offsets into the base value and never overlap.
 */
public class RegionReplacerDataSource<T> extends CompoundDataSource<T>
{
	/**
	 * One replaced region [offset, offset + length) of the base value.
	 */
	public static class Replacement<T> implements Serializable
	{
		public Replacement(int offset, int length, DataSource<T> source)
		{
			if (offset < 0 || length < 0)
				throw new IllegalArgumentException("region " + offset + "+" + length);
			_offset = offset;
			_length = length;
			_source = source;
		}

		public int getOffset()
		{
			return _offset;
		}

		public int getLength()
		{
			return _length;
		}

		public int getEnd()
		{
			return _offset + _length;
		}

		public DataSource<T> getDataSource()
		{
			return _source;
		}

		private final int _offset;
		private final int _length;
		private final DataSource<T> _source;
		private static final long serialVersionUID = 1L;
	}

	public RegionReplacerDataSource(DataSourceInitializer init, DataSource<T> base)
	{
		this(init.createMetaData(), base, Collections.<Replacement<T>>emptyList());
	}

	private RegionReplacerDataSource(DataSourceMetaData metadata, DataSource<T> base, List<Replacement<T>> replacements)
	{
		super(metadata);
		if (base == null)
			throw new NullPointerException("base");
		_base = base;
		_replacements = new ArrayList<Replacement<T>>(replacements);
	}

	/**
	 * Returns the replaced regions, ordered by offset.
	 */
	public List<Replacement<T>> getReplacements()
	{
		return Collections.unmodifiableList(_replacements);
	}

	/**
	 * Returns a copy of this source in which the region [start, end) of the base value comes from
	 * the given source. Replacements that overlap the region are dropped where the context's
	 * conflict handler allows it.
	 *
	 * @throws DataSourceReplacementException if an overlapping replacement may not be dropped
	 */
	public RegionReplacerDataSource<T> replaceRegion(int start, int end, DataSource<T> source,
													  DataSourceReplacementContext<T> context)
	{
		DataSourceReplacementConflictHandler handler = context == null
				? DataSourceReplacementConflictHandler.REPLACE_EXACT_MATCH : context.getConflictHandler();
		return replaceRegion(start, end, source, handler);
	}

	/**
	 * As {@link #replaceRegion(int, int, DataSource, DataSourceReplacementContext)}, with the
	 * handler given directly.
	 */
	public RegionReplacerDataSource<T> replaceRegion(int start, int end, DataSource<T> source,
													  DataSourceReplacementConflictHandler handler)
	{
		if (start < 0 || end < start)
			throw new IllegalArgumentException("region " + start + "-" + end);
		List<Replacement<T>> result = new ArrayList<Replacement<T>>(_replacements.size() + 1);
		for (Replacement<T> r : _replacements)
		{
			boolean overlaps = r.getOffset() < end && start < r.getEnd()
				|| (r.getOffset() == start && r.getEnd() == end);
			if (!overlaps)
				result.add(r);
			else if (!handler.mayReplace(r.getOffset(), r.getEnd(), start, end))
				throw new DataSourceReplacementException("region " + start + "-" + end
						+ " conflicts with the configured region " + r.getOffset() + "-" + r.getEnd());
		}
		int index = 0;
		while (index < result.size() && (result.get(index).getOffset() < start
				|| (result.get(index).getOffset() == start && result.get(index).getLength() == 0)))
			index++;
		result.add(index, new Replacement<T>(start, end - start, source));
		return new RegionReplacerDataSource<T>(getMetaData(), _base, result);
	}

	@Override
	public void assemble(DataSourceAssembler assembler, List<ByteBuffer> into) throws OutOfDataError
	{
		if (_replacements.isEmpty())
		{
			_base.assemble(assembler, into);
			return;
		}
		ByteBuffer base = assembleToBuffer(assembler, _base);
		int position = 0;
		for (Replacement<T> r : _replacements)
		{
			int offset = Math.min(r.getOffset(), base.limit());
			if (offset > position)
				into.add(slice(base, position, offset));
			if (r.getDataSource() != null)
				r.getDataSource().assemble(assembler, into);
			position = Math.max(position, Math.min(r.getEnd(), base.limit()));
		}
		if (position < base.limit())
			into.add(slice(base, position, base.limit()));
	}

	private static ByteBuffer slice(ByteBuffer buffer, int start, int end)
	{
		ByteBuffer copy = buffer.duplicate();
		copy.limit(end);
		copy.position(start);
		return copy.slice();
	}

	/**
	 * The base source comes first, then the source of each replacement.
	 */
	@Override
	public List<DataSource<T>> getSources()
	{
		List<DataSource<T>> sources = new ArrayList<DataSource<T>>(_replacements.size() + 1);
		sources.add(_base);
		for (Replacement<T> r : _replacements)
			sources.add(r.getDataSource());
		return sources;
	}

	@Override
	protected CompoundDataSource<T> copyWithSources(List<DataSource<T>> sources)
	{
		List<Replacement<T>> replacements = new ArrayList<Replacement<T>>(_replacements.size());
		for (int i = 0; i < _replacements.size(); i++)
		{
			Replacement<T> r = _replacements.get(i);
			replacements.add(new Replacement<T>(r.getOffset(), r.getLength(), sources.get(i + 1)));
		}
		return new RegionReplacerDataSource<T>(getMetaData(), sources.get(0), replacements);
	}

	@Override
	public String toString()
	{
		return "regions of " + _base + " " + _replacements.size() + " replaced";
	}

	private final DataSource<T> _base;
	private final List<Replacement<T>> _replacements;
	private static final long serialVersionUID = 1L;
}
