package com.dalvinia.trainer.playback.datasource2;

/**
 * Decides what happens to sources already configured for parts of a value when a new source is
 * set for a region of that value.
 */
public enum DataSourceReplacementConflictHandler
{
	/** An existing source is replaced only if it covers exactly the new region. */
	REPLACE_EXACT_MATCH,
	/** Existing sources inside the new region are replaced; a partial overlap is a conflict. */
	REPLACE_COMPLETELY_OVERLAPPED,
	/** Every existing source that overlaps the new region is replaced. */
	REPLACE_ALL;

	/**
	 * Tests whether an existing region [existing_start, existing_end) that overlaps the new region
	 * [start, end) may be dropped in favour of the new source.
	 */
	public boolean mayReplace(int existing_start, int existing_end, int start, int end)
	{
		switch (this)
		{
			case REPLACE_EXACT_MATCH:
				return existing_start == start && existing_end == end;
			case REPLACE_COMPLETELY_OVERLAPPED:
				return start <= existing_start && existing_end <= end;
			default:
				return true;
		}
	}
}
