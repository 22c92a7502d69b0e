package com.dalvinia.realbrowsers.recording;

import com.aldelix.browser.Browser;
import com.aldelix.browser.Chrome;
import com.aldelix.trainer.model.SystemProperties;
import com.aldelix.trainer.recorder.RecordingHealth;
import com.aldelix.trainer.recorder.iConnectionMonitor;
import com.aldelix.trainer.recorder.iRecorder;
import com.aldelix.util.Debug;
import com.aldelix.util.DebugProperties;
import com.dalvinia.net.http.ReplayMode;
import com.dalvinia.realbrowsers.RBIMessageResponse;
import com.dalvinia.realbrowsers.RBIMessageType;
import com.dalvinia.realbrowsers.RealBrowserIntegration;
import com.dalvinia.realbrowsers.RealBrowserMessageHandler;
import com.dalvinia.realbrowsers.model.browsers.BrowserContext;
import com.dalvinia.realbrowsers.model.browsers.BrowserInstance;
import com.dalvinia.realbrowsers.model.browsers.monitor.BrowserInstanceCloseListener;
import com.dalvinia.realbrowsers.model.browsers.monitor.BrowserInstanceCloseMonitor;
import com.dalvinia.realbrowsers.model.exceptions.TestcaseFailure;
import com.dalvinia.realbrowsers.model.testcase.SteppedTestcase;
import com.dalvinia.realbrowsers.recording.events.RecordedBrowserEvent;
import com.dalvinia.repository.Repository;
import com.dalvinia.util.ConcurrentMethodDispatcher;
import com.dalvinia.util.MethodDispatcher;
import com.dalvinia.util.usage.SessionLog;
import com.dalvinia.util.usage.UsageLoggingManager;

import java.io.IOException;

/**
 * The recorder for Real Browser traffic.
 * 
 * Take a load of events from browser(s) and assemble into a Testcase.
 */
public class RealBrowserRecorder implements iRecorder {

	/**
	 * @return the instance of the singleton RealBrowserRecorder
	 */
	public static synchronized RealBrowserRecorder getInstance() {
		// Lazily created under the class lock. With the debug_without_ui property set, recording
		// starts immediately without a UI.
		if (INSTANCE == null) {
			INSTANCE = new RealBrowserRecorder();
			if (_debug_recorder_without_ui) {
				//pretend we have the "record" button pressed
				INSTANCE.start();
			}
		}
		return INSTANCE;
	}

	/**
	 * Each instance registers its own receiver for browser events with the integration.
	 */
	public RealBrowserRecorder() {
		_recording_activity_monitor = new RealBrowserConnectionMonitor(); 
		//register to receive browser events
		RealBrowserIntegration.getInstance().addListener(
				RBIMessageType.BrowserEvent, 
				new BrowserEventReceiver());
	}

	public iConnectionMonitor getMonitor() {
		return _recording_activity_monitor;
	}

	/**
	 * Call when Record is pressed
	 */
	protected void start() {
		// The builder and the recording flag are set before the browser is launched, so events
		// from the start page are already recorded. Each recording replaces the previous testcase.
		_testcase_builder = new RealBrowserTestcaseBuilder();
		_is_recording = true;
		UsageLoggingManager.getInstance().getSessionLog().
		incrementFeatureCount(SessionLog.FEATURE_RECORD_RB);
		launchBrowser();
		_listener.started();
	}

	/**
	 * Open the browser specified by the Browser Setup dialog
	 */
	private void launchBrowser() {
		// With no browser set, nothing is launched, but recording still counts as started and
		// listeners still get started(). closeBrowser clears _browser, so setBrowser is needed
		// before every recording.
		if (_browser == null) return;
		BrowserContext context = new BrowserContext();
		context.setReplayMode(ReplayMode.UNATTENDED);
		// The Chrome recording extension location is passed whatever the browser type.
		context.setRecordingExtensionPath(Chrome.getBrowserExtensionLocation());
		_instance = _browser.getBrowserInstance(context);
		boolean opened = false;
		try {
			// A navigation failure leaves start() as a RuntimeException before listeners are
			// notified.
			_instance.getDriver().get(_start_url);
			opened = true;
		} catch (TestcaseFailure e) {
			throw new RuntimeException("Unable to launch the browser for recording.", e);
		} finally {
			// A failed launch or navigation closes the browser, so the next recording can start.
			if (!opened) {
				_is_recording = false;
				_instance.close();
				_instance = null;
			}
		}
	    //add monitor for closing the browser
	    if (SystemProperties.getInstance().isRBBrowserMonitorEnabled()) {
		    _browser_monitor = _instance.getCloseMonitor();
		    _browser_monitor.addBrowserInstanceCloseListener(new BrowserInstanceCloseListener() {
				@Override
				public void browserClosed(boolean externally) {
					//stop recording on external action
					if (externally) stop();
				}
		    });
	    }		
	}

	/**
	 * Resets the recorder
	 */
	protected void stop() {
		// Stopping an idle recorder skips finishRecording but still closes any browser and sends
		// stopped().
		synchronized (this) {
			if (_is_recording) _testcase_builder.finishRecording();
			_is_recording = false;
		}
		closeBrowser();
	}

