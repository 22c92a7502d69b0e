/*
 * Plays back one HTTP testcase as a single virtual user, running every step on the user's own I/O
 * runner thread. play() schedules a wakeup, and startPage picks the current page from BCState.
 * playURL resolves security, host and URL, borrows a handler from the connection pool and sends
 * the request. Pool callbacks such as responseCompleted and transactionFailure run processors,
 * validators and extractors, record errors, return the handler and call playPage, which starts
 * more URLs or schedules think time once the page is complete. One wakeup() entry serves startup
 * or repeat delay, page think time and page refresh. The shared flags _startup_delay,
 * _page_delay_in_progress and _page_restart_parameters decide which of these runs.
 */
package com.dalvinia.trainer.playback;

import com.aldelix.net.WebPage;
import com.aldelix.param.DatasetExhaustedError;
import com.aldelix.param.OutOfDataError;
import com.aldelix.param.ParameterProvider;
import com.aldelix.param.UnresolvableFieldError;
import com.aldelix.trainer.model.ExtractionError;
import com.aldelix.trainer.model.HTTPTestCase;
import com.aldelix.trainer.model.PlaybackError;
import com.aldelix.trainer.model.ServerTestAccessDeniedError;
import com.aldelix.trainer.model.SystemProperties;
import com.aldelix.trainer.model.VUOutOfDataError;
import com.aldelix.trainer.model.ValidationError;
import com.aldelix.trainer.model.replay.ThinkTimeGenerator;
import com.aldelix.util.BaseLogger;
import com.aldelix.util.Debug;
import com.aldelix.util.DebugProperties;
import com.aldelix.util.TextFactory;
import com.dalvinia.datamodel.metrics.collection.VUMetricsAccumulator;
import com.dalvinia.datamodel.metrics.loadtest.ProfileEntryMetricSetDefinition;
import com.dalvinia.net.ClientConnectionAbandonedError;
import com.dalvinia.net.NetworkError;
import com.dalvinia.net.hostname.CachingResolver;
import com.dalvinia.net.http.HeaderID;
import com.dalvinia.net.http.HttpConstants;
import com.dalvinia.net.http.HttpRequest;
import com.dalvinia.net.http.HttpResponse;
import com.dalvinia.net.http.HttpTransaction;
import com.dalvinia.net.http.PlayMode;
import com.dalvinia.net.http.UserContext;
import com.dalvinia.net.http.UserState;
import com.dalvinia.net.http.auth.AuthenticationStateRegistry;
import com.dalvinia.net.http.auth.Identity;
import com.dalvinia.net.http.auth.IdentitySupplier;
import com.dalvinia.net.http.auth.ProtectionDomainAuthenticationRegistry;
import com.dalvinia.net.http.auth.UncachedAuthenticationStateRegistry;
import com.dalvinia.net.http.extractor.HttpExtractor;
import com.dalvinia.net.http.filter.HeaderValueFilter;
import com.dalvinia.net.http.io.ChannelConnectionHandler;
import com.dalvinia.net.http.io.ConnectionListener;
import com.dalvinia.net.http.io.ServerAccessDeniedException;
import com.dalvinia.net.http.io.ServerConnectionHandler;
import com.dalvinia.net.http.io.ServerConnectionHandlerPool;
import com.dalvinia.net.http.io.TransactionListener;
import com.dalvinia.net.http.parsing.FilterAssembler;
import com.dalvinia.net.http.parsing.HttpAssembler;
import com.dalvinia.net.http.processor.TransactionProcessor;
import com.dalvinia.net.http.processor.TransactionProcessorList;
import com.dalvinia.net.http.userstate.ContextualUserStateAdapter;
import com.dalvinia.net.http.userstate.ContextualUserStateFacade;
import com.dalvinia.net.http.userstate.IContextualUserState;
import com.dalvinia.net.http.userstate.LayeredUserState;
import com.dalvinia.net.http.userstate.SyntheticUserState;
import com.dalvinia.net.http.validator.HttpValidator;
import com.dalvinia.net.http.validator.HttpValidatorList;
import com.dalvinia.net.io.BaseChannelHandler;
import com.dalvinia.net.io.ConnectionFeedbackListener;
import com.dalvinia.net.io.DefaultConnectionFeedbackListener;
import com.dalvinia.net.io.IOChannelHandler;
import com.dalvinia.net.io.IOChannelRunnerErrorHandler;
import com.dalvinia.realbrowsers.model.testcase.ITestcase;
import com.dalvinia.trainer.model.testarchive.ArchivedVU;
import com.dalvinia.trainer.playback.datasource2.DataSource;
import com.dalvinia.trainer.playback.datasource2.DataSourceAssembler;
import com.dalvinia.trainer.playback.datasource2.HttpAssemblerAdapter;
import com.dalvinia.trainer.playback.datasource2.RequestDataSource;
import com.dalvinia.trainer.playback.datasource2.url.TransactionProtocolSource;
import com.dalvinia.trainer.playback.datasource2.url.UrlDataSource;
import com.dalvinia.trainer.playback.fields.parsers.HttpUrlFieldParser;
import com.dalvinia.util.Duration;
import com.dalvinia.util.MethodDispatcher;
import com.dalvinia.util.SoftwareError;
import com.dalvinia.util.StringUtils;
import com.dalvinia.util.Utils;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.BindException;
import java.net.ConnectException;
import java.net.InetAddress;
import java.net.SocketException;
import java.util.Map;

/**
 * Virtual User.<br>
 * <br>
 * Plays back an HTTP testcase as a single virtual user. Each VirtualUser registers
 * itself with its {@link VUGroup} and drives playback on its own {@link UserIORunner},
 * using scheduled wakeups and I/O channel callbacks.
 * <br><br>
 * Playback is started by calling {@link #play()} and halted by {@link #stop()}.
 * <br><br>
 * {@link #getBCState()} and {@link #getTestCase()} can be used to return the
 * current status of this user instance.<br>
 */
