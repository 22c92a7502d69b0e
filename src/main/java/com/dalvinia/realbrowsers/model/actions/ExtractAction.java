/*
 * Resolves a data source in the page and stores its value as UTF-8 bytes in a named variable of
 * the virtual user's state. Both the source and the variable name are required. The source takes
 * part in the data-source listing and replacement, while the name does not.
 */
package com.dalvinia.realbrowsers.model.actions;

import com.aldelix.util.TextFactory;
import com.dalvinia.realbrowsers.model.exceptions.TestcaseFailure;
import com.dalvinia.realbrowsers.model.testcase.SteppedTestcaseExecutionContext;
import com.dalvinia.trainer.playback.datasource2.DataSource;
import com.dalvinia.trainer.playback.datasource2.DataSourceReplacementContext;
import com.dalvinia.trainer.playback.datasource2.RealBrowser;

import java.nio.charset.StandardCharsets;
import java.util.Collection;

/**
 * Reads a value from the page (through a data source, e.g. the text of an element) and keeps it in
 * a user variable of the virtual user, for later steps to use.
 */
public class ExtractAction extends BaseBrowserAction {

	/**
	 * Both fields start null, so performAction fails with ExtractAction.incomplete until they are
	 * set.
	 */
	public ExtractAction() {
	}

	@Override
	public void performAction(SteppedTestcaseExecutionContext execution_context) throws TestcaseFailure, InterruptedException {
		// This check comes before any lookup, so an incomplete step leaves the user's variables
		// unchanged.
		if (_source == null || _variable_name == null) {
			throw new TestcaseFailure(TextFactory.getText("ExtractAction.incomplete"));
		}
		String value = execution_context.getValueAsString(_source);
		// A null value is stored as an empty byte array, so the variable is always set after a
		// successful run.
		execution_context.getVirtualUser().getUserState().setVariable(_variable_name,
			(value == null ? "" : value).getBytes(StandardCharsets.UTF_8));
	}

	@Override
	public void getDatasources(Collection<DataSource<RealBrowser>> sources) {
		addDatasource(sources, _source);
	}

	@Override
	public void replaceDatasources(DataSourceReplacementContext references) {
		_source = replaceDatasource(_source, references);
	}

	@Override
	public String toString() {
		// A missing source or variable name is shown as "?".
		return TextFactory.getText("ExtractAction.description", describe(_source), _variable_name == null ? "?" : _variable_name);
	}

	private DataSource _source;
	private String _variable_name;

	private static final long serialVersionUID = 1L;
}
