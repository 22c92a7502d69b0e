package com.dalvinia.trainer.playback.datasource2;

import java.util.IdentityHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

/**
 * Static queries over trees of data sources.
 */
public final class DataSourceAnalyzer
{
	private DataSourceAnalyzer()
	{
	}

	/**
	 * Returns the author of the source, or null if the source has no metadata.
	 */
	public static DataSourceAuthor getAuthor(DataSource<?> source)
	{
		if (source == null || source.getMetaData() == null)
			return null;
		return source.getMetaData().getAuthor();
	}

	/**
	 * Returns the author of the first source in the line the source was derived from.
	 */
	public static DataSourceAuthor getInitialAuthor(DataSource<?> source)
	{
		if (source == null || source.getMetaData() == null)
			return null;
		return source.getMetaData().getInitialAuthor();
	}

	/**
	 * Returns the names of the user variables read by the source and the sources below it.
	 */
	public static Set<String> findReferencedUserVariables(DataSource<?> source)
	{
		Set<String> names = new LinkedHashSet<String>();
		findReferencedUserVariables(source, names);
		return names;
	}

	/**
	 * Adds the names of the user variables read by the source and the sources below it.
	 */
	public static void findReferencedUserVariables(DataSource<?> source, Set<String> names)
	{
		for (VariableReference ref : findReferencedDataSourcesOfType(source, VariableReference.class))
			if (ref.getVariableName() != null)
				names.add(ref.getVariableName());
	}

	/**
	 * Returns the sources of the given type in the tree below (and including) the source, in
	 * depth-first order.
	 */
	public static <X> Set<X> findReferencedDataSourcesOfType(DataSource<?> source, Class<X> type)
	{
		Set<X> result = new LinkedHashSet<X>();
		collect(source, type, result, new IdentityHashMap<DataSource<?>, Boolean>());
		return result;
	}

	private static <X> void collect(DataSource<?> source, Class<X> type, Set<X> result, Map<DataSource<?>, Boolean> visited)
	{
		if (source == null || visited.put(source, Boolean.TRUE) != null)
			return;
		if (type.isInstance(source))
			result.add(type.cast(source));
		for (DataSource<?> child : source.getSources())
			collect(child, type, result, visited);
	}

	/**
	 * Tests whether any source in the tree was written by the author; author is an author object
	 * or an author class.
	 */
	public static boolean hasAuthor(DataSource<?> source, Object author)
	{
		for (DataSource<?> ds : findReferencedDataSourcesOfType(source, DataSource.class))
		{
			DataSourceAuthor ds_author = getAuthor(ds);
			if (ds_author == null)
				continue;
			if (author instanceof Class ? ((Class<?>) author).isInstance(ds_author) : ds_author.equals(author))
				return true;
		}
		return false;
	}
}
