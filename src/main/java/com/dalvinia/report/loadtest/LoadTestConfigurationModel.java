package com.dalvinia.report.loadtest;

import com.aldelix.trainer.model.LoadProfile;
import com.aldelix.util.NumberUtil;

/**
 * Report view of the configuration a load test ran with.
 */
public class LoadTestConfigurationModel {

	public LoadTestConfigurationModel(LoadProfile profile) {
		_profile = profile;
	}

	public LoadProfile getProfile() {
		return _profile;
	}

	public String getName() {
		return _profile.getName();
	}

	/** The sample period for display. */
	public String getSamplePeriod() {
		return String.valueOf(_profile.getSamplePeriodDuration());
	}

	/** The estimated largest number of users. */
	public String getMaxUsers() {
		return NumberUtil.formatInteger(_profile.getEstimatedMaxUsers());
	}

	public int getNumberEntries() {
		return _profile.getEntries().size();
	}

	private final LoadProfile _profile;
}
