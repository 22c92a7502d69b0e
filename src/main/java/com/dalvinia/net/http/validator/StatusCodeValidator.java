/*
 * Compares the status code of a received response with the recorded response's code. It returns
 * null when the codes match or the configured allowance for the recorded code permits the received
 * one, and otherwise a message text with both codes.
 */
package com.dalvinia.net.http.validator;

import com.aldelix.trainer.model.SystemProperties;
import com.aldelix.util.TextFactory;
import com.dalvinia.net.http.HttpResponse;
import com.dalvinia.net.http.HttpTransaction;
import com.dalvinia.net.http.UserState;

/**
 * Fails a response whose status code differs from the recorded one, unless the setting
 * AllowStatusCodesFor followed by the recorded code names it (see
 * {@link SystemProperties#getAllowedStatusCodesFor(int)}).
 */
public class StatusCodeValidator extends HttpValidator
{
    public StatusCodeValidator()
    {
    }

    @Override
    public String validate(HttpTransaction txn, UserState state, HttpResponse response)
    {
        HttpResponse recorded = txn.getResponse();
        // With no recorded or received status line there is nothing to compare, so the check
        // passes instead of failing.
        if (recorded == null || recorded.getStatusLine() == null || response == null || response.getStatusLine() == null)
            return null;
        int expected = recorded.getStatusLine().getStatusCode();
        int status = response.getStatusLine().getStatusCode();
        // Example: recorded 200 and received 302 passes only if the allowed set for 200 contains
        // 302. Received 200 always passes here.
        if (status == expected || SystemProperties.getInstance().getAllowedStatusCodesFor(expected).contains(status))
            return null;
        // The received code is the first argument and the expected code the second.
        return TextFactory.getText("StatusCodeValidator.unexpected_status", new Object[] {String.valueOf(status), String.valueOf(expected)});
    }

    @Override
    public String toString()
    {
        return "StatusCodeValidator";
    }

    private static final long serialVersionUID = 1L;
}
