package com.dalvinia.trainer.playback.datasource2;

/**
 * Carries the creation context of new data sources. Every source is constructed with an
 * initializer, which supplies its {@link DataSourceMetaData}.
 */
public class DataSourceInitializer
{
	private DataSourceInitializer(DataSourceAuthor author, DataSourceAuthor initial_author, String tag)
	{
		_author = author;
		_initial_author = initial_author;
		_tag = tag;
	}

	/**
	 * Sources created by the given author.
	 */
	public static DataSourceInitializer createNewContext(DataSourceAuthor author)
	{
		return new DataSourceInitializer(author, author, null);
	}

	/**
	 * Sources created by the given author in place of an existing source; the initial author of
	 * the original is kept.
	 */
	public static DataSourceInitializer createDerivedContext(DataSourceAuthor author, DataSource<?> original)
	{
		DataSourceAuthor initial = DataSourceAnalyzer.getInitialAuthor(original);
		return new DataSourceInitializer(author, initial == null ? author : initial, null);
	}

	/**
	 * Sources created automatically by the program.
	 */
	public static DataSourceInitializer createAutomaticContext()
	{
		return createNewContext(AutomatedDataSourceAuthor.Automatic);
	}

	/**
	 * Sources created on request of the person using the program.
	 */
	public static DataSourceInitializer createUserInitiatedContext()
	{
		return createNewContext(HumanDataSourceAuthor.getCurrentUser());
	}

	/**
	 * Sources that stand for a legacy object (an extractor or filter of an older testcase).
	 */
	public static DataSourceInitializer upgradeTag(Object legacy)
	{
		return new DataSourceInitializer(AutomatedDataSourceAuthor.Automatic, AutomatedDataSourceAuthor.Automatic,
										 legacy == null ? null : legacy.getClass().getSimpleName());
	}

	/**
	 * Creates the metadata of a new source.
	 */
	public DataSourceMetaData createMetaData()
	{
		return new DataSourceMetaData(_author, _initial_author, _tag);
	}

	public DataSourceAuthor getAuthor()
	{
		return _author;
	}

	private final DataSourceAuthor _author;
	private final DataSourceAuthor _initial_author;
	private final String _tag;
}
