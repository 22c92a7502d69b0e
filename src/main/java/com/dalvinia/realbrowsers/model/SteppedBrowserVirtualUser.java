/*
 * Runs one stepped browser testcase as a virtual user on its own thread, created in the group's
 * thread group and started at the end of the constructor. The run loop first honours the startup
 * delay and sets up per-VU resources. Because _pause_requested starts true, it then waits in
 * executePause until play() is called, and only after that starts the testcase and executes steps
 * one by one. Control methods called from other threads (play, requestStop, stopRunning,
 * setCurrentStep) talk to that loop through the volatile flags _keep_running and _pause_requested,
 * plus wait/notify on this. _testcase_executor is null between repeats in FOREVER mode, so readers
 * on other threads copy it to a local first.
 */
package com.dalvinia.realbrowsers.model;

import com.aldelix.browser.Browser;
import com.aldelix.param.ParameterProvider;
import com.aldelix.trainer.model.PlaybackError;
import com.aldelix.trainer.model.SystemProperties;
import com.aldelix.util.Debug;
import com.aldelix.util.TextFactory;
import com.aldelix.util.ThreadLocalLogger;
import com.dalvinia.datamodel.metrics.collection.VUMetricsAccumulator;
import com.dalvinia.datamodel.metrics.loadtest.ProfileEntryMetricSetDefinition;
import com.dalvinia.net.http.PlayMode;
import com.dalvinia.net.http.ReplayMode;
import com.dalvinia.net.http.UserContext;
import com.dalvinia.net.http.UserState;
import com.dalvinia.realbrowsers.model.browsers.BrowserContext;
import com.dalvinia.realbrowsers.model.browsers.BrowserResourceManager;
import com.dalvinia.realbrowsers.model.browsers.BrowserSpecification;
import com.dalvinia.realbrowsers.model.browsers.monitor.BrowserInstanceCloseListener;
import com.dalvinia.realbrowsers.model.exceptions.BrowserCommunicationFailure;
import com.dalvinia.realbrowsers.model.exceptions.BrowserSetupFailure;
import com.dalvinia.realbrowsers.model.exceptions.FatalBVUFailure;
import com.dalvinia.realbrowsers.model.exceptions.SafelySerializableException;
import com.dalvinia.realbrowsers.model.exceptions.TestcaseFailure;
import com.dalvinia.realbrowsers.model.steps.Step;
import com.dalvinia.realbrowsers.model.testcase.BrowserProvider;
import com.dalvinia.realbrowsers.model.testcase.SteppedTestcase;
import com.dalvinia.realbrowsers.model.testcase.SteppedTestcaseExecutionContext;
import com.dalvinia.realbrowsers.model.testcase.SteppedTestcaseExecutor;
import com.dalvinia.realbrowsers.model.testcase.replay.BrowserTestcaseEvent;
import com.dalvinia.realbrowsers.model.testcase.replay.BrowserTestcaseEventType;
import com.dalvinia.realbrowsers.model.testcase.replay.BrowserTestcaseReplay;
import com.dalvinia.trainer.model.testarchive.ArchivedVU;
import com.dalvinia.trainer.playback.IVirtualUser;
import com.dalvinia.trainer.playback.VUEVtoPPadapter;
import com.dalvinia.trainer.playback.VUEventListener;
import com.dalvinia.trainer.playback.VUGroup;
import com.dalvinia.util.MethodDispatcher;

import java.io.IOException;
import java.io.PrintWriter;

import org.openqa.selenium.WebDriverException;

/**
 * A Virtual User that runs a web browser using steps.
 */
public class SteppedBrowserVirtualUser implements Runnable, IVirtualUser
{

   /**
    * Kept as a field so finalize can unregister the same listener instance it registered with the
    * browser provider.
    */
   private final BrowserInstanceCloseListener _browser_instance_close_listener;

