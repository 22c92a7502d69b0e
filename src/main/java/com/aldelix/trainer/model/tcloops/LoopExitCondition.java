package com.aldelix.trainer.model.tcloops;

import java.io.Serializable;

/**
 * Decides when a virtual user stops looping over the pages of a testcase.
 */
public interface LoopExitCondition extends Serializable
{
	/**
	 * Tests whether another loop may start after the given number of completed loops.
	 */
	boolean mayStartLoop(int completed_loops);

	/**
	 * Tests whether the loop ends on its own (rather than running until the test ends).
	 */
	boolean isSelfTerminating();
}
