package com.aldelix.trainer.controller.engines;

import com.aldelix.util.TextFactory;

/**
 * An engine is not fit for the requested work (wrong version, not idle...).
 */
public class EngineValidationException extends Exception
{
	private static final long serialVersionUID = -4930478018870735014L;

	public EngineValidationException(String message)
	{
		super(message);
	}

	/**
	 * Throws the exception for a reason.
	 *
	 * @param key  The reason; the message is the text "EngineValidationException.&lt;key&gt;".
	 * @param args The values the text refers to.
	 */
	public static void fail(String key, Object[] args) throws EngineValidationException
	{
		throw new EngineValidationException(TextFactory.getText("EngineValidationException." + key, args));
	}
}