   /**
    * The testcase definitions defines what to run and how to run it.
    *
    * @param set_def the testcase to replay and how many repeats are desired
    */
   public SteppedBrowserVirtualUser(
         VUGroup group,
         ProfileEntryMetricSetDefinition set_def,
         BrowserSpecification browser_spec,
         UserContext context,
         ParameterProvider provider,
         VUMetricsAccumulator accumulator)
   {
      // Only a SteppedTestcase is accepted; any other testcase reaches the else branch and throws
      // before the VU is added to the group or a thread is created.
      if (set_def.getProfileEntry().getITestcase() instanceof SteppedTestcase)
      {
         _testcase = (SteppedTestcase)(set_def.getProfileEntry().getITestcase());

         // Checking the browser before group.addVU means an unavailable browser throws without
         // registering this VU with the group.
         Browser browser_config = browser_spec.findSpecifiedBrowser();
         if (browser_config == null)
         {
            throw new IllegalArgumentException("Specified browser is not available on this system: " + browser_spec.getDescription());
         }

         group.addVU(this);
         _set_def = set_def;

         _state = new UserState();
         _state.setParameterProvider(provider);

         _context = context;
         // One BrowserContext carrying the replay mode is shared by the resource manager and the
         // browser provider.
         BrowserContext browser_context = new BrowserContext();
         browser_context.setReplayMode(_context.getReplayMode());

         _browser_resource_manager = BrowserResourceManager.create(browser_spec, browser_context);
         _accumulator = accumulator;
         // Going through addVUEventListener registers the adapter both with the dispatcher behind
         // _listener and as an error listener on the accumulator.
         addVUEventListener(new VUEVtoPPadapter(provider));

         // The testcase decides whether the provider uses a new browser for each repeat.
         _browser_provider = new BrowserProvider(browser_config, browser_context, _testcase.isUseNewBrowserForEachRepeat());

         _browser_instance_close_listener = new BrowserInstanceCloseListener()
         {
            @Override
            public void browserClosed(boolean externally)
            {
               // Closes not flagged as external are ignored here, so the VU keeps running after
               // them.
               if (externally)
               {
                  //If the user closed it, we cannot just start another one.
                  requestStop();
               }
            }
         };
         _browser_provider.addBrowserInstanceCloseListener(_browser_instance_close_listener);

         // Started last, so every field run() reads has already been assigned.
         _thread = new Thread(group._threads, this, "SteppedBrowserVirtualUser");
         _thread.start();
      }
      else
         throw new IllegalArgumentException("SteppedBrowserVirtualUser can only run a SteppedTestcase");
   }

   /**
    * _execution_context is only assigned in startTestcase, so this must not be called before the
    * testcase has started.
    */
   public BrowserTestcaseReplay getReplay()
   {
      return _execution_context.getReplay();
   }

   public SteppedTestcaseExecutionContext getExecutionContext()
   {
      return _execution_context;
   }

   @Override
   public void run()
   {
      try
      {
         // Inner loop order matters: the finished check comes first, then the start, then steps.
         // noMoreStepsToRun is false while the executor is null, so after a FOREVER repeat clears
         // it, the next pass starts a fresh testcase.
         startupDelay();
         startVU();

         while (keepRunning())
         {
            while ( !isPausedRequested() && keepRunning())
            {
               if (noMoreStepsToRun())
               {
                  finishTestcase(true);
               }
               else if ( !hasTestcaseStarted())
               {
                  startTestcase();
               }
               else
               {
                  executeNextStep();
               }
            }

            if (isPausedRequested())
            {
               executePause();
            }
         }
      }
      catch (InterruptedException e)
      {
         //Just stop - the request  to stop is already done.
      }
      catch (Throwable e)
      {
         // Any other throwable is recorded as a playback error and clears _keep_running; the
         // finally block still performs cleanup.
         handleVUExceptions(e);
      }
      finally
      {
         // Runs on every exit path, including the interrupt path, so the browser and VU resources
         // are always released here.
         stop();
      }
   }

