package com.dalvinia.trainer.playback;

import com.aldelix.net.WebPage;
import com.aldelix.trainer.model.HTTPTestCase;
import com.aldelix.trainer.model.PlaybackError;
import com.aldelix.trainer.model.tcloops.LoopExitCondition;
import com.aldelix.util.BaseLogger;
import com.dalvinia.datamodel.metrics.collection.VUMetricsAccumulator;
import com.dalvinia.datamodel.metrics.loadtest.ProfileEntryMetricSetDefinition;
import com.dalvinia.net.http.HttpTransaction;
import com.dalvinia.net.http.UserState;
import com.dalvinia.net.http.io.ChannelConnectionHandler;
import com.dalvinia.net.http.io.ServerConnectionHandler;

import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.List;

/**
 * The state of the testcase repeat (business case) a virtual user is playing: the current page,
 * which of its URLs were started and completed, and the loop over the pages. It also feeds the
 * user's testcase, page and transaction metrics to the accumulator. It hears the user's events as
 * a {@link VUEventListener}; the user also calls it directly as URLs start and complete.
 */
public class BCState extends BaseVUListener
{
	public BCState(ProfileEntryMetricSetDefinition set_def, ReplayContext context, VUMetricsAccumulator accumulator)
	{
		_set_def = set_def;
		_context = context;
		_accumulator = accumulator;
		_testcase = (HTTPTestCase) set_def.getProfileEntry().getITestcase();
		reset();
	}

	// ---------------------------------------------------------------- testcase and loop

	/**
	 * Starts over at the first page, with no testcase in progress.
	 */
	public void reset()
	{
		_bc_in_progress = false;
		_loop_in_progress = false;
		_loops_completed = 0;
		gotoPage(0);
	}

	/**
	 * Starts another pass of the loop at the given page; the testcase stays in progress.
	 */
	public void resetLoopFromPage(int page)
	{
		gotoPage(page);
	}

	public boolean isBcInProgress()
	{
		return _bc_in_progress;
	}

	public boolean isBcLoopInProgress()
	{
		return _loop_in_progress;
	}

	/**
	 * The first page of the loop: the restart page when one is configured, else the first page.
	 */
	public int getFirstPageInLoopIndex()
	{
		int last = Math.max(0, _testcase.getNumberPages() - 1);
		if (_testcase.isOverrideRestartPage())
			return Math.max(0, Math.min(_testcase.getRestartPageIndex(), last));
		return 0;
	}

	/**
	 * The last page played: the run-to page when one is configured, else the last page.
	 */
	public int getLastPageInLoopIndex()
	{
		int last = Math.max(0, _testcase.getNumberPages() - 1);
		if (_testcase.isOverrideRuntoPage())
		{
			int runto = _testcase.getRuntoPageIndex();
			if (runto >= 0)
				return Math.max(getFirstPageInLoopIndex(), Math.min(runto, last));
		}
		return last;
	}

	/**
	 * Looping is configured when the testcase restarts at a restart page instead of ending.
	 */
	public boolean isLoopingConfigured()
	{
		return _testcase.isOverrideRestartPage();
	}

	public boolean hasSelfTerminatingLoopConfigured()
	{
		return _testcase.getLoopExitCondition().isSelfTerminating();
	}

	/**
	 * Tests whether another pass of the loop may start.
	 */
	public boolean canEnterBcLoop(UserState state)
	{
		LoopExitCondition condition = _testcase.getLoopExitCondition();
		return condition.mayStartLoop(_loops_completed);
	}

	public boolean isPageWithinBcLoop()
	{
		return _page >= getFirstPageInLoopIndex() && _page <= getLastPageInLoopIndex();
	}

	/**
	 * Tests whether the current page is the last one the testcase plays.
	 */
	public boolean isLastPage()
	{
		return _page >= getLastPageInLoopIndex();
	}

	// ---------------------------------------------------------------- pages

	public int getCurrentPageIndex()
	{
		return _page;
	}

	/**
	 * Moves to a page that has not been started.
	 */
	public void gotoPage(int page)
	{
		_page = page;
		_page_started = false;
		_page_ended = false;
		_page_success = true;
		_page_bytes = 0;
		int count = 0;
		if (page >= 0 && page < _testcase.getNumberPages())
			count = _testcase.getPage(page).getCompositeSize();
		_urls = new ArrayList<UrlState>(count);
		for (int i = 0; i < count; i++)
			_urls.add(new UrlState(i));
	}

	public boolean isPageStarted()
	{
		return _page_started;
	}

	public boolean isPageEnded()
	{
		return _page_ended;
	}

	/**
	 * Tests whether every URL of the page has completed.
	 */
	public boolean isPageComplete()
	{
		for (UrlState url : _urls)
			if (!url.isComplete())
				return false;
		return true;
	}

	// ---------------------------------------------------------------- URLs

	public boolean isUrlStarted(int index)
	{
		return index >= 0 && index < _urls.size() && _urls.get(index).isStarted();
	}

