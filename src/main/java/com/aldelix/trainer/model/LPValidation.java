package com.aldelix.trainer.model;

import com.aldelix.trainer.model.engines.EngineAssignmentSimulator;
import com.aldelix.trainer.model.replay.NoTTG;
import com.dalvinia.privilege.CurrentLicenseVersion;
import com.dalvinia.privilege.ILoadTestPrivileges;
import com.dalvinia.privilege.PrivilegeManager;
import com.dalvinia.servers.ServerMonitorConfigurationManager;

/**
 * Returns information about the state of one or more LoadProfiles.
 * <ul>
 * <li> Validity (permitted by purchased license, execution will occur)
 * <li> Static validity (is a structurally sound load profile, can be saved)
 * <li> Invalidity reasons (user needs to license: e.g. PLEASE_LICENSE_DYNATRACE)
 * </ul>
 */
public final class LPValidation {
	/**
	 * Count of servers whose monitoring needs a license. It is fixed at construction and not
	 * re-read on each validation.
	 */
	private int _number_of_server_monitors;

	public LPValidation() {
		_number_of_server_monitors  = ServerMonitorConfigurationManager.INSTANCE.getMonitorManager().serversRequiringLicense();
	}

	/**
	 * Lets callers supply the monitor count instead of querying the monitor manager.
	 */
	public LPValidation(int number_of_server_monitors) {
		_number_of_server_monitors = number_of_server_monitors;
	}

	/**
	 * Runs every check and merges the results, so one state can carry several reasons. Each check
	 * reports at most one reason, except the license check, which can add a warning.
	 */
	public LPValidationState validate(LoadProfile profile) {
		LPValidationState x = new LPValidationState();
		x = x.or(validateDurationsInLoadProfile(profile));
		x = x.or(validateTestcasesInLoadProfile(profile));
		x = x.or(validateTestPlanInLoadProfile(profile));
		x = x.or(validateMemoryUsageInLoadProfile(profile));
		x = x.or(validateServerMonitorLicensePermissions(profile));
		x = x.or(validateRealBrowsersOnLocalEngine(profile));
		x = x.or(validateLicensePermissionsForLoadProfile(profile));
		x = x.or(validateMixedBrowserAndHTTPUsers(profile));
		return x;
	}

	
	private static LPValidationState validateMixedBrowserAndHTTPUsers(LoadProfile profile) {
		if (profile.includesBrowserTestcases() && profile.includesHTTPTestcases()) {
			return new LPValidationState(LPValidationState.Warnings.MIXED_REAL_BROWSER_AND_HTTP_TESTCASES);
		}
		return new LPValidationState();
	}

	/**
	 * Analyze validation of Total Duration and SamplePeriod in given load profile
 	 * @param profile Given load profile to validate
	 * @return an empty state if both Total Duration and Sample Period are more than 0 and no test case is longer than the Total Duration
	 */
	public static LPValidationState validateDurationsInLoadProfile(LoadProfile profile) {
		if(profile.getTotalDuration() <= 0)	{
			return new LPValidationState(LPValidationState.NonRunnableProfileReason.TOTAL_DURATION_LESS_THAN_ZERO);
		}
		int sampleTime = profile.getSamplePeriod();
		if(sampleTime <= 0)	{
			return new LPValidationState(LPValidationState.NonRunnableProfileReason.SAMPLE_PERIOD_LESS_THAN_ZERO);
		} else if(profile.getDurationOfLongestTestcase() > profile.getTotalDuration()) {
			return new LPValidationState(LPValidationState.NonRunnableProfileReason.TESTCASE_DURATION_IS_LONGER_THAN_DURATION_OF_ENTIRE_LOAD_TEST);
		}
		return new LPValidationState();
	}
	