   private boolean isReplayMode(ReplayMode mode)
   {
      return _context.getReplayMode().equals(mode);
   }


   /**
    * A zero or negative delay skips the sleep. An interrupt during the sleep lands in run's
    * InterruptedException catch and ends the VU.
    */
   private void startupDelay() throws InterruptedException
   {
      if (_startup_delay > 0)
      {
         Thread.sleep(_startup_delay);
      }
   }

   private void startVU() throws IOException
   {
      _accumulator.userStarted(_set_def.getSetId());
      _browser_resource_manager.initializeVUResources();

      // Log output is echoed in interactive mode, or whenever the system property enables VU log
      // echo.
      _logger = Debug.createThreadLocalLogger(isReplayMode(ReplayMode.INTERACTIVE) || SystemProperties.getInstance().isVULogEchoEnabled());
   }

   private boolean keepRunning()
   {
      return _keep_running;
   }

   /**
    * Once a stop is requested this reports no pause, so the outer loop in run exits instead of
    * blocking in executePause.
    */
   private boolean isPausedRequested()
   {
      if (!_keep_running)
      {
         return false;
      }

      return _pause_requested;
   }

   private void internalRequestStop()
   {
      _keep_running = false;
   }

   private void requestPause()
   {
      _pause_requested = true;
   }

   /**
    * Waits until play() clears the pause request.
    */
   private void executePause() throws InterruptedException
   {
      // Pairs with play(): it clears the flag and then notifies on the same monitor. The while
      // loop rechecks the flag after every wakeup, and paused() is sent before each wait.
      synchronized (this)
      {
         while (_pause_requested)
         {
            _listener.paused();
            wait();
         }
         _listener.started();
      }
   }

   /**
    * Starts the testcase referred to by the set definition
    */
   private void startTestcase() throws TestcaseFailure
   {
      // finishTestcase in FOREVER mode resets the executor to null, which lets the next repeat
      // pass this check.
      if (_testcase_executor != null)
      {
         throw new IllegalStateException("Cannot start testcase when it is already started.");
      }

      // The execution context must exist and be given to the provider before the executor is built
      // from it.
      _execution_context = new SteppedTestcaseExecutionContext(this, _logger, _browser_provider, _accumulator, _set_def);
      _browser_provider.setExecutionContext(_execution_context);

      _testcase_executor = new SteppedTestcaseExecutor(_execution_context, _listener);
      // The executor follows testcase edits until finishTestcase or stop removes it as a listener.
      _testcase.addSteppedTestcaseChangeListener(_testcase_executor);

      try
      {
         _testcase_executor.startTestcase();
      }
      catch (TestcaseFailure tfe)
      {
         // On a start failure, interactive mode pauses and other modes log and record the error
         // and stop. started() and bcStarted() still fire either way.
         if (isReplayMode(ReplayMode.INTERACTIVE))
            requestPause();
         else
         {
            handleBrowserSetupFailure(tfe);
            requestStop();
         }
      }

      // Reached on success and on a caught start failure alike.
      _listener.started();
      _listener.bcStarted();
   }

   /**
    * Returns true if the testcase has been started
    */
   public boolean hasTestcaseStarted()
   {
      if (_testcase_executor == null || !_testcase_executor.isStarted())
         return false;

      return true;
   }

   private boolean noMoreStepsToRun()
   {
      // A null executor counts as having steps, so run() routes to startTestcase instead of
      // finishTestcase.
      if (_testcase_executor != null && !_testcase_executor.hasMoreSteps())
         return true;

      return false;
   }

