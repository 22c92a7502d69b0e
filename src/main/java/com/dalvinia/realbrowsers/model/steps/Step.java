package com.dalvinia.realbrowsers.model.steps;

import com.dalvinia.datamodel.goals.PageDurationGoal;
import com.dalvinia.realbrowsers.model.actions.BrowserAction;
import com.dalvinia.trainer.playback.datasource2.DataSource;
import com.dalvinia.trainer.playback.datasource2.DataSourceReplacementContext;
import com.dalvinia.trainer.playback.datasource2.RealBrowser;

import java.io.Serializable;
import java.util.Collection;
import java.util.List;

/**
 * One step of a browser testcase: either a single action or a group of child steps.
 */
public interface Step extends ToStep, Serializable {

	/**
	 * @return the action of a single action step, null for a group
	 */
	BrowserAction getAction();

	/**
	 * @return the child steps in execution order; empty for a single action step. Not modifiable;
	 * 		changes go through a SteppedTestcaseModificationBuilder.
	 */
	List<Step> getChildSteps();

	/**
	 * @return this step or the descendant with the given id, or null if there is none
	 */
	Step getStep(ToStepID id);

	/**
	 * @return true if this step or one of its descendants has the given id
	 */
	boolean contains(ToStepID id);

	boolean isBreakpoint();

	void setBreakpoint(boolean breakpoint);

	/**
	 * @return the custom description if one is set, otherwise one made from the step's content
	 */
	String getDescription();

	/**
	 * @param description the name shown for this step, or null to use the generated description
	 */
	void setCustomDescription(String description);

	boolean isMetricsEnabled();

	void setMetricsEnabled(boolean enabled);

	/**
	 * @return the duration goal of this step, or null when the testcase default applies
	 */
	PageDurationGoal getDurationGoal();

	void setDurationGoal(PageDurationGoal goal);

	/**
	 * Adds the data sources used by this step and its descendants.
	 */
	void getDatasources(Collection<DataSource<RealBrowser>> sources);

	/**
	 * Replaces the data sources used by this step and its descendants, in place.
	 */
	void replaceDatasources(DataSourceReplacementContext replacement_context);

	/**
	 * Links the step to the recorded browser event it was made from.
	 */
	void setRecordedEventId(String event_id);
}
