package com.dalvinia.trainer.playback.datasource2;

/**
 * A person who configured a data source, named by the user account that was active.
 */
public class HumanDataSourceAuthor implements DataSourceAuthor
{
	public HumanDataSourceAuthor(String user_name)
	{
		_user_name = user_name;
	}

	/**
	 * Returns the author for the user running this program.
	 */
	public static HumanDataSourceAuthor getCurrentUser()
	{
		return new HumanDataSourceAuthor(System.getProperty("user.name"));
	}

	@Override
	public String getAuthorName()
	{
		return _user_name;
	}

	@Override
	public boolean equals(Object o)
	{
		if (!(o instanceof HumanDataSourceAuthor))
			return false;
		String other = ((HumanDataSourceAuthor) o)._user_name;
		return _user_name == null ? other == null : _user_name.equals(other);
	}

	@Override
	public int hashCode()
	{
		return _user_name == null ? 0 : _user_name.hashCode();
	}

	@Override
	public String toString()
	{
		return String.valueOf(_user_name);
	}

	private final String _user_name;
	private static final long serialVersionUID = 1L;
}