   /**
    * Executes the next step in the trace replay
    * @throws InterruptedException if the VU is 'stopped' during the step
    * @throws IOException if there was a comm error with the browser
    */
   private void executeNextStep() throws InterruptedException, IOException
   {
      TestcaseFailure failure = null;
      try
      {
         failure = _testcase_executor.executeNextStep();
      }
      catch (InterruptedException e)
      {
         // In interactive mode an interrupt becomes a pause request. In other modes it is
         // rethrown, and run() ends the VU.
         if (isReplayMode(ReplayMode.INTERACTIVE))
         {
            // User pressed the "Pause" button on the Trainer UI.
            // Note: we also use 'interrupt' to 'stop think time' when Trainer pauses a VM.
            requestPause();
         }
         else
         {
            throw e;
         }
      }

      if (failure == null)
      {
         // Everything is OK! We have executed the next step.

         // If we are in step control mode OR, this step is an interactive (manual in the UI) breakpoint,
         // then we need to pause now.
         if (isReplayMode(ReplayMode.INTERACTIVE))
         {
            // getCurrentStep is read after execution, so a step flagged as a breakpoint pauses the
            // VU right after that step has run.
            if (_context.getPlayMode().isStepControl() ||
                  (_testcase_executor.getCurrentStep() != null && _testcase_executor.getCurrentStep().isBreakpoint()))
            {
               requestPause();
            }
         }
      }
      else
      {
         // Interactive mode pauses on any failure type. Otherwise the type decides: setup and
         // fatal failures stop the VU, communication failures close the browser and carry on, and
         // anything else ends this repeat as unsuccessful.
         if (isReplayMode(ReplayMode.INTERACTIVE))
            requestPause();
         else if (failure instanceof BrowserSetupFailure)
         {
            handleBrowserSetupFailure(failure);
            stopRunning();
         }
         else if (failure instanceof FatalBVUFailure)
         {
            stopRunning();
         }
         else if (failure instanceof BrowserCommunicationFailure)
         {
            //close the browser, but continue
            _browser_provider.closeBrowser();
         }
         else // in run mode, we go on to the next testcase run
            finishTestcase(false);
      }
   }

   private void finishTestcase(boolean success) throws IOException, InterruptedException
   {
      // Makes repeated calls for an already finished executor no-ops.
      if (_testcase_executor.isFinished())
         return;

      // The FOREVER branch nulls _testcase_executor, so this reference is needed to remove the
      // change listener at the end.
      SteppedTestcaseExecutor finished_executor = _testcase_executor;
      _testcase_executor.finishTestcase(success);
      _listener.bcEnded(success);

      if (isReplayMode(ReplayMode.INTERACTIVE))
      {
         if (_context.getPlayMode().isStepControl())
         {
            //pause at the last step
            requestPause();
         }
         else // run mode
         {
            internalRequestStop();
         }
      }
      else
      {
         if (_context.getPlayMode() == PlayMode.FOREVER)
         {
            long start_time = System.currentTimeMillis();
            _browser_provider.testcaseFinished();
            _browser_resource_manager.cleanupTestcaseResources();
            _testcase_executor = null;

            // Cleanup time counts against the iteration delay. With a 5000 ms delay and cleanup
            // taking 1200 ms, the thread sleeps 3800 ms; if cleanup took 6000 ms, max gives 0 and
            // there is no sleep.
            long delay = Math.max(0, _set_def.getProfileEntry().getIterationDelayMs() - (System.currentTimeMillis() - start_time));
            if (delay > 0)
            {
               Thread.sleep(delay);
            }
         }
         else
         {
            internalRequestStop();
         }
      }

      _testcase.removeSteppedTestcaseChangeListener(finished_executor);
   }

   private void handleBrowserSetupFailure(Throwable t)
   {
      Debug.log.out("SteppedBrowserVirtualUser.run() - Unable to setup the browser.", t);
      // A BrowserSetupFailure supplies its own message; any other throwable gets the generic
      // localized browser-start text.
      if (t instanceof BrowserSetupFailure)
      {
         recordError(new PlaybackError(System.currentTimeMillis(),
               t.getMessage(),
               -1));
      }
      else
      {
         recordError(new PlaybackError(System.currentTimeMillis(),
               TextFactory.getText("SteppedBrowserVirtualUser.browser_start_failure"),
               -1));
      }
   }

