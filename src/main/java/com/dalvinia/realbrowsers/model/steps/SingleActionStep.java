/*
 * Wraps one BrowserAction as a leaf step. It has no children, and it forwards data source
 * gathering and replacement to the action. When no custom description is set, its description
 * comes from the action's toString. Id, breakpoint, metrics flag and duration goal are kept by
 * BaseStep.
 */
package com.dalvinia.realbrowsers.model.steps;

import com.aldelix.util.TextFactory;
import com.dalvinia.realbrowsers.model.actions.BrowserAction;
import com.dalvinia.trainer.playback.datasource2.DataSource;
import com.dalvinia.trainer.playback.datasource2.DataSourceReplacementContext;
import com.dalvinia.trainer.playback.datasource2.RealBrowser;

import java.util.Collection;
import java.util.Collections;
import java.util.List;

/**
 * A step that performs one browser action.
 */
public class SingleActionStep extends BaseStep {

	public SingleActionStep(BrowserAction action) {
		super();
		_action = action;
	}

	/**
	 * A step made to follow previous (see {@link BaseStep#BaseStep(Step)}) that performs the given
	 * action.
	 */
	public SingleActionStep(Step previous, BrowserAction action) {
		super(previous);
		_action = action;
	}

	@Override
	public BrowserAction getAction() {
		return _action;
	}

	@Override
	public List<Step> getChildSteps() {
		// A leaf has no children, so tree walks such as getStep and repairInvalidIds stop at this
		// step.
		return Collections.emptyList();
	}

	@Override
	protected String getDefaultDescription() {
		// A null action gives a fixed localized description instead of a NullPointerException. The
		// data source methods skip a null action in the same way.
		if (_action == null) return TextFactory.getText("action.unknown");
		return _action.toString();
	}

	@Override
	public void getDatasources(Collection<DataSource<RealBrowser>> sources) {
		if (_action != null) _action.getDatasources(sources);
	}

	@Override
	public void replaceDatasources(DataSourceReplacementContext replacement_context) {
		if (_action != null) _action.replaceDatasources(replacement_context);
	}

	private final BrowserAction _action;

	private static final long serialVersionUID = 1L;
}
