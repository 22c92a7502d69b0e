/*
 * Builds the tree of metric definitions that a load test will collect, from a load profile and a
 * metric collection configuration. createLoadtestResultDefinition is the entry point: it fills the
 * test summary set, then adds one set per profile entry. An HTTP entry's set holds one set per
 * page, and each page's set holds one set per transaction; a browser entry's set holds one set per
 * step. Every set takes its ID from result_def.getNextSetID() when it is constructed, so IDs are
 * drawn in depth-first order. Configuration flags (bandwidth-only, standard deviation, detailed
 * page durations, per-transaction enabling) decide which metrics each set receives.
 */
package com.dalvinia.datamodel.metrics.loadtest;

import com.aldelix.net.WebPage;
import com.aldelix.trainer.model.HTTPTestCase;
import com.aldelix.trainer.model.LoadProfile;
import com.aldelix.trainer.model.LoadProfileEntry;
import com.aldelix.util.TextFactory;
import com.dalvinia.datamodel.metrics.PredefinedMetricDefinition;
import com.dalvinia.net.http.HttpTransaction;
import com.dalvinia.realbrowsers.model.steps.Step;
import com.dalvinia.realbrowsers.model.steps.Steps;
import com.dalvinia.realbrowsers.model.testcase.BrowserTestcase;
import com.dalvinia.realbrowsers.model.testcase.ITestcase;
import com.dalvinia.realbrowsers.model.testcase.SteppedTestcase;

/**
 * Holds only static methods and no fields; the one piece of state they share is the set-ID
 * sequence of the LoadtestResultDefinition passed down through every call.
 */
public class LoadtestResultFactory {