   private void handleVUExceptions(Throwable t)
   {
      // The context is null when the failure happens before startTestcase, for example during
      // startup or while paused at launch.
      if (_execution_context != null)
      {
         _execution_context.recordEvent(new BrowserTestcaseEvent(
               BrowserTestcaseEventType.VirtualUserFailed,
               t.getMessage()));
      }
      PlaybackError error = new PlaybackError(System.currentTimeMillis(),
            TextFactory.getText("SoftwareError.unexpected"), _set_def.getSetId());


      // WebDriverException is not serializable - we need a safe proxy to retain the stack trace.
      if (t instanceof WebDriverException)
      {
         // Wrapped before setException so the recorded error keeps the stack trace in a
         // serializable form.
         t = new SafelySerializableException(t);
      }
      error.setException(t);
      recordError(error);
      Debug.log.out("SteppedBrowserVirtualUser.run() - unexpected exception has halted the VU:", t);
      stopRunning();
   }

   /**
    * Tells the run() method to stop executing.
    */
   public void stopRunning()
   {
      _keep_running = false;
   }

   private void recordError(com.aldelix.util.Error error)
   {
      _accumulator.recordError(error);
   }

   @Override
   protected void finalize() throws Throwable
   {
      // Releases the browser and unregisters the close listener added in the constructor.
      _browser_provider.closeBrowser();
      _browser_provider.removeBrowserInstanceCloseListener(_browser_instance_close_listener);

      super.finalize();
   }

   @Override
   public UserContext getUserContext()
   {
      return _context;
   }

   @Override
   public void setUserContext(UserContext user_context)
   {
      _context = user_context;
   }


   @Override
   public void play()
   {
      // The volatile flag is cleared before notify, so executePause sees false when it wakes and
      // leaves its loop.
      _pause_requested = false;

      synchronized (this)
      {
         notify();
      }
   }

   @Override
   public void abortThinkTime()
   {
      synchronized (this)
      {
         // The interrupt reaches whatever blocking call the VU thread is currently in; it is only
         // sent while a wakeup time is set.
         if (isThinking())
         {
            //This will cause an interruption exception to be thrown anywhere that we are waiting.
            _thread.interrupt();
         }
      }
   }

   @Override
   public boolean isStopped()
   {
      return !_keep_running;
   }

   @Override
   public StackTraceElement[] getStackTrace()
   {
      return _thread.getStackTrace();
   }

   @Override
   public String getCurrentStepDescription()
   {
      // Read once: the VU thread clears the executor between iterations.
      SteppedTestcaseExecutor executor = _testcase_executor;
      if (executor == null)
         return null;

      try
      {
         // An out-of-range step index is reported as no current step rather than propagated to the
         // caller.
         Step step = executor.getCurrentStep();
         return step == null ? null : step.getDescription();
      }
      catch (IndexOutOfBoundsException e)
      {
         return null;
      }
   }

   @Override
   public Step getCurrentTestcaseStep()
   {
      SteppedTestcaseExecutor executor = _testcase_executor;
      return executor == null ? null : executor.getCurrentStep();
   }

   public void setCurrentStep(Step step) throws IllegalArgumentException, IllegalStateException
   {
      // The step can only be moved while paused and after startTestcase has created the executor.
      if (!_pause_requested)
         throw new IllegalStateException("Cannot change the current step unless the VU is paused");
      if (_testcase_executor == null)
         throw new IllegalStateException("Cannot change the current step before the testcase is started");

      _testcase_executor.gotoStep(step);
   }

   @Override
   public UserState getUserState()
   {
      return _state;
   }

   @Override
   public SteppedTestcase getTestCase()
   {
      return _testcase;
   }