	public boolean isUrlComplete(int index)
	{
		return index >= 0 && index < _urls.size() && _urls.get(index).isComplete();
	}

	/**
	 * The URL was started with the given connection handler.
	 */
	public void assignHandler(int index, HttpTransaction txn, ServerConnectionHandler handler)
	{
		long now = System.nanoTime();
		_urls.get(index).start(txn, handler, now);
		int set_id = getTransactionSetId(index);
		if (_accumulator != null && set_id >= 0)
			_accumulator.startTransaction(set_id, now);
	}

	/**
	 * Returns the index of the URL played with the handler (the one still in progress, if any),
	 * or -1.
	 */
	public int lookupTransactionIndex(Object handler)
	{
		// a handler serves the URLs of a page one after the other, so the one in progress wins
		for (UrlState url : _urls)
			if (url.isStarted() && !url.isComplete() && url.getHandler() == handler)
				return url.getIndex();
		for (UrlState url : _urls)
			if (url.isStarted() && url.getHandler() == handler)
				return url.getIndex();
		return -1;
	}

	/**
	 * Returns the index of the transaction in the current page, or -1.
	 */
	public int findTransactionIndex(HttpTransaction txn)
	{
		for (UrlState url : _urls)
			if (url.getTransaction() == txn)
				return url.getIndex();
		if (_page >= 0 && _page < _testcase.getNumberPages())
		{
			WebPage page = _testcase.getPage(_page);
			for (int i = 0; i < page.getCompositeSize(); i++)
				if (page.getTransaction(i) == txn)
					return i;
		}
		return -1;
	}

	/**
	 * The transaction ended: its response arrived (SUCCESS, or FAILURE when it failed
	 * validation or extraction).
	 */
	public void completeTransaction(HttpTransaction txn, ServerConnectionHandler handler, TransactionTerminationState state)
	{
		int index = lookupTransactionIndex(handler);
		if (index < 0)
			index = findTransactionIndex(txn);
		if (index < 0)
			return;
		long bytes = handler == null ? 0 : (long) handler.getBytesRead() + handler.getBytesWritten();
		finishUrl(index, bytes, true, state);
	}

	private void finishUrl(int index, long bytes, boolean complete_hit, TransactionTerminationState state)
	{
		UrlState url = _urls.get(index);
		if (url.isComplete())
			return;
		url.finish(System.nanoTime(), bytes, complete_hit);
		_page_bytes += bytes;
		_bc_bytes += bytes;
		if (state != TransactionTerminationState.SUCCESS)
			_page_success = false;
		int set_id = getTransactionSetId(index);
		if (_accumulator != null && set_id >= 0)
			_accumulator.finishTransaction(set_id, url, state);
	}

	/**
	 * Marks the URL completed (or not) without ending its transaction, e.g. while a refresh of it
	 * is pending.
	 */
	public void markCompleted(int index, boolean complete)
	{
		if (index >= 0 && index < _urls.size())
			_urls.get(index).setComplete(complete);
	}

	/**
	 * The URL is played again.
	 */
	public void retryTransaction(int index)
	{
		if (index >= 0 && index < _urls.size())
			_urls.get(index).reset();
	}

	/**
	 * Every URL of the page is played again.
	 */
	public void resetUrls()
	{
		for (UrlState url : _urls)
			url.reset();
	}

	private int getTransactionSetId(int index)
	{
		int[][] map = _set_def.getPageTransactionToMetricSetIdMap();
		if (_page < 0 || _page >= map.length || index < 0 || index >= map[_page].length)
			return -1;
		return map[_page][index];
	}

	private int getPageSetId()
	{
		if (_page < 0 || _page >= _set_def.getPageStepMetricDefinitions().size())
			return -1;
		return _set_def.getPageStepMetricDefinitions().get(_page).getSetId();
	}

	// ---------------------------------------------------------------- errors

	/**
	 * Records an error of the user with the test; the page counts as failed unless the error is
	 * only a warning.
	 */
	public void recordError(Object handler, com.aldelix.util.Error error)
	{
		if (error instanceof PlaybackError && ((PlaybackError) error).getMetricSetId() < 0)
		{
			int index = lookupTransactionIndex(handler);
			int set_id = getTransactionSetId(index);
			if (set_id >= 0)
				((PlaybackError) error).setMetricSetId(set_id);
		}
		if (!error.isWarningOnly())
		{
			_page_success = false;
			_bc_success = false;
		}
		if (_accumulator != null)
			_accumulator.recordError(error);
	}

	// ---------------------------------------------------------------- events

	@Override
	public void bcStarted()
	{
		_bc_in_progress = true;
		_bc_success = true;
		_bc_bytes = 0;
		_loops_completed = 0;
		_bc_start_NT = System.nanoTime();
		if (_accumulator != null)
			_accumulator.startTestcase(_set_def.getSetId(), _bc_start_NT);
	}