	/**
	 * Returns a new definition whose summary metrics are added in a fixed sequence, with each
	 * conditional metric inserted at its own position. The per-entry sets are added last, in
	 * profile order.
	 */
	public static LoadtestResultDefinition createLoadtestResultDefinition(LoadProfile profile,
			MetricCollectionConfiguration collection_config) {
		LoadtestResultDefinition result_def = new LoadtestResultDefinition();
		// determine if CAN metrics are enabled
		boolean can_metrics_enabled = false;
		// The flags are OR-ed, so CAN summary metrics appear if any single entry qualifies; an
		// empty profile leaves the flag false.
		for (LoadProfileEntry profile_entry : profile.getEntries()) {
			can_metrics_enabled |= isCANEnabled(profile, profile_entry);
		}
		// add standard test summary attributes
		TestSummaryMetricDefinition test_def = result_def.getTestSummaryDefinition();
		test_def.setName(TextFactory.getText("Test_Summary"));
		test_def.addDefinition(PredefinedMetricDefinition.ELAPSED_TIME);
		test_def.addDefinition(PredefinedMetricDefinition.HITS);
		test_def.addDefinition(PredefinedMetricDefinition.TOTAL_USERS);
		test_def.addDefinition(PredefinedMetricDefinition.HITS_SEC);
		test_def.addDefinition(PredefinedMetricDefinition.PAGES_SUCCEEDED);
		test_def.addDefinition(PredefinedMetricDefinition.PAGES_FAILED);
		test_def.addDefinition(PredefinedMetricDefinition.TOTAL_PAGES_FAILED);
		// Bandwidth-only mode drops just this one metric at summary level; every other summary
		// metric above and below is still added.
		if (!collection_config.isBandwidthMetricsOnly()) {
			test_def.addDefinition(PredefinedMetricDefinition.CASES_PER_MIN);
		}
		// determine if HTTP and/or browser test cases exist
		boolean has_http_testcases = false;
		boolean has_browser_testcases = false;
		// Both flags are collected in one pass. An entry may set one flag or neither, and a
		// profile may set both.
		for (LoadProfileEntry entry : profile.getEntries()) {
			if (entry.getITestcase() instanceof HTTPTestCase) {
				has_http_testcases = true;
			}
			if (entry.getITestcase() instanceof BrowserTestcase) {
				has_browser_testcases = true;
			}
		}

		// Browser test cases win. For example, a profile with one HTTP entry and one browser entry
		// gets only the browser-engine byte rates, not BANDWIDTH_OUT/BANDWIDTH_IN.
		if (has_browser_testcases) {
			test_def.addDefinition(PredefinedMetricDefinition.BROWSER_ENGINE_BYTES_RX_PERSEC);
			test_def.addDefinition(PredefinedMetricDefinition.BROWSER_ENGINE_BYTES_TX_PERSEC);
		} else if (has_http_testcases) {
			test_def.addDefinition(PredefinedMetricDefinition.BANDWIDTH_OUT);
			test_def.addDefinition(PredefinedMetricDefinition.BANDWIDTH_IN);
		}
		test_def.addDefinition(PredefinedMetricDefinition.MIN_PAGE_DUR);
		test_def.addDefinition(PredefinedMetricDefinition.AVG_PAGE_DUR);
		test_def.addDefinition(PredefinedMetricDefinition.MAX_PAGE_DUR);
		if (collection_config.isStandardDeviationMetricsEnabled()) {
			test_def.addDefinition(PredefinedMetricDefinition.PAGE_DURATION_STANDARD_DEVIATION);
		}
		test_def.addDefinition(PredefinedMetricDefinition.PAGES_PER_SEC);
		test_def.addDefinition(PredefinedMetricDefinition.PAGES_COMPLETED);
		test_def.addDefinition(PredefinedMetricDefinition.ERROR_LIST);
		test_def.addDefinition(PredefinedMetricDefinition.BUSY_PAGE_USERS);
		test_def.addDefinition(PredefinedMetricDefinition.PAGE_AVERAGE_WAIT_TIME);
		test_def.addDefinition(PredefinedMetricDefinition.PAGE_FAILURE_RATE);
		test_def.addDefinition(PredefinedMetricDefinition.TRANSACTIONS_ABANDONED);
		if (can_metrics_enabled) {
			test_def.addDefinition(PredefinedMetricDefinition.CAN_ATTEMPTS);
			test_def.addDefinition(PredefinedMetricDefinition.AVG_CAN_DUR);
		}
		// add definitions for all profile entries
		for (LoadProfileEntry profile_entry : profile.getEntries()) {
			// Each call draws IDs from result_def for the entry and all of its children, so the
			// entry order here decides the ID order.
			test_def.getProfileEntryDefinitions().add(createTestcaseDataDefinition(profile, profile_entry, result_def, collection_config));
		}
		return result_def;
	}

