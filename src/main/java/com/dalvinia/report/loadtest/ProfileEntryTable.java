/*
 * Shows a load profile's entries as a five-column text table, reading the profile's entry list
 * afresh on every call, so rows, cells and percentages match the list at that moment.
 */
package com.dalvinia.report.loadtest;

import com.aldelix.trainer.model.LoadProfile;
import com.aldelix.trainer.model.LoadProfileEntry;
import com.aldelix.util.TextFactory;
import com.dalvinia.datamodel.TabularDataProvider;

import java.util.List;

/**
 * The entries of a load profile as a table: name, share of the users, think time, network speed and
 * start mode.
 */
public class ProfileEntryTable implements TabularDataProvider {

	public ProfileEntryTable(LoadProfile profile) {
		_profile = profile;
	}

	@Override
	public int getNumberRows() {
		return getEntries().size();
	}

	@Override
	public int getNumberColumns() {
		return COLUMNS.length;
	}

	@Override
	public String getColumnLabel(int column) {
		return TextFactory.getText(COLUMNS[column]);
	}

	@Override
	public String getValue(int row, int column) {
		LoadProfileEntry entry = getEntries().get(row);
		Object value;
		// Columns 0 to 3 are fixed; any other index, including one out of range, falls to the
		// start mode instead of failing.
		switch (column) {
		case 0:
			value = entry.getName();
			break;
		case 1:
			value = getShare(entry) + "%";
			break;
		case 2:
			value = entry.getThinkTimeGenerator();
			break;
		case 3:
			value = entry.getSpeed();
			break;
		default:
			value = entry.getStartMode();
			break;
		}
		return value == null ? "" : value.toString();
	}

	/** The entry's share of the users in percent, from the entry weights. */
	private int getShare(LoadProfileEntry entry) {
		int total = 0;
		for (LoadProfileEntry e : getEntries())
			total += e.getWeight();
		// A zero or negative weight total gives 0% for every entry instead of dividing by zero.
		if (total <= 0)
			return 0;
		// Weights 3 and 1 give 3 × 100 / 4 = 75%; three equal weights give 33% each, so the
		// rounded shares need not sum to 100.
		return Math.round(entry.getWeight() * 100f / total);
	}

	private List<LoadProfileEntry> getEntries() {
		return _profile.getEntries();
	}

	private static final String[] COLUMNS = { "ProfileEntryTable.name", "ProfileEntryTable.users",
			"ProfileEntryTable.think_time", "ProfileEntryTable.speed", "ProfileEntryTable.start_mode" };

	private final LoadProfile _profile;
}
