/*
 * Builds a table of one predefined page metric across a testcase's replays. The constructor keeps
 * only replays that have a result, the rows come from the testcase's pages, and each cell is
 * looked up in that replay's load test result. getValueObject finds the page's metric set through
 * the first profile entry's page step definitions, then merges all its samples serially.
 * getValueString formats that value as plain text.
 */
package com.dalvinia.datamodel.analysis;

import com.aldelix.net.WebPage;
import com.aldelix.trainer.model.HTTPTestCase;
import com.aldelix.trainer.model.HTTPTestCaseReplay;
import com.dalvinia.datamodel.metrics.IMetricSet;
import com.dalvinia.datamodel.metrics.MetricDefinition;
import com.dalvinia.datamodel.metrics.PredefinedMetricDefinition;
import com.dalvinia.datamodel.metrics.loadtest.LoadtestResult;
import com.dalvinia.datamodel.metrics.loadtest.PageStepMetricSetDefinition;
import com.dalvinia.datamodel.metrics.loadtest.ProfileEntryMetricSetDefinition;
import com.dalvinia.datamodel.metrics.merging.MetricMerger;
import com.dalvinia.util.PropertyMap;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

/**
 * The trend of one page metric over the replays of a testcase: one row per page, one column per
 * replay (oldest first). Each cell holds the page's metric over the whole replay.
 */
public class PerformanceTrendDatasource implements TabularDatasource {

	/**
	 * @param type the PredefinedMetricDefinition type of the page metric, e.g. TYPE_AVG_DUR
	 * @param options display options (none are read at present)
	 * @param testcase the testcase whose replays are compared
	 */
	public PerformanceTrendDatasource(int type, PropertyMap options, HTTPTestCase testcase) {
		_metric = new PredefinedMetricDefinition(type);
		_options = options;
		_testcase = testcase;
		// Replays without a result are skipped, so column indexes count only the kept replays. For
		// example, with replays 0 to 2 where replay 1 has no result, there are two columns, for
		// replays 0 and 2.
		for (int i = 0; i < testcase.getNumberReplays(); i++) {
			HTTPTestCaseReplay replay = testcase.getReplay(i);
			if (replay != null && replay.getResult() != null)
				_replays.add(replay);
		}
	}

	@Override
	public int getNumberRows() {
		// Rows follow the testcase's pages, while cells index the first profile entry's page steps
		// by the same row number. A row past the end of that list yields null.
		return _testcase.getNumberPages();
	}

	@Override
	public boolean isRowGraphable(int row) {
		return _metric.isNumeric();
	}

	@Override
	public String getRowLabel(int row) {
		WebPage page = _testcase.getPage(row);
		return _testcase.getTitle(page);
	}

	@Override
	public int getNumberColumns() {
		return _replays.size();
	}

	@Override
	public String getColumnLabel(int column) {
		return _replays.get(column).getName();
	}

	@Override
	public Object getValueObject(int row, int column) {
		LoadtestResult result = _replays.get(column).getResult();
		// Only the first profile entry is read; when there is none, the cell has no value.
		if (result.getDefinition().getTestSummaryDefinition().getProfileEntryDefinitions().isEmpty())
			return null;
		ProfileEntryMetricSetDefinition entry = result.getDefinition().getTestSummaryDefinition().getProfileEntryDefinitions().get(0);
		if (row >= entry.getPageStepMetricDefinitions().size())
			return null;
		PageStepMetricSetDefinition page_def = entry.getPageStepMetricDefinitions().get(row);
		IMetricSet set = result.getMetricSetMap().getSet(page_def.getSetId());
		if (set == null || set.getNumberSamples() == 0 || !page_def.hasMetric(_metric))
			return null;
		MetricMerger merger = _metric.getSerialMerger();
		// Without a serial merger, the last sample's value stands for the whole replay.
		if (merger == null)
			return set.getLastSample().getMetric(page_def.findDefinitionIndex(_metric));
		return merger.merge(_metric, page_def, set.getSampleList());
	}

	@Override
	public String getValueString(int row, int column) {
		Object value = getValueObject(row, column);
		if (value == null)
			return "";
		if (value instanceof Number) {
			// Numbers are scaled first. stripTrailingZeros followed by toPlainString turns 1500.0
			// into "1500" and 2.50 into "2.5", with no exponent. NaN and infinity are printed
			// directly because BigDecimal cannot hold them.
			double d = ((Number) _metric.scale(value)).doubleValue();
			if (Double.isNaN(d) || Double.isInfinite(d))
				return String.valueOf(d);
			return BigDecimal.valueOf(d).stripTrailingZeros().toPlainString();
		}
		return value.toString();
	}

	public MetricDefinition getMetric() {
		return _metric;
	}

	public PropertyMap getOptions() {
		return _options;
	}

	private final MetricDefinition _metric;
	private final PropertyMap _options;
	private final HTTPTestCase _testcase;
	private final List<HTTPTestCaseReplay> _replays = new ArrayList<HTTPTestCaseReplay>();
}
