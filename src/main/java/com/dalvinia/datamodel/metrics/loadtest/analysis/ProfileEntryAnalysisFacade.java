/*
 * Wraps the metric definition of one load profile entry and builds analysis facades for its pages
 * and browser steps from a shared set map, once, on the first call to getPages. Each child
 * receives this facade so it can reach the testcase and the test analysis. Page children also
 * receive the set map so they can look up their transactions' sets.
 */
package com.dalvinia.datamodel.metrics.loadtest.analysis;

import com.aldelix.trainer.model.LoadProfileEntry;
import com.dalvinia.datamodel.metrics.IMetricSet;
import com.dalvinia.datamodel.metrics.MetricSetMap;
import com.dalvinia.datamodel.metrics.loadtest.PageMetricSetDefinition;
import com.dalvinia.datamodel.metrics.loadtest.PageStepMetricSetDefinition;
import com.dalvinia.datamodel.metrics.loadtest.ProfileEntryMetricSetDefinition;
import com.dalvinia.realbrowsers.model.testcase.ITestcase;

import java.util.ArrayList;
import java.util.List;

/**
 * Analysis of one profile entry (one testcase of the load profile) and its pages or steps.
 */
public class ProfileEntryAnalysisFacade extends LoadtestPartAnalysisFacade {

	public ProfileEntryAnalysisFacade(ProfileEntryMetricSetDefinition def, IMetricSet set, int index,
			MetricSetMap sets, LoadtestAnalysisFacade test) {
		super(def, set);
		_entry_def = def;
		_index = index;
		_sets = sets;
		_test = test;
	}

	public ProfileEntryMetricSetDefinition getEntryDefinition() {
		return _entry_def;
	}

	public LoadProfileEntry getProfileEntry() {
		return _entry_def.getProfileEntry();
	}

	public ITestcase getTestcase() {
		return getProfileEntry().getITestcase();
	}

	/** Position of the entry in the load profile. */
	public int getIndex() {
		return _index;
	}

	@Override
	public LoadtestAnalysisFacade getTestAnalysis() {
		return _test;
	}

	/** The pages (or browser steps) of the entry, in testcase order. */
	public List<PageStepAnalysisFacade> getPages() {
		if (_pages == null) {
			List<PageStepAnalysisFacade> pages = new ArrayList<PageStepAnalysisFacade>();
			// Each child's metric set is looked up by its definition's set id, and the list
			// follows definition order. Only page definitions get the transaction-aware subclass;
			// any other kind becomes a plain page or step facade.
			for (PageStepMetricSetDefinition page_def : _entry_def.getPageStepMetricDefinitions()) {
				IMetricSet page_set = _sets.getSet(page_def.getSetId());
				if (page_def instanceof PageMetricSetDefinition)
					pages.add(new PageAnalysisFacade((PageMetricSetDefinition) page_def, page_set, _sets, this));
				else
					pages.add(new PageStepAnalysisFacade(page_def, page_set, this));
			}
			// The cached list is never rebuilt, so definitions added to the live definition list
			// afterwards do not appear here.
			_pages = pages;
		}
		return _pages;
	}

	private final ProfileEntryMetricSetDefinition _entry_def;
	private final int _index;
	private final MetricSetMap _sets;
	private final LoadtestAnalysisFacade _test;
	private List<PageStepAnalysisFacade> _pages;
}
