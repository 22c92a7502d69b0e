package com.aldelix.trainer.controller.engines.amazon;

import java.net.URL;

/**
 * Remembers the first definite (PRESENT or ABSENT) result of another checker; UNKNOWN results are checked again.
 */
public class CachingUrlChecker implements IUrlChecker
{
	public CachingUrlChecker(IUrlChecker delegate)
	{
		if(delegate == null)
			throw new NullPointerException("delegate");
		_delegate = delegate;
	}

	@Override
	public synchronized CheckResult check()
	{
		if(_result != null)
			return _result;
		CheckResult result = _delegate.check();
		if(result != CheckResult.UNKNOWN)
			_result = result;
		return result;
	}

	@Override
	public URL getUrl()
	{
		return _delegate.getUrl();
	}

	private final IUrlChecker _delegate;
	private CheckResult _result = null;
}
