package com.dalvinia.realbrowsers.model.steps;

import com.aldelix.util.TextFactory;
import com.dalvinia.realbrowsers.model.actions.BrowserAction;
import com.dalvinia.trainer.playback.datasource2.DataSource;
import com.dalvinia.trainer.playback.datasource2.DataSourceReplacementContext;
import com.dalvinia.trainer.playback.datasource2.RealBrowser;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

/**
 * A group of steps that run in order. It has no action of its own. A testcase keeps its steps in
 * one root CompoundStep; the recorder makes one group per visited page.
 */
public class CompoundStep extends BaseStep {

	public CompoundStep() {
		this(Collections.<Step>emptyList());
	}

	/**
	 * A group holding the one given step.
	 */
	public CompoundStep(Step child) {
		this(Collections.singletonList(child));
	}

	public CompoundStep(List<Step> children) {
		super();
		_children = new ArrayList<Step>(children);
	}

	/**
	 * A group made to follow previous (see {@link BaseStep#BaseStep(Step)}), holding the given
	 * children.
	 */
	public CompoundStep(Step previous, List<Step> children) {
		super(previous);
		_children = new ArrayList<Step>(children);
	}

	@Override
	public BrowserAction getAction() {
		return null;
	}

	@Override
	public List<Step> getChildSteps() {
		return Collections.unmodifiableList(_children);
	}

	/**
	 * @return a copy of this group (same id and settings) holding the given children instead
	 */
	public CompoundStep withChildSteps(List<Step> children) {
		CompoundStep copy = (CompoundStep)copy();
		copy._children = new ArrayList<Step>(children);
		return copy;
	}

	@Override
	protected String getDefaultDescription() {
		return TextFactory.getText("step.composite");
	}

	@Override
	public void getDatasources(Collection<DataSource<RealBrowser>> sources) {
		for (Step child : _children) {
			child.getDatasources(sources);
		}
	}

	@Override
	public void replaceDatasources(DataSourceReplacementContext replacement_context) {
		for (Step child : _children) {
			child.replaceDatasources(replacement_context);
		}
	}

	private ArrayList<Step> _children;

	private static final long serialVersionUID = 1L;
}