	/**
	 * Builds the set for one profile entry: its own metrics first, then child sets of pages or
	 * steps depending on the test case type.
	 */
	private static ProfileEntryMetricSetDefinition createTestcaseDataDefinition(LoadProfile profile, LoadProfileEntry profile_entry, LoadtestResultDefinition result_def, MetricCollectionConfiguration collection_config) {
		// The entry's ID is drawn before any child is created, so a parent's ID always precedes
		// the IDs of its pages or steps.
		ProfileEntryMetricSetDefinition testcase_def = new ProfileEntryMetricSetDefinition(result_def.getNextSetID(), profile_entry);
		testcase_def.setName(profile_entry.getName());
		testcase_def.addDefinition(PredefinedMetricDefinition.ELAPSED_TIME);
		testcase_def.addDefinition(PredefinedMetricDefinition.COMPLETIONS);
		// With bandwidth-only set, an entry keeps only elapsed time, completions and total
		// completions.
		if (!collection_config.isBandwidthMetricsOnly()) {
			testcase_def.addDefinition(PredefinedMetricDefinition.SUCCESSES);
			testcase_def.addDefinition(PredefinedMetricDefinition.FAILURES);
			testcase_def.addDefinition(PredefinedMetricDefinition.FAILURE_RATE);
		}
		testcase_def.addDefinition(PredefinedMetricDefinition.TOTAL_COMPLETIONS);
		if (!collection_config.isBandwidthMetricsOnly()) {
			testcase_def.addDefinition(PredefinedMetricDefinition.USERS);
			testcase_def.addDefinition(PredefinedMetricDefinition.SIZE_TOTAL);
			testcase_def.addDefinition(PredefinedMetricDefinition.SIZE_AVG);
			testcase_def.addDefinition(PredefinedMetricDefinition.AVG_SPEED);
			testcase_def.addDefinition(PredefinedMetricDefinition.MIN_DUR);
			testcase_def.addDefinition(PredefinedMetricDefinition.AVG_DUR);
			testcase_def.addDefinition(PredefinedMetricDefinition.MAX_DUR);
			if (collection_config.isStandardDeviationMetricsEnabled()) {
				testcase_def.addDefinition(PredefinedMetricDefinition.DURATION_STANDARD_DEVIATION);
			}
			testcase_def.addDefinition(PredefinedMetricDefinition.BUSY_USERS);
			testcase_def.addDefinition(PredefinedMetricDefinition.RESOURCE_AVERAGE_WAIT_TIME);
		}
		// add children
		// browser testcase - add step data definitions
		ITestcase testcase = profile_entry.getITestcase();
		// The SteppedTestcase check is reached only for browser test cases. Any test case that is
		// not a BrowserTestcase goes to the else branch and is cast to HTTPTestCase there.
		if (testcase instanceof BrowserTestcase) {
			if (testcase instanceof SteppedTestcase) {
				SteppedTestcase stepped_testcase = (SteppedTestcase) testcase;
				// Walks every descendant of the step tree, not just the direct children. Steps
				// with metrics disabled get no set and consume no ID.
				for (Step step : Steps.getAllDescendants(stepped_testcase.toStep())) {
					if (step.isMetricsEnabled()) {
						testcase_def.getPageStepMetricDefinitions().add(createStepDataDefinition(result_def, collection_config, step, null));
					}
				}
			} else {
				BrowserTestcase browser_testcase = (BrowserTestcase) testcase;
				// Plain browser test cases have no Step objects, so each set gets a null step and
				// a zero-based name. For example, getNumberStats() of 3 yields "Step 0", "Step 1"
				// and "Step 2".
				for (int i = 0; i < browser_testcase.getNumberStats(); i++) {
					String step_name = "Step " + i;
					testcase_def.getPageStepMetricDefinitions().add(createStepDataDefinition(result_def, collection_config, null, step_name));
				}
			}
		} else {
			// no browser testcase - add page data definitions
			HTTPTestCase http_testcase = (HTTPTestCase) testcase;
			for (int i = 0; i < http_testcase.getNumberPages(); i++) {
				// Pages are read by index through childAt and cast to WebPage, so children 0 to
				// getNumberPages()-1 must be pages.
				WebPage page = (WebPage) http_testcase.childAt(i);
				testcase_def.getPageStepMetricDefinitions().add(createPageDataDefinition(profile, profile_entry, page, result_def, collection_config));
			}
		}
		return testcase_def;
	}

