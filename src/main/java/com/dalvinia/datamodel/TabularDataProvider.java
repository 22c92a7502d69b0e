package com.dalvinia.datamodel;

/**
 * A table of text for display: a number of rows, each with one text per column.
 */
public interface TabularDataProvider {

	int getNumberRows();

	int getNumberColumns();

	String getColumnLabel(int column);

	/** The text in the cell; never null. */
	String getValue(int row, int column);
}