	/**
	 * Closes the browser instance being recorded
	 */
	private void closeBrowser() {
	    if (_browser_monitor != null) {
	    	// Marking the close as internal means the close listener does not call stop() again
	    	// while stop() is closing the browser.
	    	_browser_monitor.closingInternally();
	    	_browser_monitor = null;
	    }		
		_browser = null;
		if (_instance != null) {
			_instance.close();
			_instance = null;
		}
		_listener.stopped();
	}

	public boolean getRecording() {
		return _is_recording;
	}

	public RecordingHealth getRecordingHealthInfo() {
		return _recording_health;
	}

	public Browser getBrowser() {
		return _browser;
	}

	public void setBrowser(Browser b) {
		_browser = b;
	}

	public void setRecordingStartUrl(String start_url) {
		_start_url = start_url;
	}

	/**
	 * Start or stop a recording
	 * Notifies the listeners when the recording has actually started or stopped.
	 * 
	 * @param record true for starting recording. False for stopping.
	 */
	public void setRecording(boolean record) {
		if (record) {
			// Starting twice throws; stopping is accepted in any state.
			if (_is_recording) throw new IllegalStateException("Recorder is already started");
			start();
		}
		else stop();
	}

	public SteppedTestcase getTestcase() {
		// Null until the first recording starts.
		if (_testcase_builder == null) return null; 
		return _testcase_builder.getTestcase();
	}

	public void setRepository(Repository repository) {
		_repository = repository;
	}

	public Repository getRepository() {
		return _repository;
	}

	public String getRecorderURL() {
		return _recording_url;
	}

	public void setRecorderURL(String url) {
		_recording_url = url;
	}

	/**
	 * Turn a browser event into a series of steps on the Testcase builder
	 */
	public synchronized void processEvent(RecordedBrowserEvent event) {
		// Synchronized so that events from concurrent callers reach the builder one at a time.
		if (_is_recording) _testcase_builder.processEvent(event);
	}

	public void addListener(RealBrowserRecorderListener listener) {
		_listener_manager.addTarget(listener);
	}

	/**
	 *  Receiver for browser events on in this recorder
	 */
	class BrowserEventReceiver implements RealBrowserMessageHandler {

		@Override
		public RBIMessageResponse processEvent(String url, String json_content) {
			if (_debug_events) Debug.log.out("BrowserEventReceiver.processEvent():\n" + json_content);
			// The traffic flag is set for every received message, even one that cannot be parsed
			// or arrives while not recording. It is checked first so it is added only once.
			if (!_recording_health.getHealthFlags().contains(RecordingHealth.Flags.ANY_TRAFFIC_RECORDED)) {
				_recording_health.getHealthFlags().add(RecordingHealth.Flags.ANY_TRAFFIC_RECORDED);
			}
			RecordedBrowserEvent event = null;
			try {//parse into JSON and recorder will act on it
				event = RecordedBrowserEvent.parseEvent(json_content);
			}
			catch (IOException e) {
				Debug.log.out("BrowserEventReceiver.processEvent() cannot parse the event: \n"
							+ json_content + "\n", e);
				// Only unparseable content answers FAIL; events received while not recording are
				// dropped and still answer OK.
				return new RBIMessageResponse("FAIL");
			}
			//Give the event to the recorder if the recording is ongoing
			if (_is_recording) RealBrowserRecorder.this.processEvent(event);
			return new RBIMessageResponse("OK");
		}

	}

	/*
	 ********************************************************************************************
	 * The tracked state of a recording session
	 ********************************************************************************************
	 */
	private static RealBrowserRecorder INSTANCE;//the instance of the singleton
	private boolean _is_recording = false;
	private RealBrowserTestcaseBuilder _testcase_builder;
	private Browser _browser;//the browser for setting up recording
	private BrowserInstance _instance;//the browser instance for recording
	private BrowserInstanceCloseMonitor _browser_monitor;//the browser monitor for recording	
	private String _start_url;//the start page
	private Repository _repository;//the application Repository for recording into
	private String _recording_url;
	private iConnectionMonitor _recording_activity_monitor;//the traffic monitor for network activity
	private RecordingHealth _recording_health = new RecordingHealth();
	
	/*
	 ********************************************************************************************
	 * Listener API
	 ********************************************************************************************
	 */
	private final MethodDispatcher _listener_manager =
			 new ConcurrentMethodDispatcher(RealBrowserRecorderListener.class);
	private final RealBrowserRecorderListener _listener = 
			(RealBrowserRecorderListener) MethodDispatcher.getImplementation(_listener_manager);

	/*
	 ********************************************************************************************
	 * Debug and system properties
	 ********************************************************************************************
	 */
	protected static boolean _debug_events = DebugProperties.getDebugState("RealBrowserRecorder.events");
	protected static boolean _debug_recorder_without_ui = DebugProperties.getDebugState("RealBrowserRecorder.debug_without_ui");
}
