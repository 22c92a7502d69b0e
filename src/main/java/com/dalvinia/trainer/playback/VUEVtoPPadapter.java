package com.dalvinia.trainer.playback;

import com.aldelix.param.ParameterProvider;

/**
 * Tells a virtual user's parameter provider when the user starts a testcase, so the provider
 * moves on to the next rows of its datasets.
 */
public class VUEVtoPPadapter extends BaseVUListener
{
	public VUEVtoPPadapter(ParameterProvider provider)
	{
		_provider = provider;
	}

	@Override
	public void bcStarted()
	{
		if (_provider != null)
			_provider.startTestcase();
	}

	private final ParameterProvider _provider;
}
