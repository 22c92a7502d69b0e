package com.dalvinia.realbrowsers.model.testcase;

import com.aldelix.param.OutOfDataError;
import com.aldelix.util.ThreadLocalLogger;
import com.dalvinia.datamodel.metrics.collection.VUMetricsAccumulator;
import com.dalvinia.datamodel.metrics.loadtest.ProfileEntryMetricSetDefinition;
import com.dalvinia.realbrowsers.model.SteppedBrowserVirtualUser;
import com.dalvinia.realbrowsers.model.browsers.BrowserContext;
import com.dalvinia.realbrowsers.model.browsers.BrowserInstance;
import com.dalvinia.realbrowsers.model.exceptions.TestcaseFailure;
import com.dalvinia.realbrowsers.model.testcase.replay.BrowserTestcaseEvent;
import com.dalvinia.realbrowsers.model.testcase.replay.BrowserTestcaseReplay;
import com.dalvinia.trainer.playback.datasource2.DataSource;
import com.dalvinia.trainer.playback.datasource2.DataSourceAssembler;

import java.nio.charset.StandardCharsets;

import org.openqa.selenium.WebDriverException;

/**
 * Everything the steps of one run of a browser testcase need: the virtual user, its browser, its
 * log and metrics, and the replay that records what happened.
 *
 * While the executor performs a step, the context is also the current context of the virtual
 * user's thread ({@link #getCurrentContext()}), so data sources that read from the browser can
 * find it.
 */
public class SteppedTestcaseExecutionContext {

	public SteppedTestcaseExecutionContext(SteppedBrowserVirtualUser virtual_user, ThreadLocalLogger logger,
			BrowserProvider browser_provider, VUMetricsAccumulator accumulator, ProfileEntryMetricSetDefinition set_def) {
		_virtual_user = virtual_user;
		_logger = logger;
		_browser_provider = browser_provider;
		_accumulator = accumulator;
		_set_def = set_def;
	}

	/**
	 * @return the context of the step being performed on the calling thread, or null
	 */
	public static SteppedTestcaseExecutionContext getCurrentContext() {
		return CURRENT.get();
	}

	/**
	 * Makes context the current context of the calling thread (null clears it).
	 */
	static void setCurrentContext(SteppedTestcaseExecutionContext context) {
		if (context == null) CURRENT.remove();
		else CURRENT.set(context);
	}

	public BrowserTestcaseReplay getReplay() {
		return _replay;
	}

	public void recordEvent(BrowserTestcaseEvent event) {
		_replay.recordEvent(event);
		if (_logger != null) _logger.out("Browser testcase event: " + event);
	}

	/**
	 * @return the browser of the virtual user, started if it was not running
	 * @throws TestcaseFailure if the browser cannot be started
	 */
	public BrowserInstance getBrowserInstance() throws TestcaseFailure {
		return _browser_provider.getBrowser();
	}

	public BrowserProvider getBrowserProvider() {
		return _browser_provider;
	}

	public BrowserContext getBrowserContext() {
		return _browser_provider.getContext();
	}

	public SteppedBrowserVirtualUser getVirtualUser() {
		return _virtual_user;
	}

	public ThreadLocalLogger getLogger() {
		return _logger;
	}

	public VUMetricsAccumulator getAccumulator() {
		return _accumulator;
	}

	public ProfileEntryMetricSetDefinition getSetDefinition() {
		return _set_def;
	}

	/**
	 * @return the value of the data source for this virtual user, as text (UTF-8); null for a null
	 * 		source. Sources that read from the page find the virtual user's browser through
	 * 		{@link #getCurrentContext()}.
	 * @throws TestcaseFailure if the value cannot be had (e.g. a dataset ran out of values)
	 */
	public String getValueAsString(DataSource source) throws TestcaseFailure {
		if (source == null) return null;
		DataSourceAssembler assembler = new DataSourceAssembler(_virtual_user.getUserState());
		SteppedTestcaseExecutionContext previous = getCurrentContext();
		setCurrentContext(this);
		try {
			return new String(DataSourceAssembler.getValueAsByteArray(assembler, source), StandardCharsets.UTF_8);
		} catch (OutOfDataError e) {
			throw new TestcaseFailure(e.getMessage() == null ? e.toString() : e.getMessage(), e);
		} catch (WebDriverException e) {
			throw e;
		} catch (RuntimeException e) {
			throw new TestcaseFailure(e.getMessage() == null ? e.toString() : e.getMessage(), e);
		} finally {
			setCurrentContext(previous);
		}
	}

	private final SteppedBrowserVirtualUser _virtual_user;
	private final ThreadLocalLogger _logger;
	private final BrowserProvider _browser_provider;
	private final VUMetricsAccumulator _accumulator;
	private final ProfileEntryMetricSetDefinition _set_def;
	private final BrowserTestcaseReplay _replay = new BrowserTestcaseReplay();

	private static final ThreadLocal<SteppedTestcaseExecutionContext> CURRENT = new ThreadLocal<SteppedTestcaseExecutionContext>();
}