   @Override
   public long getThinkWakeupTime()
   {
      // When not thinking, the current time is returned, so callers see a wakeup that is already
      // due.
      if (_wakeup_time > 0)
         return _wakeup_time;

      return System.currentTimeMillis();
   }

   @Override
   public boolean isThinking()
   {
      if (_wakeup_time > 0)
         return true;

      return false;
   }

   public void setThinking(long millis)
   {
      // Positive millis store an absolute wakeup time, e.g. 2000 at time T gives T+2000. Zero or
      // negative stores -1, which isThinking reads as not thinking.
      if (millis > 0)
      {
         _wakeup_time = System.currentTimeMillis() + millis;
         _listener.thinking(true);
      }
      else
      {
         _wakeup_time = -1;
         _listener.thinking(false);
      }
   }

   @Override
   public void setStartupDelay(long milliseconds)
   {
      _startup_delay = milliseconds;
   }

   @Override
   public void setArchive(ArchivedVU archive)
   {
      //not used
   }

   public void requestStop()
   {
      // Unlike stopRunning, which only clears the flag from the VU thread itself, this also
      // interrupts the thread so sleeps and waits end promptly.
      _keep_running = false;

      //Make sure it is not waiting in think time.
      getThread().interrupt();
   }

   public boolean isStopping()
   {
      return ! _keep_running;
   }

   @Override
   public void stop()
   {
      // Clearing both flags makes isPausedRequested and keepRunning false even if stop is called
      // from outside the run loop.
      _pause_requested = false;
      _keep_running = false;

      if (isReplayMode(ReplayMode.INTERACTIVE))
         _listener.bcEnded(true);

      _accumulator.userStopped(_set_def.getSetId());
      _browser_provider.closeBrowser();
      _browser_resource_manager.cleanupVUResources();
      // Removes whichever executor is current; finishTestcase may already have removed it or
      // cleared the field.
      _testcase.removeSteppedTestcaseChangeListener(_testcase_executor);

      _listener.stop();
   }

   @Override
   public void dumpState(PrintWriter out, int tabs)
   {
      //nothing
   }

   @Override
   public Thread getThread()
   {
      return _thread;
   }

   @Override
   public boolean isLoopingUntilStopped()
   {
      return false;
   }


   @Override
   public void addVUEventListener(VUEventListener listener)
   {
      _listener_manger.addTarget(listener);
      _accumulator.addVUErrorListener(listener);
   }

   @Override
   public void removeVUEventListener(VUEventListener listener)
   {
      _listener_manger.removeTarget(listener);
      _accumulator.removeVUErrorListener(listener);
   }

   /**
    * Calls on _listener are dispatched through this manager to every target added by
    * addVUEventListener, so the rest of the class treats all listeners as one object.
    */
   private MethodDispatcher _listener_manger = new MethodDispatcher(VUEventListener.class);
   private VUEventListener _listener = (VUEventListener)MethodDispatcher.getImplementation(_listener_manger);

   private ProfileEntryMetricSetDefinition _set_def;
   private UserContext _context;
   private UserState _state;
   private VUMetricsAccumulator _accumulator;
   private SteppedTestcase _testcase;
   private SteppedTestcaseExecutor _testcase_executor = null;
   private SteppedTestcaseExecutionContext _execution_context;
   private Thread _thread;
   private ThreadLocalLogger _logger;
   private BrowserResourceManager _browser_resource_manager = null;
   private BrowserProvider _browser_provider;

   /**
    * Volatile because other threads write these flags (requestStop, play, stop) while the VU
    * thread polls them. _pause_requested starts true so the VU waits for play() before starting
    * the testcase.
    */
   private volatile boolean _keep_running = true;
   private volatile boolean _pause_requested = true;
   private long _startup_delay = 0l;
   /**
    * -1 means not thinking; only setThinking assigns it.
    */
   private long _wakeup_time = -1;

}
