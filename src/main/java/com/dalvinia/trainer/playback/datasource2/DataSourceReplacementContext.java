package com.dalvinia.trainer.playback.datasource2;

import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

/**
 * Directs the replacement of sources inside a tree of data sources. Sources named through
 * {@link #substitueReplacement(DataSource, DataSource)} are swapped for their replacements
 * wherever they occur; a filter may map any other source, and may adjust each compound source
 * after its children were replaced. Sources are immutable, so every compound source above a
 * replaced source is copied.
 */
public class DataSourceReplacementContext<T>
{
	/**
	 * Maps a source before its children are examined. Returning a different source ends the
	 * replacement of that branch.
	 */
	public interface ReplacementFilter<T>
	{
		DataSource<T> map(DataSource<T> orig, DataSourceReplacementContext<T> context);
	}

	/**
	 * A filter that also sees each compound source after its children were replaced.
	 */
	public interface PostChildReplacementFilter<T> extends ReplacementFilter<T>
	{
		/**
		 * @param orig the compound source as it was before replacement
		 * @param childrenreplaced the compound source with its replaced children (orig itself when
		 *        no child changed)
		 * @return the source to use in place of orig
		 */
		DataSource<T> finishReplacement(CompoundDataSource<T> orig, DataSource<T> childrenreplaced,
										DataSourceReplacementContext<T> context);
	}

	public DataSourceReplacementContext(DataSourceReplacementConflictHandler handler)
	{
		this(null, handler, null);
	}

	/**
	 * @param filter filter applied to every source, or null
	 * @param handler the rule for conflicting regions when a region is replaced
	 * @param initializer context for sources that the replacement creates, or null to derive them
	 *        from the sources they replace
	 */
	public DataSourceReplacementContext(ReplacementFilter<T> filter, DataSourceReplacementConflictHandler handler,
										DataSourceInitializer initializer)
	{
		_filter = filter;
		_handler = handler == null ? DataSourceReplacementConflictHandler.REPLACE_EXACT_MATCH : handler;
		_initializer = initializer;
	}

	/**
	 * Every occurrence of original (by identity) is replaced by replacement.
	 */
	public void substitueReplacement(DataSource<T> original, DataSource<T> replacement)
	{
		if (original == null)
			throw new NullPointerException("original");
		_substitutions.put(original, replacement);
	}

	public DataSourceReplacementConflictHandler getConflictHandler()
	{
		return _handler;
	}

	/**
	 * Returns the source to use in place of the given one.
	 */
	@SuppressWarnings("unchecked")
	public DataSource<T> replace(DataSource<T> source)
	{
		if (source == null)
			return null;
		if (_substitutions.containsKey(source))
			return _substitutions.get(source);
		DataSource<T> done = _replaced.get(source);
		if (done != null)
			return done;

		DataSource<T> result = source;
		if (_filter != null)
			result = _filter.map(source, this);
		if (result == source && source instanceof CompoundDataSource)
		{
			CompoundDataSource<T> compound = (CompoundDataSource<T>) source;
			List<DataSource<T>> children = compound.getSources();
			List<DataSource<T>> replaced_children = new ArrayList<DataSource<T>>(children.size());
			boolean changed = false;
			for (DataSource<T> child : children)
			{
				DataSource<T> replaced = replace(child);
				if (replaced != child)
					changed = true;
				replaced_children.add(replaced);
			}
			result = changed ? compound.copyWithSources(replaced_children) : compound;
			if (_filter instanceof PostChildReplacementFilter)
				result = ((PostChildReplacementFilter<T>) _filter).finishReplacement(compound, result, this);
		}
		_replaced.put(source, result);
		return result;
	}

	private final ReplacementFilter<T> _filter;
	private final DataSourceReplacementConflictHandler _handler;
	private final DataSourceInitializer _initializer;
	private final Map<DataSource<T>, DataSource<T>> _substitutions = new IdentityHashMap<DataSource<T>, DataSource<T>>();
	private final Map<DataSource<T>, DataSource<T>> _replaced = new IdentityHashMap<DataSource<T>, DataSource<T>>();
}