	/**
	 * Builds a page set named by the test case's title for the page, then one transaction set per
	 * transaction in the page.
	 */
	private static PageMetricSetDefinition createPageDataDefinition(LoadProfile profile, LoadProfileEntry profile_entry, WebPage page, LoadtestResultDefinition result_def, MetricCollectionConfiguration collection_config) {
		HTTPTestCase testcase = (HTTPTestCase) profile_entry.getITestcase();
		PageMetricSetDefinition page_def = new PageMetricSetDefinition(result_def.getNextSetID(), page);
		page_def.setName(testcase.getTitle(page));
		page_def.addDefinition(PredefinedMetricDefinition.ELAPSED_TIME);
		page_def.addDefinition(PredefinedMetricDefinition.COMPLETIONS);
		page_def.addDefinition(PredefinedMetricDefinition.TOTAL_COMPLETIONS);
		if (!collection_config.isBandwidthMetricsOnly()) {
			page_def.addDefinition(PredefinedMetricDefinition.SUCCESSES);
			page_def.addDefinition(PredefinedMetricDefinition.FAILURES);
			page_def.addDefinition(PredefinedMetricDefinition.FAILURE_RATE);
			page_def.addDefinition(PredefinedMetricDefinition.AVG_SPEED);
			page_def.addDefinition(PredefinedMetricDefinition.SIZE_AVG);
			page_def.addDefinition(PredefinedMetricDefinition.SIZE_TOTAL);
			page_def.addDefinition(PredefinedMetricDefinition.MIN_DUR);
			page_def.addDefinition(PredefinedMetricDefinition.AVG_DUR);
			page_def.addDefinition(PredefinedMetricDefinition.MAX_DUR);
			if (collection_config.isStandardDeviationMetricsEnabled()) {
				page_def.addDefinition(PredefinedMetricDefinition.DURATION_STANDARD_DEVIATION);
			}
			page_def.addDefinition(PredefinedMetricDefinition.BUSY_USERS);
			page_def.addDefinition(PredefinedMetricDefinition.RESOURCE_AVERAGE_WAIT_TIME);
		}
		// This check sits outside the bandwidth-only block, so detailed page durations can be
		// collected even in bandwidth-only mode.
		if (collection_config.isDetailedPageDurationsEnabled()) {
			page_def.addDefinition(PredefinedMetricDefinition.PAGE_DURATION_DETAIL);
		}
		// Every transaction gets a set and an ID, even one whose metrics are disabled;
		// createTransactionDataDefinition then leaves that set empty.
		for (int i = 0; i < page.getCompositeSize(); i++) {
			HttpTransaction txn = page.getTransaction(i);
			page_def.getTransactionDefinitions().add(createTransactionDataDefinition(profile, profile_entry, page, txn, result_def, collection_config));
		}
		return page_def;
	}

	/**
	 * Exactly one of step and step_name is meaningful: the stepped branch passes a Step and a null
	 * name, the plain browser branch passes a null step and a generated name. The name goes into
	 * the constructor, so setName is not called here.
	 */
	private static StepMetricSetDefinition createStepDataDefinition(LoadtestResultDefinition result_def, MetricCollectionConfiguration collection_config, Step step, String step_name) {
		StepMetricSetDefinition step_def = new StepMetricSetDefinition(result_def.getNextSetID(), step, step_name);
		step_def.addDefinition(PredefinedMetricDefinition.ELAPSED_TIME);
		step_def.addDefinition(PredefinedMetricDefinition.COMPLETIONS);
		step_def.addDefinition(PredefinedMetricDefinition.TOTAL_COMPLETIONS);
		// Unlike pages, step sets never get size or speed metrics, even outside bandwidth-only
		// mode.
		if (!collection_config.isBandwidthMetricsOnly()) {
			step_def.addDefinition(PredefinedMetricDefinition.SUCCESSES);
			step_def.addDefinition(PredefinedMetricDefinition.FAILURES);
			step_def.addDefinition(PredefinedMetricDefinition.FAILURE_RATE);
			step_def.addDefinition(PredefinedMetricDefinition.MIN_DUR);
			step_def.addDefinition(PredefinedMetricDefinition.AVG_DUR);
			step_def.addDefinition(PredefinedMetricDefinition.MAX_DUR);
			if (collection_config.isStandardDeviationMetricsEnabled()) {
				step_def.addDefinition(PredefinedMetricDefinition.DURATION_STANDARD_DEVIATION);
			}
			step_def.addDefinition(PredefinedMetricDefinition.BUSY_USERS);
			step_def.addDefinition(PredefinedMetricDefinition.RESOURCE_AVERAGE_WAIT_TIME);
		}
		if (collection_config.isDetailedPageDurationsEnabled()) {
			step_def.addDefinition(PredefinedMetricDefinition.PAGE_DURATION_DETAIL);
		}
		return step_def;
	}

