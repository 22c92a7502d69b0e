package com.aldelix.trainer.controller;

import com.aldelix.util.Debug;
import com.dalvinia.util.DetailedError;

/**
 * Writes messages about the work of the controller (engine launches and the like) to the
 * diagnostic log.
 */
public final class ControllerLogging
{
	private ControllerLogging()
	{
	}

	public static void log(DetailedError message)
	{
		if (message == null)
			return;
		StringBuilder text = new StringBuilder("Controller: ");
		append(text, message.getTitle());
		append(text, message.getDescription());
		append(text, message.getReason());
		append(text, message.getSolution());
		for (String detail : message.getDetails())
			append(text, detail);
		Debug.log.out(text.toString());
	}

	private static void append(StringBuilder text, String part)
	{
		if (part == null || part.isEmpty())
			return;
		if (text.charAt(text.length() - 1) != ' ')
			text.append(" - ");
		text.append(part);
	}
}
