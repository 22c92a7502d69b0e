package com.aldelix.trainer.server;

import com.aldelix.trainer.model.LoadProfile;
import com.aldelix.trainer.model.LoadProfileEntry;
import com.aldelix.trainer.model.RunToCompletionConfiguration;

import java.util.List;

/**
 * Limits how often the users of one testcase on one engine may start the testcase, for tests that
 * run to completion. Users take a repeat when they start the testcase; a user that finds no
 * repeat left stops.
 */
public class VURepeatController
{
	public VURepeatController(int max_repeats)
	{
		_remaining = max_repeats;
	}

	/**
	 * Takes one repeat.
	 *
	 * @return false if no repeat was left
	 */
	public synchronized boolean acquireRepeat()
	{
		if (_remaining <= 0)
			return false;
		_remaining--;
		return true;
	}

	/**
	 * Splits the repeats of each testcase of a test that runs to completion among the engines
	 * (the first engines take the remainder).
	 *
	 * @return the repeats of each testcase on each engine ([engine][entry]), or null for a test
	 *         that does not run to completion
	 */
	public static int[][] splitRepeats(int engines, LoadProfile profile)
	{
		if (!(profile.getTestDurationConfiguration() instanceof RunToCompletionConfiguration) || engines <= 0)
			return null;
		List<LoadProfileEntry> entries = profile.getEntries();
		int[][] repeats = new int[engines][entries.size()];
		for (int t = 0; t < entries.size(); t++)
		{
			int total = entries.get(t).getMaximumRepeats();
			for (int e = 0; e < engines; e++)
				repeats[e][t] = total / engines + (e < total % engines ? 1 : 0);
		}
		return repeats;
	}

	/**
	 * Creates a controller for the repeats of each entry on this engine.
	 *
	 * @return the controllers by entry index, or null when repeats are not limited
	 */
	public static VURepeatController[] parseMaxRepeats(int[] max_repeats)
	{
		if (max_repeats == null)
			return null;
		VURepeatController[] controllers = new VURepeatController[max_repeats.length];
		for (int i = 0; i < max_repeats.length; i++)
			controllers[i] = new VURepeatController(max_repeats[i]);
		return controllers;
	}

	private int _remaining;
}
