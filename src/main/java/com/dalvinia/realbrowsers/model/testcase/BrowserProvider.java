/*
 * Lazily starts one browser instance from a browser configuration and logs its start, startup
 * failure, ready and close events into the current execution context. It either keeps the browser
 * across testcases or closes it after each one. setExecutionContext must be called before
 * getBrowser or closeBrowser, since both record events through that context. Close notices from
 * each started browser's close monitor are passed on to the listeners registered here.
 */
package com.dalvinia.realbrowsers.model.testcase;

import com.aldelix.browser.Browser;
import com.dalvinia.realbrowsers.model.browsers.BrowserContext;
import com.dalvinia.realbrowsers.model.browsers.BrowserInstance;
import com.dalvinia.realbrowsers.model.browsers.monitor.BrowserInstanceCloseListener;
import com.dalvinia.realbrowsers.model.exceptions.TestcaseFailure;
import com.dalvinia.realbrowsers.model.testcase.replay.BrowserTestcaseEvent;
import com.dalvinia.realbrowsers.model.testcase.replay.BrowserTestcaseEventType;
import com.dalvinia.util.MethodDispatcher;

import org.openqa.selenium.Dimension;

public class BrowserProvider{


	public BrowserProvider(Browser browser_config, BrowserContext context, boolean new_browser_per_testacse){
		_browser_config=browser_config;
		_context=context;
		_new_browser_per_testacse=new_browser_per_testacse;
		
	}
	
	/**
	 *	Starts the browser on first use and records the startup events
	 *	in the execution context. Throws TestcaseFailure when the
	 *	browser fails to start.
	 */
	public BrowserInstance getBrowser() throws TestcaseFailure {
		// Only a null _browser starts a new one. Later calls return the same instance until
		// closeBrowser or a failed start clears it.
		if(_browser==null){
			_execution_context.recordEvent(new BrowserTestcaseEvent(BrowserTestcaseEventType.StartBrowser,_browser_config.getDescription()));
			_browser = _browser_config.getBrowserInstance(_context);
			try{
				_browser.getDriver(); // we need to wait for it to actually get ready. Might explode.
			}
			catch(TestcaseFailure tfe){
				_execution_context.recordEvent(new BrowserTestcaseEvent(BrowserTestcaseEventType.BrowserStartupFailed));
				// On startup failure, the half-started browser is closed and the field is cleared
				// even if close throws, so the next call tries a fresh start. The original failure
				// is then rethrown.
				try{
					_browser.close();
				}
				finally{
					_browser=null;
				}
				throw tfe;
			}
			// The window size only adds detail to the ready event, for example "(window is
			// 1280x800)". Any error while reading it still records BrowserReady, just without the
			// size.
			try{
				Dimension window_size = _browser.getDriver().manage().window().getSize();
				_execution_context.recordEvent(new BrowserTestcaseEvent(BrowserTestcaseEventType.BrowserReady,"(window is " + window_size.getWidth() + "x" + window_size.getHeight() + ")"));
			}
			catch(Throwable t){
				_execution_context.recordEvent(new BrowserTestcaseEvent(BrowserTestcaseEventType.BrowserReady));
			}
			// Each newly started browser gets its own forwarding listener, so listeners registered
			// on this provider hear about closes of every browser it starts.
			_browser.getCloseMonitor().addBrowserInstanceCloseListener(new BrowserInstanceCloseListener(){
				@Override
				public void browserClosed(boolean externally){
					_listener.browserClosed(externally);
				}
			});
		}
		return _browser;
	}
	
	public BrowserContext getContext(){
		return _context;
	}
	
	/**
	 * @return the browser if it is started, otherwise null; never starts one
	 */
	public BrowserInstance getStartedBrowser(){
		return _browser;
	}
	
	/**
	 * Closes only when a new browser is wanted for each testcase. Otherwise the next getBrowser
	 * call returns the same browser.
	 */
	public void testcaseFinished(){
		if(_new_browser_per_testacse){
			closeBrowser();
		}
	}
	
	public void closeBrowser(){
		if(_browser!=null){
			// The finally block makes sure the browser closes and the field clears even if
			// recording the event throws.
			try{
				_execution_context.recordEvent(new BrowserTestcaseEvent(BrowserTestcaseEventType.CloseBrowser));
			}
			finally{
				_browser.close();
				_browser=null;
			}
		}
	}
	
	/**
	 * A listener that is notified when the browser closes.
	 * 
	 * @param listener
	 */
	public void addBrowserInstanceCloseListener(BrowserInstanceCloseListener listener){
		_listener_manger.addTarget(listener);
	}
	
	/**
	 * @see #addBrowserInstanceCloseListener(BrowserInstanceCloseListener)
	 */
	public void removeBrowserInstanceCloseListener(BrowserInstanceCloseListener listener){
		_listener_manger.removeTarget(listener);
	}
	
	public void setExecutionContext(SteppedTestcaseExecutionContext execution_context){
		_execution_context = execution_context;
	}
	
	private MethodDispatcher _listener_manger = new MethodDispatcher(BrowserInstanceCloseListener.class);
	/**
	 * browserClosed notices are made on this object, which comes from the dispatcher that
	 * add/remove register listeners with.
	 */
	protected BrowserInstanceCloseListener _listener = (BrowserInstanceCloseListener) MethodDispatcher.getImplementation(_listener_manger);
	
	private final Browser _browser_config;
	private final BrowserContext _context;
	private final boolean _new_browser_per_testacse;
	private SteppedTestcaseExecutionContext _execution_context = null;
	private BrowserInstance _browser;
}
