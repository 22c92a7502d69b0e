package com.dalvinia.realbrowsers.model.verifiers;

import com.dalvinia.realbrowsers.model.browsers.BrowserInstance;
import com.dalvinia.realbrowsers.model.browsers.firefox.FirefoxBrowserInstance;
import com.dalvinia.realbrowsers.model.exceptions.TestcaseFailure;
import com.dalvinia.realbrowsers.model.testcase.SteppedTestcaseExecutionContext;

import org.openqa.selenium.By;

/**
 * Verifies that the browser did not get any unexpected errors. This is  done by checking for 
 * error page in FireFox. We simply check for a specific HTML element that is part of 
 * the error page.
 */
public class BrowserErrorVerifier implements Verifier {

	/* (non-Javadoc)
	 * @see com.dalvinia.realbrowsers.model.verifiers.Verifier#verify(com.dalvinia.realbrowsers.model.testcase.SteppedTestcaseExecutionContext)
	 */
	public boolean verify(SteppedTestcaseExecutionContext context) throws TestcaseFailure {
		// Only Firefox instances are checked for the error page; every other browser type passes
		// this verifier unconditionally.
		BrowserInstance browser = context.getBrowserInstance();
		if (browser instanceof FirefoxBrowserInstance) {
			//check for browser error page
			if (browser.getDriver().findElement(By.id("errorPageContainer")) == null) return true;
			else {
				return false;
			}
		}
		// we are verifying only Firefox, for now...
		else return true;
	}

	/* (non-Javadoc)
	 * @see com.dalvinia.realbrowsers.model.verifiers.Verifier#getFailureDescription()
	 */
	public String getFailureDescription() {
		// Reported for this verifier when verify returns false.
		return "Unexpected browser error";
	}
}