	/**
 	 * Prevents blank LoadProfiles from running and enforce unique test case entries
 	 * must always keep one test case at least, match test case number in users table etc.
	 * @param profile Given load profile to validate
	 * @return an empty state if there is at least one test case, none is empty and there are no duplicates
	 */
	public static LPValidationState validateTestcasesInLoadProfile(LoadProfile profile) {
		// An empty profile returns before the duplicate scan below.
		if(profile.getEntries().size() <= 0) {
			return new LPValidationState(LPValidationState.NonRunnableProfileReason.LOAD_PROFILE_HAS_ZERO_TESTCASES);
		} else {
			// Now check if each test case has at least one page in - disallow running blank testcases:
			for(LoadProfileEntry entry : profile.getEntries()) {
				if(entry.getITestcase().getNumberPages() < 1) {	// we now know that at least one entry has no pages 
					return new LPValidationState(LPValidationState.NonRunnableProfileReason.TESTCASE_IS_EMPTY);
				} // else this entry has as least one page, keep checking the rest of these testcases 
			}
		}
		// Iteratively test case w/all other test cases
		for(int i=0; i<profile.getEntries().size(); i++) {
			for(int j = 0; j<profile.getEntries().size(); j++) {
				// Only pairs with j > i are compared, so each pair is checked once and no entry is
				// compared with itself. Example: 4 entries give 6 comparisons.
				if(j > i) {	// constructive check, should ensure that no loops check the same entry
					LoadProfileEntry  entry1 = profile.getEntries().get(i);
					LoadProfileEntry  entry2 = profile.getEntries().get(j);
					if(entry1.contentsEqual(entry2)) { 
						return new LPValidationState(LPValidationState.NonRunnableProfileReason.DUPLICATE_ENTRY_IN_LOAD_PROFILE);
					}
				}
			}
		}
		return new LPValidationState();
	}
	
	/**
	 * Checks the starting users of the test plan against the test duration configuration:
	 * for Run to Completion, the starting users must not exceed the permitted maximum and the
	 * estimated users must reach the required minimum; otherwise there must be at least as many
	 * starting users as test case entries.
	 */
	public LPValidationState validateTestPlanInLoadProfile(LoadProfile profile) {
		if(profile.getTestDurationConfiguration() instanceof RunToCompletionConfiguration) {
			RunToCompletionConfiguration  config = ((RunToCompletionConfiguration) profile.getTestDurationConfiguration());
			if(profile.getTestPlan().getStartingUsersHint() > RunToCompletionConfiguration.getMaximumStartingUsersPermitted(profile)) {
				return new LPValidationState(LPValidationState.NonRunnableProfileReason.USERS_SURPASS_REPEATS);
			}
			EngineAssignmentSimulator  sim = profile.getSimulatedEngineAssignmentResult();
			if(profile.getEstimatedMaxUsers() < RunToCompletionConfiguration.getMinimumUsersRequired(sim.getTotalEngines(), profile)) {
				return new LPValidationState(LPValidationState.NonRunnableProfileReason.TOO_FEW_USERS);
			}
		} else {	// test for other TestDurationConfigurations
			// Each entry needs at least one starting user. Example: 3 entries need a starting
			// users hint of 3 or more.
			if(profile.getTestPlan().getStartingUsersHint() < profile.getEntries().size()) {
				return new LPValidationState(LPValidationState.NonRunnableProfileReason.MORE_TEST_CASE_ENTRIES_THAN_USERS);
			}
		}
		return new LPValidationState();
	}	
	
	/** Does system have enough memory to run this load profile? */
	public static LPValidationState validateMemoryUsageInLoadProfile(LoadProfile profile) {
		// Both durations are divided by 1000 with truncation, e.g. 300000 gives 300 and 1500 gives
		// 1.
		if(!MemoryEstimator.isMemoryAvailable(profile, profile.getTotalDuration() / 1000L, profile.getSamplePeriod() / 1000))	{
			return new LPValidationState(LPValidationState.NonRunnableProfileReason.LOAD_PROFILE_WILL_EXHAUST_AVAILABLE_MEMORY);
		}
		return new LPValidationState();
	}
	