public final class VirtualUser implements IVirtualUser, ConnectionListener, TransactionListener, ScheduledWakeupTarget, IOChannelRunnerErrorHandler
	{
    /**
     * Create a new Virtual User whose variable lookups also search the given global state.
	 * @param context
	 * @param provider
	 * @param set_def
	 * @param accumulator
	 * @param global_state additional user state layered beneath this user's own state.
	 */
	public VirtualUser(final VUGroup group, final UserContext context, final ParameterProvider provider, final ProfileEntryMetricSetDefinition set_def, final VUMetricsAccumulator accumulator, final IContextualUserState global_state)
		{
		// Delegates to the main constructor with a fresh UserState. The global state given here
		// becomes the last layer searched by constructUserStateFor.
		this(group, context, provider, set_def, accumulator, new UserState());
		_global_state = global_state;
		_ttgen = context.getThinkTimeGenerator().forUser();
		}
	/**
	 * Wires this user's state, context, connection pool and listeners in order. reset() runs only
	 * after the pool and BCState exist, because it uses both. Registration with the group and
	 * starting the runner thread are the last two steps.
	 */
	public VirtualUser(final VUGroup group, final UserContext context, final ParameterProvider provider, final ProfileEntryMetricSetDefinition set_def, final VUMetricsAccumulator accumulator, final UserState state)
		{
		_set_def = set_def;
		_state = state;
		// The provider is set on the state before any reset or playback, so parameter lookups in
		// playURL find it.
		_state.setParameterProvider(provider);
		_user_context = context;
		_ttgen = context.getThinkTimeGenerator().forUser();
		_accumulator = accumulator;
		// The cast requires the profile entry's testcase to be an HTTPTestCase. Any other testcase
		// type fails here with a ClassCastException.
		_testcase = (HTTPTestCase)set_def.getProfileEntry().getITestcase();
		_user_group = group;
		_state.setFileContentProvider(_user_group.getFileContentProvider());
		// The runner schedules this user's wakeups and delivers its channel I/O callbacks. Its
		// daemon flag and priority are set before start() at the end of the constructor.
		_io_runner = new UserIORunner(this);
		_io_runner.setDaemon(false);
		_io_runner.setPriority(DEFAULT_VU_PRIORITY);
		// The pool opens server connections on this user's runner, reports connection events to
		// this object and shares the same UserState.
		_connection_handler_pool = new ServerConnectionHandlerPool(_io_runner, _user_context.getNetworkContext(), this, _state);
		_connection_handler_pool.setTransactionListener(this);
		_connection_handler_pool.setDynamicRedirectSupport(_user_context.getDynamicRedirectSupport());
	   // May pass null when no identities apply; see createServerAuthenticationState.
	   _connection_handler_pool.setServerAuthenticationRegistry(createServerAuthenticationState());
		// BCState tracks page, loop and URL progress. It is registered as an event listener, so it
		// receives the same events fired through _event_listener.
		_bc_state = new BCState(_set_def, _user_context.getReplayContext(), accumulator);
		addVUEventListener(_bc_state);
		// Registers a second listener that forwards VU events to the parameter provider.
		addVUEventListener(new VUEVtoPPadapter(provider)); // forwards VU events to the parameter provider
		// Starts from a clean state before the runner thread runs. It honours the testcase's
		// keep-state-after-testcase flag.
		reset();
		// Exceptions raised on the runner thread are routed to handleError, which records them and
		// stops this user.
		_io_runner.setErrorHandler(this);
		_user_group.addVU(this);
		_io_runner.start();
		}

    /**
     * Builds an authentication registry only when datasource playback is enabled and the testcase
     * declares at least one identity. With speculative authentication it returns a
     * protection-domain registry; otherwise it returns an uncached one. In every other case it
     * returns null.
     */
    private AuthenticationStateRegistry createServerAuthenticationState()
	    {
	    final Map<String,Identity> identities = _testcase.getIdentities();
	    if (SystemProperties.getInstance().getVirtualUserRunWithDatasources() && !identities.isEmpty())
	    	{
	    	final IdentitySupplier<Identity> supplier = new IdentitySupplier<Identity>(identities);
        if (_testcase.useSpeculativeAuthentication())
        	return new ProtectionDomainAuthenticationRegistry(supplier);
	      return new UncachedAuthenticationStateRegistry(supplier);
	    	}
	    return null; 
	    }

	/* (non-Javadoc)
	 * @see com.dalvinia.trainer.playback.IVirtualUser#getCurrentStepDescription()
	 */
	@Override
	public String getCurrentStepDescription()
		{
		// Produces "title (url)" for the current page. Both calls read the same current page index
		// from BCState.
		return _testcase.getTitle(getCurrentTestcaseStep()) + " (" + getCurrentTestcaseStep().getURL() + ")";
		}
	/* (non-Javadoc)
	 * @see com.dalvinia.trainer.playback.IVirtualUser#getTestCase()
	 */
	@Override
	public ITestcase getTestCase()
		{
		return _testcase;
		}

	/* (non-Javadoc)
	 * @see com.dalvinia.trainer.playback.IVirtualUser#setUserContext(com.dalvinia.net.http.UserContext)
	 */
	@Override
	public void setUserContext(final UserContext user_context)
		{
		// Replaces the context and rebuilds the per-user think-time generator from it.
		_user_context = user_context;
		_ttgen = user_context.getThinkTimeGenerator().forUser();
		// A positive _repeats together with a positive _startup_delay means the user sits in a BC
		// repeat delay. An immediate wakeup is scheduled so wakeupFromBcStartup acts under the new
		// context's play mode without waiting out the delay.
		if (_repeats > 0 && _startup_delay > 0)
			_io_runner.scheduleWakeup(System.currentTimeMillis(), this); 
		}
	
	/* (non-Javadoc)
	 * @see com.dalvinia.trainer.playback.IVirtualUser#getUserContext()
	 */
	@Override
	public UserContext getUserContext()
		{
		return _user_context;
		}
	
	public BCState getBCState()
		{
		return _bc_state;
		}
	
	/**
	 * @return the user state held by this user
	 * @see com.dalvinia.trainer.playback.IVirtualUser#getUserState()
	 */
	@Override
	public UserState getUserState()
		{
		return _state;
		}

	/* (non-Javadoc)
	 * @see com.dalvinia.trainer.playback.IVirtualUser#setStartupDelay(long)
	 */
	@Override
	public void setStartupDelay(final long delay)
		{
		// Allowed only before the first start or after stop(), because stop() sets _new_user back
		// to true.
		if (!_new_user)
			throw new IllegalStateException("Cannot change startup delay on an active user (delay=" + delay + ")");
		_startup_delay = delay;
		}

	/* (non-Javadoc)
	 * @see com.dalvinia.trainer.playback.IVirtualUser#play()
	 */
	@Override
	public void play()
		{
		if (_debug_progress)
			Debug.log.out("VirtualUser.play()");
		// When the user is neither stopped nor paused, play() acts as a resume. It cuts short any
		// pending delay through abortThinkTime and returns. The non-short-circuit | gives the same
		// result as || here.
		if (!(_stop | _paused))
			{
			abortThinkTime();
			return;
			}
		// Both flags are cleared before scheduling, so the following startPage and playPage calls
		// are not rejected.
		_stop = false;
		_paused = false;

		// A fresh trace logger is created for each play() when an archive is set.
		initializeTraceLogger();
		// With a startup delay, this object becomes the wakeup target, and wakeupFromBcStartup
		// later resets and starts the page. Otherwise an anonymous target calls startPage
		// directly, so wakeup() cannot mistake this call for a think-time or refresh wakeup.
		if (!rescheduleForStartupDelay())
			_io_runner.scheduleWakeup(System.currentTimeMillis(), new ScheduledWakeupTarget()
				{
				
				@Override
				public void wakeup()
					{
					startPage();
					}
				}); 
		}

	/**
	 * Does nothing without an archive. Any previous trace logger is removed first, so repeated
	 * play() calls leave only one logger registered.
	 */
	private void initializeTraceLogger()
		{
		if (_archive == null)
			return;
		if (_trace_logger != null)
			removeVUEventListener(_trace_logger);
		_trace_logger = new VUTraceLogger(this, _archive);
		addVUEventListener(_trace_logger);
		}
	/**
	 * Run for a single page, then halt.<br>
	 * This method <em>must</em> be executed from within 
	 * {@link VirtualUser#isCurrentThread()}.
	 */
	public void step()
		{
		if (_debug_progress)
			Debug.log.out("VirtualUser.step()");
		// SINGLE_PAGE makes checkPause in pageCompleted pause the user once this page finishes.
		_user_context.setPlayMode(PlayMode.SINGLE_PAGE); 
		playPage();
		}
	/**
	 * Schedule a pause for the virtual user.  Implicitly sets {@link PlayMode#SINGLE_URL}.
	 */
	public void pause()
		{
		if (_debug_progress)
			Debug.log.out("VirtualUser.pause()");
		// SINGLE_URL makes the next checkPause in playPage or urlCompleted set _paused. It also
		// keeps checkEnableParallelPlay from enabling parallel play.
		_user_context.setPlayMode(PlayMode.SINGLE_URL); 
		}

	/**
	 * Warns (once per running instance) when called from a thread other than
	 * this user's I/O runner worker.
	 */
	public void checkCurrentThread()
	   {
	   // _has_warned_thread_identity is static, so only the first wrong-thread call across all
	   // users is logged. The new Exception supplies the caller's stack trace.
	   if (!_has_warned_thread_identity && !isCurrentThread())
	      {
	      Debug.log.out("VirtualUser: Someone called into me from the wrong thread.  This warning will only appear once in any running instance of Load Tester. - ", new Exception());
	      _has_warned_thread_identity = true;
	      }
	   }

    public boolean isCurrentThread()
        {
        // True when the calling thread is this user's runner worker.
        return _io_runner.inWorker();
        }

	/* (non-Javadoc)
	 * @see com.dalvinia.trainer.playback.IVirtualUser#stop()
	 */
	@Override
	public void stop()
		{
		// Repeated calls return at once, so the nested stop() reached through finishTestcase does
		// nothing.
		if (_stop)
			return;
		// Connections are closed without caching before _stop is set.
		closeConnections(false);
		_stop = true;
		if (_bc_state.isBcInProgress())
			finishTestcase(false);
		// Notifies all registered listeners that the user stopped.
		_event_listener.stop();
		// userStopped is reported only if userStarted was reported earlier. checkUserStartNotified
		// clears _new_user at that point.
		if (_accumulator != null && !_new_user)
			_accumulator.userStopped(_set_def.getSetId());
		if (_debug_progress)
			Debug.log.out("VirtualUser.stop()");
		// Clears the user state, then sets _new_user so the next start reports userStarted again
		// and the startup delay may be changed.
		reset();
		_new_user = true;
		}

	/* (non-Javadoc)
	 * @see com.dalvinia.trainer.playback.IVirtualUser#isStopped()
	 */
	@Override
	public boolean isStopped()
		{
		return _stop;
		}

	/* (non-Javadoc)
	 * @see com.dalvinia.trainer.playback.IVirtualUser#getStackTrace()
	 */
	@Override
	public StackTraceElement[] getStackTrace()
		{
		// Returns the runner thread's stack, not the caller's.
		return _io_runner.getStackTrace();
		}
	
	/**
	 * Reset this Virtual User.<br>
	 * Clears the user state and connections (unless the testcase keeps user state
	 * after the testcase) and resets the BC state.
	 */
	public void reset()
		{
		// User variables and connections survive only when the testcase keeps user state after the
		// testcase. BCState is reset in every case.
		resetResources(!_testcase.isKeepUserStateAfterTestcase());
		_bc_state.reset();
		}

	/**
	 * Same as reset() but governed by the keep-state-after-loop flag. It rewinds BCState to the
	 * first page of the loop instead of the first page of the testcase.
	 */
	private void resetForNextLoop()
		{
		resetResources(!_testcase.isKeepUserStateAfterLoop());
		_bc_state.resetLoopFromPage(_bc_state.getFirstPageInLoopIndex());
		}
	
	/**
	 * When resetstate is true, it clears variables, closes connections (cached according to the
	 * system property) and resets authentication. The think-time flag is cleared in both cases, so
	 * a later wakeup is not taken for page think time.
	 */
	private void resetResources(final boolean resetstate)
		{
		if (_debug_progress)
			Debug.log.out("VirtualUser.reset()");
		if (resetstate)
			{
			_state.reset();
			closeConnections(SERVER_CONNECTION_HANDLER_CACHING);
			_connection_handler_pool.resetAuthenticationState();
			}
		_page_delay_in_progress = false;
		}

	/**
	 * Properly clean up the connection pool.
	 * @see ServerConnectionHandlerPool#closeAll(boolean)
	 */
	private void closeConnections(final boolean cacheconnections)
		{
		// Also returns quietly if the pool is null.
		if (_connection_handler_pool == null)
			return;
		// Guards against re-entry. A nested call made while closeAll is running dumps this user's
		// state and returns without closing again.
		if (_in_reset)
			{
			dumpState(new IllegalStateException("VirtualUser.closeConnections() - already performing reset"));
			return;
			}
		try
	    {
	    // While _in_reset is true, diagnoseIoEvent, connectionClosed and transactionFailure treat
	    // callbacks as part of a reset. The finally block restores the flag even if closeAll
	    // throws.
	    _in_reset = true;
		  // Cannot assume the VU is stopped.
		  _connection_handler_pool.closeAll(cacheconnections);
	    }
    finally
	    {
	    _in_reset = false;
	    }
		// BCState returns a message only when URLs are still active after closing. The message is
		// logged but does not stop execution.
		final String errmsg = _bc_state.diagnoseActiveUrls("VirtualUser.closeConnections() - returning with active transactions", 1);
		if (errmsg != null)
		   Debug.log.out(errmsg);
		}

	/**
	 * Called back by transaction processors, which receive this user in runTransactionProcessors,
	 * to refresh the page after a delay. The URL index is looked up before completeTransaction,
	 * while the handler is still tied to it.
	 */
	public void refreshCurrentTransaction(final HttpTransaction txn, final ServerConnectionHandler handler, final int time, final Duration.Unit time_unit, final boolean block, final boolean reload)
		{
		final int index = _bc_state.lookupTransactionIndex(handler);
		_bc_state.completeTransaction(txn, handler, TransactionTerminationState.SUCCESS);
		// In single-URL play mode, the transaction is retried at once without any delay.
		if (_user_context.getPlayMode() == PlayMode.SINGLE_URL)
			{
			_bc_state.retryTransaction(index);
			return;
			}
		// Example: time 5 with a seconds unit gives 5 * 1000 = 5000 ms.
		final long delay = time * time_unit.getMilliSeconds();
		// Marking the URL not completed keeps the page incomplete until the refresh runs. The
		// assert in processCompletedTransaction relies on this.
		_bc_state.markCompleted(index, false);
		assert _bc_state.isUrlStarted(index);
		// The stored command routes the coming wakeup to wakeupFromPageRefresh. It also lets
		// urlCompleted hold back other URLs when block is true.
		_page_restart_parameters = new PageRefreshCommand(txn, block, reload);
		_io_runner.scheduleWakeup(System.currentTimeMillis() + delay, this);
		}

	/**
	 * Start playing the current page, unless a page is already in progress.
	 */
	private void startPage()
		{
		checkCurrentThread();

		// wakeupFromBcStartup zeroes the delay before calling here, and play() calls here only
		// when there is no delay.
		assert _startup_delay <= 0;
		// On the first page of a new run, this reports userStarted to the accumulator and started
		// to listeners.
		checkUserStartNotified();
		// A page that has already ended advances to the next page, and a page already started
		// continues. This way a wakeup after a pause does not replay URLs.
		if (_stop || continuePageInProgress())
			return;

		// bcStarted fires only when no BC is in progress, which means at the first page of a run.
		if (!_bc_state.isBcInProgress())
			_event_listener.bcStarted();
		final int pageidx = _bc_state.getCurrentPageIndex();
		// loopStarted fires when the page index lies within the loop bounds (as checked by
		// Utils.checkBoundries) and no loop iteration is running yet.
		if (Utils.checkBoundries(_bc_state.getFirstPageInLoopIndex(), pageidx, _bc_state.getLastPageInLoopIndex()))
			if (!_bc_state.isBcLoopInProgress())
				_event_listener.loopStarted();
		_event_listener.pageStarted(pageidx);

		final WebPage page = _testcase.getPage(pageidx);
		// Remembers which URL is the page transaction. checkEnableParallelPlay tests this URL's
		// progress.
		_page_url_index = page.findPageTransaction();
		// Parallel play is turned off at the start of every page and re-enabled per page only by
		// checkEnableParallelPlay.
		_play_parallel = false;
		try
			{
			// URL 0 is started first. A PlayUrlException means playURL has already ended the
			// testcase, so it is swallowed here.
			playURL(page, 0);      
			}
		catch (PlayUrlException e)
			{
			/* eat it.*/
			}
		}

	/**
	 * Returns true when it took over the flow, either by advancing or by continuing the page. It
	 * returns false only for a page not yet begun.
	 */
	private boolean continuePageInProgress()
		{
		if (_bc_state.isPageEnded())
			{
			startNextPage();
			return true;
			}
		if (_bc_state.isPageStarted())
			{
			playPage();
			return true;
			}
		return false;
		}

	/**
	 * Returns false when there is no positive delay. Otherwise it schedules this object as the
	 * wakeup target after the delay.
	 */
	private boolean rescheduleForStartupDelay()
		{
		if (_startup_delay <= 0)
			return false;
		_io_runner.scheduleWakeup(System.currentTimeMillis() + _startup_delay, this);
		if (_debug_progress)
		   Debug.log.out("VirtualUser.rescheduleForStartupDelay() - waiting " + _startup_delay + "ms for startup delay");
		return true;
		}

	private void checkUserStartNotified()
		{
		// _new_user is cleared here, so the accumulator and listeners are told once per run.
		if (_new_user)
			{
			if (_accumulator != null)
				_accumulator.userStarted(_set_def.getSetId());
			_new_user = false;
			_event_listener.started();
			}
		}

	/**
	 * Start the next page when all urls in the current page are complete.
	 * Advance to next testcase step
	 */
	private void startNextPage()
		{
		// A stopped user does not advance.
		if (_stop)
			return;

		_play_parallel = false;
		// Tries three choices in order: restart at the loop start, move to the next page, or
		// restart the testcase. If the play mode allows no restart, the user stops instead.
		if (shouldRestartAtFirstPageInLoop())
			{
			resetForNextLoop();
			// _repeats counts each loop iteration as well as each finished testcase.
			_repeats++;
			}
		else
			{
			// Example: with 3 pages and current index 2, page 3 is not below 3. The testcase then
			// restarts or the user stops.
			final int page = _bc_state.getCurrentPageIndex() + 1;
			if (page < _testcase.getCompositeSize())
				_bc_state.gotoPage(page);
			else if (_user_context.getPlayMode().allowTestcaseRestart())
				_bc_state.reset();
			else
				{
				stop();
				return;
				}
			}
		// Also runs after a loop restart or a testcase reset, starting whichever page BCState now
		// points to.
		startPage();
		}

	private boolean shouldRestartAtFirstPageInLoop()
		{
		// Restarts only when looping is configured, the play mode allows looping, the current page
		// is the last page of the loop and BCState allows entering the loop again with the current
		// user state.
		if (_bc_state.isLoopingConfigured() && _user_context.getPlayMode().allowTestcaseLooping(_bc_state.hasSelfTerminatingLoopConfigured()) && _bc_state.getCurrentPageIndex() == _bc_state.getLastPageInLoopIndex())
			if (_bc_state.canEnterBcLoop(_state))
				return true;
		return false;
		}

	/* (non-Javadoc)
	 * @see com.dalvinia.trainer.playback.IVirtualUser#isLoopingUntilStopped()
	 */
	@Override
	public boolean isLoopingUntilStopped()
		{
		// True only for a loop without self-termination that contains the current page and that
		// the play mode allows to loop.
		if (_bc_state.isLoopingConfigured() && _bc_state.isPageWithinBcLoop() && !_bc_state.hasSelfTerminatingLoopConfigured() && _user_context.getPlayMode().allowTestcaseLooping(false))
			return true;
		return false;
		}
	
	/**
	 * Start the not-yet-started URLs of the current page: one per call, or
	 * several when parallel play is enabled.
	 */
	private void playPage()
		{
		// Does nothing while stopped or while connections are being reset. This blocks callbacks
		// fired from closeAll.
		if (_stop | _in_reset)
			return;
		checkCurrentThread();

		// When every URL is done, pageCompleted decides between think time and an immediate
		// advance. A true result means no delay is needed.
		if (_bc_state.isPageComplete())
			{
	      final boolean start_next_page = pageCompleted(PAGE_DELAY_USE_DEFAULT_THINK_TIME);
	      if (start_next_page)
	         startNextPage();
	      return;
			}

		// Passes the context's own mode, so the check always matches. Mode 1 turns parallel play
		// on here once the page transaction has completed.
		checkEnableParallelPlay(_user_context.getParallelMode());
		int urls_played = 0;
		final WebPage page = getCurrentTestcaseStep();
		// The scan ends as soon as checkPause sets _paused.
		for (int i = 0; i < page.getCompositeSize() && !_paused; i++)
			if (!_bc_state.isUrlStarted(i))
				try
					{
					// playURL returns false when prerequisites are incomplete or no handler is
					// available. In that case the loop goes on to later URLs, even in sequential
					// mode.
					final boolean url_played = playURL(page, i);
					if (url_played)
						{
						urls_played++;
						// In sequential mode, one URL is started per call. Its completion calls
						// playPage again to start the next.
						if (!_play_parallel)
							//Not in parallel mode, so play only one URL per call.
							break;
						checkPause(PlayMode.SINGLE_URL);
						}
					}
				catch (PlayUrlException e)
					{
					// The testcase has already been ended by playURL, so scanning stops.
					break;
					}
		if (_debug_progress)
			Debug.log.out("VirtualUser.playPage() - started " + urls_played + " urls");
		}

   /**
    * @return true only if parallel play was enabled by this call.
    */
   private boolean checkEnableParallelPlay(final int mode_match)
		{
		// Runs only while parallel play is off, when mode_match equals the context's parallel mode
		// and the play mode is not SINGLE_URL.
		if (!_play_parallel && mode_match == _user_context.getParallelMode() && _user_context.getPlayMode() != PlayMode.SINGLE_URL)
			{
			switch (mode_match)
				{
			case 1:  // once the page transaction has completed
				if (_bc_state.isUrlComplete(_page_url_index))
					_play_parallel = true;
				break;
			case 2:  // once the page transaction has started
				if (_bc_state.isUrlStarted(_page_url_index))
					_play_parallel = true;
				break;
			default:
				break;
				}
			// _play_parallel was false on entry, so this returns true only when this call turned
			// it on. Example: responseStarted passes 2, and this returns true once the page
			// transaction has started.
			return _play_parallel;
			}
		return false;
		}

	/**
	 * 
	 * @param think_time delay in ms before the next page, or {@link #PAGE_DELAY_USE_DEFAULT_THINK_TIME}
	 * @return true if the next page should be started immediately.
	 */
	private boolean pageCompleted(int think_time)
		{
		// Fires a normal pageEnded, and also loopEnded when this page closes the loop.
		checkCurrentThread();
		final int page_index = _bc_state.getCurrentPageIndex();
		_event_listener.pageEnded(page_index, true);
		if (page_index == _bc_state.getLastPageInLoopIndex())
			_event_listener.loopEnded(true);
		// On the last page, a coming loop restart replaces the default think time with the BC
		// repeat delay, at least 1000 ms; an explicit think time is kept. Without a restart,
		// finishTestcase ends the BC and schedules the repeat delay or stops, so false is
		// returned.
		if (_bc_state.isLastPage())
			if (shouldRestartAtFirstPageInLoop())
			   think_time = think_time == PAGE_DELAY_USE_DEFAULT_THINK_TIME 
			            ? getNextBcRepeatDelayMs()
			            : think_time;  // repeat delay is only used when looping.
			else
			   {
			   finishTestcase(true);
			   return false;
			   }
		
      // In single-page play mode, the user pauses here, after the page's end events and before any
      // think time.
      checkPause(PlayMode.SINGLE_PAGE);
		if (_paused)
			return false;

		return performPageThinkTime(think_time);
		}
	
	/**
	 * Asynchronously schedule a ms delay before continuing with the next page-like context.
	 * If milliseconds is {@link #PAGE_DELAY_USE_DEFAULT_THINK_TIME}, then the think-time delay is derived from the current page.
	 * @param milliseconds
	 * @return false iff the testcase is not to continue immediately.
	 */
	private boolean performPageThinkTime(final int milliseconds)
		{
		// If a think time is already pending, no second wakeup is scheduled and false is returned.
		if (!_page_delay_in_progress)
			{
			final long delay;
			// The default case lets the per-user generator derive the delay from the current
			// page's recorded delay.
			if (milliseconds == PAGE_DELAY_USE_DEFAULT_THINK_TIME)
				delay = _ttgen.getThinkTime(getCurrentTestcaseStep().getTimeDelay());
			else
				delay = milliseconds;
			
			// Delays of 100 ms or less are skipped, and true tells the caller to start the next
			// page now. Example: 80 returns true, while 2500 schedules a wakeup at now + 2500.
			if (delay <= 100)
				return true;
			
			_page_delay_in_progress = true;
			_page_delay_wakeup_time = System.currentTimeMillis() + delay;
			// The wakeup reaches wakeupFromPageDelay because _page_delay_in_progress is now set.
			_io_runner.scheduleWakeup(_page_delay_wakeup_time, this);
			if (_debug_progress)
			   Debug.log.out("VirtualUser.performPageThinkTime() - starting think time of " + delay + "ms");
			_event_listener.thinking(true);
			}
		return false;
		}

	/* (non-Javadoc)
	 * @see com.dalvinia.trainer.playback.IVirtualUser#isThinking()
	 */
	@Override
   public boolean isThinking()
      {
      return _page_delay_in_progress;
      }

	/* (non-Javadoc)
	 * @see com.dalvinia.trainer.playback.IVirtualUser#getThinkWakeupTime()
	 */
	@Override
	public long getThinkWakeupTime()
	   {
	   return _page_delay_wakeup_time;
	   }

	/* (non-Javadoc)
	 * @see com.dalvinia.trainer.playback.IVirtualUser#abortThinkTime()
	 */
	@Override
	public void abortThinkTime()
	   {
	   if (_debug_progress)
	   Debug.log.out("VirtualUser.abortThinkTime() - ");
	   // Cancels the scheduled wakeup and runs wakeup() on the calling thread. With page think
	   // time pending, the user moves to the next page; with a startup or repeat delay pending,
	   // the BC starts.
	   _io_runner.cancelWakeup();
	   wakeup();
	   }

	private void finishTestcase(final boolean normal_completion)
		{
		// A page cut short loses any pending refresh and is reported as ended abnormally.
		if (!_bc_state.isPageEnded())
			{
		   cancelPageRefresh();
			_event_listener.pageEnded(_bc_state.getCurrentPageIndex(), false);
			}
		if (_bc_state.isBcLoopInProgress())
			_event_listener.loopEnded(false);
		// Counted here so that setUserContext can tell that at least one BC has ended.
		_repeats++;
		closeConnections(SERVER_CONNECTION_HANDLER_CACHING);
		// The hostname cache can be reset only when the resolver is a CachingResolver. Any other
		// resolver causes a ClassCastException, which is only logged.
		if (_user_context.getResetHostnameCacheOnBcRepeat())
			{
			try
				{
				((CachingResolver)_user_context.getNetworkContext().getHostnameResolver()).reset();
				}
			catch (final ClassCastException cce)
				{
				Debug.log.out("VirtualUser.finishTestcase - unable to reset hostname resolver", cce);
				}
			}
		_event_listener.bcEnded(normal_completion);
		// When the play mode allows no restart, the user stops, and the check below then skips the
		// repeat delay.
		if (!_user_context.getPlayMode().allowTestcaseRestart())
			stop();
      if (!_stop)
			performBCRepeatDelay();  // scheduled a callback to ScheduledWakeup
		}
	/**
	 * Cancel a scheduled {@link #refreshCurrentTransaction(HttpTransaction, ServerConnectionHandler, int, Duration.Unit, boolean, boolean)}.
	 */
   private void cancelPageRefresh()
      {
      // Undoes the markCompleted(false) made by refreshCurrentTransaction by marking the
      // refreshing transaction completed again, and drops the command.
      if (_page_restart_parameters != null)
			{
			_bc_state.markCompleted(_bc_state.findTransactionIndex(_page_restart_parameters._txn), true);
			_page_restart_parameters = null;
			}
      }

   private int getNextBcRepeatDelayMs()
      {
      // Example: a configured delay of 200 ms gives 1000 ms, and 5000 ms stays 5000 ms.
      return Math.max(_user_context.getBcRepeatDelay(), MINIMUM_BC_REPEAT_DELAY_MS);
      }
	
   private void performBCRepeatDelay()
      {
      // The repeat delay is stored in _startup_delay, so the wakeup goes to wakeupFromBcStartup,
      // which resets and starts the first page again.
      _startup_delay = getNextBcRepeatDelayMs();
      _io_runner.scheduleWakeup(System.currentTimeMillis() + _startup_delay, this);
      if (_debug_progress)
         Debug.log.out("VirtualUser.performBCRepeatDelay() - starting post-BC delay of " + _startup_delay + "ms");
      }

	/* (non-Javadoc)
	 * @see com.dalvinia.trainer.playback.IVirtualUser#getCurrentTestcaseStep()
	 */
	@Override
	public WebPage getCurrentTestcaseStep()
		{
		// Reads the current page index from BCState on each call.
		return _testcase.getPage(_bc_state.getCurrentPageIndex());
		}

	/**
	 * Returns true only when a request was sent. It returns false when stopped, when a
	 * prerequisite URL is incomplete, when no handler is free, or after an error it handled. It
	 * throws PlayUrlException after ending the testcase for missing data.
	 */
	private boolean playURL(final WebPage page, final int url_num) throws PlayUrlException
		{
		if (_stop)
			return false;
		HttpTransaction txn = null;
		ServerConnectionHandler handler = null;
		try
			{
			txn = page.getTransaction(url_num);
			// Every prerequisite transaction must be complete. Otherwise the URL stays unstarted
			// for a later playPage call.
			final int[] prereqs = txn.getPrerequisiteTransactionIndicies();
			for (int i = prereqs.length - 1; i >= 0; --i)
			   if (!_bc_state.isUrlComplete(prereqs[i]))
			      return false;

		      DataSourceAssembler datasource_assembler = null;
			   try
		         {
			      final boolean issecure;
			      String host_port;
			      final String url;

			      // There are two ways to resolve the target: data sources evaluated against a
			      // layered user state, or the recorded request with an optional Host header
			      // filter.
			      if (SystemProperties.getInstance().getVirtualUserRunWithDatasources())
			         {
                  // The assembler evaluates fields against core variables, the page constants from
                  // constructUserStateFor and the global state.
                  datasource_assembler = new DataSourceAssembler(constructUserStateFor(_state, page, url_num), _state);
                  datasource_assembler.setTransaction(txn);
                  // BEFORE_REQUEST processors run before the URL is resolved, so values they set
                  // can be used by the URL fields.
                  runTransactionProcessors(txn, null, datasource_assembler, TransactionProcessor.PRIORITY_BEFORE_REQUEST);     // not quite at the "correct" place, but this early ensures dependent extractors in the URI can work.

                  final RequestDataSource request_source = txn.getRequestDataSource();

                  // Get protocol, host & port
                  final DataSource url_source = request_source.getUrlSource();
                  // When the protocol comes from the recorded transaction, its security flag is
                  // used. Otherwise the resolved protocol must be http or https, ignoring case,
                  // and any other value raises an UnresolvableFieldError that the catches below
                  // handle.
                  if (url_source instanceof UrlDataSource && ((UrlDataSource)url_source).getProtocolSource() instanceof TransactionProtocolSource)
                     issecure = txn.isSecure();
                  else
                     {
                     final String protocol = HttpUrlFieldParser.getValueAsString(request_source.getUrlSource(), HttpUrlFieldParser.UrlField.Protocol, datasource_assembler);
                     if (HttpConstants.HTTPS_PROTOCOL.equalsIgnoreCase(protocol))
                        issecure = true;
                     else if (HttpConstants.HTTP_PROTOCOL.equalsIgnoreCase(protocol))
                        issecure = false;
                     else
                        throw new UnresolvableFieldError(TextFactory.getText("VirtualUser.unsupported_protocol", new Object[] { protocol }));
                     }
                  // Host and port are made explicit for the resolved security flag before the pool
                  // chooses a handler.
                  host_port = HttpConstants.makeHostPortExplicit(HttpUrlFieldParser.getValueAsString(url_source, HttpUrlFieldParser.UrlField.HostPort, datasource_assembler), issecure);
                  url = DataSourceAssembler.getValueAsString(datasource_assembler, url_source);
			      }
			   else
			      {
		         issecure = txn.isSecure();
			      // Without data sources, the Host header's filter may supply a parameter value, a
			      // variable or a constant. With no filter, the recorded Host header gives host
			      // and port.
			      final HeaderValueFilter host_port_filter = txn.getFilters().findHeaderValueFilter(txn.getRequest().getHeaders().findHeaderByID(HeaderID.HOST));
	            if (host_port_filter == null)
	               host_port = txn.getRequest().getHeaders().getHostPort(issecure);
	            else
	               {
	               if (host_port_filter.getParamID() != null)
	                  host_port = _state.getParameterProvider().getValue(host_port_filter.getParamID());
	               else if (host_port_filter.getVariableName() != null)
	                  host_port = new String(_state.getVariable(host_port_filter.getVariableName()));
	               else
	                  host_port = new String(host_port_filter.getConstant());
	               host_port = HttpConstants.makeHostPortExplicit(host_port, issecure);
	               }
			      url = txn.getRequest().getFullURL(issecure);
			      }
	
			   // A null handler makes playURL return false, leaving the URL unstarted for a later
			   // playPage call.
			   handler = _connection_handler_pool.getHandlerDirect(host_port, url, issecure, datasource_assembler);
		         }
		      catch (final OutOfDataError ood)
	            {
	            // The metric set id is indexed by current page and URL number. The error is
	            // recorded before rethrowing, and the outer catch then ends the testcase.
	            final int set_id = _set_def.getPageTransactionToMetricSetIdMap()[_bc_state.getCurrentPageIndex()][url_num];
	            final VUOutOfDataError error = new VUOutOfDataError(_accumulator.getElapsedTime(), ood, set_id);
	            _accumulator.recordError(error);
	            throw ood;  // handled by the outer catch, which ends the testcase
	            }
		   if (handler == null)
		      return false;
		   // Ties the handler to this URL index. lookupTransactionIndex in
		   // refreshCurrentTransaction later depends on this.
		   _bc_state.assignHandler(url_num, txn, handler);

			if (_debug_progress)
				Debug.log.out("VirtualUser.playURL() - starting URL: " + txn.getRequest().getRequestLine().toString() + ", handler=" + handler.toString());
			try
	         {
			   final HttpAssembler<? super HttpRequest> assembler = handler.getAssembler(); 
			   assembler.setMessage(txn.getRequest(), txn);
			   // A FilterAssembler also gets the transaction's filter map and this user's state,
			   // so filters can substitute values while assembling.
			   if (assembler instanceof FilterAssembler)
			      {
			      final FilterAssembler filter_assembler = (FilterAssembler)assembler;
			      filter_assembler.setFilterMap(txn.getFilterMap());
			      filter_assembler.setContext(_state, _user_context.getNetworkContext());
			      }
			   assembler.init();
	         }
         catch (final OutOfDataError ood)
            {
            final int set_id = _set_def.getPageTransactionToMetricSetIdMap()[_bc_state.getCurrentPageIndex()][url_num];
            final VUOutOfDataError error = new VUOutOfDataError(_accumulator.getElapsedTime(), ood, set_id);
            // The handler is already assigned but no request was sent. The failure is therefore
            // reported as a transaction failure, and the handler goes back to the pool before
            // rethrowing.
            _event_listener.transactionFailure(txn, handler, error);
            recycleHandler(handler);
            throw ood;  // handled by the outer catch, which ends the testcase
            }

		   handler.sendRequest(txn);
		   return true;
			}
		catch (final DatasetExhaustedError dee)
         {
         // An exhausted dataset stops the whole user rather than only this testcase.
         stop();
         }
		catch (final OutOfDataError ood)
			{
	      // Ends the testcase abnormally. The PlayUrlException then tells startPage and playPage
	      // to stop starting URLs.
	      finishTestcase(false);
	      throw new PlayUrlException(ood);
			}
      catch (final ServerAccessDeniedException sad)
         {
         // An access-denied response from the server is recorded against this URL's metric set,
         // and the user stops.
         final int set_id = _set_def.getPageTransactionToMetricSetIdMap()[_bc_state.getCurrentPageIndex()][url_num];
         final ServerTestAccessDeniedError error = new ServerTestAccessDeniedError(_accumulator.getElapsedTime(), sad, set_id);
         _accumulator.recordError(error);
         stop();
         }
		catch (final Throwable e)
			{
			// For any other failure, the handling depends on how far playURL got. With a handler,
			// listeners are told, and the handler is discarded, detached from this user and
			// closed. With only a transaction, a PlaybackError is recorded. With neither, a
			// SoftwareError is recorded.
			final String message = TextFactory.getText("VirtualUser.internal_error");
			Debug.log.out(message, e);
			if (txn != null && handler != null)
            {
            _event_listener.transactionFailure(txn, handler, new SoftwareError(_accumulator.getElapsedTime(), message, e));
   			_connection_handler_pool.discardHandler(handler);
   			handler.removeTransactionListener(this);
   			handler.removeConnectionListener(this);
   		   handler.close();
            }
			else if (txn != null)
            {
            final PlaybackError error = new PlaybackError(_accumulator.getElapsedTime(), message, _set_def.getPageTransactionToMetricSetIdMap()[_bc_state.getCurrentPageIndex()][url_num]);
            error.setException(e);
            _accumulator.recordError(error);
            }
			else
            _accumulator.recordError(new SoftwareError(_accumulator.getElapsedTime(), message, e));
			stop();
			// ThreadDeath is rethrown after stopping, so the thread still terminates.
			if (e instanceof ThreadDeath)
	         throw (ThreadDeath)e;
			}
		return false;
		}

	/**
	 * Merges a page constants facade on to testcase variables.
	 */
	private IContextualUserState constructUserStateFor(final UserState core_state, final WebPage page, final int url_num) throws OutOfDataError
	   {
	   // Page constants live in a synthetic state over the core state. Example: url_num 0 sets
	   // $current_transaction_index to "1". The page name falls back to the page transaction's
	   // title when there is no user-defined title.
	   final ContextualUserStateFacade page_constants = new ContextualUserStateFacade(new SyntheticUserState(), core_state);
	   page_constants.setUserVariable("$current_transaction_name", page.getTransactions().get(url_num).getTitle());
	   page_constants.setUserVariable("$current_transaction_index", Integer.toString(url_num + 1));
	   page_constants.setUserVariable("$current_page_name", page.getUserDefinedTitle() != null ? page.getUserDefinedTitle() : page.getPageTransaction().getTitle());
	   page_constants.setUserVariable("$current_testcase_name", _testcase.getName());
	   final ContextualUserStateAdapter core_state_adapter = new ContextualUserStateAdapter(core_state);
	   // Layers, in order: the core state adapter, the page constants and the global state. The
	   // result is wrapped again over the core state.
	   final IContextualUserState result = new LayeredUserState(new IContextualUserState[] { core_state_adapter, page_constants.getImplementation(), _global_state }, core_state_adapter);
	   return new ContextualUserStateFacade(result, core_state);
	   }

	/**
	 * Release I/O runner resources for this VU
	 */
	public void dispose()
		{
		// Releases runner resources only if a runner was created.
		if (_io_runner != null)
			_io_runner.dispose();
		}

	/* (non-Javadoc)
	 * @see com.dalvinia.trainer.playback.IVirtualUser#setArchive(com.dalvinia.trainer.model.testarchive.ArchivedVU)
	 */
	@Override
	public void setArchive(final ArchivedVU archive)
		{
		_archive = archive;
		}

	@Override
	public void wakeup()
		{
		// Wakeups are ignored after stop. Otherwise the first matching handler runs: startup or
		// repeat delay, then page think time, then page refresh.
		if (_stop)
			return;
		if (!wakeupFromBcStartup() && !wakeupFromPageDelay())
		   wakeupFromPageRefresh();
		}

	private boolean wakeupFromBcStartup()
		{
		if (_startup_delay <= 0)
			return false;
		// The delay is zeroed before acting, so the startPage assertion holds and diagnoseIoEvent
		// no longer reports a repeat delay.
		_startup_delay = 0;
		if (!_user_context.getPlayMode().allowTestcaseRestart())
			stop();
		else
			{
			// reset honours the keep-state-after-testcase flag before the first page starts again.
			reset();
			startPage();
			}
		return true;
		}

	private boolean wakeupFromPageDelay()
		{
		if (_page_delay_in_progress)
			{
			// Clears the flag and reports that thinking ended before advancing, so
			// performPageThinkTime can schedule the next think time.
			_page_delay_in_progress = false;
			_event_listener.thinking(false);
			startNextPage();
			return true;
			}
		return false;
		}
		
	private boolean wakeupFromPageRefresh()
		{
		// Consumes the pending refresh command. A wakeup with none pending does nothing.
		final PageRefreshCommand refresh = _page_restart_parameters;
		if (refresh == null)
			return false;
		_page_restart_parameters = null;
		if (refresh._reload_all_urls)
			{
			// A full reload closes active handlers and marks every URL unstarted. Otherwise only
			// the refreshed transaction is retried. In both cases playPage then starts the URLs
			// again.
			_connection_handler_pool.closeActiveHandlers(true);
			_bc_state.resetUrls();
			}
		else
			_bc_state.retryTransaction(_bc_state.findTransactionIndex(refresh._txn));
		playPage();
		return true;
		}


	/* (non-Javadoc)
	 * @see com.dalvinia.net.http.io.TransactionListener#requestStarted(com.dalvinia.net.http.HttpTransaction, com.dalvinia.net.http.io.ChannelConnectionHandler)
	 */
	@Override
   public void requestStarted(final HttpTransaction txn, final ChannelConnectionHandler handler)
		{
		// Logs a diagnostic if the event arrives during a delay or a reset. The event is still
		// ignored after stop.
		diagnoseIoEvent(DIAG_IO_EVENT_RQ_STARTED, handler);
		if (_stop)
			return;
		_event_listener.requestStarted(txn, handler);
		if (_debug_progress)
			Debug.log.out("VirtualUser.requestStarted() - " + txn.getRequest().getRequestLine().toString() + ", handler=" + handler.toString());
		}

	/* (non-Javadoc)
	 * @see com.dalvinia.net.http.io.TransactionListener#requestCompleted(com.dalvinia.net.http.HttpTransaction, com.dalvinia.net.http.io.ChannelConnectionHandler)
	 */
	@Override
   public void requestCompleted(final HttpTransaction txn, final ChannelConnectionHandler handler)
		{
		diagnoseIoEvent(DIAG_IO_EVENT_RQ_COMPLETED, handler);
		if (_stop)
			return;
		_event_listener.requestCompleted(txn, handler);		
		if (_debug_progress)
		   Debug.log.out("VirtualUser.requestCompleted() - " + txn.getRequest().getRequestLine().toString() + ", handler=" + handler.toString());
		}

   /* (non-Javadoc)
	 * @see com.dalvinia.net.http.io.TransactionListener#responseStarted(com.dalvinia.net.http.HttpTransaction, com.dalvinia.net.http.io.ChannelConnectionHandler)
	 */
	@Override
   public void responseStarted(final HttpTransaction txn, final ChannelConnectionHandler handler)
		{
		diagnoseIoEvent(DIAG_IO_EVENT_RS_STARTED, handler);
		if (_stop)
			return;
		_event_listener.responseStarted(txn, handler);		
		if (_debug_progress)
			Debug.log.out("VirtualUser.responseStarted() - " + txn.getRequest().getRequestLine().toString() + ", handler=" + handler.toString());
		// Parallel mode 2 starts the page's other URLs once the page transaction's response
		// begins.
		if (checkEnableParallelPlay(2))
			playPage();
		}

	/**
	 * (for debug) verify an I/O event has been received in the 
	 * correct state and emit a diagnostic if not.
	 * @param event
	 * @param handler (IOChannelHandler for diagnostics)
	 * @return true iff no diagnostic was emitted.
	 */
	private boolean diagnoseIoEvent(final int event, final ChannelConnectionHandler handler)
	   {
	   // Checks in order: BC repeat or startup delay, page think time, then reset. Transaction
	   // failures during a reset are not reported. Returns true when nothing was reported.
	   String message = null;
	   if (_startup_delay > 0)
	      message = "during a BC repeat delay";
	   else if (_page_delay_in_progress)
	      message = "during page think-time";
	   else if (_in_reset && event != DIAG_IO_EVENT_TX_FAILED)
	      message = "during connection reset";
	   else
	      return true;
	   dumpState(new IllegalStateException("VirtualUser.diagnoseIoEvent(" + handler + ") - " + message));
	   return false;
	   }
	   
	/* (non-Javadoc)
	 * @see com.dalvinia.net.http.io.TransactionListener#responseCompleted(com.dalvinia.net.http.HttpTransaction, com.dalvinia.net.http.io.ChannelConnectionHandler)
	 */
	@Override
   public void responseCompleted(final HttpTransaction txn, final ChannelConnectionHandler cch)
		{
		// dumpstate is true only when no diagnostic was emitted, so a later RuntimeException dumps
		// this user's state at most once.
		final boolean dumpstate = diagnoseIoEvent(DIAG_IO_EVENT_RS_COMPLETED, cch);
		try
			{
	      processCompletedTransaction(txn, (ServerConnectionHandler )cch);
			}
      catch (final RuntimeException re)
         {
         if (dumpstate)
            dumpState(re);
         // A RuntimeException ends the testcase unless it occurred during a reset. An Error stops
         // the user.
         if (!_in_reset)
            finishTestcase(false);
         }
      catch (final Error error)
         {
         Debug.log.out("VirtualUser.responseCompleted()", error);
         stop();
         }
		}

   /* (non-Javadoc)
    * @see com.dalvinia.net.http.io.TransactionListener#transactionRestartedForCAN(com.dalvinia.net.http.HttpTransaction, com.dalvinia.net.http.io.ChannelConnectionHandler)
    */
   @Override
   public void transactionRestartedForCAN(final HttpTransaction txn, final ChannelConnectionHandler handler)
      {
      _event_listener.transactionRestartedForCAN(txn, handler);
      }

   /**
    * Returns the data-source assembler only when the handler's assembler is an
    * HttpAssemblerAdapter. Otherwise it returns null.
    */
   private static DataSourceAssembler getDataSourceAssembler(final ServerConnectionHandler handler)
      {
      DataSourceAssembler assembler = null;
      final HttpAssembler<? super HttpRequest> httpassembler = handler.getAssembler();
      if (httpassembler instanceof HttpAssemblerAdapter)
         assembler = ((HttpAssemblerAdapter)httpassembler).getAssembler();
      return assembler;
      }

   /**
    * Executes within {@link #responseCompleted(HttpTransaction, ChannelConnectionHandler)}: runs the
    * processors, validators and extractors of the transaction, then continues the page.
    * @param txn
    * @param handler the connection handler that received the response
    */
   private void processCompletedTransaction(final HttpTransaction txn, final ServerConnectionHandler handler)
      {
      // Runs the response-phase processors, validators, extractors and after-extraction processors
      // on the runner thread. It then completes the transaction, returns the handler and continues
      // or ends the page.
      checkCurrentThread();
      if (_stop)
         return;
      if (_debug_progress)
         Debug.log.out("VirtualUser.responseCompleted() - " + txn.getRequest().getRequestLine().toString() + ", handler=" + handler.toString());
      _event_listener.responseCompleted(txn, handler);
      
      /* The next series of lines handle the HTTP evaluators in the "current" transaction */
      PlaybackError error = null;
      DataSourceAssembler dsassembler = getDataSourceAssembler(handler);
      // Without a data-source assembler, extractors and processors get one built over the core
      // user state.
      if (dsassembler == null)
         dsassembler = new DataSourceAssembler(_state);
      boolean extractor_failed = false;
      // If any RESPONSE-priority processor cancels, validation, extraction and completion are
      // skipped. The handler is still recycled and urlCompleted still runs.
      boolean cancel = runTransactionProcessors(txn, handler, dsassembler, TransactionProcessor.PRIORITY_RESPONSE);
      if (!cancel)
         {
         TransactionTerminationState termState = TransactionTerminationState.SUCCESS;
         
         final HttpValidatorList validators = txn.getValidators();
         // The first validator that returns a message records a ValidationError, captures the page
         // content if error-page saving is on, and marks the transaction failed. Later validators
         // are not run.
         if (validators != null)
            for (int i = 0; i < validators.size(); i++)
               {
               final HttpValidator validator = validators.getValidator(i);
               if (validator != null)
                  {
                  final String error_string = validator.validate(txn, _state, handler.peekResponse());
                  if (error_string != null)
                     {
                     final int set_id = _set_def.getPageTransactionToMetricSetIdMap()[_bc_state.getCurrentPageIndex()][_bc_state.findTransactionIndex(txn)];
                     error = new ValidationError(_accumulator.getElapsedTime(), error_string, set_id);
                     if (_user_context.getReplayContext().isErrorPageSavingEnabled())
                        handler.captureContent(error);
                     if (_debug_progress)
                        Debug.log.out("VirtualUser.responseCompleted() " + String.valueOf(handler)+ " - validation failed: " + String.valueOf(error));
                     _bc_state.recordError(handler, error);
                     termState = TransactionTerminationState.FAILURE;
                     break;
                     }
                  }
               }
      
         StringBuilder no_source_msg = null;
         // Each active extractor runs, and a failure records a PlaybackError. Content is captured
         // once: the first error captures it, and later errors copy it. With
         // reset-on-extractor-failure set, extraction stops at the first failure and urlCompleted
         // then ends the testcase.
         for (final HttpExtractor extractor : txn.getExtractors().getActiveExtractors())
            {
            try
               {
               extractor.extractData(txn.getRequest(), handler.peekResponse(), _state, dsassembler);  // Post: finds sets variable(s)
               }
            catch (final Exception ex)
               {
               final String msg = TextFactory.getText("VirtualUser.extractor.message2", new Object[] {StringUtils.formatForHumansViaToString(extractor.getMatchComponents()), ex.getLocalizedMessage()});
               final int set_id = _set_def.getPageTransactionToMetricSetIdMap()[_bc_state.getCurrentPageIndex()][_bc_state.findTransactionIndex(txn)];
               final PlaybackError err = new PlaybackError(_accumulator.getElapsedTime(), msg, set_id);
               err.setException(ex);
               if (error != null)
                  copyCapturedContent(error, err);
               else
                  {
                  // save content for diagnostics
                  handler.captureContent(err);
                  error = err;
                  }
               _bc_state.recordError(handler, err);
               termState = TransactionTerminationState.FAILURE;
               extractor_failed = true;
               if (SystemProperties.getInstance().isPlaybackResetOnExtractorFailure())
                  break;
               }
            }
         if (no_source_msg != null)
            {
            final int set_id = _set_def.getPageTransactionToMetricSetIdMap()[_bc_state.getCurrentPageIndex()][_bc_state.findTransactionIndex(txn)];
            final ExtractionError ex_error = new ExtractionError(_accumulator.getElapsedTime(), no_source_msg.toString(), set_id);
            if (error != null)
               copyCapturedContent(error, ex_error);
            else
               handler.captureContent(ex_error);
            if (_debug_progress)
               Debug.log.out("VirtualUser.responseCompleted() " + String.valueOf(handler)+ " - extraction failed: " + String.valueOf(ex_error));
            _bc_state.recordError(handler, ex_error);
            }
         // After-extraction processors run before completion. Their cancel result is ignored.
         runTransactionProcessors(txn, handler, dsassembler, TransactionProcessor.PRIORITY_AFTER_EXTRACTION);
         _bc_state.completeTransaction(txn, handler, termState);
         }
      recycleHandler(handler);
      // A pending refresh implies the page is incomplete, because refreshCurrentTransaction marked
      // its URL not completed.
      assert _page_restart_parameters == null || !_bc_state.isPageComplete();
      urlCompleted(extractor_failed && SystemProperties.getInstance().isPlaybackResetOnExtractorFailure());
      }
   
   /**
    * Shares the already captured request, response and transaction chain, so a second error does
    * not capture the content again.
    */
   private static void copyCapturedContent(final PlaybackError source, final PlaybackError target)
      {
      target.setRequest(source.getRequest());
      target.setResponse(source.getResponse());
      target.setTransactionChain(source.getTransactionChain());
      }

   /**
    * @param reset true to end the testcase instead of continuing the page
    */
   private void urlCompleted(final boolean reset)
      {
      // In single-URL play mode, the user pauses before anything else happens.
      checkPause(PlayMode.SINGLE_URL);
      // A requested reset ends the testcase. Otherwise the page continues, unless a pending
      // refresh blocks the remaining URLs; wakeupFromPageRefresh then calls playPage later.
      if (reset)
      	finishTestcase(false);
      else if (_page_restart_parameters == null || !_page_restart_parameters._block_remaining_urls)
         playPage();
      }

   /**
    * Runs only the processors of the given priority class. Their cancel results are OR-ed, so any
    * one processor can cancel. A processor's RuntimeException is recorded as a PlaybackError, and
    * later processors still run.
    */
   private boolean runTransactionProcessors(final HttpTransaction txn, final ServerConnectionHandler handler, final DataSourceAssembler assembler, final int priority_class)
      {
      final TransactionProcessorList processors = txn.getPostProcessors();
      final int size = processors.size();
      boolean cancel = false;
      // handler is null for the BEFORE_REQUEST call from playURL. In that case processors see a
      // null response and no content is captured.
      final HttpResponse response = handler == null ? null : handler.peekResponse();
      for (int i = 0; i < size; i++)
         {
         try
            {
            final TransactionProcessor processor = processors.getProcessor(i);
            if (processor.getPriorityClass() == priority_class)
               cancel |= processor.processTransaction(txn, response, _state, handler, this, assembler);
            }
         catch (final RuntimeException ex)
            {
            final String msg = TextFactory.getText("VirtualUser.processor.failure_message", new Object[] {ex.getLocalizedMessage()});
            final int set_id = _set_def.getPageTransactionToMetricSetIdMap()[_bc_state.getCurrentPageIndex()][_bc_state.findTransactionIndex(txn)];
            final PlaybackError err = new PlaybackError(_accumulator.getElapsedTime(), msg, set_id);
            err.setException(ex);
            // save content for diagnostics
            if (handler != null)
               handler.captureContent(err);
            _bc_state.recordError(handler, err);
            }
         }
      return cancel;
      }

   private void recycleHandler(final ServerConnectionHandler handler)
      {
      // Byte counters are zeroed before the handler returns to the pool, so its next transaction
      // counts from zero.
      handler.resetBytesRead();
      handler.resetBytesWritten();
      _connection_handler_pool.returnHandler(handler);
      }

   /* (non-Javadoc)
	 * @see com.dalvinia.net.http.io.TransactionListener#transactionFailure(com.dalvinia.net.http.HttpTransaction, com.dalvinia.net.http.io.ChannelConnectionHandler, com.aldelix.util.Error)
	 */
	@Override
   public void transactionFailure(final HttpTransaction txn, final ChannelConnectionHandler cch, final com.aldelix.util.Error error)
		{
		diagnoseIoEvent(DIAG_IO_EVENT_TX_FAILED, cch);
		if (_stop)
			return;
		_event_listener.transactionFailure(txn, cch, error);
		final ServerConnectionHandler handler = (ServerConnectionHandler)cch;
		recycleHandler(handler);
		if (_debug_progress)
		   Debug.log.out("VirtualUser.transactionfailure() - " + txn.getRequest().getRequestLine().toString());
		// During a reset, the failure is reported and the handler returned, but no connection
		// cleanup is done and playback does not continue.
		if (_in_reset)
         return;
        // Closes other idle connections to the same host only for the network errors selected by
        // shouldTerminateRemainingConnectionsAfterError.
        cleanupNetworkConnections(handler.getHostPort(), error);
		urlCompleted(false);
		}

   private void cleanupNetworkConnections(final String hostport, final com.aldelix.util.Error error)
      {
      if (!shouldTerminateRemainingConnectionsAfterError(error))
         return;
      // Setting _in_reset makes the close callbacks skip playback: transactionFailure returns
      // early and connectionClosed does not discard. The previous value is restored, so a call
      // nested inside closeConnections stays in reset.
      final boolean was_in_reset = _in_reset;
      try
         {
         _in_reset = true;
         _connection_handler_pool.closeIdleHandlers(hostport, true);
         }
      finally
         {
         _in_reset = was_in_reset;
         }
      }

   /**
    * Decides whether idle connections to the same host should be closed after an error.
    * @param error
    * @return true for network errors (other than abandoned client connections) without an
    * exception or caused by a socket failure other than a bind or connect failure.
    */
   private static boolean shouldTerminateRemainingConnectionsAfterError(final com.aldelix.util.Error error)
      {
      // Examples: a NetworkError caused by a plain SocketException returns true, a
      // ConnectException returns false, and a NetworkError with no exception returns true.
      if (error instanceof ClientConnectionAbandonedError)
         return false;
      if (error instanceof NetworkError)
         {
         final Throwable ex = error.getException();
         if (ex == null)
            return true;
         if (ex instanceof BindException || ex instanceof ConnectException)
            return false;
         return ex instanceof SocketException;
         }
      return false;
      }

   private boolean checkPause(final PlayMode play_mode)
		{
		// Returns false when the play mode differs. Otherwise it notifies listeners and sets
		// _paused, which ends the playPage scan and lets play() resume.
		if (_user_context.getPlayMode() != play_mode)
			return false;
		_event_listener.paused();
		if (_debug_progress)
			Debug.log.out("VirtualUser.checkPause(" + String.valueOf(play_mode) + ") - pausing");
		return _paused = true;
		}

	/* (non-Javadoc)
	 * @see com.dalvinia.net.http.io.ConnectionListener#connectionInitiated(com.dalvinia.net.http.io.ChannelConnectionHandler)
	 */
	@Override
   public void connectionInitiated(final ChannelConnectionHandler handler)
		{
		if (_stop)
			return;
		// Only server connection handlers are registered with the accumulator and get the feedback
		// listener that reports per-address failures.
		if (_accumulator != null && handler instanceof ServerConnectionHandler)
			_accumulator.registerNewConnection(handler);
		if (handler instanceof ServerConnectionHandler)
		    ((ServerConnectionHandler)handler).getUnderlyingChannelHandler().setConnectionFeedbackListener(_connection_feedback_listener);
		_event_listener.connectionInitiated(handler);
		if (_debug_progress)
			Debug.log.out("VirtualUser.connectionInitiated() - " + handler.toString());
		}
		  
	/* (non-Javadoc)
	 * @see com.dalvinia.net.http.io.ConnectionListener#connectionOpened(com.dalvinia.net.http.io.ChannelConnectionHandler)
	 */
	@Override
   public void connectionOpened(final ChannelConnectionHandler handler)
		{
		if (_stop)
			return;
	   _event_listener.connectionOpened(handler);
		}

	/* (non-Javadoc)
	 * @see com.dalvinia.net.http.io.ConnectionListener#connectionClosed(com.dalvinia.net.http.io.ChannelConnectionHandler, com.aldelix.util.Error)
	 */
	@Override
   public void connectionClosed(final ChannelConnectionHandler handler, final com.aldelix.util.Error error)
		{
		if (_stop)
			return;
	   _event_listener.connectionClosed(handler, error);
	   boolean discarded = false;
		// With handler caching off and no reset in progress, the pool discards the closed handler
		// if it is inactive.
		if (!SERVER_CONNECTION_HANDLER_CACHING && !_in_reset)
			discarded = _connection_handler_pool.discardIfInactive(handler);
		if (_debug_progress)
			Debug.log.out("VirtualUser.connectionClosed() - " + String.valueOf(handler) + ", discarded=" + discarded);
		}

	/* (non-Javadoc)
	 * @see com.dalvinia.net.io.IOChannelRunnerErrorHandler#getThread()
	 */
	@Override
	public Thread getThread()
		{
		// Reports the runner's worker thread as the thread whose errors this handler receives.
		return _io_runner.getWorkerThread();
		}

	/* (non-Javadoc)
	 * @see com.dalvinia.net.io.IOChannelRunnerErrorHandler#handleError(java.lang.Throwable, com.dalvinia.net.io.IOChannelHandler)
	 */
	@Override
	public void handleError(final Throwable exception, final IOChannelHandler handler)
		{
		try
			{
			// The error is recorded against the handler in BCState. If that throws, it goes
			// straight to the accumulator. The user stops in both cases.
			_bc_state.recordError(handler, new SoftwareError(_accumulator.getElapsedTime(), exception));
			stop();
			}
		catch (final Exception e)
			{
			_accumulator.recordError(new SoftwareError(_accumulator.getElapsedTime(), exception));
			stop();
			}
		}

   /**
    * Record an IP-related failure.
    * @param handler
    * @param failed
    * @param next
    * @param exception
    */
   void recordIpConnectionFailure(final BaseChannelHandler handler, final InetAddress failed, final InetAddress next, final SocketException exception)
      {
      // Recorded as a warning only. It names the host, the failed address and the next address
      // tried.
      final NetworkError neterror = new NetworkError(_accumulator.getElapsedTime(), TextFactory.getText("NetworkError.connect_ip_attempt_failed", new Object[] {handler.getHostname(), failed.getHostAddress(), next.getHostAddress()}), exception);
      neterror.setWarningOnly(true);
      _bc_state.recordError(handler, neterror);
      }

	public VUMetricsAccumulator getAccumulator()
		{
		return _accumulator;
		}

	/* (non-Javadoc)
	 * @see com.dalvinia.trainer.playback.IVirtualUser#addVUEventListener(com.dalvinia.trainer.playback.VUEventListener)
	 */
	@Override
   public void addVUEventListener(final VUEventListener listener)
		{
		// Each listener is registered twice: as a dispatcher target for VU events and as an
		// accumulator error listener. Removal mirrors both.
		_event_listener_manger.addTarget(listener);
		_accumulator.addVUErrorListener(listener);
		}

	/* (non-Javadoc)
	 * @see com.dalvinia.trainer.playback.IVirtualUser#removeVUEventListener(com.dalvinia.trainer.playback.VUEventListener)
	 */
	@Override
   public void removeVUEventListener(final VUEventListener listener)
		{
		_event_listener_manger.removeTarget(listener);
		_accumulator.removeVUErrorListener(listener);
		}

	/**
	 * Created by a field initializer, so it already exists when the constructor body registers its
	 * listeners.
	 */
	private final MethodDispatcher _event_listener_manger = new MethodDispatcher(VUEventListener.class);

	/**
	 * Every _event_listener call in this class goes through this VUEventListener view of the
	 * dispatcher to the registered targets.
	 */
	protected final VUEventListener _event_listener = (VUEventListener)MethodDispatcher.getImplementation(_event_listener_manger);
	
	@Override
	public void dumpState(final PrintWriter out, final int tabs)
	   {
	   // One flag letter per state, uppercase when set: N new, T thinking, R refresh pending, P
	   // paused, L parallel, C resetting, S stopped. Example: [nTrplcs] means only think time is
	   // pending.
	   BaseLogger.tabOut(tabs, out);
	   out.println("---- Virtual User ----");
	   BaseLogger.tabOut(tabs, out);
	   out.print("Flags: [");
	   out.print(_new_user ? 'N' : 'n');
	   out.print(_page_delay_in_progress ? 'T' : 't');
	   out.print(_page_restart_parameters != null ? 'R' : 'r');
	   out.print(_paused ? 'P' : 'p');
	   out.print(_play_parallel ? 'L' : 'l');
	   out.print(_in_reset ? 'C' : 'c');
	   out.print(_stop ? 'S' : 's');
	   out.print("], repeats=");
	   out.print(_repeats);
	   out.print(", Startup in ");
	   out.print(_startup_delay);
	   out.println("ms");
	   // BCState details are printed only when detail diagnostics are enabled.
	   if (_debug_detail_diagnostics)
	      _bc_state.dumpState(out, tabs + 1);
	   BaseLogger.tabOut(tabs, out);
	   out.println("---- ------------ ----");
	   }
	
   /* (non-Javadoc)
    * @see java.lang.Object#toString()
    */
   @Override
   public String toString()
      {
      return toString(null);
      }
   
   public String toString(final Throwable t)
      {
      // Any stack trace from the Throwable is printed before the state dump.
      final StringWriter sw = new StringWriter(1024);
      final PrintWriter out = new PrintWriter(sw);
      if (t != null)
         t.printStackTrace(out);
      dumpState(out, 0);
      out.close();
      return sw.toString();
      }

   public void dumpState(final Throwable t)
      {
      Debug.log.out(toString(t));
      }

	/**
	 * Set by stop() and cleared by play(). Most callbacks and playback steps return early while it
	 * is true.
	 */
	private boolean _stop = false;
	private final ProfileEntryMetricSetDefinition _set_def;
	private final HTTPTestCase _testcase;
	private final VUMetricsAccumulator _accumulator;
	private final BCState _bc_state;
	private UserState _state = null;
	/**
	 * Last layer of the user state built in constructUserStateFor.
	 */
	private IContextualUserState _global_state = null;
	/**
	 * Starts true, so the first play() passes its stopped-or-paused check and schedules the start.
	 */
	private boolean _paused = true;
	private UserContext _user_context = null;
	private ThinkTimeGenerator _ttgen = null;
	final UserIORunner _io_runner;
	private final ServerConnectionHandlerPool _connection_handler_pool;
	private boolean _page_delay_in_progress = false;
	/**
	 * Meaningful only while _page_delay_in_progress is true.
	 */
	private long _page_delay_wakeup_time;
	/**
	 * Non-null while a page refresh is scheduled. wakeup() and urlCompleted read it.
	 */
	private PageRefreshCommand _page_restart_parameters = null;
	
	private boolean _new_user = true;
	/**
	 * Index of the page transaction within the current page, used by parallel-play checks.
	 */
	private int _page_url_index;
	/**
	 * Counts loop restarts and finished testcases. setUserContext uses it to detect a BC repeat
	 * delay.
	 */
	private int _repeats = 0;
	/**
	 * True while connections are being closed. It suppresses playback from callbacks.
	 */
	private boolean _in_reset = false;
	private boolean _play_parallel = false;
	private ArchivedVU _archive = null;
	private VUEventListener _trace_logger = new BaseVUListener();

	/**
	 * Holds either the initial startup delay or the BC repeat delay. Any positive value sends the
	 * next wakeup to wakeupFromBcStartup.
	 */
	private long _startup_delay = 0;
	
	private final ConnectionFeedbackListener _connection_feedback_listener = 
	    new DefaultConnectionFeedbackListener()
	        {
	        /* (non-Javadoc)
	         * @see com.dalvinia.net.io.DefaultConnectionFeedbackListener#connectionToAddressFailed(com.dalvinia.net.io.BaseChannelHandler, java.net.InetAddress, java.net.InetAddress, java.net.SocketException)
	         */
	        @Override
            public void connectionToAddressFailed(final BaseChannelHandler handler, final InetAddress failedaddress, final InetAddress nextaddress, final SocketException ce)
	            {
	            // A warning is recorded only when demoteConnectionsToAddress returns true.
	            final boolean changed = demoteConnectionsToAddress(handler, failedaddress);
	            if (changed)
	                recordIpConnectionFailure(handler, failedaddress, nextaddress, ce);
	            }
	        };
	
	/**
	 * Read once when the class loads. It decides whether closed connections are cached or
	 * discarded.
	 */
	private static final boolean SERVER_CONNECTION_HANDLER_CACHING = SystemProperties.getInstance().getVUServerConnectionHandlerCaching();
	
   /**
    * Immutable parameters of a scheduled page refresh: the transaction to retry, whether other
    * URLs wait for it, and whether all URLs reload.
    */
   static class PageRefreshCommand
      {
      final boolean _block_remaining_urls;
      final boolean _reload_all_urls;
      final HttpTransaction _txn;
      public PageRefreshCommand(final HttpTransaction txn, final boolean block, final boolean reload)
         {
         _txn = txn;
         _block_remaining_urls = block;
         _reload_all_urls = reload;
         }
      }

	/** Minimum time between BC repeats (ms) */
	public static final int MINIMUM_BC_REPEAT_DELAY_MS = 1 * 1000;

	/**
	 * Use the appropriate think time for the next page
	 */
	private static final int PAGE_DELAY_USE_DEFAULT_THINK_TIME = -1;

	/**
	 * The group this user registered with, which also supplies the file content provider.
	 */
	final VUGroup _user_group;

	private static final int DEFAULT_VU_PRIORITY = 7;
	
	/**
	 * Identify the I/O event passed to diagnoseIoEvent. Only DIAG_IO_EVENT_TX_FAILED is treated
	 * specially there.
	 */
	private static final int DIAG_IO_EVENT_RQ_STARTED = 1;
	private static final int DIAG_IO_EVENT_RQ_COMPLETED = 2;
	private static final int DIAG_IO_EVENT_RS_STARTED = 3;
	private static final int DIAG_IO_EVENT_RS_COMPLETED = 4;
	private static final int DIAG_IO_EVENT_TX_FAILED = 5;

   /**
    * Read from debug properties when the class loads. These are public, non-final statics.
    */
   public static boolean _debug_progress = DebugProperties.getDebugState("VirtualUser.progress");
   public static boolean _debug_detail_diagnostics = DebugProperties.getDebugState("VirtualUser.detail_diagnostics");

   /**
    * Shared by all users and volatile, so the wrong-thread warning is logged at most once per
    * running instance.
    */
   public static volatile boolean _has_warned_thread_identity = false;
	}
