/*
 * Waits for a browser alert dialog through the Selenium driver and answers it by dismissing it,
 * accepting it, or typing text and then accepting it. performAction polls for the alert until the
 * wait duration from getWaitDuration runs out. It acts once according to the configured response,
 * moves the driver back to the top-level document and returns. If no alert appears in time it
 * throws a TestcaseFailure. The response and the text source are set together, by the constructors
 * or by setResponse.
 */
package com.dalvinia.realbrowsers.model.actions;

import com.aldelix.util.TextFactory;
import com.dalvinia.net.http.ReplayMode;
import com.dalvinia.realbrowsers.model.exceptions.TestcaseFailure;
import com.dalvinia.realbrowsers.model.testcase.SteppedTestcaseExecutionContext;
import com.dalvinia.trainer.playback.datasource2.DataSource;
import com.dalvinia.trainer.playback.datasource2.DataSourceReplacementContext;
import com.dalvinia.trainer.playback.datasource2.RealBrowser;
import com.dalvinia.util.Duration;

import java.util.Collection;

import org.openqa.selenium.Alert;
import org.openqa.selenium.ElementNotVisibleException;
import org.openqa.selenium.NoAlertPresentException;

/**
   Performs an action on an alert dialog after it pops up.
 */
public class HandleAlertAction extends BaseBrowserAction
{
	/**
	 * The three ways to answer an alert; only TYPE_AND_ACCEPT reads _text_to_type.
	 */
	public enum AlertResponse
	{
		DISMISS, ACCEPT, TYPE_AND_ACCEPT
	}
	
	/**
	 * Where the text sent to a prompt comes from; it is null after the response-only constructor
	 * and is read only for TYPE_AND_ACCEPT.
	 */
	private DataSource _text_to_type;
    private Duration _wait_duration;
    
	private AlertResponse _response = AlertResponse.DISMISS;
	
	private boolean _optional = false;
	
	/**
	 * Pause in milliseconds between attempts to find the alert.
	 */
	public static long DEFAULT_POLL_PERIOD = 100L;
	/**
	 * Five seconds; getWaitDuration falls back to this when no duration is set.
	 */
	private static Duration DEFAULT_WAIT_PERIOD = new Duration (5L, Duration.Unit.SECONDS);

	public HandleAlertAction (AlertResponse response)
	{
		_response = response;
		_text_to_type = null;
	}
	
	/**
	 * Supplying a text source implies TYPE_AND_ACCEPT.
	 */
	public HandleAlertAction (DataSource text_to_type)
	{
		_response = AlertResponse.TYPE_AND_ACCEPT;
		_text_to_type = text_to_type;
	}
	
	@Override
	public void performAction (SteppedTestcaseExecutionContext execution_context)
		throws TestcaseFailure, InterruptedException
	{
		Duration wait_duration = getWaitDuration ();		
		// With the five-second default and a 100 ms poll, the loop makes at most about 50 attempts
		// before giving up.
		long end_time = System.currentTimeMillis () + wait_duration.toMilliSeconds ();
		while (System.currentTimeMillis () < end_time)
		{
			try 
			{
				// Throws NoAlertPresentException while no dialog is open, which sends control to
				// the sleep-and-retry branch below; the same happens if the dialog vanishes before
				// dismiss, accept or sendKeys runs.
				Alert alert = execution_context.getBrowserInstance ().getDriver ().switchTo ().alert ();
				
				if (execution_context.getVirtualUser ().getUserContext ().getReplayMode ().equals (ReplayMode.INTERACTIVE))
				{
					// In interactive replay the dialog stays on screen for one second before it is
					// answered.
					Thread.sleep (1000);
				}

				switch (_response)
				{
					case DISMISS:
					{
						alert.dismiss ();
						break;
					}
					
					case ACCEPT:
					{
						alert.accept ();
						break;
					}
					
					case TYPE_AND_ACCEPT:
					{
						String text = execution_context.getValueAsString (_text_to_type);
						try 
						{						
							alert.sendKeys (text);
						}
						catch (ElementNotVisibleException e)
						{
							// This failure is not a NoAlertPresentException, so it leaves the
							// polling loop at once instead of retrying.
							throw new TestcaseFailure (TextFactory.getText ("TestcaseFailure.cannot_type_text_to_dialog"));
						}
						if (execution_context.getVirtualUser ().getUserContext ().getReplayMode ().equals (ReplayMode.INTERACTIVE))
						{
							Thread.sleep (1000);
						}
						
						alert.accept ();				
						break;
					}
				}

				// Returns the driver's focus to the top-level document once the alert has been
				// answered.
				execution_context.getBrowserInstance ().getDriver ().switchTo ().defaultContent ();					
					
				return;
			} 
			catch (NoAlertPresentException e)
			{
				Thread.sleep (DEFAULT_POLL_PERIOD);
			}
		}
		
		// Reached only when every poll found no alert; the wait duration is inserted into the
		// message.
		throw new TestcaseFailure (TextFactory.getText ("TestcaseFailure.alert_not_found", new Object[] { wait_duration.toString () }));
		
	}	

	@Override
	public String toString ()
	{
		return TextFactory.getText ("HandleAlertAction.event");
	}

	@Override
	public void getDatasources (Collection<DataSource<RealBrowser>> sources)
	{
	}
	
	@Override
	public void replaceDatasources (DataSourceReplacementContext references)
	{
	}

    public Duration getWaitDuration ()
    {
    		if (_wait_duration == null)
    		{
    			// Builds a new Duration from the static default, so callers never receive the
    			// shared DEFAULT_WAIT_PERIOD object.
    			return new Duration (DEFAULT_WAIT_PERIOD);
    		}
    		else
        {
        	return _wait_duration;
        }
    }
	
	public AlertResponse getResponse ()
	{
		return _response;
	}
	
	public DataSource getTextToType ()
	{
		return _text_to_type;
	}
	
	/**
	 * The text source is stored whatever the response is; performAction reads it only for
	 * TYPE_AND_ACCEPT.
	 */
	public void setResponse (AlertResponse response, DataSource text_to_type)
	{
		_response = response;
		_text_to_type = text_to_type;
	}	
	
	private static final long serialVersionUID = 5202310768741441610L;

}
