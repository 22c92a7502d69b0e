package com.dalvinia.report.baseline2;

import com.aldelix.trainer.model.LoadProfile;

/**
 * The performance goals a load profile is set up with: the failure rate goal and the default
 * duration goal of each testcase.
 */
public class ProfileGoalsAnalysis {

	public ProfileGoalsAnalysis(LoadProfile profile) {
		_profile = profile;
	}

	private final LoadProfile _profile;
}
