package com.aldelix.trainer.model;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/**
 * Immutable set of validation results. An empty set means a valid profile.
 */
public class LPValidationState {
	public interface ValidityResult {
		boolean isRunnableAndLicensed();
		boolean isRunnable();
	}

	/** Represent validation reasons and warnings regarding when this profile can be run or saved. */
	public enum NonRunnableProfileReason implements ValidityResult {
		TOO_MANY_REAL_BROWSERS_ON_LOCAL_ENGINE,
		TOTAL_DURATION_LESS_THAN_ZERO,
		MORE_TEST_CASE_ENTRIES_THAN_USERS,
		SAMPLE_PERIOD_LESS_THAN_ZERO,
		TESTCASE_DURATION_IS_LONGER_THAN_DURATION_OF_ENTIRE_LOAD_TEST,
		LOAD_PROFILE_WILL_EXHAUST_AVAILABLE_MEMORY,
		LOAD_PROFILE_HAS_ZERO_TESTCASES,
		DUPLICATE_ENTRY_IN_LOAD_PROFILE,
		TOO_FEW_USERS,
		TESTCASE_IS_EMPTY,
		USERS_SURPASS_REPEATS,
		FREE_TIER_VU_LIMIT_EXCEEDED,
		SUBSCRIPTION_VU_LIMIT_EXCEEDED;

		/**
		 * Blocks both running and saving-as-valid.
		 */
		@Override public boolean isRunnableAndLicensed() { return false; }
		@Override public boolean isRunnable() { return false; }
	}

	/** Represent validation reasons and warnings regarding what must be licensed to run this profile. */
	public enum UnlicensedReason implements ValidityResult {
		PLEASE_LICENSE_MORE_VIRTUAL_USERS,
		PLEASE_LICENSE_REAL_BROWSERS,
		PLEASE_LICENSE_SERVER_MONITORING,
		PLEASE_LICENSE_DYNATRACE,
		PLEASE_LICENSE_ZERO_THINK_TIME;

		@Override public boolean isRunnableAndLicensed() { return false; }
		/**
		 * Still runnable, but not licensed.
		 */
		@Override public boolean isRunnable() { return true; }
	}

	/** Reasons that don't prevent running or saving, but we'd like to let the user know about anyway. */
	public enum Warnings implements ValidityResult {
		RECOMMEND_LOAD_TESTER_PRO,
		MIXED_REAL_BROWSER_AND_HTTP_TESTCASES;

		@Override public boolean isRunnableAndLicensed() { return true; }
		@Override public boolean isRunnable() { return true; }
	}

	private Set<ValidityResult> _validity;

	/** Default constructor for valid profile cases. */
	public LPValidationState() {
		// Empty and singleton sets are immutable. Only the HashSet built by or() holds more than
		// one entry.
		_validity = Collections.emptySet();
	}

	/** Constructor for a single validation result. */
	public LPValidationState(ValidityResult validity) {
		_validity = Collections.singleton(validity);
	}

	/**
	 * Returns a new state holding the union of both sets. Neither operand changes, and duplicate
	 * reasons collapse.
	 */
	public LPValidationState or(LPValidationState b) {
		LPValidationState result = new LPValidationState();
		result._validity = new HashSet<>();
		result._validity.addAll(_validity);
		result._validity.addAll(b._validity);
		return result;
	}

	public boolean contains(ValidityResult reason) {
		return _validity.contains(reason);
	}

	/**
	 * Any NonRunnableProfileReason or UnlicensedReason makes this false. Warnings alone keep it
	 * true.
	 */
	public boolean isValid() {
		for(ValidityResult result : _validity) {
			if (!result.isRunnableAndLicensed())
				return false;
		}
		return true;
	}

	@Deprecated
	public Set<ValidityResult> getValidity() {
		return Collections.unmodifiableSet(_validity);
	}

	/** Can this load profile be executed under the current license? */
	public boolean isRunnable() {
		// A RECOMMEND_LOAD_TESTER_PRO warning makes the profile runnable even when other reasons,
		// including non-runnable ones, are present.
		if (isValid() || contains(Warnings.RECOMMEND_LOAD_TESTER_PRO))
			return true;

		for(ValidityResult result : _validity) {
			if(!result.isRunnable())
				return false;
		}
		return true;
	}

	@Override
	public String toString() {
		return _validity.toString(); // for debugging, not message formatting
	}
}
