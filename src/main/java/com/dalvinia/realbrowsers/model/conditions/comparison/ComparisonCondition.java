/*
 * On each check, both data sources are read as strings through the execution context and handed to
 * a BinaryComparisons rule, actual first. Both sources are reported when data sources are gathered
 * and can be swapped by data source replacement, which is why those two fields are not final. The
 * description names both sources and the comparison.
 */
package com.dalvinia.realbrowsers.model.conditions.comparison;

import com.aldelix.util.TextFactory;
import com.dalvinia.realbrowsers.model.actions.BaseBrowserAction;
import com.dalvinia.realbrowsers.model.conditions.Condition;
import com.dalvinia.realbrowsers.model.exceptions.TestcaseFailure;
import com.dalvinia.realbrowsers.model.testcase.SteppedTestcaseExecutionContext;
import com.dalvinia.trainer.playback.datasource2.DataSource;
import com.dalvinia.trainer.playback.datasource2.DataSourceReplacementContext;
import com.dalvinia.trainer.playback.datasource2.RealBrowser;

import java.util.Collection;

/**
 * Compares the value of one data source (read from the page) with the value of another (usually
 * the recorded value).
 */
public class ComparisonCondition implements Condition {

	public ComparisonCondition(BinaryComparisons comparison, DataSource actual, DataSource expected) {
		_comparison = comparison;
		_actual = actual;
		_expected = expected;
	}

	@Override
	public boolean isSatisfied(SteppedTestcaseExecutionContext execution_context) throws TestcaseFailure {
		// The order of the arguments matters for CONTAINS. With actual "Total: 42" and expected
		// "42" the condition holds; with the two swapped it would not. Trimming and null texts are
		// handled by the comparison itself.
		String actual = execution_context.getValueAsString(_actual);
		String expected = execution_context.getValueAsString(_expected);
		return _comparison.compare(actual, expected);
	}

	@Override
	public void getDatasources(Collection<DataSource<RealBrowser>> sources) {
		BaseBrowserAction.addDatasource(sources, _actual);
		BaseBrowserAction.addDatasource(sources, _expected);
	}

	@Override
	public void replaceDatasources(DataSourceReplacementContext references) {
		_actual = BaseBrowserAction.replaceDatasource(_actual, references);
		_expected = BaseBrowserAction.replaceDatasource(_expected, references);
	}

	@Override
	public String toString() {
		// String.valueOf turns a null source into the text "null".
		return TextFactory.getText("ComparisonCondition.description", String.valueOf(_actual), _comparison, String.valueOf(_expected));
	}

	private final BinaryComparisons _comparison;
	private DataSource _actual;
	private DataSource _expected;

	private static final long serialVersionUID = 1L;
}
