package com.dalvinia.datamodel.metrics.loadtest;

import com.aldelix.trainer.model.LoadProfileEntry;
import com.dalvinia.datamodel.metrics.CompositeMetricSetDefinition;

import java.util.ArrayList;
import java.util.List;

/**
 * The metrics of one profile entry (one testcase in the load profile), with one nested definition
 * per page or browser step.
 */
public class ProfileEntryMetricSetDefinition extends CompositeMetricSetDefinition {

	public ProfileEntryMetricSetDefinition(int set_id, LoadProfileEntry entry) {
		super(set_id);
		_entry = entry;
	}

	public LoadProfileEntry getProfileEntry() {
		return _entry;
	}

	/** Returns the live list of page and step definitions. */
	public List<PageStepMetricSetDefinition> getPageStepMetricDefinitions() {
		return _pages;
	}

	@Override
	public List<PageStepMetricSetDefinition> getSubsets() {
		return _pages;
	}

	/**
	 * Returns, for each page (in page order), the set ids of its transactions (in transaction
	 * order). A step definition gets an empty row.
	 */
	public int[][] getPageTransactionToMetricSetIdMap() {
		int[][] map = _page_txn_map;
		if (map == null || map.length != _pages.size()) {
			map = new int[_pages.size()][];
			for (int i = 0; i < map.length; i++) {
				PageStepMetricSetDefinition page = _pages.get(i);
				if (page instanceof PageMetricSetDefinition) {
					List<TransactionMetricSetDefinition> txns = ((PageMetricSetDefinition) page).getTransactionDefinitions();
					map[i] = new int[txns.size()];
					for (int j = 0; j < txns.size(); j++)
						map[i][j] = txns.get(j).getSetId();
				} else {
					map[i] = new int[0];
				}
			}
			_page_txn_map = map;
		}
		return map;
	}

	private final LoadProfileEntry _entry;
	private final ArrayList<PageStepMetricSetDefinition> _pages = new ArrayList<PageStepMetricSetDefinition>();
	private transient int[][] _page_txn_map;

	private static final long serialVersionUID = 1L;
}