	@Override
	public void bcEnded(boolean complete)
	{
		if (!_bc_in_progress)
			return;
		_bc_in_progress = false;
		_loop_in_progress = false;
		if (_accumulator != null)
			_accumulator.finishTestcase(_set_def.getSetId(), _bc_start_NT, System.nanoTime(), _bc_bytes, _bc_success, complete);
	}

	@Override
	public void loopStarted()
	{
		_loop_in_progress = true;
	}

	@Override
	public void loopEnded(boolean complete)
	{
		if (_loop_in_progress)
			_loops_completed++;
		_loop_in_progress = false;
	}

	@Override
	public void pageStarted(Object id)
	{
		_page_started = true;
		_page_ended = false;
		_page_start_NT = System.nanoTime();
		int set_id = getPageSetId();
		if (_accumulator != null && set_id >= 0)
			_accumulator.startPage(set_id, _page_start_NT);
	}

	@Override
	public void pageEnded(Object id, boolean complete)
	{
		if (_page_ended || !_page_started)
			return;
		_page_ended = true;
		// URLs still in progress are given up
		for (UrlState url : _urls)
			if (url.isStarted() && !url.isComplete())
				finishUrl(url.getIndex(), 0, false, TransactionTerminationState.ABANDONED);
		if (!complete)
			_bc_success = false;
		int set_id = getPageSetId();
		if (_accumulator != null && set_id >= 0)
			_accumulator.finishPage(set_id, _page_start_NT, System.nanoTime(), _page_bytes, _page_success, complete);
	}

	@Override
	public void responseStarted(HttpTransaction txn, ChannelConnectionHandler handler)
	{
		int index = lookupTransactionIndex(handler);
		if (index >= 0)
			_urls.get(index).firstByte(System.nanoTime());
	}

	@Override
	public void transactionRestartedForCAN(HttpTransaction txn, ChannelConnectionHandler handler)
	{
		int index = lookupTransactionIndex(handler);
		if (index >= 0)
			_urls.get(index).restartedForCAN(System.nanoTime());
	}

	/**
	 * The transaction failed: the URL is complete, as a failure, and the error is recorded. A
	 * failure without an error counts as abandoned.
	 */
	@Override
	public void transactionFailure(HttpTransaction txn, ChannelConnectionHandler handler, com.aldelix.util.Error error)
	{
		int index = lookupTransactionIndex(handler);
		if (index < 0)
			index = findTransactionIndex(txn);
		if (index >= 0 && _urls.get(index).isStarted() && !_urls.get(index).isComplete())
		{
			long bytes = 0;
			if (handler instanceof ServerConnectionHandler)
				bytes = (long) ((ServerConnectionHandler) handler).getBytesRead() + ((ServerConnectionHandler) handler).getBytesWritten();
			// without an error the transaction was cut off (the connection was closed on purpose)
			if (error != null)
				recordError(handler, error);
			finishUrl(index, bytes, false, error == null ? TransactionTerminationState.ABANDONED : TransactionTerminationState.FAILURE);
		}
		else if (error != null)
			recordError(handler, error);
	}

	// ---------------------------------------------------------------- diagnostics

	/**
	 * Returns a description of the URLs that are started but not complete, or null if there are
	 * none.
	 */
	public String diagnoseActiveUrls(String message, int tabs)
	{
		List<UrlState> active = new ArrayList<UrlState>();
		for (UrlState url : _urls)
			if (url.isStarted() && !url.isComplete())
				active.add(url);
		if (active.isEmpty())
			return null;
		StringBuilder builder = new StringBuilder(message);
		for (UrlState url : active)
		{
			builder.append(System.lineSeparator());
			for (int i = 0; i < tabs; i++)
				builder.append('\t');
			builder.append(url).append(" handler=").append(url.getHandler());
		}
		return builder.toString();
	}

	public void dumpState(PrintWriter out, int tabs)
	{
		BaseLogger.tabOut(tabs, out);
		out.println("---- BC State: page " + _page + (_bc_in_progress ? ", in progress" : "")
				+ (_loop_in_progress ? ", loop in progress" : "") + ", loops completed " + _loops_completed
				+ (_page_started ? ", page started" : "") + (_page_ended ? ", page ended" : ""));
		for (UrlState url : _urls)
		{
			BaseLogger.tabOut(tabs + 1, out);
			out.println(url);
		}
	}

	public ReplayContext getReplayContext()
	{
		return _context;
	}

	private final ProfileEntryMetricSetDefinition _set_def;
	private final ReplayContext _context;
	private final VUMetricsAccumulator _accumulator;
	private final HTTPTestCase _testcase;

	private int _page;
	private List<UrlState> _urls = new ArrayList<UrlState>();
	private boolean _page_started;
	private boolean _page_ended;
	private boolean _page_success;
	private long _page_bytes;
	private long _page_start_NT;

	private boolean _bc_in_progress;
	private boolean _bc_success;
	private long _bc_bytes;
	private long _bc_start_NT;
	private boolean _loop_in_progress;
	private int _loops_completed;
}