	private static boolean isCANEnabled(LoadProfile profile, LoadProfileEntry profile_entry) {
		// determine if CAN metrics are enabled
		boolean can_metrics_enabled = false;
		// CAN metrics are enabled if:
		// - the test case is not a browser test case AND
		// - the test case has one or more identities OR
		// - proxy credentials are configured
		if (!(profile_entry.getITestcase() instanceof BrowserTestcase)) {
			// The identity count is checked first, so the proxy configuration chain is evaluated
			// only when the test case has no identities. A browser test case returns false without
			// touching the proxy settings.
			if ((((HTTPTestCase) profile_entry.getITestcase()).getNumberIdentities() > 0) || (profile.getProxyConfiguration().getStrategy().getProxyCalculator().getProxyCredentials() != null)) {
				can_metrics_enabled = true;
			}
		}
		return can_metrics_enabled;
	}

	/**
	 * Builds a transaction set that is always named and always takes an ID, but it holds metrics
	 * only when the transaction is enabled and bandwidth-only mode is off.
	 */
	private static TransactionMetricSetDefinition createTransactionDataDefinition(LoadProfile profile, LoadProfileEntry profile_entry, WebPage page, HttpTransaction txn, LoadtestResultDefinition result_def, MetricCollectionConfiguration collection_config) {
		HTTPTestCase testcase = (HTTPTestCase) profile_entry.getITestcase();
		TransactionMetricSetDefinition txn_def = new TransactionMetricSetDefinition(result_def.getNextSetID(), txn);
		txn_def.setName(testcase.getTitle(txn));
		// A disabled transaction, or any transaction in bandwidth-only mode, returns a named set
		// with no metric definitions at all.
		if (collection_config.isTransactionMetricsEnabled(profile_entry, page, txn) && !collection_config.isBandwidthMetricsOnly()) {
			txn_def.addDefinition(PredefinedMetricDefinition.ELAPSED_TIME);
			txn_def.addDefinition(PredefinedMetricDefinition.COMPLETIONS);
			txn_def.addDefinition(PredefinedMetricDefinition.SUCCESSES);
			txn_def.addDefinition(PredefinedMetricDefinition.FAILURES);
			txn_def.addDefinition(PredefinedMetricDefinition.FAILURE_RATE);
			txn_def.addDefinition(PredefinedMetricDefinition.TOTAL_COMPLETIONS);
			txn_def.addDefinition(PredefinedMetricDefinition.SIZE_TOTAL);
			txn_def.addDefinition(PredefinedMetricDefinition.SIZE_AVG);
			txn_def.addDefinition(PredefinedMetricDefinition.AVG_SPEED);
			txn_def.addDefinition(PredefinedMetricDefinition.MIN_DUR);
			txn_def.addDefinition(PredefinedMetricDefinition.AVG_DUR);
			txn_def.addDefinition(PredefinedMetricDefinition.MAX_DUR);
			if (collection_config.isStandardDeviationMetricsEnabled()) {
				txn_def.addDefinition(PredefinedMetricDefinition.DURATION_STANDARD_DEVIATION);
			}
			// Time-to-first-byte metrics are added only at transaction level; no other set in this
			// tree receives them.
			txn_def.addDefinition(PredefinedMetricDefinition.MIN_TTFB);
			txn_def.addDefinition(PredefinedMetricDefinition.AVG_TTFB);
			txn_def.addDefinition(PredefinedMetricDefinition.MAX_TTFB);
			if (collection_config.isStandardDeviationMetricsEnabled()) {
				txn_def.addDefinition(PredefinedMetricDefinition.TTFB_STANDARD_DEVIATION);
			}
			txn_def.addDefinition(PredefinedMetricDefinition.RESOURCE_AVERAGE_WAIT_TIME);
			txn_def.addDefinition(PredefinedMetricDefinition.BUSY_USERS);
			// This is recomputed for this transaction's own entry, unlike the summary flag, which
			// is OR-ed across all entries. For example, if entry A has identities and entry B has
			// none and no proxy credentials, the summary gets CAN metrics but only A's
			// transactions do.
			if (isCANEnabled(profile, profile_entry)) {
				txn_def.addDefinition(PredefinedMetricDefinition.CAN_ATTEMPTS);
				txn_def.addDefinition(PredefinedMetricDefinition.AVG_CAN_DUR);
			}
		}
		return txn_def;
	}
}