	/** Run more than X (?) real web browsers? Please use "Cloud Engines" instead */
	public LPValidationState validateRealBrowsersOnLocalEngine(LoadProfile profile) {
		final int MAX_LOCAL_ENGINE_USERS = 10;
		if(profile.includesBrowserTestcases()) {
			if(profile.getEstimatedMaxUsers() > MAX_LOCAL_ENGINE_USERS) 
			{
				EngineAssignmentSimulator  sim = profile.getSimulatedEngineAssignmentResult();
				// More than 10 estimated browser users is rejected only when the local engine is
				// the single engine in use.
				if(sim.getLocalEngineEnabled() && sim.getTotalEngines() == 1) {
					return new LPValidationState(LPValidationState.NonRunnableProfileReason.TOO_MANY_REAL_BROWSERS_ON_LOCAL_ENGINE);
				}	// else it's OK to have more than MAX_LOCAL_ENGINE_USERS because there are also cloud engines available
				
			}
		}
		return new LPValidationState();
	}

	/** Has server monitoring been configured for some servers, but there isn't a valid license? */
	public LPValidationState validateServerMonitorLicensePermissions(LoadProfile profile) {
		if(_number_of_server_monitors > 0) {
			if(!PrivilegeManager.getInstance().getLoadTestPrivileges().hasServerMonitoringSupport()) {
				return new LPValidationState(LPValidationState.UnlicensedReason.PLEASE_LICENSE_SERVER_MONITORING);
			}
		}
		return new LPValidationState();
	}
	
	/** Does user have a valid license for the load profile they are trying to use? */
	public static LPValidationState validateLicensePermissionsForLoadProfile(LoadProfile profile)	{
		// check for Zero "think" time:
		if(PrivilegeManager.getInstance().checkPrivilege("nothink", CurrentLicenseVersion.get(), false) != null) {
			if(!profile.getMetricCollectionConfig().isBandwidthMetricsOnly()) {
				for(LoadProfileEntry entry : profile.getEntries())	{
					// Relies on NoTTG equality against a fresh instance, not identity.
					if(entry.getThinkTimeGenerator().equals(new NoTTG())) {
						return new LPValidationState(LPValidationState.UnlicensedReason.PLEASE_LICENSE_ZERO_THINK_TIME);
					}
				}
			}
		}
		// check for virtual users:
		long max_potential_users = profile.getEstimatedMaxUsers();
		ILoadTestPrivileges privs = PrivilegeManager.getInstance().getLoadTestPrivileges();
		long max_vus_permitted =privs.getMaxUsers();

		// Apply online VU limit check for subscriptions
		int online_vu_limit = PrivilegeManager.getInstance().getOnlineVirtualUserLimit();
		// A positive online limit replaces the license maximum. Zero or less means no subscription
		// cap applies.
		boolean subscription_cap_applies = online_vu_limit > 0;
		if (subscription_cap_applies) {
			max_vus_permitted = online_vu_limit;
		}

		boolean license_limit_exceeded = max_potential_users > max_vus_permitted;
		if (license_limit_exceeded) {
			// Check to see if the vusers_permitted is due to the online VU limit error
			if (subscription_cap_applies) {
				return new LPValidationState(LPValidationState.NonRunnableProfileReason.SUBSCRIPTION_VU_LIMIT_EXCEEDED);
			}

			// Check for Free Tier
			if ((0 == PrivilegeManager.getInstance().numberOfValidLoadTesterLicenses()) &&
				(!PrivilegeManager.getInstance().hasActualLicenseFiles())) {
				return new LPValidationState(LPValidationState.NonRunnableProfileReason.FREE_TIER_VU_LIMIT_EXCEEDED);
			}

			// Add upgrade to Pro recommendation
			LPValidationState result = new LPValidationState(LPValidationState.UnlicensedReason.PLEASE_LICENSE_MORE_VIRTUAL_USERS);
			// Reaching here with zero valid licenses implies license files exist, so the upgrade
			// warning accompanies the unlicensed reason.
			if (0 == PrivilegeManager.getInstance().numberOfValidLoadTesterLicenses()) {
				result = result.or(new LPValidationState(LPValidationState.Warnings.RECOMMEND_LOAD_TESTER_PRO));
			}

			return result;
		}
		// check for Dynatrace integration:
		if(profile.includesDynatrace()) {
			if(!privs.hasDynatraceSupport()) {
				return new LPValidationState(LPValidationState.UnlicensedReason.PLEASE_LICENSE_DYNATRACE);
			}
		}
		return new LPValidationState();
	}
}
