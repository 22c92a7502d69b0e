package com.dalvinia.datamodel.analysis;

/**
 * A table of values with labelled rows and columns, suitable for charting row by row.
 */
public interface TabularDatasource {

	int getNumberRows();

	/** Whether the row holds numbers that can be charted. */
	boolean isRowGraphable(int row);

	String getRowLabel(int row);

	int getNumberColumns();

	String getColumnLabel(int column);

	/** The value in the cell, or null when there is none. */
	Object getValueObject(int row, int column);

	/** The value in the cell as text; numbers are plain, without grouping. */
	String getValueString(int row, int column);
}
