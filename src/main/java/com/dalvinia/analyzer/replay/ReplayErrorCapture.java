package com.dalvinia.analyzer.replay;

import com.dalvinia.trainer.playback.BaseVUListener;
import com.dalvinia.trainer.playback.IVirtualUser;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Collects the errors recorded while a virtual user replays a testcase.
 */
public class ReplayErrorCapture extends BaseVUListener
{
	public ReplayErrorCapture(IVirtualUser user)
	{
		user.addVUEventListener(this);
	}

	@Override
	public void errorRecorded(com.aldelix.util.Error error)
	{
		synchronized (_errors)
		{
			_errors.add(error);
		}
	}

	/**
	 * Returns the errors recorded so far, oldest first.
	 */
	public List<com.aldelix.util.Error> getErrors()
	{
		synchronized (_errors)
		{
			return Collections.unmodifiableList(new ArrayList<com.aldelix.util.Error>(_errors));
		}
	}

	private final List<com.aldelix.util.Error> _errors = new ArrayList<com.aldelix.util.Error>();
}
