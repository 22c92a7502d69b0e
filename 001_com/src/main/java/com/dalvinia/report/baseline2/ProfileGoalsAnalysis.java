package com.dalvinia.report.baseline2;

import com.aldelix.trainer.model.LoadProfile;
import com.aldelix.trainer.model.LoadProfileEntry;
import com.dalvinia.datamodel.goals.DurationGoal;
import com.dalvinia.datamodel.goals.FailureRateGoal;
import com.dalvinia.realbrowsers.model.testcase.ITestcase;

import java.util.ArrayList;
import java.util.List;

/**
 * The performance goals a load profile is set up with: the failure rate goal and the default
 * duration goal of each testcase.
 */
public class ProfileGoalsAnalysis {

	public ProfileGoalsAnalysis(LoadProfile profile) {
		_profile = profile;
	}

	/** The failure rate goal of the profile, or null. */
	public FailureRateGoal getFailureRateGoal() {
		return _profile.getFailureRateGoal();
	}

	public boolean hasFailureRateGoal() {
		FailureRateGoal goal = getFailureRateGoal();
		return goal != null && goal.isDefined();
	}

	/** The default duration goal of each testcase, in profile order (null where none). */
	public List<DurationGoal> getTestcaseDurationGoals() {
		List<DurationGoal> goals = new ArrayList<DurationGoal>();
		for (LoadProfileEntry entry : _profile.getEntries()) {
			ITestcase testcase = entry.getITestcase();
			goals.add(testcase == null ? null : testcase.getDefaultDurationGoal());
		}
		return goals;
	}

	/** Number of testcases that have a duration goal. */
	public int getNumberTestcasesWithDurationGoals() {
		int count = 0;
		for (DurationGoal goal : getTestcaseDurationGoals()) {
			if (goal != null && goal.isDefined())
				count++;
		}
		return count;
	}

	/** Whether any goal is set. */
	public boolean hasGoals() {
		return hasFailureRateGoal() || getNumberTestcasesWithDurationGoals() > 0;
	}

	private final LoadProfile _profile;
}
